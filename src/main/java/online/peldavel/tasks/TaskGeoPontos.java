/*
 * Sends one position report for the driver, built from the last GPS fix and the current status of
 * the service in Singleton. It posts them as a URL-encoded form with token, driver id,
 * coordinates, speed and a timestamp. When present, it also sends the vehicle and an evidence id
 * greater than zero. When no fix exists or the status is NENHUM, it skips the network and returns
 * a message instead. Either way, the resulting string goes to the OnTaskComplete listener through
 * onPostExecute.
 */
package online.peldavel.tasks;

import android.location.Location;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import online.peldavel.database.GeoStatus;
import online.peldavel.database.Singleton;

@Deprecated
public class TaskGeoPontos extends AsyncTask<String, String, String> {
    public final String URL_WEBSITE = Singleton.getSystemBaseURL() + "app/pontos";

    //Memória:
    private OnTaskComplete listener;

    //Construtor:
    public TaskGeoPontos(OnTaskComplete completeListener) {
        listener = completeListener;
    }

    /**
     * Location and status are read once into locals, so the check below and the values sent come
     * from the same snapshot.
     */
    protected String doInBackground(String... strings) {
        //Obter ultimas propriedades:
        Location location = Singleton.getInstance().getService(null).getLastLocation();
        GeoStatus status = Singleton.getInstance().getService(null).getMotoristaStatus();

        // This early return builds no HTTP client, so there is nothing to close on this path.
        if (location == null || status == GeoStatus.NENHUM) {
            //Se não houver dados suficientes para geoponto:
            return "Não foi possível obter localização no GPS ou nenhuma ação foi selecionada!";
        } else {
            //Executar geoponto:
            HttpClient client = HttpClients.custom()
                    .build();
            HttpPost post = new HttpPost(URL_WEBSITE);

            //Converter velocidade medida de m/s para km/h:
            int speedKmph = (int) (location.getSpeed() * 3600 / 1000);

            try {
                //Adicionar dados ao Formulário:
                List<NameValuePair> parameters = new ArrayList<>(2);
                parameters.add(new BasicNameValuePair("token", Singleton.getInstance().getService(null).getCodigoToken()));
                // Sends the status's numeric value from getValue, not its name.
                parameters.add(new BasicNameValuePair("status", String.valueOf(status.getValue())));
                parameters.add(new BasicNameValuePair("motorista", String.valueOf(Singleton.getInstance().getService(null).getMotoristaId())));
                // Coordinates go out as Double.toString decimal degrees, longitude first.
                parameters.add(new BasicNameValuePair("longitude", String.valueOf(location.getLongitude())));
                parameters.add(new BasicNameValuePair("latitude", String.valueOf(location.getLatitude())));
                // Speed is sent in whole km/h: metres per second times 3600/1000, truncated by the
                // int cast. So 12.9 m/s gives 46.44 and is sent as 46, and Location returns 0.0
                // when the fix has no speed.
                parameters.add(new BasicNameValuePair("velocidade", String.valueOf(speedKmph)));

                //Informar nome do veiculo (se houver):
                if (Singleton.getInstance().getService(null).getVeiculo() != null)
                    parameters.add(new BasicNameValuePair("veiculo", Singleton.getInstance().getService(null).getVeiculo()));

                //Informar ID da evidencia (se houver):
                if (Singleton.getInstance().getService(null).getEvidenciaId() > 0)
                    parameters.add(new BasicNameValuePair("evidencia", String.valueOf(Singleton.getInstance().getService(null).getEvidenciaId())));

                //Informar horário do geoponto:
                SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // Uses the device's default time zone, in the same format as the evidence uploads.
                parameters.add(new BasicNameValuePair("postado", dt.format(new Date())));

                // Form values are URL-encoded as ISO-8859-1 since no charset is given.
                post.setEntity(new UrlEncodedFormEntity(parameters));

                //Executar Envio:
                HttpResponse response = client.execute(post);
                Log.i("GeoPontos", "enviado com sucesso!"); //DEBUG
                // A status of 300 or above makes the handler throw HttpResponseException, and the
                // first catch reports it as a connection failure.
                return new BasicResponseHandler().handleResponse(response).toString();

            } catch (ClientProtocolException e) {
                //Se houver falha no envio do formulário:
                Log.e("geo_pontos", e.getMessage()); //DEBUG
                return "Ocorreu um erro ao tentar se conectar ao servidor da Acme!";

            } catch (IOException e) {
                //Se houver falha ao receber resposta do servidor:
                Log.e("geo_pontos", e.getMessage()); //DEBUG
                return "Ocorreu um erro ao receber a reposta do servidor da Acme!";
            } finally {
                // Closes the client on each exit from the try, including the error returns.
                HttpClientUtils.closeQuietly(client);
            }
        }
    }

    protected void onPostExecute(String result) {
        //Executar Método da interface OnTaskComplete
        super.onPostExecute(result);
        listener.onTaskComplete(this.getClass().getName(), result);
    }
}
