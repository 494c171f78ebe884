/*
 * Handles device registration, login and session recovery for the driver. It hands its preferences
 * store to the singleton, stores the Firebase instance token there, and starts the service
 * connection when it is not yet loaded. preResume prefills the client and user fields, then either
 * reuses a stored device id or gathers phone and build identifiers for TaskRegistrarDevice. Once
 * the service is available and a "pwt" token is stored, verificaSessao sets the recovery flag and,
 * after one second, restores the driver and opens InicioActivity. TaskLogin and
 * TaskRegistrarDevice results come back through onTaskComplete, keyed by task class name.
 */
package online.peldavel.onbr;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import online.peldavel.database.Singleton;
import online.peldavel.service.OnBRService;
import online.peldavel.service.OnServiceConnected;
import online.peldavel.tasks.OnTaskComplete;
import online.peldavel.tasks.TaskLogin;
import online.peldavel.tasks.TaskRegistrarDevice;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener, OnTaskComplete, OnServiceConnected {

    private Button btnAcessar;
    private EditText txtCliente, txtUsuario, txtSenha;
    private ProgressBar progressBar;
    private SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        btnAcessar     = findViewById(R.id.btnAcessar);
        btnAcessar.setOnClickListener(this);
        txtCliente     = findViewById(R.id.txtCliente);
        txtUsuario     = findViewById(R.id.txtUsuario);
        txtSenha       = findViewById(R.id.txtSenha);
        progressBar    = findViewById(R.id.progressBar);

        // Preferences private to this activity; InicioActivity reads and clears the same store
        // through the singleton.
        sharedPreferences = getPreferences(Context.MODE_PRIVATE);
        Singleton.getInstance().setSharedPreferences(sharedPreferences);

        // The token arrives asynchronously, and the listener is tied to this activity's lifecycle;
        // the token is kept in the singleton.
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener( this, new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                String newToken = instanceIdResult.getToken();
                Singleton.getInstance().setFirebaseToken(newToken);
                Log.i("newToken", newToken);
            }
        });

        preResume();
    }

    private void preResume(){

        // When not loaded, getService(this, this) connects with this activity as callback, and
        // onServiceConnected then calls verificaSessao. When already loaded, verificaSessao runs
        // from the device id branch below.
        if (!Singleton.getInstance().isServiceLoaded()) {
            progressBar.setVisibility(View.VISIBLE);
            Singleton.getInstance().getService(this, this);
        } else {
            progressBar.setVisibility(View.GONE);
        }

        txtCliente.setText(sharedPreferences.getString("cliente", ""));
        txtUsuario.setText(sharedPreferences.getString("usuario", ""));

        // A positive stored id means registration already succeeded; the -1 default, zero or a
        // negative value all lead to registration.
        if (sharedPreferences.getLong("deviceId", -1) > 0) {
            Singleton.getInstance().setDeviceId(sharedPreferences.getLong("deviceId", -1));

            if (Singleton.getInstance().hasService()) {
                verificaSessao();
            }

        } else {

            TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

            // Without READ_PHONE_STATE, permissions are requested and the method returns early,
            // skipping registration and the delayed check below; only onCreate calls preResume
            // here.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                Singleton.getInstance().verificaPermissaoGPS(this);
                return;
            }

            // These TelephonyManager reads depend on the READ_PHONE_STATE permission checked just
            // above.
            String imei = tManager.getDeviceId();
            String imsi = tManager.getSubscriberId();

            String os_version = System.getProperty("os.version"); // OS version
            String sdk_version = Build.VERSION.RELEASE;
            String device = Build.DEVICE;
            String model = Build.MODEL; // Device model
            String product = Build.PRODUCT; // Product

            Log.i("onbr_device", "imei = " + imei + ", imsi = " + imsi + ", os_version = " + os_version + ", sdk_version = " + sdk_version + ", device = " + device + ", model = " + model + ", product = " + product);

            // Executa tarefa para registrar device
            new TaskRegistrarDevice(this).execute(imei, imsi, os_version, sdk_version, device, model, product);
        }

        // On API 23 and later, a second permission check is posted for one second later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Handler handler = new Handler();
            Runnable mPendingRunnable = new Runnable() {
                @Override
                public void run() {

                    Singleton.getInstance().verificaPermissaoGPS(LoginActivity.this);
                }
            };
            handler.postDelayed(mPendingRunnable, 1000);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View view) {

        // txtCliente stays editable; the other inputs are re-enabled when onTaskComplete runs.
        if (view == btnAcessar) {
            // Desabilita entrada de dados e mostra progresso de processamento
            btnAcessar.setEnabled(false);
            txtUsuario.setEnabled(false);
            txtSenha.setEnabled(false);
            progressBar.setVisibility(View.VISIBLE);

            // Executa a tarefa
            new TaskLogin(this).execute(txtCliente.getText().toString(), txtUsuario.getText().toString(), txtSenha.getText().toString());
        }
    }

    @Override
    public void onTaskComplete(String type, Object result) {
        // Re-enables the inputs for any task result; a failed device registration disables the
        // button again further down.
        btnAcessar.setEnabled(true);
        txtUsuario.setEnabled(true);
        txtSenha.setEnabled(true);
        progressBar.setVisibility(View.GONE);

        if(type.equals(TaskLogin.class.getName())){

            // Processa o resultado jSON
            String textoJson = (String) result;
            // Same framing rule as elsewhere: brace-framed text is parsed, other non-empty text is
            // shown raw, and empty text is ignored.
            if ((textoJson.startsWith("{")) && (textoJson.endsWith("}"))) {

                try {
                    JSONObject jsonObject = new JSONObject(textoJson);

                    if (jsonObject.getBoolean("status")) {

                        // Missing "id", "nome" or "token" throws before setMotorista or any
                        // preference write, so a malformed success leaves no partial session.
                        Singleton.getInstance().getService(this).setMotorista(jsonObject.getInt("id"), jsonObject.getString("nome"), jsonObject.getString("token"));

                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("cliente", txtCliente.getText().toString());
                        editor.putString("usuario", txtUsuario.getText().toString());
                        editor.putInt("motorista", jsonObject.getInt("id"));
                        editor.putString("motorista_nome", jsonObject.getString("nome"));
                        editor.putString("pwt", jsonObject.getString("token"));
                        // The "pwt" value stored here is what verificaSessao looks for on a later
                        // start; InicioActivity removes it on logout.
                        editor.commit();

                        // Runs after the driver and token are stored, so the singleton can see the
                        // logged-in session.
                        Singleton.getInstance().verificaTokenEnviado();

                        Intent intent = new Intent(this, InicioActivity.class);
                        startActivity(intent);

                    } else {

                        Toast.makeText(this, R.string.usuario_senha_incorreto, Toast.LENGTH_LONG).show();
                    }

                } catch (JSONException e) {
                    System.err.println(e.getMessage());

                    Toast.makeText(this, R.string.erro_verificar_servico, Toast.LENGTH_LONG).show();
                }
            } else if (!textoJson.isEmpty()) {

                Toast.makeText(this, textoJson, Toast.LENGTH_LONG).show();
            }

        } else if (type.equals(TaskRegistrarDevice.class.getName())) {
            // Processa o resultado
            Long r = (Long) result;
            // A positive id is saved to both preferences and the singleton. Zero or negative
            // reports failure and keeps the login button disabled.
            if (r>0) {

                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putLong("deviceId", r);
                editor.commit();
                Singleton.getInstance().setDeviceId(r);
                Toast.makeText(this, R.string.registrar_device, Toast.LENGTH_LONG).show();

            } else {

                Toast.makeText(this, R.string.np_registrar_device, Toast.LENGTH_LONG).show();
                btnAcessar.setEnabled(false);
            }
        }
    }

    @Override
    public void onServiceConnected(OnBRService service) {
        progressBar.setVisibility(View.GONE);
        // Marks the service loaded so a later preResume does not connect again.
        Singleton.getInstance().setServiceLoaded(true);
        verificaSessao();
    }

    @Override
    public void onServiceDisconnected() {
        progressBar.setVisibility(View.GONE);
        Toast.makeText(this, R.string.erro_servico_desconectado, Toast.LENGTH_LONG).show();
    }

    /**
     * Without "pwt" nothing happens, and the driver logs in manually. Otherwise, after one second,
     * the recovery flag is set for InicioActivity.onResume and the stored driver is restored, with
     * -1 and empty-string defaults for missing keys.
     */
    private void verificaSessao(){

        // Verifica se existe uma sessão a recuperar
        if (sharedPreferences.contains("pwt")) {

            progressBar.setVisibility(View.VISIBLE);

            Handler handler = new Handler();
            Runnable mPendingRunnable = new Runnable() {
                @Override
                public void run() {

                    Singleton.getInstance().setRecuperandoSessao(true);
                    Singleton.getInstance().getService(LoginActivity.this).setMotorista(sharedPreferences.getInt("motorista", -1), sharedPreferences.getString("motorista_nome", ""), sharedPreferences.getString("pwt", ""));

                    Intent intent = new Intent(LoginActivity.this, InicioActivity.class);
                    startActivity(intent);
                }
            };
            handler.postDelayed(mPendingRunnable, 1000);
        }
    }
}
