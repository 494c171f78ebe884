/*
 * Adds a third form field, msg, to the same token and driver-id POST used for chat, and targets
 * the save endpoint under the system base URL. The request runs in doInBackground. Its body, or
 * one of three fixed Portuguese error texts, reaches the listener on the UI thread tagged with
 * this class name. Token, driver id and base URL are read from the shared Singleton.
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

/**
 * Posts one chat message for the current session. params[0] is the message text.
 */
public class TaskChatSend extends AsyncTask<String, String, String> {

    public OnTaskComplete listener;

    public final String URL_WEBSITE = Singleton.getSystemBaseURL() + "app/chat/salvar";

    public TaskChatSend(OnTaskComplete listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(String... params) {
        HttpClient client = HttpClients.createDefault();
        HttpPost post = new HttpPost(URL_WEBSITE);

        try {
            // Capacity 2 is only an initial size; the third add grows the list.
            List nameValuePairs = new ArrayList<>(2);
            nameValuePairs.add(new BasicNameValuePair("token", Singleton.getInstance().getService(null).getCodigoToken()));
            nameValuePairs.add(new BasicNameValuePair("motorista", String.valueOf(Singleton.getInstance().getService(null).getMotoristaId())));
            // Callers must pass at least one argument to execute. With none, params[0] throws
            // ArrayIndexOutOfBoundsException, which none of the catches handle.
            nameValuePairs.add(new BasicNameValuePair("msg", params[0]));
            // Without a charset argument, UrlEncodedFormEntity encodes with the library default,
            // ISO-8859-1. Its constructor declares UnsupportedEncodingException, which is caught
            // below.
            post.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            HttpResponse response = client.execute(post);
            BasicResponseHandler basicResponseHandler = new BasicResponseHandler();
            // A status of 300 or more makes handleResponse throw HttpResponseException, which is
            // reported through the ClientProtocolException branch.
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
            // Closes the client on every path, including the returns inside try and catch.
            HttpClientUtils.closeQuietly(client);
        }
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        // Runs on the UI thread. origem is "online.peldavel.tasks.TaskChatSend".
        listener.onTaskComplete(this.getClass().getName(), result);
    }

}
