/*
 * Tells the server that the device's GPS is off. It posts a URL-encoded notice with action
 * "gps-desativado", the session token and the driver id, then reports the reply to an
 * OnTaskComplete listener. It takes no parameters; all values come from the service held by
 * Singleton.
 */
package online.peldavel.tasks;

import android.os.AsyncTask;
import android.util.Log;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.client.utils.HttpClientUtils;
import cz.msebera.android.httpclient.impl.client.BasicResponseHandler;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import online.peldavel.database.Singleton;

public class TaskGPSDesativado extends AsyncTask<String, String, String> {
    //Variaveis:
    public final String URL_WEBSITE = Singleton.getSystemBaseURL() + "app/avisos";

    //Memória:
    private OnTaskComplete listener;

    //Construtor:
    public TaskGPSDesativado(OnTaskComplete completeListener) {
        listener = completeListener;
    }

    /**
     * Any arguments passed to execute are ignored.
     */
    protected String doInBackground(String... params) {
        //Variaveis:
        HttpClient client = HttpClients.custom()
                .build();
        // This is the same app/avisos endpoint TaskLigueMe uses; the "acao" field below is what
        // separates this notice from that one.
        HttpPost post = new HttpPost(TaskGPSDesativado.this.URL_WEBSITE);

        try {
            //Adicionar dados ao Formulário:
            List<NameValuePair> parameters = new ArrayList<>(2);
            parameters.add(new BasicNameValuePair("token", Singleton.getInstance().getService(null).getCodigoToken()));
            parameters.add(new BasicNameValuePair("acao", "gps-desativado"));
            parameters.add(new BasicNameValuePair("motorista", String.valueOf(Singleton.getInstance().getService(null).getMotoristaId())));
            // Values are URL-encoded as ISO-8859-1, the default when no charset is given.
            post.setEntity(new UrlEncodedFormEntity(parameters));

            //Executar Envio:
            HttpResponse response = client.execute(post);
            // Returns the body for statuses under 300. Higher statuses throw HttpResponseException
            // and yield the connection-failure message.
            return new BasicResponseHandler().handleResponse(response).toString();

        } catch (ClientProtocolException e) {
            //Se houver falha no envio do formulário:
            Log.e("gps_desativado", e.getMessage()); //DEBUG
            return "Ocorreu um erro ao tentar se conectar ao servidor da Acme!";

        } catch (IOException e) {
            //Se houver falha ao receber resposta do servidor:
            Log.e("gps_desativado", e.getMessage()); //DEBUG
            return "Ocorreu um erro ao receber a reposta do servidor da Acme!";
        } finally {
            // Closes the client on success and on both error paths.
            HttpClientUtils.closeQuietly(client);
        }
    }

    protected void onPostExecute(String result) {
        //Executar Método da interface OnTaskComplete
        super.onPostExecute(result);
        // Delivered on the main thread, tagged with this class's full name.
        listener.onTaskComplete(this.getClass().getName(), result);
    }
}
