/*
 * Posts the bitmap stored in the Singleton under "carga_descarga" as a JPEG multipart upload. It
 * sends token, motorista and obs, plus veiculo and the Singleton's nfes string when present, and a
 * postado timestamp. Only one execute argument, obs, is read. doInBackground yields the response
 * body or a fixed Portuguese error text, which onPostExecute passes to the listener tagged with
 * this class name.
 */
package online.peldavel.tasks;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.client.utils.HttpClientUtils;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.mime.HttpMultipartMode;
import cz.msebera.android.httpclient.entity.mime.MIME;
import cz.msebera.android.httpclient.entity.mime.MultipartEntityBuilder;
import cz.msebera.android.httpclient.impl.client.BasicResponseHandler;
import cz.msebera.android.httpclient.impl.client.HttpClients;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import online.peldavel.database.Singleton;

@Deprecated
public class TaskEvidenciaCargaDescarga extends AsyncTask<String, String, String> {

    private OnTaskComplete listener;

    public final String URL_WEBSITE = Singleton.getSystemBaseURL() + "app/evidencias/carga_descarga";

    public TaskEvidenciaCargaDescarga(OnTaskComplete listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(String... uri) {
        HttpClient client = HttpClients.createDefault();
        HttpPost post = new HttpPost(URL_WEBSITE);

        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // The quality-90 JPEG is written fully into memory, and the Singleton must hold a
            // bitmap under this key.
            Singleton.getInstance().getEvidenciaBitmap("carga_descarga").compress(Bitmap.CompressFormat.JPEG, 90, bos);

            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            builder.setCharset(MIME.UTF8_CHARSET);
            // BROWSER_COMPATIBLE limits each part to Content-Disposition and Content-Type headers.
            builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            builder.addBinaryBody("photo", bos.toByteArray(), ContentType.DEFAULT_BINARY, "photo.jpg");
            builder.addTextBody("token", Singleton.getInstance().getService(null).getCodigoToken(), ContentType.TEXT_PLAIN);
            builder.addTextBody("motorista", String.valueOf(Singleton.getInstance().getService(null).getMotoristaId()), ContentType.TEXT_PLAIN);
            // obs is declared UTF-8, unlike the ISO-8859-1 of TEXT_PLAIN used by the other text
            // parts.
            builder.addTextBody("obs", uri[0], ContentType.TEXT_PLAIN.withCharset(MIME.UTF8_CHARSET));
            if( Singleton.getInstance().getService(null).getVeiculo() != null ){
                builder.addTextBody("veiculo", Singleton.getInstance().getService(null).getVeiculo(), ContentType.TEXT_PLAIN);
            }
            // A null or empty nfes value leaves the part out, so the server gets no nfes field
            // instead of an empty one. getNfesChaves is called up to three times.
            if( Singleton.getInstance().getNfesChaves() != null && !Singleton.getInstance().getNfesChaves().isEmpty()){
                builder.addTextBody("nfes", Singleton.getInstance().getNfesChaves(), ContentType.TEXT_PLAIN);
            }
            // Taken from the device clock in its default time zone at send time, not when the
            // bitmap was stored.
            builder.addTextBody("postado", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), ContentType.TEXT_PLAIN);
            post.setEntity(builder.build());

            HttpResponse response = client.execute(post);
            BasicResponseHandler basicResponseHandler = new BasicResponseHandler();
            // Logged once execute returns, ahead of handleResponse's status check.
            Log.i("evidencia_carga_des", "enviado com sucesso!");
            return basicResponseHandler.handleResponse(response).toString();

        } catch (ClientProtocolException e) {
            Log.e("evidencia_carga_des", e.getMessage());
            return "Ocorreu um erro ao tentar se conectar ao servidor da OnBR!";
        } catch (IOException e) {
            Log.e("evidencia_carga_des", e.getMessage());
            return "Ocorreu um erro ao receber a reposta do servidor da OnBR!";
        } finally {
            // Closes the client whichever return path is taken.
            HttpClientUtils.closeQuietly(client);
        }
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        // origem is "online.peldavel.tasks.TaskEvidenciaCargaDescarga".
        listener.onTaskComplete(this.getClass().getName(), result);
    }

}
