/*
 * Main menu screen. Each button does one of three things: it sets a new status through
 * setMotoristaStatus on the service obtained from Singleton and opens StatusActivity, it starts a
 * QR scan whose result is handled in onActivityResult, or it navigates to MenuSecondarioActivity
 * or ChatActivity. The options menu offers a TaskLigueMe request and a recommendations dialog. The
 * request's outcome comes back through onTaskComplete. progressBar stays visible while that
 * request or a session redirect is pending. onTaskComplete or the next onResume hides it again. On
 * resume, a pending session-recovery flag sends the user straight to StatusActivity after one
 * second.
 */
package online.peldavel.onbr;

import android.content.DialogInterface;
import android.content.Intent;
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

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import online.peldavel.database.GeoStatus;
import online.peldavel.database.Singleton;
import online.peldavel.tasks.OnTaskComplete;
import online.peldavel.tasks.TaskLigueMe;
import online.peldavel.util.SpannedHtmlText;

import org.json.JSONException;
import org.json.JSONObject;

public class MenuPrincipalActivity extends AppCompatActivity implements
        View.OnClickListener, OnTaskComplete {

    private Button btnDirigir;
    private Button btnRefeicao;
    private Button btnDescanso;

    private Button btnProximo;
    private Button btnChat;

    /**
     * Spinner shared by two waits: the delayed redirect started in onResume, and the TaskLigueMe
     * request started from the options menu.
     */
    private ProgressBar progressBar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_principal);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        btnDirigir = findViewById(R.id.btnDirigir);
        btnRefeicao = findViewById(R.id.btnRefeicao);
        btnDescanso = findViewById(R.id.btnDescanso);
        btnProximo = findViewById(R.id.btnProximo);
        btnChat = findViewById(R.id.btnChat);
        progressBar = findViewById(R.id.progressBar);

        // All five buttons share this activity as their listener. onClick tells them apart by
        // comparing the clicked view with these fields, so the fields must be assigned before any
        // click can arrive.
        btnDirigir.setOnClickListener(this);
        btnDescanso.setOnClickListener(this);
        btnRefeicao.setOnClickListener(this);
        btnProximo.setOnClickListener(this);
        btnChat.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Clears a spinner left visible by an earlier wait, such as a redirect that already opened
        // StatusActivity before the user came back here.
        if (progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.GONE);
        }

        // Redirect only when a saved "status" preference exists and Singleton still marks the
        // session as being recovered; both conditions must hold.
        if (Singleton.getInstance().getSharedPreferences().contains("status") &&
                Singleton.getInstance().isRecuperandoSessao()) {

            progressBar.setVisibility(View.VISIBLE);

            // The redirect runs 1000 ms later on the thread that called onResume, with the spinner
            // visible in the meantime.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The flag is cleared before StatusActivity starts, so the redirect happens
                    // only once. When the user returns here, onResume takes the else branch and
                    // stays on this menu.
                    Singleton.getInstance().setRecuperandoSessao(false);
                    Intent intent = new Intent(MenuPrincipalActivity.this, StatusActivity.class);
                    startActivity(intent);
                }
            }, 1000);

        } else {
            // The flag is cleared even when no status was saved, so a later resume cannot trigger
            // the redirect.
            Singleton.getInstance().setRecuperandoSessao(false);
        }
    }

    @Override
    public void onBackPressed() {
        // Back does not close the screen directly. It shows the encerrar_jornada confirmation, and
        // the negative button, which has a null listener, only dismisses the dialog.
        new AlertDialog.Builder(this,
                R.style.AppThemeDialog)
                .setTitle(R.string.encerrar_jornada)
                .setMessage(R.string.encerrar_jornada_qst)
                .setPositiveButton(R.string.sim,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // GeoStatus.NENHUM is recorded through the service before
                                // finish(), while this activity is still a live context for
                                // getService.
                                Singleton.getInstance().getService(MenuPrincipalActivity.this)
                                        .setMotoristaStatus(GeoStatus.NENHUM);
                                finish();
                            }
                        })
                .setNegativeButton(R.string.nao, null)
                .show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.principal, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.menu_ligue_me:
                new AlertDialog.Builder(this,
                        R.style.AppThemeDialog)
                        .setTitle(R.string.menu_ligue_me)
                        .setMessage(R.string.solicitar_ligacao_qst)
                        .setPositiveButton(R.string.sim,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {

                                        // The spinner goes up before the task starts;
                                        // onTaskComplete hides it whatever the result.
                                        progressBar.setVisibility(View.VISIBLE);
                                        // This activity is passed as the OnTaskComplete receiver.
                                        // The outcome arrives in onTaskComplete, tagged with
                                        // TaskLigueMe's class name.
                                        new TaskLigueMe(MenuPrincipalActivity.this).execute();
                                    }
                                })
                        .setNegativeButton(R.string.nao, null).show();
                break;

            case R.id.menu_recomendacoes:
                new AlertDialog.Builder(MenuPrincipalActivity.this,
                        R.style.AppThemeDialog)
                        .setTitle(getString(R.string.menu_recomenda_es))
                        .setMessage(SpannedHtmlText.fromHTML(getString(R.string.recomendacao)))
                        .setPositiveButton(getString(R.string.btnFechar), null)
                        .setIcon(R.mipmap.recomendacoes)
                        .show();
                break;

            case android.R.id.home:
                // The toolbar up arrow goes through the same confirmation dialog as the Back key.
                onBackPressed();
                break;
        }

        // Returns false for every item, whether handled or not.
        return false;
    }

    @Override
    public void onClick(View view) {
        // Views are matched by identity against the fields set in onCreate. A view that matches
        // none of them falls through every branch and nothing happens.
        if (view == btnDirigir) {
            new AlertDialog.Builder(MenuPrincipalActivity.this,
                    R.style.AppThemeDialog)
                    .setTitle(R.string.msg_evento_dirigir)
                    .setMessage(R.string.msg_evento_dirigir_qst)
                    .setPositiveButton(R.string.sim,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // No status is set here. The QR scan starts first, and
                                    // GeoStatus.DIRIGINDO is set in onActivityResult only after a
                                    // valid vehicle code has been read.
                                    IntentIntegrator integrator = new IntentIntegrator(MenuPrincipalActivity.this);
                                    integrator.setPrompt(getString(R.string.digitalize_cartao_veiculo));
                                    integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES);
                                    integrator.setOrientationLocked(false);
                                    integrator.initiateScan();
                                }
                            })
                    .setNegativeButton(R.string.nao, null).show();
        } else if (view == btnDescanso) {
            new AlertDialog.Builder(MenuPrincipalActivity.this,
                    R.style.AppThemeDialog)
                    .setTitle(R.string.msg_evento_descanso)
                    .setMessage(R.string.msg_evento_descanso_qst)
                    .setPositiveButton(R.string.sim,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {

                                    // DESCANSO, and REFEICAO below, are set immediately with no
                                    // scan, then StatusActivity is shown.
                                    Singleton.getInstance().getService(MenuPrincipalActivity.this)
                                            .setMotoristaStatus(GeoStatus.DESCANSO);

                                    Intent intent = new Intent(MenuPrincipalActivity.this, StatusActivity.class);
                                    startActivity(intent);
                                }
                            })
                    .setNegativeButton(R.string.nao, null).show();

        } else if (view == btnRefeicao) {
            new AlertDialog.Builder(MenuPrincipalActivity.this,
                    R.style.AppThemeDialog)
                    .setTitle(R.string.msg_evento_refeicao)
                    .setMessage(R.string.msg_evento_refeicao_qst)
                    .setPositiveButton(R.string.sim,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {

                                    Singleton.getInstance().getService(MenuPrincipalActivity.this)
                                            .setMotoristaStatus(GeoStatus.REFEICAO);

                                    Intent intent = new Intent(MenuPrincipalActivity.this, StatusActivity.class);
                                    startActivity(intent);
                                }
                            })
                    .setNegativeButton(R.string.nao, null).show();
        } else if (view == btnProximo) {
            Intent intent = new Intent(MenuPrincipalActivity.this, MenuSecondarioActivity.class);
            startActivity(intent);
        } else if (view == btnChat) {
            Intent intent = new Intent(MenuPrincipalActivity.this, ChatActivity.class);
            startActivity(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {

        // Returns null when the result does not belong to the scanner, which sends it to super
        // below.
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

        if (scanningResult != null) {
            // Null contents mean the scan was cancelled or read nothing, so nothing is recorded.
            if (scanningResult.getContents() == null) {
                Toast.makeText(this, R.string.leitura_cancelada, Toast.LENGTH_LONG).show();
            } else {

                String veiculo = scanningResult.getContents();

                // Accepts exactly three letters, a hyphen and four digits. For example, "ABC-1234"
                // passes, while "ABC1234" or "ABCD-123" show the verificar_codigo toast and leave
                // the status unchanged.
                if (veiculo.matches("^[a-zA-Z]{3}-\\d{4}$")) {
                    // The vehicle is set before the status becomes DIRIGINDO, so the vehicle is
                    // already recorded when the driving status is set.
                    Singleton.getInstance().getService(this).setVeiculo(veiculo);
                    Singleton.getInstance().getService(this).setMotoristaStatus(GeoStatus.DIRIGINDO);
                    Intent intentStrt = new Intent(MenuPrincipalActivity.this, StatusActivity.class);
                    startActivity(intentStrt);
                } else {
                    Toast.makeText(this, R.string.verificar_codigo, Toast.LENGTH_LONG).show();
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onTaskComplete(String taskExecutada, Object taskResult) {

        // Hidden first, so the spinner goes away for any task, including results that take the
        // early return below.
        progressBar.setVisibility(View.GONE);

        if (taskExecutada.equals(TaskLigueMe.class.getName())) {

            // taskResult must be a non-null String for this task. A result not wrapped in braces
            // is treated as a plain message: non-empty text is shown as is, and an empty string is
            // ignored.
            String resultado = (String) taskResult;
            if (!(resultado.startsWith("{") && resultado.endsWith("}"))) {
                if (!resultado.isEmpty()) {
                    Toast.makeText(MenuPrincipalActivity.this, resultado, Toast.LENGTH_LONG).show();
                }
                return;
            }
            try {
                // Text shaped like "{...}" can still be invalid JSON. That case, and a missing or
                // non-boolean "status" key, both land in the catch. For example,
                // "{\"status\":true}" shows pedido_ligueme_sucesso, "{\"status\":false}" shows
                // pedido_ligueme_sem_sucesso, and "{}" shows erro_verificar_servico.
                JSONObject json = new JSONObject(resultado);

                if (json.getBoolean("status")) {
                    Toast.makeText(MenuPrincipalActivity.this, R.string.pedido_ligueme_sucesso, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(MenuPrincipalActivity.this, R.string.pedido_ligueme_sem_sucesso, Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                System.err.println(e.getMessage());
                Toast.makeText(MenuPrincipalActivity.this, R.string.erro_verificar_servico, Toast.LENGTH_LONG).show();
            }
        }
    }
}
