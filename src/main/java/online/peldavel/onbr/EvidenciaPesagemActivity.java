/*
 * Collects a weighing evidence: the driver takes a photo, types notes and then scans the vehicle's
 * QR code. The photo moves through the Singleton under the key "pesagem". The camera writes to a
 * MediaStore URI stored there, onActivityResult decodes it and stores the bitmap, and onResume,
 * the rotate menu and the save check read it back. Pressing save only validates and starts the
 * scan. A valid scanned code then builds the JSON, caches the bitmap, saves an Evidencias record
 * tagged PESAGEM, updates the service and opens StatusActivity. onTaskComplete applies a
 * TaskEvidenciaPesagem server reply the same way, taking the id from the reply.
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

import online.peldavel.database.CacheBitmap;
import online.peldavel.database.GeoStatus;
import online.peldavel.database.Singleton;
import online.peldavel.database.modelos.Evidencias;
import online.peldavel.tasks.OnTaskComplete;
import online.peldavel.tasks.TaskEvidenciaPesagem;

import org.json.JSONException;
import org.json.JSONObject;

public class EvidenciaPesagemActivity extends AppCompatActivity implements View.OnClickListener, OnTaskComplete {
    private ImageView imgEvidencia;
    private Button btnSalvar;
    private EditText txtObservacoes;
    private ProgressBar progressBar;
    /**
     * Separates the camera result from the scan result in onActivityResult. It does not clash with
     * other screens using the same value, because each activity receives only the results it
     * started.
     */
    private static final int TAKE_PHOTO_REQUEST_CODE = 2727;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_evidencia_pesagem);

        // The up arrow arrives as android.R.id.home in onOptionsItemSelected and finishes the
        // screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        btnSalvar = findViewById(R.id.btnSalvar);
        txtObservacoes = findViewById(R.id.txtObservacoes);
        imgEvidencia = findViewById(R.id.imgEvidencia);
        progressBar = findViewById(R.id.progressBar);

        // Both views use this activity as listener, and onClick compares references to pick the
        // action.
        imgEvidencia.setOnClickListener(this);
        btnSalvar.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.evidencias, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id){
            case R.id.menu_visualizar:
                this.startActivity(new Intent(this, VisualizarImagemActivity.class));
                break;
            case R.id.menu_rodar90:
                if (Singleton.getInstance().hasEvidenciaBitmap(
                        "pesagem")){
                    imgEvidencia.setImageBitmap(
                            Singleton.getInstance().rodarEvidencia90Graus(
                                    "pesagem"));
                }
                break;
            case android.R.id.home:
                this.onBackPressed();
                break;
        }

        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refreshes the preview from the Singleton whenever the screen is shown again, so a
        // recreated activity or a return from VisualizarImagemActivity still shows the stored
        // photo.
        if (Singleton.getInstance().hasEvidenciaBitmap(
                "pesagem")){
            imgEvidencia.setImageBitmap(
                    Singleton.getInstance().getEvidenciaBitmap(
                            "pesagem"));
        }
    }

    @Override
    public void onClick(View v) {
        if (v == imgEvidencia) {
            // An empty MediaStore entry is inserted so the camera can save the full-size image at
            // its URI instead of returning a thumbnail.
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, "Evidência");
            values.put(MediaStore.Images.Media.DESCRIPTION, "Evidência de pesagem do OnBR");

            // onActivityResult decodes from the URI held in the Singleton, so it has to be stored
            // before the camera is launched.
            Singleton.getInstance().setImageUri(
                    getContentResolver().insert(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                            , values));

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT
                    , Singleton.getInstance().getImageUri());

            startActivityForResult(intent, TAKE_PHOTO_REQUEST_CODE);
        }else if (v == btnSalvar){
            // Both checks always run, so a missing photo and empty notes give two toasts. Scanning
            // starts only if neither fails.
            boolean hasError = false;

            //verificar se o usuário tem uma imagem
            if (!Singleton.getInstance().hasEvidenciaBitmap(
                    "pesagem")){
                Toast.makeText(EvidenciaPesagemActivity.this, R.string.tire_uma_photo, Toast.LENGTH_LONG).show();
                hasError = true;
            }

            // Only an empty string fails here; notes made only of spaces pass.
            if (txtObservacoes.getText().toString().isEmpty()){
                Toast.makeText(EvidenciaPesagemActivity.this, R.string.digite_observacao, Toast.LENGTH_LONG).show();
                hasError = true;
            }

            if (!hasError){
                // The scan is restricted to QR codes, and its result returns to onActivityResult
                // under the scanner's own request code.
                IntentIntegrator integrator = new IntentIntegrator(EvidenciaPesagemActivity.this);
                integrator.setPrompt(getString(R.string.digitalize_cartao_veiculo));
                integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES);
                integrator.setOrientationLocked(false);
                integrator.initiateScan();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);

        // A cancelled camera goes to the else branch. parseActivityResult gives null there because
        // the request code is not the scanner's, so nothing is shown.
        if (requestCode == TAKE_PHOTO_REQUEST_CODE
                && resultCode == RESULT_OK){
            try {
                // IOException here keeps any earlier stored photo and only shows
                // nao_possivel_obter_foto.
                Bitmap evidencia = MediaStore.Images.Media.getBitmap(
                        getContentResolver(),
                        Singleton.getInstance().getImageUri());

                imgEvidencia.setImageBitmap(evidencia);

                // Other methods find the photo only under this exact key.
                Singleton.getInstance().setEvidenciaBitmap(
                    "pesagem",
                    evidencia
                );

            } catch (IOException e) {
                Log.e("evidencia", "Erro ao obter foto " + e.getMessage());
                Toast.makeText(this, R.string.nao_possivel_obter_foto, Toast.LENGTH_LONG).show();
            }
        }else{
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

            if (result != null) {
                if (result.getContents() == null) {
                    Toast.makeText(this, R.string.leitura_cancelada, Toast.LENGTH_LONG).show();
                } else {
                    // Only codes of three letters, a hyphen and four digits pass, e.g. "XYZ-0001".
                    // "XYZ-01" shows verificar_codigo.
                    if (result.getContents().matches("^[a-zA-Z]{3}-\\d{4}$")) {
                        // The vehicle is stored on the service first, and stays set even if
                        // building or saving the evidence fails.
                        Singleton.getInstance().getService(this).setVeiculo(result.getContents());

                        JSONObject evidenciaWS = new JSONObject();
                        boolean ok = false;
                        Long evidenciaId = null;

                        try {
                            // Unlike the maintenance payload, there is no reason field; only
                            // notes, vehicle code and driver id are sent.
                            evidenciaWS.put("obs", txtObservacoes.getText().toString());
                            evidenciaWS.put("veiculo", result.getContents());
                            evidenciaWS.put("motorista", Singleton.getInstance().getService(this).getMotoristaId());

                            // salvar can throw IOException. Its result becomes the evidencia field
                            // that the service receives next, and the third argument is null.
                            Evidencias evidencias = new Evidencias(
                                    GeoStatus.PESAGEM,
                                    new CacheBitmap(Singleton.getInstance().getEvidenciaBitmap(
                                            "pesagem")).salvar(this),
                                    null,
                                    evidenciaWS.toString()
                            );

                            Singleton.getInstance().getService(this).setEvidenciaArquivo(evidencias.evidencia);

                            // ok is set only after save returns. Any JSON or cache exception
                            // leaves it false, and the msg_ev_n_salva toast follows.
                            evidenciaId = evidencias.save();
                            ok = true;
                            Log.i("evidencia", String.valueOf(evidenciaId));
                        }catch (JSONException e){
                            Log.e(JSONException.class.getName(), e.getMessage());
                        }catch (IOException e){
                            Log.e(CacheBitmap.class.getName(), e.getMessage());
                        }

                        if (ok) {
                            // Switches the driver to the weighing status and passes the local
                            // record's id before opening StatusActivity; this screen stays on the
                            // back stack.
                            Singleton.getInstance().getService(this).setMotoristaStatus(GeoStatus.PESAGEM, true);
                            Singleton.getInstance().getService(this).setEvidenciaId(-1, evidenciaId);
                            this.startActivity(new Intent(this, StatusActivity.class));
                        }else{
                            Toast.makeText(EvidenciaPesagemActivity.this, R.string.msg_ev_n_salva, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.verificar_codigo, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                super.onActivityResult(requestCode, resultCode, intent);
            }
        }
    }

    /**
     * Enables or disables all inputs of this screen at once; onTaskComplete passes true.
     */
    private void setEnabledControls(boolean enabled){
        btnSalvar.setEnabled(enabled);
        imgEvidencia.setEnabled(enabled);
        txtObservacoes.setEnabled(enabled);
    }

    @Override
    public void onTaskComplete(String task, Object result) {
        // The reset runs before the task name is checked, so it happens on every callback.
        setEnabledControls(true);

        progressBar.setVisibility(View.GONE);

        if (task.equals(TaskEvidenciaPesagem.class.getName())){
            String resposta = (String) result;

            // Only text wrapped in braces is parsed. Status true applies the server's "id", and
            // status false shows evidencia_nao_enviada. Bad JSON or a missing key shows
            // erro_verificar_servico. A non-JSON reply is shown as the toast text unless it is
            // empty.
            if ((resposta.startsWith("{")) && (resposta.endsWith("}"))){
                try{
                    JSONObject obj = new JSONObject(resposta);

                    if (obj.getBoolean("status")){
                        Singleton.getInstance().getService(this).setMotoristaStatus(
                                GeoStatus.PESAGEM, true);
                        Singleton.getInstance().getService(this).setEvidenciaId(
                                -1, obj.getInt("id"));
                        this.startActivity(new Intent(this, StatusActivity.class));
                    }else{
                        Toast.makeText(EvidenciaPesagemActivity.this, R.string.evidencia_nao_enviada, Toast.LENGTH_LONG).show();
                    }
                }catch (JSONException e){
                    System.err.println(e.getMessage());
                    Toast.makeText(EvidenciaPesagemActivity.this, R.string.erro_verificar_servico, Toast.LENGTH_LONG).show();
                }
            }else{
                if (!resposta.isEmpty()){
                    Toast.makeText(EvidenciaPesagemActivity.this, resposta, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
