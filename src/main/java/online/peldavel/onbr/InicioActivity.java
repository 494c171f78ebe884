/*
 * Runs the screen a logged-in driver reaches, where they start a shift or an overnight stop,
 * request a call-back, read recommendations, or log out. On resume it closes itself if the service
 * has no driver name. When no status is stored yet, it greets the driver and resets the status.
 * When the singleton flags a session recovery, it restores vehicle, status and evidence from
 * shared preferences after one second and forwards to the status or main menu screen. Background
 * tasks report back through onTaskComplete, keyed by task class name, and a successful logout
 * clears service state and stored session keys before finishing.
 */
package online.peldavel.onbr;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import online.peldavel.database.GeoStatus;
import online.peldavel.database.Singleton;
import online.peldavel.tasks.OnTaskComplete;
import online.peldavel.tasks.TaskLigueMe;
import online.peldavel.tasks.TaskLogout;
import online.peldavel.util.SpannedHtmlText;

import org.json.JSONException;
import org.json.JSONObject;

public class InicioActivity extends AppCompatActivity implements View.OnClickListener, OnTaskComplete {

    private Button btnIJornada, btnPernoite;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inicio);

        // The up arrow arrives as android.R.id.home in onOptionsItemSelected, which routes it to
        // the same logout confirmation as the back key.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        btnIJornada  = findViewById(R.id.btnIJornada);
        btnPernoite  = findViewById(R.id.btnPernoite);
        progressBar  = findViewById(R.id.progressBar);

        btnIJornada.setOnClickListener(this);
        btnPernoite.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Hides a progress bar left visible by an earlier pass, for example one shown while a
        // recovery forwarded to another screen.
        if (progressBar.getVisibility()==View.VISIBLE){
            progressBar.setVisibility(View.GONE);
        }

        // A null driver name means no driver is set in the service, so the else branch finishes
        // the activity instead of showing it.
        if (Singleton.getInstance().getService(this).getMotoristaNome() != null) {

            // No "status" key in preferences is treated as a fresh session; the status starts at
            // NENHUM.
            if (!Singleton.getInstance().getSharedPreferences().contains("status")){

                Toast.makeText(this, "Bem vindo "+Singleton.getInstance().getService(this).getMotoristaNome()+" ao OnBR!", Toast.LENGTH_LONG).show();
                Singleton.getInstance().getService(this).setMotoristaStatus(GeoStatus.NENHUM);

            } else if ((Singleton.getInstance().isRecuperandoSessao() == true) && (Singleton.getInstance().getSharedPreferences().contains("status"))) {

                // Reached only with the recovery flag set; the first branch already excluded a
                // missing "status", so the repeated contains check always holds here.
                progressBar.setVisibility(View.VISIBLE);

                // The handler is created on the main thread, so the runnable runs there about 1000
                // ms later while the progress bar shows.
                Handler handler = new Handler();
                Runnable mPendingRunnable = new Runnable() {
                    @Override
                    public void run() {

                        SharedPreferences sharedPreferences = Singleton.getInstance().getSharedPreferences();

                        if (sharedPreferences.contains("veiculo"))
                            Singleton.getInstance().getService(InicioActivity.this).setVeiculo(sharedPreferences.getString("veiculo", null));

                        // The "status" key is known to exist in this branch, so the -1 default is
                        // not used here.
                        Singleton.getInstance().getService(InicioActivity.this).setMotoristaStatus(GeoStatus.fromValue(sharedPreferences.getInt("status", -1)), false);

                        // Evidence is restored when either id key exists; a missing id falls back
                        // to -1 and missing date or file strings to null.
                        if ((sharedPreferences.contains("ev_id")) || (sharedPreferences.contains("ev_app_id"))) {
                            Singleton.getInstance().getService(InicioActivity.this).setEvidenciaId(sharedPreferences.getLong("ev_id", -1), sharedPreferences.getLong("ev_app_id", -1));
                            Singleton.getInstance().getService(InicioActivity.this).setEvidenciaData(sharedPreferences.getString("ev_data", null));
                            Singleton.getInstance().getService(InicioActivity.this).setEvidenciaArquivo(sharedPreferences.getString("ev_arquivo", null));
                        }

                        // Only the overnight path clears the recovery flag here; the main menu
                        // path leaves it set for that screen.
                        if (Singleton.getInstance().getService(InicioActivity.this).getMotoristaStatus() == GeoStatus.PERNOITE ) {
                            Singleton.getInstance().setRecuperandoSessao(false);

                            Intent intent = new Intent(InicioActivity.this, StatusActivity.class);
                            startActivity(intent);

                        } else {

                            Intent intent = new Intent(InicioActivity.this, MenuPrincipalActivity.class);
                            startActivity(intent);
                        }
                    }
                };
                handler.postDelayed(mPendingRunnable, 1000);

            } else {

                // Status stored but no recovery in progress: the flag is cleared so later resumes
                // skip the restore branch.
                Singleton.getInstance().setRecuperandoSessao(false);
            }
        } else {

            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Yes shows progress and starts TaskLogout, whose boolean result is handled in
        // onTaskComplete; No just dismisses the dialog.
        new AlertDialog.Builder(this, R.style.AppThemeDialog).setTitle(R.string.finalizar_sessao).setMessage(R.string.finalizar_sessao_qst).setPositiveButton(R.string.sim, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                progressBar.setVisibility(View.VISIBLE);
                new TaskLogout(InicioActivity.this).execute();
            }

        }).setNegativeButton(R.string.nao, null).show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.principal, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each case returns false after acting, whether or not the item matched.
        switch (item.getItemId()){
            case android.R.id.home:

                onBackPressed();
                break;

            case R.id.menu_ligue_me:

                // TaskLigueMe reports its text result to onTaskComplete, which hides the progress
                // bar shown here.
                new AlertDialog.Builder(InicioActivity.this, R.style.AppThemeDialog).setTitle(R.string.menu_ligue_me).setMessage(R.string.solicitar_ligacao_qst).setPositiveButton(R.string.sim, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        progressBar.setVisibility(View.VISIBLE);
                        new TaskLigueMe(InicioActivity.this).execute();
                    }
                }).setNegativeButton(R.string.nao, null).show();
                break;

            case R.id.menu_recomendacoes:

                // The recommendation string resource is rendered as HTML through SpannedHtmlText,
                // with a single close button.
                new AlertDialog.Builder(InicioActivity.this, R.style.AppThemeDialog).setTitle(getString(R.string.menu_recomenda_es)).setMessage(SpannedHtmlText.fromHTML(getString(R.string.recomendacao))).setPositiveButton(getString(R.string.btnFechar), null).setIcon(R.mipmap.recomendacoes).show();
                break;
        }
        return false;
    }

    @Override
    public void onClick(View view) {

        // Both buttons confirm first. Starting a shift sets DISPONIVEL and opens the main menu; an
        // overnight stop sets PERNOITE and opens StatusActivity, the same pairings the recovery
        // path uses.
        if (view == btnIJornada) {
            new AlertDialog.Builder(InicioActivity.this, R.style.AppThemeDialog).setTitle(R.string.confirma_i_jornada).setMessage(R.string.confirmar_i_jornada_qst).setPositiveButton(R.string.sim, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    Singleton.getInstance().getService(InicioActivity.this).setMotoristaStatus(GeoStatus.DISPONIVEL);

                    Intent intent = new Intent(InicioActivity.this, MenuPrincipalActivity.class);
                    startActivity(intent);
                }
            }).setNegativeButton(R.string.nao, null).show();

        } else if (view == btnPernoite) {
            new AlertDialog.Builder(InicioActivity.this, R.style.AppThemeDialog).setTitle(R.string.iniciar_pernoite).setMessage(R.string.iniciar_pernoite_qst).setPositiveButton(R.string.sim, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    Singleton.getInstance().getService(InicioActivity.this).setMotoristaStatus(GeoStatus.PERNOITE);

                    Intent intent = new Intent(InicioActivity.this, StatusActivity.class);
                    startActivity(intent);
                }
            }).setNegativeButton(R.string.nao, null).show();
        }
    }

    @Override
    public void onTaskComplete(String type, Object result) {

        // Hidden for every task result, including types that match neither branch.
        progressBar.setVisibility(View.GONE);

        if(type.equals(TaskLigueMe.class.getName())){
            // Processa o resultado jSON
            String textoJson = (String) result;
            // Only text framed by braces is parsed as JSON. Other non-empty text, such as a plain
            // error message, is shown as it is, and an empty string shows nothing.
            if ((textoJson.startsWith("{")) && (textoJson.endsWith("}"))) {

                try {
                    JSONObject jsonObject = new JSONObject(textoJson);

                    // getBoolean throws when "status" is missing or not a boolean, which lands in
                    // the catch and shows the service error toast.
                    if (jsonObject.getBoolean("status")) {

                        Toast.makeText(this, R.string.pedido_ligueme_sucesso, Toast.LENGTH_LONG).show();
                    } else {

                        Toast.makeText(this, R.string.pedido_ligueme_sem_sucesso, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    System.err.println(e.getMessage());

                    Toast.makeText(this, R.string.erro_verificar_servico, Toast.LENGTH_LONG).show();
                }
            } else if (!textoJson.isEmpty()) {

                Toast.makeText(this, textoJson, Toast.LENGTH_LONG).show();
            }

        } else if(type.equals(TaskLogout.class.getName())){

            // A false result leaves the driver, preferences and screen untouched.
            if ((boolean) result){

                Singleton.getInstance().getService(this).unsetMotorista();
                Singleton.getInstance().getService(this).setVeiculo(null);
                Singleton.getInstance().getService(this).setMotoristaStatus(GeoStatus.NENHUM);

                // Removes the keys LoginActivity writes after a successful login; without "pwt",
                // the login screen's session check no longer recovers this driver. "cliente" and
                // "usuario" stay, so the login fields remain prefilled.
                SharedPreferences.Editor editor = Singleton.getInstance().getSharedPreferences().edit();
                editor.remove("motorista");
                editor.remove("motorista_nome");
                editor.remove("pwt");

                if (Singleton.getInstance().getSharedPreferences().contains("status"))
                    editor.remove("status");

                // The four evidence keys are removed as a group whenever "ev_id" is present.
                if (Singleton.getInstance().getSharedPreferences().contains("ev_id")) {
                    editor.remove("ev_id");
                    editor.remove("ev_app_id");
                    editor.remove("ev_data");
                    editor.remove("ev_arquivo");
                }

                if (Singleton.getInstance().getSharedPreferences().contains("veiculo"))
                    editor.remove("veiculo");

                // commit writes synchronously, so the removals are stored before the activity
                // closes.
                editor.commit();

                finish();
            }
        }
    }
}
