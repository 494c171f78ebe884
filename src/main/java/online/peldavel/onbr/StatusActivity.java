/*
 * Screen for the driver's current status, read from the service through Singleton. onCreate sets
 * the label and icon, then starts a thread that refreshes two values every second: the time since
 * the last status change and the current speed. For FISCALIZACAO and ADUANA_BARREIRA_FISCAL it
 * also shows the progress bar and the Histórico button. The menu either asks for a call back
 * through TaskLigueMe, whose reply comes back to onTaskComplete, or shows the recommendations
 * text. The progress bar serves both the status display and a pending call request.
 */
package online.peldavel.onbr;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

import online.peldavel.database.Singleton;
import online.peldavel.tasks.OnTaskComplete;
import online.peldavel.tasks.TaskLigueMe;
import online.peldavel.util.PargDate;
import online.peldavel.util.SpannedHtmlText;

import org.json.JSONException;
import org.json.JSONObject;

public class StatusActivity extends AppCompatActivity
        implements View.OnClickListener, OnTaskComplete{


    private TextView lblStatus;
    private TextView lblTempo;
    private TextView lblVelocidade;

    private Button btnTerminar;
    private Button btnHistorico;
    private ImageView imgStatus;
    private ProgressBar progressBar;

    /**
     * Loop flag of the refresh thread; the thread sets it true when it starts and keeps looping
     * while it stays true.
     */
    private boolean temporizador = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_status);

        // The up arrow reaches onOptionsItemSelected as android.R.id.home, which closes the
        // screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        btnTerminar = this.findViewById(R.id.btnTerminar);
        btnHistorico = this.findViewById(R.id.btnHistorico);
        lblStatus = this.findViewById(R.id.lblStatus);
        lblTempo = this.findViewById(R.id.lblTempo);
        lblVelocidade = this.findViewById(R.id.lblVelocidade);
        imgStatus = this.findViewById(R.id.imgStatus);
        progressBar = findViewById(R.id.progressBar);

        btnTerminar.setOnClickListener(this);
        btnHistorico.setOnClickListener(this);

        // Define o nome do status do motorista
        lblStatus.setText(Singleton.getInstance().getService(this).getMotoristaStatus().getDescricao());

        // Define o ícone do status
        switch (Singleton.getInstance().getService(this).getMotoristaStatus()) {
            // With no status there is nothing to show, so the screen closes; finish only schedules
            // that, so the rest of onCreate still runs.
            case NENHUM:
                finish();
                break;
            case DIRIGINDO:
                imgStatus.setImageResource(R.drawable.truck);
                break;
            case REFEICAO:
                imgStatus.setImageResource(R.drawable.cutlery);
                break;
            case DESCANSO:
                imgStatus.setImageResource(R.drawable.bed);
                break;
            case MANUTENCAO:
                imgStatus.setImageResource(R.drawable.manutencao);
                break;
            case ABASTECIMENTO:
                imgStatus.setImageResource(R.drawable.abastecimento);
                break;
            case PESAGEM:
                imgStatus.setImageResource(R.drawable.pesagem);
                break;
            case CARGA_DESCARGA:
                imgStatus.setImageResource(R.drawable.carga_descarga);
                break;
            case FISCALIZACAO:
                imgStatus.setImageResource(R.drawable.fiscalizacao);
                // These two statuses show the progress bar and the Histórico button; onResume
                // later copies the button's visibility onto the bar.
                progressBar.setVisibility(View.VISIBLE);
                btnHistorico.setVisibility(View.VISIBLE);
                break;
            case ADUANA_BARREIRA_FISCAL:
                imgStatus.setImageResource(R.drawable.aduana);
                progressBar.setVisibility(View.VISIBLE);
                btnHistorico.setVisibility(View.VISIBLE);
                break;
            case DISPONIVEL:
                imgStatus.setImageResource(R.drawable.disponivel);
                break;
            case PERNOITE:
                // PERNOITE reuses the same icon as DESCANSO.
                imgStatus.setImageResource(R.drawable.bed);
                break;
        }


        // Define o temporizador
        Thread thread = new Thread(){
            // Runs on a background thread, so the one-second sleep and the location read stay off
            // the main thread.
            public void run(){
                temporizador = true;
                while (temporizador) {
                    try {
                        Thread.sleep(1000); // Aguarda, pausa
                        Location location = Singleton.getInstance().getService(StatusActivity.this).getLastLocation();
                        int kmh = 0;
                        if (location != null) {
                            // getSpeed is in metres per second, and times 3600/1000 gives km/h:
                            // for example 12.5 m/s becomes 45 km/h, with any fraction cut by the
                            // cast. With no fix the label shows 0 km/h.
                            kmh = (int) (location.getSpeed() * 3600 / 1000);
                        }
                        // The anonymous Runnable may only capture a final local, hence this copy
                        // of kmh.
                        final int finalKmh = kmh;
                        // Views may only be changed on the main thread, so the label updates are
                        // posted there.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The start time is read from the service on every tick, so a
                                // status change elsewhere restarts the count shown here.
                                lblTempo.setText(PargDate.getDateDiffText(
                                        Singleton.getInstance().getService(StatusActivity.this).getMotoristaStatusTime(),
                                        Calendar.getInstance().getTimeInMillis()));
                                lblVelocidade.setText(String.valueOf(finalKmh) + "km/h");
                            }
                        });
                    } catch (InterruptedException e) {
                        // An interrupt is only logged; the flag stays true, so the loop goes on.
                        Log.i("StatusActivity", "Temporizador: " + e.getMessage());
                    }
                }
            }
        };

        thread.start();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Hides the progress indicator each time the screen returns to the foreground, except for
        // the statuses that onCreate shows it for, the same ones that show Histórico.
        progressBar.setVisibility(btnHistorico.getVisibility());
    }

    @Override
    public void onBackPressed() {
        // Closes the screen without further checks; the up arrow and the Terminar button both
        // route here.
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.status, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Each handled item ends with break, and the method returns false in every case.
        switch (item.getItemId()) {
            case R.id.menu_ligue_me:
                new AlertDialog.Builder(this, R.style.AppThemeDialog)
                        .setTitle(R.string.menu_ligue_me)
                        .setMessage(R.string.solicitar_ligacao_qst)
                        .setPositiveButton(R.string.sim, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Shown before the task starts and hidden again in onTaskComplete.
                                progressBar.setVisibility(View.VISIBLE);
                                // The activity is passed to the task, and the reply arrives in
                                // onTaskComplete tagged with the task's class name.
                                new TaskLigueMe(StatusActivity.this).execute();
                            }
                        })
                        .setNegativeButton(R.string.nao, null)
                        .show();
                break;
            case R.id.menu_recomendacoes:
                new AlertDialog.Builder(this, R.style.AppThemeDialog)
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
        return false;
    }

    @Override
    public void onClick(View v) {
        // Views are matched by reference against the two buttons wired in onCreate.
        if (v == btnTerminar) {
            onBackPressed();
        } else if (v == btnHistorico) {
            startActivity(new Intent(this, HistoricoActivity.class));
        }

    }

    @Override
    public void onTaskComplete(String taskName, Object result) {
        // Hidden for any completed task, before the task name is checked.
        progressBar.setVisibility(View.GONE);
        if (taskName.equals(TaskLigueMe.class.getName())) {
            String resposta = (String) result;

            // A reply wrapped in braces is parsed as a JSON object; anything else is treated as a
            // plain message.
            if (resposta.startsWith("{") && resposta.endsWith("}")) {

                JSONObject jsnObj = null;

                try {
                    jsnObj = new JSONObject(resposta);

                    // The "status" boolean picks the success or failure toast; a missing or
                    // non-boolean key throws and lands in the catch.
                    if (jsnObj.getBoolean("status")) {
                        Toast.makeText(StatusActivity.this, R.string.pedido_ligueme_sucesso, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(StatusActivity.this, R.string.pedido_ligueme_sem_sucesso, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    System.err.println(e.getMessage());
                    // Malformed JSON or a bad "status" key both lead to the service error toast.
                    Toast.makeText(StatusActivity.this, R.string.erro_verificar_servico, Toast.LENGTH_LONG).show();
                }
            } else {
                // A non-JSON reply is shown verbatim, and an empty one shows nothing.
                if (!resposta.isEmpty()) {
                    Toast.makeText(StatusActivity.this, resposta, Toast.LENGTH_LONG).show();
                }
            }

        }
    }
}
