/*
 * Uploads locally stored GPS points not yet marked as sent to the server in one form POST on a
 * background thread, then marks the points the server confirms as sent. doInBackground loads up to
 * 100 unsent rows and turns each into a JSON string under a numbered form field, next to the
 * device, token and motorista fields. It posts the form and copies the reply's salvos entries back
 * onto the matching local rows. onPostExecute then reports the outcome to the Context passed in.
 */
package online.peldavel.tasks.pontos;

import android.content.Context;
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
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import online.peldavel.database.Singleton;
import online.peldavel.database.modelos.GeoPontos;
import online.peldavel.tasks.OnTaskComplete;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeoPontosTask extends AsyncTask<Object, Object, Boolean> {

    public final String URL_WEBSITE = Singleton.getSystemBaseURL() + "app/pontos/varios";

    private OnTaskComplete listener;
    private Context context;

    public GeoPontosTask(Context context) {
        // The Context must implement OnTaskComplete, otherwise this cast throws ClassCastException
        // at construction.
        listener = (OnTaskComplete) context;
        this.context = context;
    }

    @Override
    protected Boolean doInBackground(Object... params) {

        // Loads at most 100 rows per run, so any further unsent rows wait for later runs; if there
        // are none, no request is made and the result is false.
        List<GeoPontos> pontos = GeoPontos.findWithQuery(GeoPontos.class, "SELECT * FROM GEO_PONTOS WHERE enviado = 0 LIMIT 100;");

        if (!pontos.isEmpty()) {

            final HttpClient client = HttpClients.custom()
                    .build();
            final HttpPost request = new HttpPost(URL_WEBSITE);

            List<NameValuePair> postParams = new ArrayList<NameValuePair>(2);
            postParams.add(new BasicNameValuePair("device", String.valueOf(Singleton.getInstance().getDeviceId())));
            postParams.add(new BasicNameValuePair("token", Singleton.getInstance().getService(null).getCodigoToken()));
            postParams.add(new BasicNameValuePair("motorista", String.valueOf(Singleton.getInstance().getService(null).getMotoristaId())));
            // quantidade counts every loaded point, including one whose JSON step below fails and
            // so gets no ponto_ field.
            postParams.add(new BasicNameValuePair("quantidade", String.valueOf(pontos.size())));

            for (int i = 0; i < pontos.size(); i++) {

                GeoPontos ponto = pontos.get(i);

                JSONObject obj = new JSONObject();

                try {

                    obj.put("appid", ponto.getId());
                    obj.put("motorista", ponto.motorista);
                    obj.put("status", ponto.status);
                    obj.put("longitude", ponto.longitude);
                    obj.put("latitude", ponto.latitude);
                    // Sent as an int, so a fractional speed such as 12.9 goes as 12.
                    obj.put("velocidade", ponto.velocidade.intValue());

                    // Formats with the device's default time zone, reading criadoEm as epoch
                    // milliseconds.
                    final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                    obj.put("postado", dateFormat.format(new Date(ponto.criadoEm)));

                    if (ponto.veiculo != null)
                        obj.put("veiculo", ponto.veiculo);

                    if (ponto.evidencia != null) {

                        // The server-side evidencia id is sent only once it is known; the local id
                        // and date are always sent for a linked evidencia.
                        if (ponto.evidencia.evidenciaId != null)
                            obj.put("evidencia", ponto.evidencia.evidenciaId);

                        obj.put("evidencia_app", ponto.evidencia.getId());
                        obj.put("evidencia_data", dateFormat.format(new Date(ponto.evidencia.criadoEm)));
                    }

                    // The field names run ponto_0, ponto_1 and so on, following the row's position
                    // in the list.
                    postParams.add(new BasicNameValuePair("ponto_" + String.valueOf(i), obj.toString()));
                }catch (JSONException e) {
                    // The failing point is logged and left out, and the remaining points are still
                    // sent.
                    Log.e("geo_pontos", "\"Ocorreu um erro ao gerar a requisição para o servidor da OnBR!\" - " + e.getMessage());
                }
            }

            try {

                request.setEntity(new UrlEncodedFormEntity(postParams));

                final HttpResponse response = client.execute(request);

                Log.i("GeoPontos", "enviado com sucesso!");

                // BasicResponseHandler throws HttpResponseException, a ClientProtocolException,
                // for status codes of 300 and above, so such replies end in that catch and return
                // false.
                String output = new BasicResponseHandler().handleResponse(response).toString();

                // A body not shaped like a JSON object is ignored, and the task still returns true
                // with no rows updated.
                if (output.startsWith("{") && output.endsWith("}")) {

                    try {

                        JSONObject object = new JSONObject(output);

                        // A missing status key throws JSONException, which is logged below; the
                        // task still returns true.
                        if (object.getBoolean("status")) {

                            if (object.has("salvos")) {

                                JSONArray salvos = object.getJSONArray("salvos");

                                // Mark each point the server stored as sent and keep its web id
                                for (int i = 0; i < salvos.length(); i++) {

                                    // Each salvos entry's appid must be a local row id; the row
                                    // then keeps the server's webid.
                                    GeoPontos ponto = GeoPontos.findById(GeoPontos.class, salvos.getJSONObject(i).getLong("appid"));
                                    ponto.enviado = true;
                                    ponto.webid = salvos.getJSONObject(i).getLong("webid");
                                    ponto.save();
                                }
                            }
                        }

                    } catch (JSONException e) {
                        Log.e("geo_pontos", "\"Ocorreu um erro ao atualizar a base interna com as informações externas nos pontos!\" - " + e.getMessage());
                    }
                }

                // True means the POST got a success reply, not that any point was marked as sent.
                return true;

            } catch (ClientProtocolException e) {
                Log.e("geo_pontos", "\"Ocorreu um erro ao tentar se conectar ao servidor da OnBR!\" - " + e.getMessage());
            } catch (IOException e) {
                Log.e("geo_pontos", "\"Ocorreu um erro ao receber a reposta do servidor da OnBR!\" - " + e.getMessage());
            } finally {
                // Runs on every exit path, so the client is closed after both success and failure.
                HttpClientUtils.closeQuietly(client);
            }
        }

        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // Passes the fully qualified class name so a listener that runs several tasks can tell
        // which one finished.
        listener.onTaskComplete(this.getClass().getName(), result);
    }
}
