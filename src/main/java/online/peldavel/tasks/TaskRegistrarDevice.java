/*
 * Registers device details with the server on a background thread and returns a Long: the
 * server-assigned device id on success or a negative code on failure. The seven caller strings
 * become form fields, one of them passed through Singleton.md5, and the JSON reply decides between
 * the id and a failure code. The codes map to causes: -5 server reported failure, -4 unreadable
 * JSON, -3 md5 or encoding error, -2 protocol error or non-2xx status, -1 other I/O. The client is
 * closed on every path, and the listener gets the Long on the UI thread.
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
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import online.peldavel.database.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskRegistrarDevice extends AsyncTask<String, String, Long> {

	public final String URL_WEBSITE = Singleton.getSystemBaseURL() + "app/device";

	private OnTaskComplete listener;

	public TaskRegistrarDevice(OnTaskComplete listener) {
		this.listener = listener;
	}

	@Override
	protected Long doInBackground(String... params) {
		
		// Prepara o objeto da comunicacao http
		HttpClient httpclient = HttpClients.custom()
				.build();
		HttpPost httppost = new HttpPost(URL_WEBSITE);
		try {

			// Envia o registro
	        List<NameValuePair> pairs = new ArrayList<>(2);
	        // Needs seven params in exactly this order; fewer throw
	        // ArrayIndexOutOfBoundsException, which none of the catches below handles.
	        pairs.add(new BasicNameValuePair("imei", params[0]));
	        pairs.add(new BasicNameValuePair("imsi", params[1]));
	        // NoSuchAlgorithmException can only come from this call, and it ends in the -3 branch.
	        pairs.add(new BasicNameValuePair("os_version", Singleton.md5(params[2])));
	        pairs.add(new BasicNameValuePair("sdk_version", params[3]));
	        pairs.add(new BasicNameValuePair("device", params[4]));
	        pairs.add(new BasicNameValuePair("model", params[5]));
	        pairs.add(new BasicNameValuePair("product", params[6]));
			httppost.setEntity(new UrlEncodedFormEntity(pairs));
			
			// Faz a chamada e recebe a resposta
			HttpResponse response = httpclient.execute(httppost);
			String responseBody = new BasicResponseHandler().handleResponse(response).toString();
			
			// Interpretar o JSON retornado
			Log.i("onbr_device", responseBody);
			JSONObject json = new JSONObject(responseBody);
			if ( json.has("status") && json.getBoolean("status")) {
				// Device registrado com sucesso
				if (json.has("nc") && json.getBoolean("nc"))
				Log.i("onbr_login", "Novo device registrado");
				// A missing or non-numeric device key throws JSONException and yields -4 instead.
				// For example, {"status":true,"device":42} returns 42, while {"status":false}
				// returns -5.
				return json.getLong("device");
			} else {
				// Ocorreu algum erro
				return new Long(-5);
			}
			
        } catch (JSONException e) {
			Log.e("onbr_device", "Não foi possível interpretar a resposta do servidor! " + e.getClass().getName() + " - " + e.getMessage());
			return new Long(-4);
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
			Log.e("onbr_device", "Ocorreu um erro interno no aplicativo! " + e.getClass().getName() + " - " + e.getMessage());
			return new Long(-3);
		} catch (ClientProtocolException e) {
			Log.e("onbr_device", "Ocorreu um erro ao tentar se conectar ao servidor da OnBR! " + e.getClass().getName() + " - " + e.getMessage());
			// BasicResponseHandler's exception for a status of 300 or more is a
			// ClientProtocolException, so HTTP error replies also return -2.
			return new Long(-2);
		} catch (IOException e) {
			Log.e("onbr_device", "Ocorreu um erro ao receber a reposta do servidor da OnBR! " + e.getClass().getName() + " - " + e.getMessage());
			return new Long(-1);
		} finally {
			HttpClientUtils.closeQuietly(httpclient);
		}
	}

	@Override
	protected void onPostExecute(Long result) {
		// Finaliza a Task e passa a resposta para quem esta ouvindo
		super.onPostExecute(result);
		// The listener receives the class name and the Long, either a server id or one of the
		// negative codes listed above.
		this.listener.onTaskComplete(getClass().getName(), result);
	}

}
