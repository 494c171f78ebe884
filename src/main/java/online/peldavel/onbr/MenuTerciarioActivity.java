/*
 * Third menu page. btnFiscalizacao and btnAduanaBarreiraFiscal ask for confirmation and open their
 * evidence screens. btnDisponivel records GeoStatus.DISPONIVEL through the Singleton's service
 * before showing StatusActivity. btnAnterior, the up arrow and Back all just finish this screen.
 * The options menu repeats the TaskLigueMe request and the recommendations dialog. The request's
 * result returns through onTaskComplete, and progressBar is visible only while that request is
 * pending. This screen starts no QR scan, so it has no onActivityResult handling.
 */
package online.peldavel.onbr;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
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
import online.peldavel.util.SpannedHtmlText;

import org.json.JSONException;
import org.json.JSONObject;

public class MenuTerciarioActivity extends AppCompatActivity implements View.OnClickListener, OnTaskComplete {

    private Button btnFiscalizacao;
    private Button btnAduanaBarreiraFiscal;

    private Button btnDisponivel;
    private Button btnAnterior;

    /**
     * Visible only from the moment the TaskLigueMe request starts until onTaskComplete runs.
     */
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_terciario);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        btnFiscalizacao = findViewById(R.id.btnFiscalizacao);
        btnAduanaBarreiraFiscal= findViewById(R.id.btnAduanaBarreiraFiscal);
        btnDisponivel = findViewById(R.id.btnDisponivel);
        btnAnterior = findViewById(R.id.btnAnterior);
        progressBar = findViewById(R.id.progressBar);

        btnFiscalizacao.setOnClickListener(this);
        btnAduanaBarreiraFiscal.setOnClickListener(this);
        btnDisponivel.setOnClickListener(this);
        btnAnterior.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        // No confirmation is asked; finishing returns to the screen below on the back stack.
        finish();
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
                new AlertDialog.Builder(this, R.style.AppThemeDialog)
                        .setTitle(R.string.menu_ligue_me)
                        .setMessage(R.string.solicitar_ligacao_qst)
                        .setPositiveButton(R.string.sim,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {

                                        // onTaskComplete hides this again for any result.
                                        progressBar.setVisibility(View.VISIBLE);
                                        // This activity receives the outcome in onTaskComplete,
                                        // matched by TaskLigueMe's class name.
                                        new TaskLigueMe(MenuTerciarioActivity.this).execute();
                                    }
                                }).setNegativeButton(R.string.nao, null)
                        .show();
                break;
            case R.id.menu_recomendacoes:
                new AlertDialog.Builder(MenuTerciarioActivity.this, R.style.AppThemeDialog)
                        .setTitle(getString(R.string.menu_recomenda_es))
                        .setMessage(SpannedHtmlText.fromHTML(getString(R.string.recomendacao)))
                        .setPositiveButton(getString(R.string.btnFechar), null)
                        .setIcon(R.mipmap.recomendacoes)
                        .show();
                break;
            case android.R.id.home:
                onBackPressed();
                break;
        }

        // Returns false for every item, whether handled or not.
        return false;
    }

    @Override
    public void onClick(View view) {
        // Dispatches by identity against the fields set in onCreate; clicks from any other view do
        // nothing.
        if (view == btnFiscalizacao) {
            new AlertDialog.Builder(MenuTerciarioActivity.this,
                    R.style.AppThemeDialog)
                    .setTitle(R.string.msg_evento_fiscalizacao)
                    .setMessage(R.string.msg_evento_fiscalizacao_qst)
                    .setPositiveButton(R.string.sim,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // These two evidence buttons only open their screens; neither
                                    // records a status.
                                    Intent intent = new Intent(MenuTerciarioActivity.this, EvidenciaFiscalizacaoActivity.class);
                                    startActivity(intent);
                                }
                            }).setNegativeButton(R.string.nao, null).show();
        } else if (view == btnAduanaBarreiraFiscal) {
            new AlertDialog.Builder(MenuTerciarioActivity.this,
                    R.style.AppThemeDialog)
                    .setTitle(R.string.msg_evento_abf)
                    .setMessage(R.string.msg_evento_abf_qst)
                    .setPositiveButton(R.string.sim,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    Intent intent = new Intent(MenuTerciarioActivity.this, EvidenciaAbfActivity.class);
                                    startActivity(intent);
                                }
                            }).setNegativeButton(R.string.nao, null).show();
        } else if (view == btnDisponivel) {
            new AlertDialog.Builder(MenuTerciarioActivity.this, R.style.AppThemeDialog)
                    .setTitle(R.string.msg_evento_disponivel)
                    .setMessage(R.string.msg_evento_disponivel_qst)
                    .setPositiveButton(R.string.sim,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // This is the only button on this page that changes the
                                    // status, and it does so before StatusActivity is started.
                                    Singleton.getInstance().getService(MenuTerciarioActivity.this)
                                            .setMotoristaStatus(GeoStatus.DISPONIVEL);

                                    Intent intent = new Intent(MenuTerciarioActivity.this, StatusActivity.class);
                                    startActivity(intent);
                                }
                            }).setNegativeButton(R.string.nao, null).show();
        } else if (view == btnAnterior){
            // Same exit as Back and the up arrow: finishes this screen.
            onBackPressed();
        }
    }

    @Override
    public void onTaskComplete(String taskExecutada, Object taskResult) {

        // Hidden first, so it also disappears on the early return below.
        progressBar.setVisibility(View.GONE);

        if (taskExecutada.equals(TaskLigueMe.class.getName())) {

            String resultado = (String) taskResult;
            // taskResult must be a non-null String. Text outside braces is shown as a toast when
            // non-empty and ignored when empty.
            if (!(resultado.startsWith("{") && resultado.endsWith("}"))) {
                if (!resultado.isEmpty()) {
                    Toast.makeText(MenuTerciarioActivity.this, resultado, Toast.LENGTH_LONG).show();
                }
                return;
            }
            try {
                // "{\"status\":true}" gives pedido_ligueme_sucesso, while "{}" or broken JSON
                // reach the catch and show erro_verificar_servico.
                JSONObject json = new JSONObject(resultado);

                if (json.getBoolean("status")) {
                    Toast.makeText(MenuTerciarioActivity.this, R.string.pedido_ligueme_sucesso, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(MenuTerciarioActivity.this, R.string.pedido_ligueme_sem_sucesso, Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                System.err.println(e.getMessage());
                Toast.makeText(MenuTerciarioActivity.this, R.string.erro_verificar_servico, Toast.LENGTH_LONG).show();
            }
        }
    }
}
