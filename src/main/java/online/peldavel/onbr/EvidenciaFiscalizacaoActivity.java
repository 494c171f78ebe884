/*
 * Records an inspection event: the driver takes a photo, picks a reason in a spinner, describes it
 * and scans a vehicle QR code. After a valid scan the evidence is saved locally as an Evidencias
 * row and the status screen opens. The photo goes through a MediaStore URI and a bitmap kept in
 * the Singleton under "fiscalizacao", shared by onResume, rotation, validation and saving. The
 * record is written inside onActivityResult only after the scanned plate passes the format check,
 * and the scanned value goes into both the service and the JSON payload. onTaskComplete handles a
 * JSON status reply tagged with TaskEvidenciaFiscalizacao.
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.IOException;

import online.peldavel.database.CacheBitmap;
import online.peldavel.database.GeoStatus;
import online.peldavel.database.Singleton;
import online.peldavel.database.modelos.Evidencias;
import online.peldavel.tasks.OnTaskComplete;
import online.peldavel.tasks.TaskEvidenciaFiscalizacao;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tela de evidência de fiscalização. Salva a evidência com o placa do veículo lida
 */
public class EvidenciaFiscalizacaoActivity extends AppCompatActivity implements View.OnClickListener, OnTaskComplete {
    /**
     * Tags the camera intent. In onActivityResult, any other result goes to the ZXing parser.
     */
    private static final int TAKE_PHOTO_REQUEST_CODE = 2727;

