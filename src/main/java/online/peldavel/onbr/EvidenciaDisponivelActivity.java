/*
 * Collects a photo and an observation for an availability event, then asks the driver to scan a
 * vehicle QR code and starts TaskEvidenciaDisponivel with the observation. The steps must happen
 * in order: a camera capture through a MediaStore URI kept in the Singleton, validation when Save
 * is pressed, a ZXing scan, a plate-format check, and then the async task, whose reply arrives in
 * onTaskComplete. The photo is stored in the Singleton under "disponivel", so onResume, the rotate
 * menu and validation all read the same bitmap. Input stays disabled, with the progress bar shown,
 * from the moment the task starts until onTaskComplete runs.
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
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.IOException;

import online.peldavel.database.GeoStatus;
import online.peldavel.database.Singleton;
import online.peldavel.tasks.OnTaskComplete;
import online.peldavel.tasks.TaskEvidenciaDisponivel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tela de evidência de disponível. Envia a evidência com o placa do veículo lida
 */
public class EvidenciaDisponivelActivity extends AppCompatActivity implements View.OnClickListener, OnTaskComplete {
    /**
     * Tags the camera intent. In onActivityResult, results that do not carry this code, or that
     * are not RESULT_OK, go to the ZXing parser instead.
     */
    private static final int TAKE_PHOTO_REQUEST_CODE = 2727;

    private Button btnSalvar;
    private EditText txtObservacoes;
    private ImageView imgEvidencia;
    private ProgressBar progressBar;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_evidencia_disponivel);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        btnSalvar = findViewById(R.id.btnSalvar);
        txtObservacoes = findViewById(R.id.txtObservacoes);
        imgEvidencia = findViewById(R.id.imgEvidencia);
        progressBar = findViewById(R.id.progressBar);

        // Photo view and Save share one listener; onClick tells them apart by comparing
        // references.
        imgEvidencia.setOnClickListener(this);
        btnSalvar.setOnClickListener(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBackPressed() {
        // Only finishes this screen, so leaving by back or by the up arrow discards nothing beyond
        // this activity.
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
        // the rotated bitmap returned by the Singleton.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return false;
            case R.id.menu_rodar90:
                if (Singleton.getInstance().hasEvidenciaBitmap("disponivel")) {
                    imgEvidencia.setImageBitmap(Singleton.getInstance().rodarEvidencia90Graus("disponivel"));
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

        // Shows the stored photo again after the camera, the viewer or a recreation, because the
        // view itself is rebuilt empty.
        if (Singleton.getInstance().hasEvidenciaBitmap("disponivel")) {
            imgEvidencia.setImageBitmap(Singleton.getInstance().getEvidenciaBitmap("disponivel"));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(View v) {
        if (v == imgEvidencia) {
            // Creates the MediaStore entry before the camera starts so the full-size photo is
            // written there. Its URI is kept in the Singleton for onActivityResult.
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, "Evidência");
            values.put(MediaStore.Images.Media.DESCRIPTION, "Evidência de disponível do OnBR");
            Singleton.getInstance().setImageUri(getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    values));
            Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            it.putExtra(MediaStore.EXTRA_OUTPUT, Singleton.getInstance().getImageUri());
            startActivityForResult(it, TAKE_PHOTO_REQUEST_CODE);
        } else if (v == btnSalvar) {
            // Save does not send anything directly. Once both checks pass it starts a QR scan, and
            // the flow continues in onActivityResult.
            boolean invalid = false;
            if (!Singleton.getInstance().hasEvidenciaBitmap("disponivel")) {
                invalid = true;
                Toast.makeText(this, R.string.tire_uma_photo, Toast.LENGTH_LONG).show();
            }

            if (txtObservacoes.getText().toString().isEmpty()) {
                invalid = true;
                Toast.makeText(this, R.string.digite_observacao, Toast.LENGTH_LONG).show();
            }

            if (!invalid) {
                IntentIntegrator integrator = new IntentIntegrator(this);
                integrator.setPrompt(getString(R.string.digitalize_cartao_veiculo));
                // Only QR formats are requested, and orientation is not locked, so the scanner
                // follows how the device is held.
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

        // A cancelled camera capture also falls into the else branch. There, parseActivityResult
        // returns null for a request code that is not the scanner's, so the result reaches the
        // final super call.
        if (requestCode == TAKE_PHOTO_REQUEST_CODE && resultCode == RESULT_OK) {
            Bitmap bitmap;

            try {
                bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), Singleton.getInstance().getImageUri());
                imgEvidencia.setImageBitmap(bitmap);
                Singleton.getInstance().setEvidenciaBitmap("disponivel", bitmap);
            } catch (IOException e) {
                Log.e("evidencia", "Erro ao obter foto " + e.getMessage());
                Toast.makeText(this, R.string.nao_possivel_obter_foto, Toast.LENGTH_LONG).show();
            }
        } else {
            IntentResult intentResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (intentResult != null) {
                // Null contents means the scan was cancelled, so no plate is stored and no task
                // starts.
                if (intentResult.getContents() == null) {
                    Toast.makeText(this, R.string.leitura_cancelada, Toast.LENGTH_LONG).show();
                } else {
                    // Accepts exactly three letters, a hyphen and four digits, for example
                    // "ABC-1234". "ABC1234" and "ABC-12345" fail and show the verify-code message.
                    if (intentResult.getContents().matches("^[a-zA-Z]{3}-\\d{4}$")) {
                        // The scanned plate is stored in the service before the task starts.
                        Singleton.getInstance().getService(this).setVeiculo(intentResult.getContents());
                        // Input is disabled and progress shown until onTaskComplete; the task gets
                        // the observation text as its only argument.
                        setEnabledControls(false);
                        progressBar.setVisibility(View.VISIBLE);
                        new TaskEvidenciaDisponivel(this).execute(txtObservacoes.getText().toString());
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
        // Locks input while the task runs so the photo, the text and Save cannot change mid-send.
        btnSalvar.setEnabled(b);
        imgEvidencia.setEnabled(b);
        txtObservacoes.setEnabled(b);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onTaskComplete(String task, Object object) {
        // Re-enables input first, so a failed or unexpected reply still gives the controls back.
        setEnabledControls(true);
        progressBar.setVisibility(View.GONE);

        if (task.equals(TaskEvidenciaDisponivel.class.getName())) {
            String result = (String) object;
            // Only text wrapped in { } is parsed. For example, {"status":true,"id":7} marks the
            // driver available, records id 7 and opens the status screen. Non-JSON text is shown
            // as is, and an empty result shows nothing.
            if (result.startsWith("{") && result.endsWith("}")) {
                try {
                    JSONObject json = new JSONObject(result);
                    if (json.getBoolean("status")) {
                        Singleton.getInstance().getService(this).setMotoristaStatus(GeoStatus.DISPONIVEL, true);
                        Singleton.getInstance().getService(this).setEvidenciaId(-1, json.getInt("id"));
                        startActivity(new Intent(this, StatusActivity.class));
                    } else {
                        Toast.makeText(this, R.string.evidencia_nao_enviada, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    // Reached when status or id is missing or has the wrong type in the reply.
                    System.err.println(e.getMessage());
                    Toast.makeText(this, R.string.erro_verificar_servico, Toast.LENGTH_LONG).show();
                }
            } else if (!result.isEmpty()) {
                Toast.makeText(this, result, Toast.LENGTH_LONG).show();
            }
        }
    }
}
