/*
 * Bound service that holds the driver's session state (id, name, token, status, vehicle, current
 * evidence) and the latest location fix. onCreate registers two OnBRLocationListener instances,
 * tagged "A" for GPS and "B" for network, and each fix from either replaces last_location. The
 * first setMotoristaStatus call starts two Timers. One records a point every 4 s through
 * OnBRRegistrador and runs GeoPontosTask every 25 s; the other hands unsent Evidencias rows to
 * EvidenciaTask every 60 s. Status, vehicle and evidence setters mirror their values into the
 * Singleton's SharedPreferences. Clients reach this instance through OnBRServiceBinder.getService.
 */
package online.peldavel.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.WindowManager;

import com.orm.query.Condition;
import com.orm.query.Select;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import online.peldavel.database.GeoStatus;
import online.peldavel.database.Singleton;
import online.peldavel.database.modelos.Evidencias;
import online.peldavel.onbr.R;
import online.peldavel.tasks.OnTaskComplete;
import online.peldavel.tasks.TaskGPSDesativado;
import online.peldavel.tasks.TaskGeoPontos;
import online.peldavel.tasks.evidencias.EvidenciaTask;
import online.peldavel.tasks.pontos.GeoPontosTask;

public class OnBRService extends Service
        implements OnNewLocation, OnTaskComplete{

    /**
     * Returned from onBind; its getService hands callers this very instance, so they call the
     * getters and setters directly.
     */
    private IBinder binder = new OnBRServiceBinder();

    /**
     * -1 marks no driver; setMotorista sets all three driver fields together, and unsetMotorista
     * restores -1 and nulls.
     */
    private int motorista_id = -1;
    private String motorista_nome = null;
    private String motorista_token = null;
    /**
     * Starts as NENHUM, for which OnBRRegistrador records nothing.
     */
    private GeoStatus motorista_status = GeoStatus.NENHUM;
    /**
     * Epoch milliseconds of the last actual status change, 0 until the first one; StatusActivity
     * shows the time elapsed since it.
     */
    private long motorista_status_time = 0;
    private String veiculo = null;

    /**
     * -1 means no current evidence; the evidence fields are set and cleared together by
     * setEvidenciaId and setMotoristaStatus.
     */
    private long evidencia_id = -1;
    private long evidencia_id_app = -1; // Para não ficar buscando no DB
    private String evidencia_data = null;
    private String evidencia_arquivo = null;

    private LocationManager mLocationManager = null;

    /**
     * Minimum time in ms and minimum distance in metres between the updates asked of each
     * provider.
     */
    private static final int LOCATION_INTERVAL = 1000;
    private static final float LOCATION_DISTANCE = 10f;
    private Location last_location = null;

    /**
     * Index 0, tag "A", is registered for GPS and index 1, tag "B", for network in onCreate;
     * onDownGPS acts only on "A".
     */
    OnBRLocationListener[] mLocationListeners = new OnBRLocationListener[] {
            new OnBRLocationListener(this, "A"),
            new OnBRLocationListener(this, "B")
    };

    private Timer timer = null;
    private Timer timerEvidencias = null;
    private TimerTask temporizador = null;
    private TimerTask ttPontos = null;
    private TimerTask ttEvidencias = null;

    @Override
    public void onCreate() {
        super.onCreate();
        initializeLocationManager();

        try {
            // Each request has its own try, so a failure with one provider still lets the other be
            // registered.
            mLocationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER, LOCATION_INTERVAL, LOCATION_DISTANCE,
                    mLocationListeners[1]);
        } catch (java.lang.SecurityException ex) {
            // A SecurityException here means location permission is not granted; this provider is
            // skipped, and getLastLocation may stay null.
            Log.i("onbr_service", "fail to request location update, ignore", ex);
        } catch (IllegalArgumentException ex) {
            Log.d("onbr_service", "network provider does not exist, " + ex.getMessage());
        }

        try {
            mLocationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, LOCATION_INTERVAL, LOCATION_DISTANCE,
                    mLocationListeners[0]);
        } catch (java.lang.SecurityException ex) {
            Log.i("onbr_service", "fail to request location update, ignore", ex);
        } catch (IllegalArgumentException ex) {
            Log.d("onbr_service", "gps provider does not exist " + ex.getMessage());
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mLocationManager != null) {
            for (int i = 0; i < mLocationListeners.length; i++) {
                try {
                    // Each listener is removed inside its own try, so one failure does not leave
                    // the other registered.
                    mLocationManager.removeUpdates(mLocationListeners[i]);
                } catch (Exception ex) {
                    Log.i("onbr_service", "fail to remove location listners, ignore", ex);
                }
            }
        }

        // Stops the periodic record and upload tasks with the service.
        if (timer != null) {
            // timerEvidencias is created in the same step as timer, so it is non-null whenever
            // timer is.
            timer.cancel();
            timerEvidencias.cancel();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public int getMotoristaId() {
        return motorista_id;
    }

    public String getMotoristaNome() {
        return motorista_nome;
    }

    public String getMotoristaToken() {
        return motorista_token;
    }

    public void setMotorista(int motorista_id, String nome, String token) {
        this.motorista_id = motorista_id;
        this.motorista_nome = nome;
        this.motorista_token = token;
    }

    public void unsetMotorista() {
        this.motorista_id = -1;
        this.motorista_nome = null;
        this.motorista_token = null;
    }

    public GeoStatus getMotoristaStatus() {
        return this.motorista_status;
    }

    public void setMotoristaStatus(GeoStatus status, boolean alterarEvidencia) {

        // A status different from the current one is stored with a fresh timestamp. The same
        // status leaves the timestamp untouched, though the evidence and preference steps below
        // still run.
        if (this.motorista_status != status) {
            this.motorista_status = status;
            this.motorista_status_time = Calendar.getInstance().getTimeInMillis();

            // Limpar o Veículo quando altera Status
            if (status != GeoStatus.DIRIGINDO
                    && status != GeoStatus.MANUTENCAO
                    && status != GeoStatus.ABASTECIMENTO
                    && status != GeoStatus.PESAGEM
                    && status != GeoStatus.FISCALIZACAO
                    && status != GeoStatus.ADUANA_BARREIRA_FISCAL
                    && status != GeoStatus.CARGA_DESCARGA
                    ) {
                // Statuses outside this list, such as REFEICAO or DESCANSO, drop the vehicle; only
                // the field is cleared, and a saved "veiculo" preference stays.
                this.veiculo = null;
            }

        }

        // The six statuses that may carry an evidence; setEvidenciaId checks the same list.
        final GeoStatus[] altEvidencia = {
                GeoStatus.ABASTECIMENTO,
                GeoStatus.ADUANA_BARREIRA_FISCAL,
                GeoStatus.CARGA_DESCARGA,
                GeoStatus.FISCALIZACAO,
                GeoStatus.MANUTENCAO,
                GeoStatus.PESAGEM
        };

        // Evidence survives only when the caller asks to keep it and the new status is one of the
        // six. The one-argument overload always clears it, so a change to PESAGEM through it still
        // resets both ids to -1.
        if (!alterarEvidencia || !Arrays.asList(altEvidencia).contains(this.motorista_status)) {
            this.evidencia_id = -1;
            this.evidencia_id_app = -1;
            this.evidencia_arquivo = null;
            this.evidencia_data = null;
        }

        if (this.motorista_status != null) {
            //noinspection ConstantConditions
            SharedPreferences.Editor editor = Singleton.getInstance().getSharedPreferences().edit();
            // Stored as the status's int value; commit writes synchronously on the calling thread.
            editor.putInt("status", status.getValue());
            editor.commit();

        }
        else {
            // Reached when null is passed; the saved key is removed only if it is present.
            if (Singleton.getInstance().getSharedPreferences().contains("status")) {
                SharedPreferences.Editor editor = Singleton.getInstance().getSharedPreferences().edit();
                editor.remove("status");
                editor.commit();
            }
        }

        // The timers are built only once, on the first status set, and keep running whatever later
        // statuses are; OnBRRegistrador itself skips NENHUM.
        if (this.timer == null && this.temporizador == null) {

            this.timer = new Timer();
            this.timerEvidencias = new Timer();
            this.temporizador = new TimerTask() {
                @Override
                public void run() {
                    OnBRRegistrador.registrarPonto();
                }
            };

            this.ttPontos = new TimerTask() {
                @Override
                public void run() {
                    new GeoPontosTask(OnBRService.this).execute();
                }
            };

            this.ttEvidencias = new TimerTask() {
                @Override
                public void run() {
                    // Takes at most 50 Evidencias rows whose enviado column is 0, and hands each
                    // to its own EvidenciaTask with its local id.
                    List<Evidencias> evidencias = Select.from(Evidencias.class).where(Condition.prop("enviado").eq(0)).limit("50").list();
                    if (!evidencias.isEmpty()) {
                        for (Evidencias ev : evidencias) {
                            new EvidenciaTask(OnBRService.this)
                                    .execute(ev.getId(), GeoStatus.fromValue(ev.status), ev.evidencia, ev.evidenciaMeta, ev.criadoEm);
                            try {
                                // Spaces uploads 1.1 s apart, so a full batch of 50 takes about 55
                                // s, inside the 60 s period. This loop has its own Timer thread,
                                // so point recording goes on while it runs.
                                Thread.sleep(1100);
                            } catch (InterruptedException ex) {
                                Log.e(Thread.class.getName(), ex.getMessage());
                            }
                        }
                    }
                }
            };

            // First point after 1 s, then every 4 s; first GeoPontosTask at 30 s, then at 55 s, 80
            // s and so on; evidence pass at 45 s, then every 60 s. Both tasks on timer share one
            // thread, so a slow run delays the other.
            this.timer.schedule(this.temporizador, 1000, 4000);
            this.timer.schedule(this.ttPontos, 30000, 25000);
            this.timerEvidencias.schedule(this.ttEvidencias, 45000, 60000);
        }

    }

    public void setMotoristaStatus(GeoStatus status) {
        setMotoristaStatus(status, false);
    }

    public long getMotoristaStatusTime() {
        return this.motorista_status_time;
    }

    // Retorna o código derivado do token e da data/hora atual ou, se token for null, 0000000
    public String getCodigoToken() {
        if (this.motorista_token != null) {
            Calendar calendar = Calendar.getInstance();
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH) + 1; // January=0 ... December=11
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            int minute = calendar.get(Calendar.MINUTE);
            // The token must parse as an int. The offset year*month - minute*27 - day is added to
            // it and the sum is zero-padded to seven digits, so token 1000 with an offset of 2000
            // gives "0003000". The result depends on the current minute.
            return String.format("%07d",
                    Integer.valueOf(this.motorista_token) + (year * month - minute * 27 - day));
        }
        else {
            return "0000000";
        }
    }

    public String getVeiculo() {
        return this.veiculo;
    }

    public void setVeiculo(String veiculo) {
        this.veiculo = veiculo;

        // A non-empty vehicle is saved under "veiculo"; null or empty removes the key if it
        // exists, while the field still takes the given value.
        if (veiculo != null && (!veiculo.isEmpty())) {
            // Save on SharePreferences
            SharedPreferences.Editor editor = Singleton.getInstance().getSharedPreferences().edit();
            editor.putString("veiculo", veiculo);
            editor.commit();
        }
        else {
            if (Singleton.getInstance().getSharedPreferences().contains("veiculo")) {
                SharedPreferences.Editor editor = Singleton.getInstance().getSharedPreferences().edit();
                editor.remove("veiculo");
                editor.commit();
            }
        }
    }

    public Location getLastLocation() {
        return this.last_location;
    }

    @Override
    public void onNewLocation(Location location, String id) {
        // Fixes from both providers land here and the id is not checked, so the most recent fix
        // from either wins.
        this.last_location = location;
    }

    @Override
    public void onDownGPS(String provider, String id) {
        // Acts only for the GPS listener "A", only while GPS is really off, and only once a driver
        // name is set; the network listener going off is ignored.
        if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && id.equals("A") && motorista_nome != null) {
            new TaskGPSDesativado(OnBRService.this).execute();

            AlertDialog popup = new AlertDialog.Builder(this, R.style.AppThemeDialog)
                    .setTitle(R.string.gps_desativado)
                    .setMessage(R.string.gps_desativado_msg)
                    .setPositiveButton(R.string.ok, null)
                    .create();
            // A Service has no activity window, so the dialog is given a system-alert window type
            // to be shown at all.
            popup.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            popup.show();
        }
    }

    @Override
    public void onTaskComplete(String taskName, Object result) {
        // Results are only logged; nothing in the service state changes.
        if (taskName == TaskGeoPontos.class.getName()) {
            Log.i("onbr_service", (String) result);
        }
        else
        if (taskName == TaskGPSDesativado.class.getName()) {
            Log.i("onbr_service", "GPS desativado " + result);
        }
        else
        if (taskName == EvidenciaTask.class.getName()) {
            // A null or false result is logged as a failed send.
            Boolean enviado = (Boolean) result;
            if (enviado != null && enviado) {
                Log.i("onbr_service", "Evidência enviada com sucesso");
            }
            else
                Log.i("onbr_service", "Ocorreu um erro ao enviar a evidência!");
        }
    }

    private void initializeLocationManager() {
        Log.e("onbr_service", "initializeLocationManager");
        // Fetched once and reused; onDestroy checks it for null before removing listeners.
        if (mLocationManager == null) {
            mLocationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        }
    }

    public long getEvidenciaIdApp() {
        return evidencia_id_app;
    }

    public long getEvidenciaId() {
        return evidencia_id;
    }

    // Define o id do banco (web) e o id do app (banco local)
    public void setEvidenciaId(long evidencia_id, long evidencia_id_app) {
        final GeoStatus[] altEvidencia = {
                GeoStatus.ABASTECIMENTO,
                GeoStatus.ADUANA_BARREIRA_FISCAL,
                GeoStatus.CARGA_DESCARGA,
                GeoStatus.FISCALIZACAO,
                GeoStatus.MANUTENCAO,
                GeoStatus.PESAGEM
        };

        // Ids are kept only while the current status is one of the six evidence statuses;
        // otherwise everything is reset and the saved keys are removed.
        if (Arrays.asList(altEvidencia).contains(this.motorista_status)) {
            this.evidencia_id = evidencia_id;
            this.evidencia_id_app = evidencia_id_app;

            // Altera a data
            SimpleDateFormat sdformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Timestamp in the device's default time zone, taken when the ids are set.
            this.evidencia_data = sdformat.format(new Date());

            // Salvar no SharePreferences
            SharedPreferences.Editor editor = Singleton.getInstance().getSharedPreferences().edit();
            editor.putLong("ev_id", evidencia_id);
            editor.putLong("ev_app_id", evidencia_id_app);
            editor.putString("ev_data", evidencia_data);
            // Saves whatever file name is already set, so setEvidenciaArquivo must come before
            // this call for the file name to be persisted.
            editor.putString("ev_arquivo", evidencia_arquivo);
            editor.commit();

        }
        else {
            this.evidencia_id = -1;
            this.evidencia_id_app = -1;
            this.evidencia_data = null;
            this.evidencia_arquivo = null;

            // The four keys are removed together, depending only on whether "ev_id" exists.
            if (Singleton.getInstance().getSharedPreferences().contains("ev_id")) {
                SharedPreferences.Editor editor = Singleton.getInstance().getSharedPreferences().edit();
                editor.remove("ev_id");
                editor.remove("ev_app_id");
                editor.remove("ev_data");
                editor.remove("ev_arquivo");
                editor.commit();
            }
        }

    }

    public void setEvidenciaData(String data) {
        // Only the field changes; nothing is written to preferences.
        this.evidencia_data = data;
    }

    public void setEvidenciaId(int evidencia_id, int evidencia_id_app) {
        // Widens both int ids and delegates to the long overload.
        setEvidenciaId(Long.valueOf(evidencia_id), Long.valueOf(evidencia_id_app));
    }

    public String getEvidenciaData() {
        return this.evidencia_data;
    }

    public String getEvidenciaArquivo() {
        return evidencia_arquivo;
    }

    public void setEvidenciaArquivo(String evidencia_arquivo) {
        // Kept in memory only; it reaches preferences on the next setEvidenciaId call that keeps
        // the ids.
        this.evidencia_arquivo = evidencia_arquivo;
    }

    /**
     * Inner class, so getService returns the enclosing service instance to clients that bind in
     * the same process.
     */
    public class OnBRServiceBinder extends Binder {
        public OnBRService getService() {
            return OnBRService.this;
        }
    }

}
