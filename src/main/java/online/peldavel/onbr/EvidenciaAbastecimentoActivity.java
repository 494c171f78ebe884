/*
 * Records a fueling evidence: a camera photo, an odometer reading and notes, then a QR scan of the
 * vehicle card before the record is stored. Tapping the image opens the camera with a MediaStore
 * URI held in Singleton, and onActivityResult loads the picture into Singleton under the key
 * "abastecimento", where onResume, the rotate menu and the save check read it back. The save
 * button validates the inputs and starts the ZXing scanner. A scan that matches the plate pattern
 * builds a JSON payload, writes the bitmap through CacheBitmap, saves an Evidencias row, updates
 * the driver status on the service and opens StatusActivity. onTaskComplete handles a server reply
 * from TaskEvidenciaAbastecimento in a similar way, using the id the server returns.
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
import online.peldavel.tasks.TaskEvidenciaAbastecimento;

import org.json.JSONException;
import org.json.JSONObject;

public class EvidenciaAbastecimentoActivity extends AppCompatActivity implements View.OnClickListener, OnTaskComplete {
    /**
     * Separates the camera result from the scanner result in onActivityResult; every other request
     * code goes to the ZXing parsing branch.
     */
    private static final int TAKE_PHOTO_REQUEST_CODE = 2727;

    private Button btnSalvar;
    private EditText txtObservacoes;
    private EditText txtHodometro;
    private ImageView imgEvidencia;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_evidencia_abastecimento);
        getSupportActionBar().setDisplayHomeAsUpEnabled( true );

        btnSalvar = findViewById(R.id.btnSalvar);
        txtObservacoes = findViewById(R.id.txtObservacoes);
        txtHodometro = findViewById(R.id.txtHodometro);
        imgEvidencia = findViewById(R.id.imgEvidencia);

        progressBar = findViewById(R.id.progressBar);

        // The activity itself listens for both views, and onClick tells them apart by comparing
        // references.
        imgEvidencia.setOnClickListener( this );
        btnSalvar.setOnClickListener( this );
    }

    @Override
    public void onBackPressed() {
        // Closing the screen does not clear the photo held by Singleton; onResume shows it again
        // whenever hasEvidenciaBitmap reports one.
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.evidencias, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch ( item.getItemId() )
        {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.menu_rodar90:
                // Rotation is only offered once a photo exists, and the bitmap returned by
                // rodarEvidencia90Graus is what gets displayed.
                if ( Singleton.getInstance().hasEvidenciaBitmap("abastecimento"))
                    imgEvidencia.setImageBitmap( Singleton.getInstance().rodarEvidencia90Graus("abastecimento"));
                break;
            case R.id.menu_visualizar:
                startActivity(new Intent(this, VisualizarImagemActivity.class) );
                break;
        }
        // Returns false for every item, including the ones the switch has already handled.
        return false;
    }

    @Override
    protected void onResume ()
    {
        super.onResume();

        // The image is reloaded here because the bitmap lives in Singleton and not in this
        // instance, so it reappears after VisualizarImagemActivity closes or the activity is
        // recreated.
        if ( Singleton.getInstance().hasEvidenciaBitmap("abastecimento"))
            imgEvidencia.setImageBitmap( Singleton.getInstance().getEvidenciaBitmap("abastecimento"));
    }

    @Override
    public void onClick(View v) {
        if ( v == imgEvidencia )
        {
            // A MediaStore row is created first so the camera writes the full-size picture to its
            // URI. Because that URI is kept in Singleton rather than in a field, onActivityResult
            // can still read it if the activity was recreated while the camera was open.
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, "Evidência");
            values.put(MediaStore.Images.Media.DESCRIPTION, "Evidência de abastecimento do OnBR");

            Singleton.getInstance().setImageUri(getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values));

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Singleton.getInstance().getImageUri());
            startActivityForResult(intent, TAKE_PHOTO_REQUEST_CODE);
        }
        else
        if ( v == btnSalvar )
        {
            // The flag accumulates across the checks, so every failing input shows its own toast
            // instead of stopping at the first one.
            boolean erro = false;

            if ( !Singleton.getInstance().hasEvidenciaBitmap("abastecimento") ) {
                Toast.makeText(this, R.string.tire_uma_photo, Toast.LENGTH_LONG).show();
                erro = true;
            }

            // The odometer must be filled in with digits only and be at least 1.
            if ( !txtHodometro.getText().toString().matches("\\d*[1-9]\\d*") ) {
                // For example, "", "0" and "000" fail and "0150" passes, because at least one
                // digit from 1 to 9 is required and nothing other than digits may appear.
                Toast.makeText(this, R.string.digite_valor_hodometro, Toast.LENGTH_LONG).show();
                erro = true;
            }

            if ( txtObservacoes.getText().toString().isEmpty() ) {
                // Only emptiness is checked, so notes made only of spaces pass.
                Toast.makeText(this, R.string.digite_observacao, Toast.LENGTH_LONG).show();
                erro = true;
            }

            if ( !erro )
            {
                // Nothing is saved here: the scan is the last step, and storing happens in
                // onActivityResult once the scanner returns.
                IntentIntegrator integrator = new IntentIntegrator(EvidenciaAbastecimentoActivity.this);
                integrator.setPrompt(getString(R.string.digitalize_cartao_veiculo) );
                integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES);
                integrator.setOrientationLocked(false);
                integrator.initiateScan();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == TAKE_PHOTO_REQUEST_CODE && resultCode == RESULT_OK) {
            Bitmap bmp = null;

            try {
                // Decodes the picture the camera wrote to the stored URI. On an IOException
                // nothing is stored, so the save check keeps asking for a photo.
                bmp = MediaStore.Images.Media.getBitmap(getContentResolver(), Singleton.getInstance().getImageUri());
                imgEvidencia.setImageBitmap(bmp);

                Singleton.getInstance().setEvidenciaBitmap("abastecimento", bmp);
            }
            catch ( IOException e ) {
                Log.e("evidencia", "Erro ao obter foto " + e.getMessage());
                Toast.makeText(this, R.string.nao_possivel_obter_foto, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            //Scanner zxing
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
            // parseActivityResult gives null when the request code is not the scanner's, and that
            // result is then passed to super.
            if (result != null)
            {
                // Null contents means the scanner was left without reading a code.
                if ( result.getContents() == null )
                    Toast.makeText(this, R.string.leitura_cancelada, Toast.LENGTH_LONG).show();
                else
                {
                    if (result.getContents().matches("^[a-zA-Z]{3}-\\d{4}$") ) //3 letras minúsculas/maiúsculas, traço e 4 números
                    {
                        // The vehicle is set on the service before the save is attempted, so it
                        // stays set even when the save below fails.
                        Singleton.getInstance().getService(this).setVeiculo( result.getContents() );

                        boolean saved = false;
                        JSONObject jsonEvidencia = new JSONObject();
                        Long evidenciaId = null;

                        try {
                            // The odometer goes into the payload as the raw text typed, not as a
                            // number.
                            jsonEvidencia.put("hodometro", txtHodometro.getText().toString());
                            jsonEvidencia.put("obs", txtObservacoes.getText().toString());
                            jsonEvidencia.put("veiculo", result.getContents() );
                            jsonEvidencia.put("motorista", Singleton.getInstance().getService(this).getMotoristaId());

                            //Salva a evidência no banco de dados
                            Evidencias evidencia = new Evidencias(GeoStatus.ABASTECIMENTO, new CacheBitmap( Singleton.getInstance().getEvidenciaBitmap("abastecimento") ).salvar(this), null, jsonEvidencia.toString() );
                            // CacheBitmap.salvar writes the Singleton bitmap and its result feeds
                            // the Evidencias row. An IOException from it skips the save and leaves
                            // saved false.
                            Singleton.getInstance().getService(this).setEvidenciaArquivo( evidencia.evidencia );
                            // The id returned by save is the one later passed to setEvidenciaId.
                            evidenciaId = evidencia.save();

                            // Reached only when the payload, the bitmap write and the row save all
                            // finished without an exception.
                            saved = true;

                            Log.i("evidencia", String.valueOf(evidenciaId));
                        }
                        catch (JSONException e)
                        {
                            // A JSON or IO failure is only logged here, and the user then sees
                            // msg_ev_n_salva below.
                            Log.e(JSONException.class.getName(), e.getMessage() );
                        }
                        catch (IOException e)
                        {
                            Log.e(CacheBitmap.class.getName(), e.getMessage() );
                        }

                        if ( saved )
                        {
                            //Atualiza o status do motorista envia a evidência
                            Singleton.getInstance().getService(this).setMotoristaStatus(GeoStatus.ABASTECIMENTO, true);
                            // Passes the local row id from save, in the same argument position
                            // where onTaskComplete passes the server id.
                            Singleton.getInstance().getService(this).setEvidenciaId(-1, evidenciaId );

                            //Após enviar tudo para o banco volta para o status da evidência
                            startActivity(new Intent(this, StatusActivity.class));
                        }
                        else
                            Toast.makeText(this, R.string.msg_ev_n_salva, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.verificar_codigo, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                super.onActivityResult(requestCode, resultCode, intent);
            }
        }
    }

    private void setEnabledControls( boolean enabled )
    {
        // Toggles all four inputs together; onTaskComplete turns them back on.
        btnSalvar.setEnabled(enabled);
        imgEvidencia.setEnabled( enabled );
        txtHodometro.setEnabled( enabled );
        txtObservacoes.setEnabled( enabled );
    }

    @Override
    public void onTaskComplete(String className, Object result) {
        // Re-enabling and hiding the progress bar happen before the class check, so they run for
        // any task result.
        setEnabledControls( true );
        progressBar.setVisibility(View.GONE);

        if ( className.equals(TaskEvidenciaAbastecimento.class.getName()) )
        {
            // The cast expects the task to deliver a String; a null result would fail at
            // startsWith below.
            String json = (String)result;

            //Result pode devolver um alerta
            if ( json.startsWith("{") && json.endsWith("}") )
            {
                try {
                    // Only text wrapped in braces is parsed; other non-empty text is shown as a
                    // toast and empty text is ignored. For example, {"status":true,"id":42}
                    // updates the status, stores id 42 and opens StatusActivity.
                    final JSONObject objJson = new JSONObject(json);

                    // A missing "status" or "id" key throws JSONException and leads to the
                    // erro_verificar_servico toast.
                    if (objJson.getBoolean("status")) {
                        //Atualiza o status do motorista
                        Singleton.getInstance().getService(this).setMotoristaStatus(GeoStatus.ABASTECIMENTO, true);

                        //Seta o último id de evidência enviado
                        Singleton.getInstance().getService(this).setEvidenciaId(-1, objJson.getInt("id"));

                        //Vai imediatamente para tela de status
                        startActivity(new Intent(this, StatusActivity.class));
                    }
                    else Toast.makeText(this, R.string.evidencia_nao_enviada, Toast.LENGTH_LONG).show();
                }
                catch (JSONException e) {
                    // The parse error goes to standard error, and the user sees only a generic
                    // toast.
                    System.err.println( e.getMessage());
                    Toast.makeText(this, R.string.erro_verificar_servico, Toast.LENGTH_LONG).show();
                }
            }
            else if ( !json.isEmpty() ) Toast.makeText(this, json, Toast.LENGTH_LONG).show();
        }
    }
}
