/*
 * Registers a device's push-notification token with the server by posting it, with a driver id, as
 * a URL-encoded form. It then passes the reply or an error message to an OnTaskComplete listener.
 * Unlike the tasks that read from Singleton, both values come from the caller as the task's two
 * parameters.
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
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import online.peldavel.database.Singleton;

public class TaskFirebaseToken extends AsyncTask<String, String, String> {
    //Variaveis:
    public final String URL_WEBSITE = Singleton.getSystemBaseURL() + "app/device/firebase_token";

    //Memória:
    private OnTaskComplete listener;

    //Construtor:
    public TaskFirebaseToken(OnTaskComplete completeListener) {
        listener = completeListener;
    }

    /**
     * params[0] must be the device token and params[1] the driver id, already as text.
     */
    protected String doInBackground(String... params) {
        //Variaveis:
        HttpClient client = HttpClients.custom()
                .build();
        HttpPost post = new HttpPost(TaskFirebaseToken.this.URL_WEBSITE);

        try {
            //Adicionar dados ao Formulário:
            List<NameValuePair> parameters = new ArrayList<>(2);
            parameters.add(new BasicNameValuePair("token", params[0]));
            parameters.add(new BasicNameValuePair("motorista", params[1]));
            // UrlEncodedFormEntity without a charset encodes the values as ISO-8859-1, and its
            // constructor can throw UnsupportedEncodingException.
            post.setEntity(new UrlEncodedFormEntity(parameters));

            //Executar Envio:
            HttpResponse response = client.execute(post);
            // Any status of 300 or more makes BasicResponseHandler throw, which ends in the
            // connection-failure message.
            return new BasicResponseHandler().handleResponse(response).toString();

        } catch (UnsupportedEncodingException e) {
            //Se houver erro na codificação dos dados:
            Log.e("acme_login", e.getMessage()); //DEBUG
            // This catch must stay before the IOException one because UnsupportedEncodingException
            // extends IOException; otherwise the code will not compile.
            return "Ocorreu um erro interno no aplicativo!";

        } catch (ClientProtocolException e) {
            //Se houver falha no envio do formulário:
            Log.e("acme_login", e.getMessage()); //DEBUG
            return "Ocorreu um erro ao tentar se conectar ao servidor da Acme!";

        } catch (IOException e) {
            //Se houver falha ao receber resposta do servidor:
            Log.e("acme_login", e.getMessage()); //DEBUG
            return "Ocorreu um erro ao receber a reposta do servidor da Acme!";
        } finally {
            // Releases the client after each return, successful or not.
            HttpClientUtils.closeQuietly(client);
        }
    }

    protected void onPostExecute(String result) {
        //Executar Método da interface OnTaskComplete
        super.onPostExecute(result);
        // Runs on the main thread with whichever string doInBackground returned.
        listener.onTaskComplete(this.getClass().getName(), result);
    }
}
