/*
 * Lets a driver photograph a load/unload event, type an observation and see how many NF-e keys are
 * attached, then stores the evidence locally and opens the status screen. State is shared through
 * the Singleton. The capture URI is set before the camera starts and read back in
 * onActivityResult. The decoded photo is kept under "carga_descarga", so onResume, the rotate
 * menu, validation and saving all use the same bitmap. The key string filled by the keys screen is
 * counted again on every resume. Saving writes the bitmap through CacheBitmap and records an
 * Evidencias row with a JSON payload, and the driver status and evidence id change only when that
 * succeeds.
 */
package online.peldavel.onbr;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

import online.peldavel.database.CacheBitmap;
import online.peldavel.database.GeoStatus;
import online.peldavel.database.Singleton;
import online.peldavel.database.modelos.Evidencias;
import online.peldavel.tasks.OnTaskComplete;
import online.peldavel.tasks.TaskEvidenciaCargaDescarga;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tela de evidência de carga/descarga. Salva a evidência com as observações digitadas
 */
public class EvidenciaCargaDescargaActivity extends AppCompatActivity implements View.OnClickListener, OnTaskComplete {
    /**
     * Tags the camera intent so onActivityResult can pick out its result; results with any other
     * request code are ignored by this screen.
     */
    private static final int TAKE_PHOTO_REQUEST_CODE = 2727;

