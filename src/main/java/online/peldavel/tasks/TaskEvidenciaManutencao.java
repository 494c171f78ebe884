/*
 * Sends a maintenance-evidence photo, kept in Singleton under "manutencao", to the server as a
 * multipart form, together with a reason and a note given as the task's two parameters. The form
 * also carries the session token, the driver id, the vehicle when known and the time of sending.
 * The POST runs in doInBackground off the main thread, and onPostExecute forwards the resulting
 * string to the OnTaskComplete listener.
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
public class TaskEvidenciaManutencao extends AsyncTask<String, String, String> {
    //Variaveis:
    public final String URL_WEBSITE = Singleton.getSystemBaseURL() + "app/evidencias/manutencao";

    //Memória:
    private OnTaskComplete listener;

    //Construtor
    public TaskEvidenciaManutencao(OnTaskComplete completeListener) {
        listener = completeListener;
    }

    protected String doInBackground(String... params) {
        //Variaveis:
        HttpClient client = HttpClients.custom()
                .build();
        // URL_WEBSITE was fixed when this instance was constructed, from the base URL Singleton
        // returned at that time.
        HttpPost post = new HttpPost(TaskEvidenciaManutencao.this.URL_WEBSITE);

        try {
            //Converter Bitmap para byte[]:
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            Bitmap bitmap =  Singleton.getInstance().getEvidenciaBitmap("manutencao");
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);
            byte[] data = bos.toByteArray();

            //Criar Formulário:
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            builder.setCharset(MIME.UTF8_CHARSET);
            // Browser-compatible mode writes each part with just its Content-Disposition header,
            // the layout an HTML file-upload form produces.
            builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

            //Adicionar byte[] ao Form:
            builder.addBinaryBody("photo", data, ContentType.DEFAULT_BINARY, "photo.jpg");

            //Adicionar campos ao Form:
            builder.addTextBody("token", Singleton.getInstance().getService(null).getCodigoToken(), ContentType.TEXT_PLAIN);
            builder.addTextBody("motorista", String.valueOf(Singleton.getInstance().getService(null).getMotoristaId()), ContentType.TEXT_PLAIN);
            // Reason and note get an explicit UTF-8 charset so that accented free text survives.
            // Token, driver id and vehicle use plain TEXT_PLAIN, whose charset is ISO-8859-1.
            builder.addTextBody("motivo", params[0], ContentType.TEXT_PLAIN.withCharset(MIME.UTF8_CHARSET));
            builder.addTextBody("obs", params[1], ContentType.TEXT_PLAIN.withCharset(MIME.UTF8_CHARSET));

            //Informar nome do veiculo (se houver):
            if(Singleton.getInstance().getService(null).getVeiculo() != null)
                builder.addTextBody("veiculo", Singleton.getInstance().getService(null).getVeiculo(), ContentType.TEXT_PLAIN);

            //Informar horário da postagem
            SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Formatted in the device's default time zone, so the server receives local time with
            // no zone marker.
            builder.addTextBody("postado", dt.format(new Date()), ContentType.TEXT_PLAIN);

            //Montar o Multipart Form:
            post.setEntity(builder.build());

            //Executar Envio:
            HttpResponse response = client.execute(post);
            Log.i("evidencia_manutencao", "enviado com sucesso!");
            return new BasicResponseHandler().handleResponse(response).toString();

        } catch (ClientProtocolException e) {
            //Se houver falha no envio do formulário:
            Log.e("evidencia_manutencao", e.getMessage()); //DEBUG
            // Failures become a message string rather than an exception, so the listener always
            // gets a string and can tell failure only from its text.
            return "Ocorreu um erro ao tentar se conectar ao servidor da Acme!";

        } catch (IOException e) {
            //Se houver falha ao receber resposta do servidor:
            Log.e("evidencia_manutencao", e.getMessage()); //DEBUG
            return "Ocorreu um erro ao receber a reposta do servidor da Acme!";
        } finally {
            // Runs after the return value has been chosen. closeQuietly ignores errors from
            // closing, so the result passed on is unaffected.
            HttpClientUtils.closeQuietly(client);
        }
    }

    protected void onPostExecute(String result) {
        //Executar Método da interface OnTaskComplete
        super.onPostExecute(result);
        // Runs on the main thread with doInBackground's result, so the listener may update the UI
        // directly.
        listener.onTaskComplete(this.getClass().getName(), result);
    }
}
