/*
 * Sends a login form POST on a background thread and hands the server's raw reply, or a fixed
 * error message, to a listener. doInBackground builds the form from three caller strings plus the
 * stored device id. It runs the request with a fresh client that is closed on every path and
 * returns a String, which onPostExecute forwards unchanged.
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

public class TaskLogin extends AsyncTask<String, String, String> {

	/**
	 * Set when the task object is created, so it uses whatever base URL Singleton holds at that
	 * moment.
	 */
	public final String URL_WEBSITE = Singleton.getSystemBaseURL() + "app/login";

	private OnTaskComplete listener;

	public TaskLogin(OnTaskComplete listener) {
		this.listener = listener;
	}

	@Override
	protected String doInBackground(String... params) {
		// Prepara o objeto da comunicacao http
		HttpClient httpclient = HttpClients.custom()
				.build();
		HttpPost httppost = new HttpPost(URL_WEBSITE);
		try {
			// Parametros de envio
	        List<NameValuePair> pairs = new ArrayList<>(2);
	        // params[0], [1] and [2] fill cliente, usuario and senha in that order; fewer than
	        // three params raise ArrayIndexOutOfBoundsException, which no catch here handles.
	        pairs.add(new BasicNameValuePair("cliente", params[0]));
	        pairs.add(new BasicNameValuePair("usuario", params[1]));
	        pairs.add(new BasicNameValuePair("senha", params[2]));
	        pairs.add(new BasicNameValuePair("device", String.valueOf(Singleton.getInstance().getDeviceId())));
			httppost.setEntity(new UrlEncodedFormEntity(pairs));

			// Faz a chamada e recebe a resposta
			HttpResponse response = httpclient.execute(httppost);
			// BasicResponseHandler throws for a status of 300 or above, so such replies go to the
			// ClientProtocolException branch instead of being returned.
			String responseBody = new BasicResponseHandler().handleResponse(response).toString();

			// Retorna a resposta
			return responseBody;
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
			HttpClientUtils.closeQuietly(httpclient);
		}
	}

	@Override
	protected void onPostExecute(String result) {
		// Finaliza a Task e passa a resposta para quem esta ouvindo
		super.onPostExecute(result);
		// Runs on the UI thread; the listener gets the fully qualified class name with a String
		// that may be either a reply body or one of the three error messages.
		this.listener.onTaskComplete(getClass().getName(), result);
	}

}
