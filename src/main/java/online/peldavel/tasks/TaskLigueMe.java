/*
 * Asks the server for a call back to the driver by posting a URL-encoded notice with action
 * "ligue-me", the session token and the driver id. It then hands the server's reply, or an error
 * message, to an OnTaskComplete listener. The values come from the service in Singleton, so the
 * task is run without parameters.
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

public class TaskLigueMe extends AsyncTask<String, String, String> {
    public final String URL_WEBSITE = Singleton.getSystemBaseURL() + "app/avisos";

    //Memória:
    private OnTaskComplete listener;

    //Construtor:
    public TaskLigueMe(OnTaskComplete completeListener) { listener = completeListener; }

    protected String doInBackground(String... params) {
        //Variaveis:
        HttpClient client = HttpClients.custom()
                .build();
        // Posts to the same app/avisos endpoint as TaskGPSDesativado; only the "acao" value tells
        // the two notices apart.
        HttpPost post = new HttpPost(TaskLigueMe.this.URL_WEBSITE);

        //Adicionar dados ao Formulário:
        try {
            List<NameValuePair> parameters = new ArrayList<>(2);
            parameters.add(new BasicNameValuePair("token", Singleton.getInstance().getService(null).getCodigoToken()));
            parameters.add(new BasicNameValuePair("acao", "ligue-me"));
            parameters.add(new BasicNameValuePair("motorista", String.valueOf(Singleton.getInstance().getService(null).getMotoristaId())));
            // No charset is given, so values are URL-encoded as ISO-8859-1.
            post.setEntity(new UrlEncodedFormEntity(parameters));

            //Executar Envio:
            HttpResponse response = client.execute(post);
            // For statuses of 300 or more, the handler throws HttpResponseException, a
            // ClientProtocolException, so the first catch returns the connection message.
            return new BasicResponseHandler().handleResponse(response).toString();

        } catch (ClientProtocolException e) {
            //Se houver falha no envio do formulário:
            Log.e("ligue_me", e.getMessage()); //DEBUG
            // Errors are returned as text, never thrown, so the listener always receives a string.
            return "Ocorreu um erro ao tentar se conectar ao servidor da Acme!";

        } catch (IOException e) {
            //Se houver falha ao receber resposta do servidor:
            Log.e("ligue_me", e.getMessage()); //DEBUG
            return "Ocorreu um erro ao receber a reposta do servidor da Acme!";
        } finally {
            // closeQuietly ignores any failure while closing, so it never changes the returned
            // string.
            HttpClientUtils.closeQuietly(client);
        }
    }

    protected void onPostExecute(String result) {
        //Executar Método da interface OnTaskComplete
        super.onPostExecute(result);
        // Runs on the main thread; the full class name identifies this task to a shared listener.
        listener.onTaskComplete(this.getClass().getName(), result);
    }
}