    /**
     * Views bound in onCreate; txtNotasCount shows how many NF-e keys are attached, and btnNotas
     * opens the screen that collects them.
     */
    private Button btnSalvar, btnNotas;
    private TextView txtNotasCount;
    private EditText txtObservacoes;
    private ImageView imgEvidencia;
    private ProgressBar progressBar;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_evidencia_carga_descarga);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        btnSalvar = findViewById(R.id.btnSalvar);
        btnNotas = findViewById(R.id.btnNotas);
        txtNotasCount = findViewById(R.id.txtNotasCount);
        txtObservacoes = findViewById(R.id.txtObservacoes);
        imgEvidencia = findViewById(R.id.imgEvidencia);
        progressBar = findViewById(R.id.progressBar);

        // One listener serves the three clickable views, and onClick tells them apart by comparing
        // references.
        imgEvidencia.setOnClickListener(this);
        btnSalvar.setOnClickListener(this);
        btnNotas.setOnClickListener(this);

        // Clears the NF-e keys left from an earlier visit so the count starts at zero, but not when
        // the screen is recreated. The keys screen fills them again and onResume reads them back.
        if (savedInstanceState == null)
            Singleton.getInstance().setNfesChaves(null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBackPressed() {
        // Only finishes this screen, so the back key and the up arrow both leave without saving
        // anything.
        finish();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.evidencias, menu);
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every branch returns false, so the item is not reported as consumed. Rotate does nothing
        // until a photo exists; otherwise it shows the bitmap that the Singleton returns after
        // rotating the stored one.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return false;
            case R.id.menu_rodar90:
                if (Singleton.getInstance().hasEvidenciaBitmap("carga_descarga")) {
                    imgEvidencia.setImageBitmap(Singleton.getInstance().rodarEvidencia90Graus("carga_descarga"));
                }
                break;
            case R.id.menu_visualizar:
                startActivity(new Intent(this, VisualizarImagemActivity.class));
                break;
        }

        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        super.onResume();

        // The bitmap lives in the Singleton rather than only in the view, so it is shown again
        // after returning from the camera, the viewer or the keys screen.
        if (Singleton.getInstance().hasEvidenciaBitmap("carga_descarga")) {
            imgEvidencia.setImageBitmap(Singleton.getInstance().getEvidenciaBitmap("carga_descarga"));
        }
        // Keys are kept as one string separated by semicolons, so "k1;k2;k3" shows 3. The null and
        // empty cases are handled first because "".split(";") yields one empty element and would
        // show 1.
        if (Singleton.getInstance().getNfesChaves() != null && !Singleton.getInstance().getNfesChaves().isEmpty()) {
            String[] chaves = Singleton.getInstance().getNfesChaves().split(";");
            txtNotasCount.setText(String.valueOf(chaves.length));
        } else {
            txtNotasCount.setText("0");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(View v) {
        if (v == imgEvidencia) {
            // An empty MediaStore entry is created first so the camera writes the full-size photo
            // to its URI. The URI is stored in the Singleton because onActivityResult needs it and
            // the activity may be recreated while the camera is open.
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, "Evidência");
            values.put(MediaStore.Images.Media.DESCRIPTION, "Evidência de carga/descarga do OnBR");
            Singleton.getInstance().setImageUri(getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    values));
            Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            it.putExtra(MediaStore.EXTRA_OUTPUT, Singleton.getInstance().getImageUri());
            startActivityForResult(it, TAKE_PHOTO_REQUEST_CODE);
        } else if (v == btnSalvar) {
            // Both checks always run, so a missing photo and an empty observation each get their
            // own message. Nothing is saved while either one fails.
            boolean invalid = false;
            if (!Singleton.getInstance().hasEvidenciaBitmap("carga_descarga")) {
                invalid = true;
                Toast.makeText(this, R.string.tire_uma_photo, Toast.LENGTH_LONG).show();
            }

            if (txtObservacoes.getText().toString().isEmpty()) {
                invalid = true;
                Toast.makeText(this, R.string.digite_observacao, Toast.LENGTH_LONG).show();
            }

            if (!invalid) {
                boolean saved = false;
                // The payload holds the observation text plus the vehicle and driver id currently
                // held by the service; on this screen the vehicle is not scanned.
                JSONObject json = new JSONObject();
                Long id = null;
                try {
                    json.put("obs", txtObservacoes.getText().toString());
                    json.put("veiculo", Singleton.getInstance().getService(this).getVeiculo());
                    json.put("motorista", Singleton.getInstance().getService(this).getMotoristaId());
                    // CacheBitmap.salvar writes the photo, and its result is passed into the
                    // Evidencias constructor; the record's evidencia field is then handed to the
                    // service. If salvar throws IOException, saved stays false and save is never
                    // called.
                    Evidencias evidencia = new Evidencias(
                            GeoStatus.CARGA_DESCARGA,
                            new CacheBitmap(Singleton.getInstance().getEvidenciaBitmap("carga_descarga")).salvar(this),
                            null,
                            json.toString());
                    Singleton.getInstance().getService(this).setEvidenciaArquivo(evidencia.evidencia);
                    // save returns the new row id, which setEvidenciaId receives below together
                    // with -1.
                    id = evidencia.save();
                    Log.i("evidencia", String.valueOf(id));
                    saved = true;
                } catch (JSONException e) {
                    Log.e(JSONException.class.getName(), e.getMessage());
                } catch (IOException e) {
                    Log.e(CacheBitmap.class.getName(), e.getMessage());
                }

                // The status change and navigation happen only after a successful local save. On a
                // caught JSON or IO failure the user sees the not-saved message and stays on this
                // screen.
                if (saved) {
                    Singleton.getInstance().getService(this).setMotoristaStatus(GeoStatus.CARGA_DESCARGA, true);
                    Singleton.getInstance().getService(this).setEvidenciaId(-1, id);
                    startActivity(new Intent(this, StatusActivity.class));
                } else {
                    Toast.makeText(this, R.string.msg_ev_n_salva, Toast.LENGTH_LONG).show();
                }
            }
        } else if (v == btnNotas) {
            startActivity(new Intent(this, CargaDescargaNfeChavesActivity.class));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // A cancelled capture (any result other than RESULT_OK) leaves the previous photo, if any,
        // in place.
        if (requestCode == TAKE_PHOTO_REQUEST_CODE && resultCode == RESULT_OK) {
            Bitmap bitmap;

            try {
                // Reads the image back from the URI created in onClick and stores it under
                // "carga_descarga" for onResume, rotation and saving.
                bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), Singleton.getInstance().getImageUri());
                imgEvidencia.setImageBitmap(bitmap);
                Singleton.getInstance().setEvidenciaBitmap("carga_descarga", bitmap);
            } catch (IOException e) {
                Log.e("evidencia", "Erro ao obter foto " + e.getMessage());
                Toast.makeText(this, R.string.nao_possivel_obter_foto, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Habilita ou desabilita controles da tela.
     *
     * @param b Caso verdadeiro, controles serão habilitados, senão serão desabilitados
     */
    private void setEnabledControls(boolean b) {
        // Locks or unlocks input while a task runs; onTaskComplete turns it back on before it
        // inspects the result.
        btnSalvar.setEnabled(b);
        imgEvidencia.setEnabled(b);
        txtObservacoes.setEnabled(b);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onTaskComplete(String task, Object object) {
        // Controls come back and the progress bar hides whatever the task name or the outcome.
        setEnabledControls(true);
        progressBar.setVisibility(View.GONE);

        if (task.equals(TaskEvidenciaCargaDescarga.class.getName())) {
            String result = (String) object;
            // Only text that starts with { and ends with } is parsed as JSON. Other non-empty text
            // is shown as a toast, and an empty result is ignored. For example,
            // {"status":true,"id":5} sets the load/unload status, records id 5 and opens the
            // status screen.
            if (result.startsWith("{") && result.endsWith("}")) {
                try {
                    JSONObject json = new JSONObject(result);
                    if (json.getBoolean("status")) {
                        Singleton.getInstance().getService(this).setMotoristaStatus(GeoStatus.CARGA_DESCARGA, true);
                        Singleton.getInstance().getService(this).setEvidenciaId(-1, json.getInt("id"));
                        startActivity(new Intent(this, StatusActivity.class));
                    } else {
                        Toast.makeText(this, R.string.evidencia_nao_enviada, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    // This catch is reached when status is missing or not a boolean, or when
                    // status is true but id is missing or not an int.
                    System.err.println(e.getMessage());
                    Toast.makeText(this, R.string.erro_verificar_servico, Toast.LENGTH_LONG).show();
                }
            } else if (!result.isEmpty()) {
                Toast.makeText(this, result, Toast.LENGTH_LONG).show();
            }
        }
    }
}
