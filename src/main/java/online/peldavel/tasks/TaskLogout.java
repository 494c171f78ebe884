/*
 * Posts a logout request on a background thread and reduces the outcome to a Boolean for a
 * listener. The token and motorista id come from the service held by Singleton, with the device id
 * added, so the params passed to execute are never read. Only a JSON reply whose status is true
 * yields true. A false or missing status, an unparseable body, a non-2xx reply or a network error
 * each yields false after logging, and the client is closed in every case.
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

import org.json.JSONException;
import org.json.JSONObject;

public class TaskLogout extends AsyncTask<String, Boolean, Boolean> {

	/**
	 * Set at construction from Singleton's base URL at that moment.
	 */
	public final String URL_WEBSITE = Singleton.getSystemBaseURL() + "app/login/logout";

	private OnTaskComplete listener;

	public TaskLogout(OnTaskComplete listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		// Prepara o objeto da comunicacao http
		HttpClient httpclient = HttpClients.custom()
				.build();
		HttpPost httppost = new HttpPost(URL_WEBSITE);
		try {
			// Parametros de envio
			List<NameValuePair> pairs = new ArrayList<>(2);
			// getService(null) must return a service here; a NullPointerException from this chain
			// is not among the exceptions caught below.
			pairs.add(new BasicNameValuePair("token", Singleton.getInstance().getService(null).getCodigoToken()));
			pairs.add(new BasicNameValuePair("motorista", String.valueOf(Singleton.getInstance().getService(null).getMotoristaId())));
			pairs.add(new BasicNameValuePair("device", String.valueOf(Singleton.getInstance().getDeviceId())));
			httppost.setEntity(new UrlEncodedFormEntity(pairs));

			// Faz a chamada e recebe a resposta
			HttpResponse response = httpclient.execute(httppost);
			// A status of 300 or more makes handleResponse throw, which ends in the
			// ClientProtocolException branch and returns false.
			String responseBody = new BasicResponseHandler().handleResponse(response).toString();

			// Interpretar o JSON retornado
			JSONObject json = new JSONObject(responseBody);
			// Checking has first turns a missing key into a plain false rather than an exception;
			// a value getBoolean cannot read as a boolean still throws and is handled below.
			if ( json.has("status") && json.getBoolean("status")) {
				// Logout efetuado com sucesso
				return true;
			} else {
				// Ocorreu algum erro
				return false;
			}

		} catch (JSONException e) {
			// Every failure branch logs the exception class and message under the same tag and
			// returns false, so the listener sees only success or failure, never the cause.
			Log.e("onbr_logout", "Não foi possível interpretar a resposta do servidor! " + e.getClass().getName() + " - " + e.getMessage());
			return false;
		} catch (UnsupportedEncodingException e) {
			Log.e("onbr_logout", "Ocorreu um erro interno no aplicativo! " + e.getClass().getName() + " - " + e.getMessage());
			return false;
		} catch (ClientProtocolException e) {
			Log.e("onbr_logout", "Ocorreu um erro ao tentar se conectar ao servidor da OnBR! " + e.getClass().getName() + " - " + e.getMessage());
			return false;
		} catch (IOException e) {
			// Must follow the UnsupportedEncodingException and ClientProtocolException branches,
			// because both are IOException subclasses.
			Log.e("onbr_logout", "Ocorreu um erro ao receber a reposta do servidor da OnBR! " + e.getClass().getName() + " - " + e.getMessage());
			return false;
		} finally {
			HttpClientUtils.closeQuietly(httpclient);
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		// Runs on the UI thread; the class name tells a shared listener which task this Boolean
		// belongs to.
		this.listener.onTaskComplete(getClass().getName(), result);
	}

}
