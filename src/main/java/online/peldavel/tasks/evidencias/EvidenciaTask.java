/*
 * Uploads one stored evidence record in the background and reports the outcome to the Context that
 * started the task. doInBackground picks the Evidencia subclass that matches the given GeoStatus
 * and sends the photo and metadata through its enviar. When the reply carries an id, it stores
 * that server id on the local Evidencias row and marks the row sent. onPostExecute then passes
 * true, or null when nothing was confirmed, to the listener.
 */
package online.peldavel.tasks.evidencias;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import online.peldavel.database.GeoStatus;
import online.peldavel.database.Singleton;
import online.peldavel.database.modelos.Evidencias;
import online.peldavel.tasks.OnTaskComplete;

import org.json.JSONException;
import org.json.JSONObject;

public class EvidenciaTask extends AsyncTask<Object, String, Boolean> {
    private OnTaskComplete listener;
    private Context context;

    public EvidenciaTask(Context context) {
        // The Context must implement OnTaskComplete, or this cast throws ClassCastException when
        // the task is constructed.
        this.listener = (OnTaskComplete)context;
        this.context = context;
    }

    @Override
    protected Boolean doInBackground(Object... params) {
        Evidencia evidencia = null;
        // Expected params, in order: local id (long), GeoStatus, photo path, metadata JSON string,
        // and send time in epoch milliseconds. Each one is cast, so a wrong type throws
        // ClassCastException.
        long id = (long)params[0];
        switch ((GeoStatus)params[1]) {
            case ABASTECIMENTO:
                evidencia = new Abastecimento(id);
                break;
            case ADUANA_BARREIRA_FISCAL:
                evidencia = new AduanaBarreiraFiscal(id);
                break;
            case CARGA_DESCARGA:
                evidencia = new CargaDescarga(id);
                break;
            case FISCALIZACAO:
                evidencia = new Fiscalizacao(id);
                break;
            case MANUTENCAO:
                evidencia = new Manutencao(id);
                break;
            case PESAGEM:
                evidencia = new Pesagem(id);
                break;
            default:
                break;
        }
        // The send time is formatted with this pattern in the device's default time zone before it
        // reaches the server as the postado field.
        final DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        JSONObject evidenciaResp = null;
        try {
            // Upload failures arrive as EvidenciaException and are only logged. They leave
            // evidenciaResp null, so the task finishes with null.
            evidenciaResp = evidencia.enviar((String) params[2], (String) params[3], df.format(new Date((long)params[4])));
        } catch (EvidenciaException e) {
            Log.w(EvidenciaException.class.getName(), e.getMessage());
        }
        if(evidenciaResp != null && evidenciaResp.has("id"))
        {
            Evidencias reg = Evidencias.findById(Evidencias.class, id);
            try {
                reg.evidenciaId = evidenciaResp.getLong("id");
                reg.setEnviado();
                // The service's current evidence is switched to the server id only when it is this
                // same local record.
                if(Singleton.getInstance().getService(null).getEvidenciaIdApp() == id) {
                    Singleton.getInstance().getService(null).setEvidenciaId(reg.evidenciaId, id);
                }
            } catch (JSONException e) {
                Log.e(JSONException.class.getName(), e.getMessage());
                return null;
            }
            return true;
        }
        return null;
    }
    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // Runs on the UI thread. The listener receives this class's name as a tag, together with
        // true or null.
        listener.onTaskComplete(getClass().getName(), result);
    }
}
