/*
 * Sends the session token and driver id as a form-encoded POST to the chat endpoint under the
 * system base URL, on a background thread through AsyncTask. doInBackground returns either the
 * response body or one of three fixed Portuguese error texts. onPostExecute hands that String to
 * the listener, with the class name as the origin so one listener can serve several tasks.
 */
package online.peldavel.tasks;

import android.os.AsyncTask;
import android.util.Log;

import cz.msebera.android.httpclient.HttpResponse;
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

public class TaskChat extends AsyncTask<String, String, String> {

    public OnTaskComplete listener;

    /**
     * This is an instance initializer, so the base URL is read when the task is constructed, not
     * when it runs.
     */
    public final String URL_WEBSITE = Singleton.getSystemBaseURL() + "app/chat";

    public TaskChat(OnTaskComplete listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(String... params) {
        HttpClient client = HttpClients.createDefault();
        HttpPost post = new HttpPost(URL_WEBSITE);

        try {
            List nameValuePairs = new ArrayList<>(2);
            nameValuePairs.add(new BasicNameValuePair("token", Singleton.getInstance().getService(null).getCodigoToken()));
            nameValuePairs.add(new BasicNameValuePair("motorista", String.valueOf(Singleton.getInstance().getService(null).getMotoristaId())));
            post.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            HttpResponse response = client.execute(post);
            BasicResponseHandler basicResponseHandler = new BasicResponseHandler();
            // BasicResponseHandler throws HttpResponseException for status 300 or above. That
            // exception subclasses ClientProtocolException, so a 404 lands in the second catch and
            // yields the connection error text.
            return basicResponseHandler.handleResponse(response).toString();

        } catch (UnsupportedEncodingException e) {
            Log.e("onbr_login", e.getMessage());
            return "Ocorreu um erro interno no aplicativo!";
        } catch (ClientProtocolException e) {
            Log.e("onbr_login", e.getMessage());
            return "Ocorreu um erro ao tentar se conectar ao servidor da OnBR!";
        } catch (IOException e) {
            Log.e("onbr_login", e.getMessage());
            return "Ocorreu um erro ao receber a reposta do servidor da OnBR!";
        } finally {
            // Runs after every return above and releases the client created for this single
            // request.
            HttpClientUtils.closeQuietly(client);
        }
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        // Runs on the UI thread. origem here is "online.peldavel.tasks.TaskChat".
        listener.onTaskComplete(this.getClass().getName(), result);
    }

}
