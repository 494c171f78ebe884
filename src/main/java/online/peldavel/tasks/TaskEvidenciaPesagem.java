/*
 * Posts a weighing-evidence photo from Singleton to the server as a multipart form and hands the
 * server's answer, or an error message, to an OnTaskComplete listener. It follows the same flow as
 * the other evidence uploads but takes a single parameter, a note, and sends no reason field.
 * Token, driver id, optional vehicle and a timestamp are added from the shared service before the
 * POST runs in the background.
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
public class TaskEvidenciaPesagem extends AsyncTask<String, String, String> {
    //Variaveis:
    public final String URL_WEBSITE = Singleton.getSystemBaseURL() + "app/evidencias/pesagem";

    //Memória:
    private OnTaskComplete listener;

    //Construtor:
    public TaskEvidenciaPesagem(OnTaskComplete completeListener) {
        listener = completeListener;
    }

    /**
     * Only params[0] is read, as the note, so the task must be started with at least one string.
     */
    protected String doInBackground(String... params) {
        //Variaveis:
        HttpClient client = HttpClients.custom()
                .build();
        HttpPost post = new HttpPost(TaskEvidenciaPesagem.this.URL_WEBSITE);

        try {
            //Converter Bitmap para byte[]:
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Expects a bitmap already stored under "pesagem". Compression writes JPEG at quality
            // 90 into the in-memory stream, and its bytes are then copied out as the upload.
            Bitmap bitmap = Singleton.getInstance().getEvidenciaBitmap("pesagem");
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);
            byte[] data = bos.toByteArray();

            //Criar Formulário:
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            // Sets UTF-8 as the charset used for part headers, such as field names and the photo's
            // file name.
            builder.setCharset(MIME.UTF8_CHARSET);
            builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

            //Adicionar byte[] ao Form:
            builder.addBinaryBody("photo", data, ContentType.DEFAULT_BINARY, "photo.jpg");

            //Adicionar campos ao Form:
            builder.addTextBody("token", Singleton.getInstance().getService(null).getCodigoToken(), ContentType.TEXT_PLAIN);
            builder.addTextBody("motorista", String.valueOf(Singleton.getInstance().getService(null).getMotoristaId()), ContentType.TEXT_PLAIN);
            // The note gets an explicit UTF-8 charset for accented text, unlike the token and
            // driver id above.
            builder.addTextBody("obs", params[0], ContentType.TEXT_PLAIN.withCharset(MIME.UTF8_CHARSET));

            //Informar nome do veiculo (se houver):
            if(Singleton.getInstance().getService(null).getVeiculo() != null)
                builder.addTextBody("veiculo", Singleton.getInstance().getService(null).getVeiculo(), ContentType.TEXT_PLAIN);

            //Informar horário da postagem
            SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            builder.addTextBody("postado", dt.format(new Date()), ContentType.TEXT_PLAIN);

            //Montar o Multipart Form:
            post.setEntity(builder.build());

            //Executar Envio:
            HttpResponse response = client.execute(post);
            Log.i("evidencia_pesagem", "enviado com sucesso!");
            // Status codes of 300 and above make BasicResponseHandler throw HttpResponseException,
            // which the first catch turns into its connection message. A reply of 200 returns the
            // body text.
            return new BasicResponseHandler().handleResponse(response).toString();

        } catch (ClientProtocolException e) {
            //Se houver falha no envio do formulário:
            Log.e("evidencia_pesagem", e.getMessage()); //DEBUG
            return "Ocorreu um erro ao tentar se conectar ao servidor da Acme!";

        } catch (IOException e) {
            //Se houver falha ao receber resposta do servidor:
            Log.e("evidencia_pesagem", e.getMessage()); //DEBUG
            return "Ocorreu um erro ao receber a reposta do servidor da Acme!";
        } finally {
            // The client is closed on every exit from the try, including the error returns.
            HttpClientUtils.closeQuietly(client);
        }
    }

    protected void onPostExecute(String result) {
        //Executar Método da interface OnTaskComplete
        super.onPostExecute(result);
        // The listener receives this class's full name as its first argument, so it can route the
        // result.
        listener.onTaskComplete(this.getClass().getName(), result);
    }
}
