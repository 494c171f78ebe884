/*
 * Uploads a photo of inspection evidence held in Singleton to the server as a multipart POST and
 * reports the outcome to a callback. The caller runs the task with two strings. On a background
 * thread, doInBackground encodes the photo, adds the session token, driver id, optional vehicle
 * and a send timestamp, and posts them to URL_WEBSITE. The string it returns, either the reply
 * body or a fixed error message, arrives in onPostExecute on the main thread and goes on to the
 * OnTaskComplete listener.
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
public class TaskEvidenciaFiscalizacao extends AsyncTask<String, String, String> {
    public final String URL_WEBSITE = Singleton.getSystemBaseURL() + "app/evidencias/fiscalizacao";

    //Memória:
    private OnTaskComplete listener;

    //Construtor:
    public TaskEvidenciaFiscalizacao(OnTaskComplete completeListener) {
        listener = completeListener;
    }

    /**
     * Reads params[0] as the reason and params[1] as the note, so the task must be started with at
     * least two strings. A new client is built on every run and is released in the finally block
     * whichever path returns.
     */
    protected String doInBackground(String... params) {
        //Variaveis:
        HttpClient client = HttpClients.custom()
                .build();
        HttpPost post = new HttpPost(TaskEvidenciaFiscalizacao.this.URL_WEBSITE);

        try {
            //Converter Bitmap para byte[]:
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Requires a bitmap already stored in Singleton under "fiscalizacao". It is re-encoded
            // as JPEG at quality 90 into memory, and those bytes become the "photo" part named
            // photo.jpg.
            Bitmap bitmap = Singleton.getInstance().getEvidenciaBitmap("fiscalizacao");
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);
            byte[] data = bos.toByteArray();

            //Criar Formulário:
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            builder.setCharset(MIME.UTF8_CHARSET);
            builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

            //Adicionar byte[] ao Form:
            builder.addBinaryBody("photo", data, ContentType.DEFAULT_BINARY, "photo.jpg");

            //Adicionar campos ao Form:
            builder.addTextBody("token", Singleton.getInstance().getService(null).getCodigoToken(), ContentType.TEXT_PLAIN);
            builder.addTextBody("motorista", String.valueOf(Singleton.getInstance().getService(null).getMotoristaId()), ContentType.TEXT_PLAIN);
            builder.addTextBody("motivo", params[0], ContentType.TEXT_PLAIN.withCharset(MIME.UTF8_CHARSET));
            builder.addTextBody("obs", params[1], ContentType.TEXT_PLAIN.withCharset(MIME.UTF8_CHARSET));

            //Informar nome do veiculo (se houver):
            if(Singleton.getInstance().getService(null).getVeiculo() != null)
                builder.addTextBody("veiculo", Singleton.getInstance().getService(null).getVeiculo(), ContentType.TEXT_PLAIN);

            //Informar horário do envio:
            SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            builder.addTextBody("postado", dt.format(new Date()), ContentType.TEXT_PLAIN);

            //Montar o Multipart Form:
            post.setEntity(builder.build());

            //Executar Envio:
            HttpResponse response = client.execute(post);
            Log.i("evidencia_fiscalizacao", "enviado com sucesso!"); //DEBUG
            // BasicResponseHandler gives back the body only for status codes below 300. A 500
            // reply, for example, throws HttpResponseException, a subclass of
            // ClientProtocolException, so the first catch returns its error message instead.
            return new BasicResponseHandler().handleResponse(response).toString();

        } catch (ClientProtocolException e) {
            //Se houver falha no envio do formulário:
            Log.e("evidencia_fiscalizacao", e.getMessage()); //DEBUG
            return "Ocorreu um erro ao tentar se conectar ao servidor da Acme!";

        } catch (IOException e) {
            //Se houver falha ao receber resposta do servidor:
            Log.e("evidencia_fiscalizacao", e.getMessage()); //DEBUG
            return "Ocorreu um erro ao receber a reposta do servidor da Acme!";
        } finally {
            HttpClientUtils.closeQuietly(client);
        }
    }

    protected void onPostExecute(String result) {
        //Executar Método da interface OnTaskComplete
        super.onPostExecute(result);
        // Passing the full class name lets a listener shared by several tasks tell which one
        // finished.
        listener.onTaskComplete(this.getClass().getName(), result);
    }
}
