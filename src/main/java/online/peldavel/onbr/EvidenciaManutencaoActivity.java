/*
 * Collects a maintenance evidence: the driver takes a photo, picks a reason from a spinner, types
 * notes, then scans the vehicle's QR code. The photo moves through the Singleton under the key
 * "manutencao". The camera writes to a MediaStore URI kept there, onActivityResult decodes it into
 * a bitmap stored under that key, and onResume, the rotate menu and the save check all read it
 * back. Pressing save only starts the scan. The scan result builds the JSON, caches the bitmap,
 * saves an Evidencias record, updates the service and opens StatusActivity. onTaskComplete handles
 * a TaskEvidenciaManutencao reply the same way, taking the id from the reply.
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
import online.peldavel.tasks.TaskEvidenciaManutencao;

import org.json.JSONException;
import org.json.JSONObject;

public class EvidenciaManutencaoActivity extends AppCompatActivity implements View.OnClickListener, OnTaskComplete {
    private ImageView imgEvidencia;
    private Button btnSalvar;
    private Spinner spnManutencao;
    private EditText txtObservacoes;
    private ProgressBar progressBar;
    /**
     * Lets onActivityResult tell the camera result apart from the QR scan; every other request
     * code goes to the scanner parser.
     */
    private static final int TAKE_PHOTO_REQUEST_CODE = 2727;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_evidencia_manutencao);

        // The up arrow enabled here comes back as android.R.id.home in onOptionsItemSelected,
        // where it simply finishes the activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        btnSalvar = findViewById(R.id.btnSalvar);
        txtObservacoes = findViewById(R.id.txtObservacoes);
        spnManutencao = findViewById(R.id.spnManutencao);
        imgEvidencia = findViewById(R.id.imgEvidencia);
        progressBar = findViewById(R.id.progressBar);

        //Spinner
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.menu_manutencao, android.R.layout.simple_spinner_item);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spnManutencao.setAdapter(adapter);

        // Both clickable views share this activity as listener, and onClick tells them apart by
        // comparing references.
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
                if (Singleton.getInstance().hasEvidenciaBitmap("manutencao")){
                    imgEvidencia.setImageBitmap(Singleton.getInstance().rodarEvidencia90Graus("manutencao"));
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

        // Reloads the stored photo whenever the screen comes back, so the preview matches the
        // Singleton after VisualizarImagemActivity or after the activity is recreated.
        if (Singleton.getInstance().hasEvidenciaBitmap(
                "manutencao")){
            imgEvidencia.setImageBitmap(
                    Singleton.getInstance().getEvidenciaBitmap(
                            "manutencao"));
        }
    }

    @Override
    public void onClick(View v) {
        if (v == imgEvidencia) {
            // Creates an empty MediaStore image entry first, so the camera app has a URI to write
            // the full-size photo into through EXTRA_OUTPUT.
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, "Evidência");
            values.put(MediaStore.Images.Media.DESCRIPTION, "Evidência de manutenção do OnBR");

            // The URI lives in the Singleton rather than a field, and onActivityResult reads it
            // back from there to decode the photo, so it must be set before the camera starts.
            Singleton.getInstance().setImageUri(
                    getContentResolver().insert(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                            , values));

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT
                    , Singleton.getInstance().getImageUri());

            startActivityForResult(intent, TAKE_PHOTO_REQUEST_CODE);
        }else if (v == btnSalvar){
            // All three checks run even after one fails, so several toasts can appear together.
            // The QR scan starts only when none of them fails.
            boolean hasError = false;

            //verificar se o usuário tem uma imagem
            if (!Singleton.getInstance().hasEvidenciaBitmap("manutencao")){
                Toast.makeText(EvidenciaManutencaoActivity.this, R.string.tire_uma_photo, Toast.LENGTH_LONG).show();
                hasError = true;
            }

            if (String.valueOf(spnManutencao.getSelectedItem()).startsWith("--")){
                Toast.makeText(EvidenciaManutencaoActivity.this, R.string.selecione_um_motivo, Toast.LENGTH_LONG).show();
                hasError = true;
            }

            // Only an empty string fails here; notes made of spaces alone pass.
            if (txtObservacoes.getText().toString().isEmpty()){
                Toast.makeText(EvidenciaManutencaoActivity.this, R.string.descreva_motivo, Toast.LENGTH_LONG).show();
                hasError = true;
            }

            if (!hasError){
                // The ZXing scanner is limited to QR codes and allows rotation. Its result comes
                // back through onActivityResult with a request code other than
                // TAKE_PHOTO_REQUEST_CODE.
                IntentIntegrator integrator = new IntentIntegrator(EvidenciaManutencaoActivity.this);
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

        // A camera result that is not RESULT_OK falls to the else branch. parseActivityResult
        // returns null for request codes that are not the scanner's, so that result ends without a
        // toast.
        if (requestCode == TAKE_PHOTO_REQUEST_CODE
                && resultCode == RESULT_OK){
            try {
                // Decodes the full image the camera wrote to the stored URI. If the image cannot
                // be read, the IOException shows a toast and leaves the previously stored photo
                // untouched.
                Bitmap evidencia = MediaStore.Images.Media.getBitmap(
                        getContentResolver(),
                        Singleton.getInstance().getImageUri());

                imgEvidencia.setImageBitmap(evidencia);

                // Storing under "manutencao" is what the save check, onResume and the rotate menu
                // look for.
                Singleton.getInstance().setEvidenciaBitmap(
                        "manutencao",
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
                    // Accepts only three letters, a hyphen and four digits, e.g. "ABC-1234". Input
                    // such as "ABC1234" shows verificar_codigo, and nothing is saved.
                    if (result.getContents().matches("^[a-zA-Z]{3}-\\d{4}$")) {
                        // The vehicle is set on the service before anything can fail, so it stays
                        // set even when the evidence below is not saved.
                        Singleton.getInstance().getService(this).setVeiculo(result.getContents());

                            JSONObject evidenciaWS = new JSONObject();
                            boolean ok = false;
                            Long evidenciaId = null;

                        try {
                            // The payload carries the spinner text itself, the notes, the scanned
                            // code and the driver id from the service.
                            evidenciaWS.put("motivo", String.valueOf(spnManutencao.getSelectedItem()));
                            evidenciaWS.put("obs", txtObservacoes.getText().toString());
                            evidenciaWS.put("veiculo", result.getContents());
                            evidenciaWS.put("motorista", Singleton.getInstance().getService(this).getMotoristaId());

                            // CacheBitmap.salvar may throw IOException. Its result becomes the
                            // evidencia field, which the next line hands to the service. The third
                            // argument is left null.
                            Evidencias evidencias = new Evidencias(
                                GeoStatus.MANUTENCAO,
                                new CacheBitmap(Singleton.getInstance().getEvidenciaBitmap(
                                        "manutencao")).salvar(this),
                                null,
                                evidenciaWS.toString()
                            );

                            Singleton.getInstance().getService(this).setEvidenciaArquivo(evidencias.evidencia);

                            // ok turns true only after save returns. A JSON or cache failure
                            // therefore leaves it false and ends in the msg_ev_n_salva toast.
                            evidenciaId = evidencias.save();
                            ok = true;
                            Log.i("evidencia", String.valueOf(evidenciaId));
                        }catch (JSONException e){
                            Log.e(JSONException.class.getName(), e.getMessage());
                        }catch (IOException e){
                            Log.e(CacheBitmap.class.getName(), e.getMessage());
                        }

                        if (ok) {
                            // Marks the driver as in maintenance and passes the local record's id
                            // to the service before StatusActivity opens; this activity is not
                            // finished.
                            Singleton.getInstance().getService(this).setMotoristaStatus(GeoStatus.MANUTENCAO, true);
                            Singleton.getInstance().getService(this).setEvidenciaId(-1, evidenciaId);
                            this.startActivity(new Intent(this, StatusActivity.class));
                        }else{
                            Toast.makeText(EvidenciaManutencaoActivity.this, R.string.msg_ev_n_salva, Toast.LENGTH_LONG).show();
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
     * Toggles every input on this screen together; onTaskComplete passes true.
     */
    private void setEnabledControls(boolean enabled){
        btnSalvar.setEnabled(enabled);
        imgEvidencia.setEnabled(enabled);
        spnManutencao.setEnabled(enabled);
        txtObservacoes.setEnabled(enabled);
    }

    @Override
    public void onTaskComplete(String task, Object result) {
        // Controls are re-enabled and the progress bar hidden before the task name is checked, so
        // this reset happens for any task.
        setEnabledControls(true);

        progressBar.setVisibility(View.GONE);

        if (task.equals(TaskEvidenciaManutencao.class.getName())){
            String resposta = (String) result;

            // A reply counts as JSON only if it starts with "{" and ends with "}". Then status
            // true takes the server's "id", and status false shows evidencia_nao_enviada. A parse
            // error or a missing key shows erro_verificar_servico. Any other non-empty reply is
            // shown raw as the toast, and an empty one shows nothing.
            if ((resposta.startsWith("{")) && (resposta.endsWith("}"))){
                try{
                    JSONObject obj = new JSONObject(resposta);

                    if (obj.getBoolean("status")){
                        Singleton.getInstance().getService(this).setMotoristaStatus(
                                GeoStatus.MANUTENCAO, true);
                        Singleton.getInstance().getService(this).setEvidenciaId(
                                -1, obj.getInt("id"));
                        this.startActivity(new Intent(this, StatusActivity.class));
                    }else{
                        Toast.makeText(EvidenciaManutencaoActivity.this, R.string.evidencia_nao_enviada, Toast.LENGTH_LONG).show();
                    }
                }catch (JSONException e){
                    System.err.println(e.getMessage());
                    Toast.makeText(EvidenciaManutencaoActivity.this, R.string.erro_verificar_servico, Toast.LENGTH_LONG).show();
                }
            }else{
                if (!resposta.isEmpty()){
                    Toast.makeText(EvidenciaManutencaoActivity.this, resposta, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
