/*
 * Second menu page. btnManutencao, btnAbastecimento and btnPesagem each ask for confirmation and
 * then open their evidence screens. btnCargaDescarga first scans a vehicle QR code, stores the
 * vehicle through the Singleton's service, and only then opens its evidence screen. None of these
 * buttons calls setMotoristaStatus. btnProximo opens MenuTerciarioActivity, while btnAnterior and
 * Back simply finish, returning to whichever screen started this one. The options menu repeats the
 * TaskLigueMe request and the recommendations dialog. The request's result is handled in
 * onTaskComplete, and progressBar is shown only while that request runs.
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

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import online.peldavel.database.Singleton;
import online.peldavel.tasks.OnTaskComplete;
import online.peldavel.tasks.TaskLigueMe;
import online.peldavel.util.SpannedHtmlText;

import org.json.JSONException;
import org.json.JSONObject;

public class MenuSecondarioActivity extends AppCompatActivity implements View.OnClickListener, OnTaskComplete {

    private Button btnManutencao;
    private Button btnAbastecimento;
    private Button btnCargaDescarga;
    private Button btnPesagem;

    private Button btnProximo;
    private Button btnAnterior;

    /**
     * Visible only between starting TaskLigueMe and the call to onTaskComplete.
     */
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_secondario);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        btnManutencao = findViewById(R.id.btnManutencao);
        btnAbastecimento = findViewById(R.id.btnAbastecimento);
        btnCargaDescarga= findViewById(R.id.btnCargaDescarga);
        btnPesagem = findViewById(R.id.btnPesagem);
        btnProximo = findViewById(R.id.btnProximo);
        btnAnterior = findViewById(R.id.btnAnterior);
        progressBar = findViewById(R.id.progressBar);

        // Each button shares this activity as its listener, and onClick dispatches by comparing
        // the clicked view with these fields.
        btnManutencao.setOnClickListener(this);
        btnAbastecimento.setOnClickListener(this);
        btnCargaDescarga.setOnClickListener(this);
        btnPesagem.setOnClickListener(this);
        btnProximo.setOnClickListener(this);
        btnAnterior.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        // Unlike the main menu, there is no confirmation and no status change here. Finishing
        // returns to the screen below on the back stack.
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

                                        // The spinner goes up before the task runs, and
                                        // onTaskComplete hides it for every result.
                                        progressBar.setVisibility(View.VISIBLE);
                                        // Passing this activity as OnTaskComplete routes the
                                        // task's result back into onTaskComplete below.
                                        new TaskLigueMe(MenuSecondarioActivity.this).execute();
                                    }
                                }).setNegativeButton(R.string.nao, null)
                        .show();
                break;
            case R.id.menu_recomendacoes:
                new AlertDialog.Builder(MenuSecondarioActivity.this, R.style.AppThemeDialog)
                        .setTitle(getString(R.string.menu_recomenda_es))
                        .setMessage(SpannedHtmlText.fromHTML(getString(R.string.recomendacao)))
                        .setPositiveButton(getString(R.string.btnFechar), null)
                        .setIcon(R.mipmap.recomendacoes)
                        .show();
                break;
            case android.R.id.home:
                // The up arrow and btnAnterior both reuse onBackPressed, so all three exits behave
                // the same way.
                onBackPressed();
                break;
        }

        // Returns false for every item, whether handled or not.
        return false;
    }

    @Override
    public void onClick(View view) {
        if (view == btnManutencao) {
            new AlertDialog.Builder(MenuSecondarioActivity.this,
                    R.style.AppThemeDialog)
                    .setTitle(R.string.msg_evento_manutencao)
                    .setMessage(R.string.msg_evento_manutencao_qst)
                    .setPositiveButton(R.string.sim,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {

                                    // Only confirms and opens the evidence screen; no status or
                                    // vehicle is recorded here.
                                    Intent intent = new Intent(MenuSecondarioActivity.this, EvidenciaManutencaoActivity.class);
                                    startActivity(intent);
                                }
                            }).setNegativeButton(R.string.nao, null).show();
        } else if (view == btnAbastecimento) {
            // Unlike the other buttons, this dialog's message is the shared msg_evento_qst string
            // rather than an event-specific one.
            new AlertDialog.Builder(MenuSecondarioActivity.this,
                    R.style.AppThemeDialog)
                    .setTitle(R.string.msg_evento_abastecimento)
                    .setMessage(R.string.msg_evento_qst)
                    .setPositiveButton(R.string.sim,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {

                                    Intent intent = new Intent(MenuSecondarioActivity.this, EvidenciaAbastecimentoActivity.class);
                                    startActivity(intent);
                                }
                            }).setNegativeButton(R.string.nao, null).show();
        } else if (view == btnCargaDescarga) {
            new AlertDialog.Builder(MenuSecondarioActivity.this,
                    R.style.AppThemeDialog)
                    .setTitle(R.string.msg_evento_carga_descarga)
                    .setMessage(R.string.msg_evento_carga_descarga_qst)
                    .setPositiveButton(R.string.sim,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {

                                    // The evidence screen for this event opens only from
                                    // onActivityResult, after a valid vehicle code has been
                                    // scanned and stored.
                                    IntentIntegrator integrator = new IntentIntegrator(MenuSecondarioActivity.this);
                                    integrator.setPrompt(getString(R.string.digitalize_cartao_veiculo));
                                    integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES);
                                    integrator.setOrientationLocked(false);
                                    integrator.initiateScan();
                                }
                            })
                    .setNegativeButton(R.string.nao, null).show();
        } else if (view == btnPesagem) {
            new AlertDialog.Builder(MenuSecondarioActivity.this,
                    R.style.AppThemeDialog)
                    .setTitle(R.string.msg_evento_pesagem)
                    .setMessage(R.string.msg_evento_pesagem_qst)
                    .setPositiveButton(R.string.sim,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {

                                    Intent intent = new Intent(MenuSecondarioActivity.this, EvidenciaPesagemActivity.class);
                                    startActivity(intent);
                                }
                            }).setNegativeButton(R.string.nao, null).show();
        } else if(view == btnProximo){
            Intent intent = new Intent(MenuSecondarioActivity.this, MenuTerciarioActivity.class);
            startActivity(intent);
        } else if(view == btnAnterior){
            // Same exit as Back: finishes this screen.
            onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent){

        // Null means the result came from some other activity, so it is handed to super below.
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

        if (scanningResult != null) {
            // Null contents mean the scan was cancelled, so nothing is stored and no screen opens.
            if (scanningResult.getContents() == null) {
                Toast.makeText(this, R.string.leitura_cancelada, Toast.LENGTH_LONG).show();
            } else {

                String veiculo = scanningResult.getContents();

                // Uses the same pattern as the main menu: three letters, a hyphen and four digits,
                // such as "ABC-1234". Anything else shows verificar_codigo and opens nothing.
                if (veiculo.matches("^[a-zA-Z]{3}-\\d{4}$")){
                    // Only the vehicle is stored. Unlike the driving flow in the main menu, the
                    // status is left as it was.
                    Singleton.getInstance().getService(this).setVeiculo(veiculo);
                    Intent intentCargaDescarga = new Intent(MenuSecondarioActivity.this, EvidenciaCargaDescargaActivity.class);
                    startActivity(intentCargaDescarga);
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

        // Hidden before any check, so it also disappears when the result returns early.
        progressBar.setVisibility(View.GONE);

        if (taskExecutada.equals(TaskLigueMe.class.getName())) {

            String resultado = (String) taskResult;
            // taskResult must be a non-null String. Text not enclosed in braces is a message from
            // the task: it is shown if non-empty and ignored if empty.
            if (!(resultado.startsWith("{") && resultado.endsWith("}"))) {
                if (!resultado.isEmpty()) {
                    Toast.makeText(MenuSecondarioActivity.this, resultado, Toast.LENGTH_LONG).show();
                }
                return;
            }
            try {
                // Malformed JSON, or a missing or non-boolean "status" key, throws and shows
                // erro_verificar_servico. For example, "{\"status\":false}" shows
                // pedido_ligueme_sem_sucesso.
                JSONObject json = new JSONObject(resultado);

                if (json.getBoolean("status")) {
                    Toast.makeText(MenuSecondarioActivity.this, R.string.pedido_ligueme_sucesso, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(MenuSecondarioActivity.this, R.string.pedido_ligueme_sem_sucesso, Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                System.err.println(e.getMessage());
                Toast.makeText(MenuSecondarioActivity.this, R.string.erro_verificar_servico, Toast.LENGTH_LONG).show();
            }
        }
    }
}