    /**
     * The spinner holds the inspection reason; its selected text is both validated and stored in
     * the payload.
     */
    private Button btnSalvar;
    private Spinner spnMotivo;
    private EditText txtObservacoes;
    private ImageView imgEvidencia;
    private ProgressBar progressBar;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_evidencia_fiscalizacao);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        btnSalvar = findViewById(R.id.btnSalvar);
        txtObservacoes = findViewById(R.id.txtObservacoes);
        spnMotivo = findViewById(R.id.spnMotivo);
        imgEvidencia = findViewById(R.id.imgEvidencia);
        progressBar = findViewById(R.id.progressBar);

        // Spinner rows come from the menu_fiscalizacao array. A row whose text starts with "--"
        // counts as no reason chosen when Save is pressed.
        ArrayAdapter<CharSequence> adapter;
        adapter = ArrayAdapter.createFromResource(this, R.array.menu_fiscalizacao,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnMotivo.setAdapter(adapter);

        // The spinner needs no listener, because its value is read only when Save is pressed and
        // again after the scan.
        imgEvidencia.setOnClickListener(this);
        btnSalvar.setOnClickListener(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBackPressed() {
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
        // Every branch returns false. Rotate does nothing until a photo exists; otherwise it shows
        // the rotated bitmap from the Singleton.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return false;
            case R.id.menu_rodar90:
                if (Singleton.getInstance().hasEvidenciaBitmap("fiscalizacao")) {
                    imgEvidencia.setImageBitmap(Singleton.getInstance().rodarEvidencia90Graus("fiscalizacao"));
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

        // Shows the stored photo again after returning from the camera or the viewer, since the
        // bitmap is held in the Singleton.
        if (Singleton.getInstance().hasEvidenciaBitmap("fiscalizacao")) {
            imgEvidencia.setImageBitmap(Singleton.getInstance().getEvidenciaBitmap("fiscalizacao"));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(View v) {
        if (v == imgEvidencia) {
            // The MediaStore entry is created before the camera starts so the photo is written to
            // its URI, which is kept in the Singleton for onActivityResult.
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, "Evidência");
            values.put(MediaStore.Images.Media.DESCRIPTION, "Evidência de fiscalização do OnBR");
            Singleton.getInstance().setImageUri(getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    values));
            Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            it.putExtra(MediaStore.EXTRA_OUTPUT, Singleton.getInstance().getImageUri());
            startActivityForResult(it, TAKE_PHOTO_REQUEST_CODE);
        } else if (v == btnSalvar) {
            boolean invalid = false;
            if (!Singleton.getInstance().hasEvidenciaBitmap("fiscalizacao")) {
                invalid = true;
                Toast.makeText(this, R.string.tire_uma_photo, Toast.LENGTH_LONG).show();
            }

            // String.valueOf turns the selected item into text. A row beginning with "--", as a
            // placeholder row would, is rejected with the select-a-reason message.
            if (String.valueOf(spnMotivo.getSelectedItem()).startsWith("--")) {
                invalid = true;
                Toast.makeText(this, R.string.selecione_um_motivo, Toast.LENGTH_LONG).show();
            }

            // All three checks run, so each missing field gets its own message before anything is
            // scanned.
            if (txtObservacoes.getText().toString().isEmpty()) {
                invalid = true;
                Toast.makeText(this, R.string.descreva_motivo, Toast.LENGTH_LONG).show();
            }

            // When the input is valid, Save only starts the QR scan. Saving happens after a good
            // scan, in onActivityResult.
            if (!invalid) {
                IntentIntegrator integrator = new IntentIntegrator(this);
                integrator.setPrompt(getString(R.string.digitalize_cartao_veiculo));
                integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES);
                integrator.setOrientationLocked(false);
                integrator.initiateScan();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled capture leaves the previous photo in place. Its result then reaches the else
        // branch, where the parser returns null and super handles it.
        if (requestCode == TAKE_PHOTO_REQUEST_CODE && resultCode == RESULT_OK) {
            Bitmap bitmap;

            try {
                bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), Singleton.getInstance().getImageUri());
                imgEvidencia.setImageBitmap(bitmap);
                Singleton.getInstance().setEvidenciaBitmap("fiscalizacao", bitmap);
            } catch (IOException e) {
                Log.e("evidencia", "Erro ao obter foto " + e.getMessage());
                Toast.makeText(this, R.string.nao_possivel_obter_foto, Toast.LENGTH_LONG).show();
            }
        } else {
            IntentResult intentResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (intentResult != null) {
                if (intentResult.getContents() == null) {
                    Toast.makeText(this, R.string.leitura_cancelada, Toast.LENGTH_LONG).show();
                } else {
                    // Exactly three letters, a hyphen and four digits: "ABC-1234" passes, while
                    // "AB-1234" or "ABC1234" show the verify-code message and save nothing.
                    if (intentResult.getContents().matches("^[a-zA-Z]{3}-\\d{4}$")) {
                        // The plate is stored in the service even if the local save below then
                        // fails.
                        Singleton.getInstance().getService(this).setVeiculo(intentResult.getContents());
                        boolean saved = false;
                        // The payload holds the reason text, the description, the scanned plate
                        // and the driver id from the service. With a scan of "ABC-1234", veiculo
                        // is that exact string.
                        JSONObject json = new JSONObject();
                        Long id = null;
                        try {
                            json.put("motivo", String.valueOf(spnMotivo.getSelectedItem()));
                            json.put("obs", txtObservacoes.getText().toString());
                            json.put("veiculo", intentResult.getContents());
                            json.put("motorista", Singleton.getInstance().getService(this).getMotoristaId());
                            // CacheBitmap.salvar writes the photo, and its result feeds the
                            // Evidencias constructor. An IOException there skips save and leaves
                            // saved false.
                            Evidencias evidencia = new Evidencias(
                                    GeoStatus.FISCALIZACAO,
                                    new CacheBitmap(Singleton.getInstance().getEvidenciaBitmap("fiscalizacao")).salvar(this),
                                    null,
                                    json.toString());
                            Singleton.getInstance().getService(this).setEvidenciaArquivo(evidencia.evidencia);
                            // save returns the new row id, which setEvidenciaId receives below
                            // together with -1.
                            id = evidencia.save();
                            Log.i("evidencia", String.valueOf(id));
                            saved = true;
                        } catch (JSONException e) {
                            Log.e(JSONException.class.getName(), e.getMessage());
                        } catch (IOException e) {
                            Log.e(CacheBitmap.class.getName(), e.getMessage());
                        }

                        // The status change and navigation only follow a successful save. A caught
                        // JSON or IO failure shows the not-saved message and keeps the entered
                        // data on screen.
                        if (saved) {
                            Singleton.getInstance().getService(this).setMotoristaStatus(GeoStatus.FISCALIZACAO, true);
                            Singleton.getInstance().getService(this).setEvidenciaId(-1, id);
                            startActivity(new Intent(this, StatusActivity.class));
                        } else {
                            Toast.makeText(this, R.string.msg_ev_n_salva, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.verificar_codigo, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Habilita ou desabilita controles da tela.
     *
     * @param b Caso verdadeiro, controles serão habilitados, senão serão desabilitados
     */
    private void setEnabledControls(boolean b) {
        // Unlike the other evidence screens, this one also locks the reason spinner while a task
        // runs.
        btnSalvar.setEnabled(b);
        imgEvidencia.setEnabled(b);
        spnMotivo.setEnabled(b);
        txtObservacoes.setEnabled(b);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onTaskComplete(String task, Object object) {
        // Input and the progress bar are restored before the reply is examined, so they recover on
        // every outcome.
        setEnabledControls(true);
        progressBar.setVisibility(View.GONE);

        if (task.equals(TaskEvidenciaFiscalizacao.class.getName())) {
            String result = (String) object;
            // Only text wrapped in { } is parsed. {"status":true,"id":9} sets the inspection
            // status, records id 9 and opens the status screen. {"status":false} only shows the
            // not-sent message, and other non-empty text is shown as a toast.
            if (result.startsWith("{") && result.endsWith("}")) {
                try {
                    JSONObject json = new JSONObject(result);
                    if (json.getBoolean("status")) {
                        Singleton.getInstance().getService(this).setMotoristaStatus(GeoStatus.FISCALIZACAO, true);
                        Singleton.getInstance().getService(this).setEvidenciaId(-1, json.getInt("id"));
                        startActivity(new Intent(this, StatusActivity.class));
                    } else {
                        Toast.makeText(this, R.string.evidencia_nao_enviada, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    // Reached when status or id is missing or has the wrong type; the user is
                    // asked to check the service.
                    System.err.println(e.getMessage());
                    Toast.makeText(this, R.string.erro_verificar_servico, Toast.LENGTH_LONG).show();
                }
            } else if (!result.isEmpty()) {
                Toast.makeText(this, result, Toast.LENGTH_LONG).show();
            }
        }
    }
}
