/*
 * Shows the driver's recent status history as a list built from locally stored GeoPontos, next to
 * a notice that can be closed and two menu actions. Every onResume starts a CalculaHistorico
 * AsyncTask. It queries the points off the UI thread, turns each run of consecutive points with
 * the same status into a list item, and installs the new adapter in onPostExecute. After a
 * confirmation, the "ligue me" item runs TaskLigueMe, whose reply comes back through
 * onTaskComplete. The progress bar is shown for each job and hidden when it ends.
 */
package online.peldavel.onbr;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.orm.query.Condition;
import com.orm.query.Select;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import online.peldavel.database.modelos.GeoPontos;
import online.peldavel.listas.AdapterListViewHistorico;
import online.peldavel.listas.ItemListViewHistorico;
import online.peldavel.tasks.OnTaskComplete;
import online.peldavel.tasks.TaskLigueMe;
import online.peldavel.util.SpannedHtmlText;

import org.json.JSONException;
import org.json.JSONObject;

public class HistoricoActivity extends AppCompatActivity implements View.OnClickListener, OnTaskComplete {
    private ListView listView;
    private RelativeLayout rlHisAviso;
    private Button btnFecharHisAviso;
    private ProgressBar progressBar;

    //itens
    private AdapterListViewHistorico adapterListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_historico);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        listView = findViewById(R.id.listView);
        rlHisAviso = findViewById(R.id.rlHisAviso);
        btnFecharHisAviso = findViewById(R.id.btnFecharHisAviso);
        progressBar = findViewById(R.id.progressBar);

        btnFecharHisAviso.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new task object is created each time, because an AsyncTask instance can execute only
        // once. Each return to the screen rebuilds the list from the database.
        new CalculaHistorico().execute();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.status, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id){
            case R.id.menu_ligue_me:
                // Runs only on the positive button. The negative button has no listener and just
                // closes the dialog.
                DialogInterface.OnClickListener ligueMeClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        progressBar.setVisibility(View.VISIBLE);
                        new TaskLigueMe(HistoricoActivity.this).execute();
                    }
                };

                new AlertDialog.Builder(this, R.style.AppThemeDialog)
                        .setTitle(R.string.menu_ligue_me)
                        .setMessage(R.string.solicitar_ligacao_qst)
                        .setPositiveButton(R.string.sim, ligueMeClickListener)
                        .setNegativeButton(R.string.nao, null)
                        .show();
                break;
            case R.id.menu_recomendacoes:
                // The recommendation text is an HTML string resource, rendered to styled text
                // through SpannedHtmlText.
                new AlertDialog.Builder(this, R.style.AppThemeDialog)
                        .setTitle(getString(R.string.menu_recomenda_es))
                        .setMessage(SpannedHtmlText.fromHTML(getString(R.string.recomendacao)))
                        .setPositiveButton(getString(R.string.btnFechar), null)
                        .setIcon(R.mipmap.recomendacoes)
                        .show();
                break;
            case android.R.id.home:
                this.onBackPressed();
                break;
        }

        // Returns false even for handled items.
        return false;
    }

    @Override
    public void onClick(View v) {
        if (v == btnFecharHisAviso){
            rlHisAviso.setVisibility(View.GONE);
        }
    }

    @Override
    public void onTaskComplete(String task, Object result) {
        progressBar.setVisibility(View.GONE);

        // Only TaskLigueMe replies are handled. Any other task just hides the progress bar above.
        if (task.equals(TaskLigueMe.class.getName())) {
            String resposta = (String) result;

            // Braced text is parsed as JSON, and its "status" picks the success or failure toast.
            // A parse error or missing key shows erro_verificar_servico. A non-JSON, non-empty
            // reply is shown raw.
            if ((resposta.startsWith("{")) && (resposta.endsWith("}"))) {
                try {
                    JSONObject obj = new JSONObject(resposta);

                    if (obj.getBoolean("status")) {
                        Toast.makeText(HistoricoActivity.this, R.string.pedido_ligueme_sucesso, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(HistoricoActivity.this, R.string.pedido_ligueme_sem_sucesso, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    System.err.println(e.getMessage());
                    Toast.makeText(HistoricoActivity.this, R.string.erro_verificar_servico, Toast.LENGTH_LONG).show();
                }
            }else{
                if (!resposta.isEmpty()){
                    Toast.makeText(HistoricoActivity.this, resposta, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Builds the history adapter in the background and attaches it on the UI thread. The outer
     * activity's views are touched only in onPreExecute and onPostExecute.
     */
    private class CalculaHistorico extends AsyncTask<Void, Void, AdapterListViewHistorico> {
        private ArrayList<ItemListViewHistorico> itens;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected AdapterListViewHistorico doInBackground(Void... params) {
            itens = new ArrayList<ItemListViewHistorico>();
            // old holds the newest point of the run being collected, since points arrive newest
            // first.
            GeoPontos old = null;

            //Exibir vários registros dentro de um periodo
            Calendar inicio = Calendar.getInstance();
            inicio.add(Calendar.DATE, -2);
            Date fim = new Date();

            // Combines criado_Em after the two-day start or equal to now, and before now, ordered
            // newest first.
            List<GeoPontos> geoPontoses = Select.from(GeoPontos.class)
                    .whereOr(
                            Condition.prop("criado_Em").gt(inicio.getTime().getTime()),
                            Condition.prop("criado_Em").eq(fim.getTime()))
                    .and(Condition.prop("criado_Em").lt(fim.getTime()))
                    .orderBy("criado_Em DESC")
                    .list();

            if (!geoPontoses.isEmpty()) {
                // Example with times 10(A), 9(A), 8(B), 7(B): the loop emits (A, 8, 10) when B
                // appears at 8, then (B, 7, 8) on the last record. With a single record, old is
                // that same record, so no item is added.
                for (int i=0; i < geoPontoses.size(); i++){
                    GeoPontos geo = geoPontoses.get(i);

                    if (old == null)
                        old = geo;

                    if (!old.status.equals(geo.status)) {
                        itens.add(new ItemListViewHistorico(
                                old.status,
                                new Date(geo.criadoEm),
                                new Date(old.criadoEm)
                        ));

                        old = geo;
                    }else if ((i + 1) == geoPontoses.size()) {
                        if (!geo.equals(old))
                        {
                            itens.add(new ItemListViewHistorico(
                                    old.status,
                                    new Date(geo.criadoEm),
                                    new Date(old.criadoEm)
                            ));
                        }
                    }
                }
            }

            // The adapter is built here on the background thread and is attached to the list only
            // in onPostExecute.
            return new AdapterListViewHistorico(HistoricoActivity.this, itens);
        }

        @Override
        protected void onPostExecute(AdapterListViewHistorico adapterListViewHistorico) {
            super.onPostExecute(adapterListViewHistorico);

            // Keeps the adapter in the activity field and swaps it into the list, replacing the
            // one from any earlier run.
            adapterListView = adapterListViewHistorico;

            listView.setAdapter(adapterListView);

            progressBar.setVisibility(View.GONE);
        }
    }
}
