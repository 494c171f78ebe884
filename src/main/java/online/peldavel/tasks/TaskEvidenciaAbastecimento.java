/*
 * Uploads the bitmap the Singleton holds under "abastecimento" as a JPEG in a multipart POST,
 * alongside token, motorista, hodometro, obs, an optional veiculo and a postado timestamp.
 * doInBackground returns the response body or a fixed Portuguese error text. onPostExecute hands
 * that result to the listener tagged with the class name. Callers must pass hodometro and obs as
 * the first two execute arguments.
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
public class TaskEvidenciaAbastecimento extends AsyncTask<String, String, String> {

    private OnTaskComplete listener;

    public final String URL_WEBSITE = Singleton.getSystemBaseURL() + "app/evidencias/abastecimento";

    public TaskEvidenciaAbastecimento(OnTaskComplete listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(String... uri) {
        HttpClient client = HttpClients.createDefault();
        HttpPost post = new HttpPost(URL_WEBSITE);

        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // The quality-90 JPEG is built fully in memory and sent as one byte array.
            Singleton.getInstance().getEvidenciaBitmap("abastecimento").compress(Bitmap.CompressFormat.JPEG, 90, bos);

            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            builder.setCharset(MIME.UTF8_CHARSET);
            // Browser-compatible mode writes only Content-Disposition and Content-Type headers for
            // each part.
            builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            builder.addBinaryBody("photo", bos.toByteArray(), ContentType.DEFAULT_BINARY, "photo.jpg");
            builder.addTextBody("token", Singleton.getInstance().getService(null).getCodigoToken(), ContentType.TEXT_PLAIN);
            builder.addTextBody("motorista", String.valueOf(Singleton.getInstance().getService(null).getMotoristaId()), ContentType.TEXT_PLAIN);
            // ContentType.TEXT_PLAIN carries ISO-8859-1. obs below switches to UTF-8, so
            // characters outside Latin-1 in it are still encoded.
            builder.addTextBody("hodometro", uri[0], ContentType.TEXT_PLAIN);
            builder.addTextBody("obs", uri[1], ContentType.TEXT_PLAIN.withCharset(MIME.UTF8_CHARSET));
            // veiculo is left out entirely when the service has none, rather than sent empty.
            if( Singleton.getInstance().getService(null).getVeiculo() != null ){
                builder.addTextBody("veiculo", Singleton.getInstance().getService(null).getVeiculo(), ContentType.TEXT_PLAIN);
            }
            // Formatted in the device's default time zone at the moment of sending, with hours
            // from 00 to 23.
            builder.addTextBody("postado", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), ContentType.TEXT_PLAIN);
            post.setEntity(builder.build());

            HttpResponse response = client.execute(post);
            BasicResponseHandler basicResponseHandler = new BasicResponseHandler();
            // Logged as soon as execute returns, before handleResponse checks the status code.
            Log.i("evidencia_abastecimento", "enviado com sucesso!");
            return basicResponseHandler.handleResponse(response).toString();

        } catch (ClientProtocolException e) {
            Log.e("evidencia_abastecimento", e.getMessage());
            return "Ocorreu um erro ao tentar se conectar ao servidor da OnBR!";
        } catch (IOException e) {
            Log.e("evidencia_abastecimento", e.getMessage());
            return "Ocorreu um erro ao receber a reposta do servidor da OnBR!";
        } finally {
            HttpClientUtils.closeQuietly(client);
        }
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        // origem is "online.peldavel.tasks.TaskEvidenciaAbastecimento".
        listener.onTaskComplete(this.getClass().getName(), result);
    }

}
