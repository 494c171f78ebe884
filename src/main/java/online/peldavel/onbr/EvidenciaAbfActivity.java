/*
 * Records a customs or fiscal barrier stop: a camera photo, a reason chosen in a spinner and a
 * description, then a QR scan of the vehicle card before the record is stored. The camera flow
 * stores the picture in Singleton under the key "abf", which onResume, the rotate menu and the
 * save check read back. Saving first validates the inputs and starts the ZXing scanner. A scan
 * that matches the plate pattern leads to a JSON payload with the reason, a CacheBitmap file, an
 * Evidencias row saved with GeoStatus.ADUANA_BARREIRA_FISCAL, a driver status update and
 * StatusActivity. onTaskComplete applies a server reply from TaskEvidenciaAbf the same way, using
 * the id returned by the server.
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
import online.peldavel.tasks.TaskEvidenciaAbf;

import org.json.JSONException;
import org.json.JSONObject;

public class EvidenciaAbfActivity extends AppCompatActivity implements View.OnClickListener, OnTaskComplete  {
    /**
     * Separates the camera result from the scanner result; every other request code is handed to
     * the ZXing parser.
     */
    private static final int TAKE_PHOTO_REQUEST_CODE = 2727;

    private Button btnSalvar;
    private EditText txtObservacoes;
    private Spinner spnMotivo;
    private ImageView imgEvidencia;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_evidencia_abf);
        getSupportActionBar().setDisplayHomeAsUpEnabled( true );

        btnSalvar = findViewById(R.id.btnSalvar);
        txtObservacoes = findViewById(R.id.txtObservacoes);
        spnMotivo = findViewById(R.id.spnMotivo);
        imgEvidencia = findViewById(R.id.imgEvidencia);
        progressBar = findViewById(R.id.progressBar);

        // Fills the spinner from the menu_abf array; an entry starting with "--" counts as no
        // reason chosen in onClick.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.menu_abf, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnMotivo.setAdapter(adapter);

        // Both views share this activity as their listener, and onClick separates them by
        // reference.
        imgEvidencia.setOnClickListener( this );
        btnSalvar.setOnClickListener( this );
    }

    @Override
    public void onBackPressed() {
        // Closing does not drop the photo kept in Singleton, so onResume can show it again.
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
                // Rotation is allowed only when a photo exists; the view shows the bitmap that
                // rodarEvidencia90Graus returns.
                if ( Singleton.getInstance().hasEvidenciaBitmap("abf"))
                    imgEvidencia.setImageBitmap( Singleton.getInstance().rodarEvidencia90Graus("abf"));
                break;
            case R.id.menu_visualizar:
                startActivity(new Intent(this, VisualizarImagemActivity.class) );
                break;
        }
        // Every item, handled or not, returns false.
        return false;
    }

    @Override
    protected void onResume ()
    {
        super.onResume();

        // The bitmap is kept in Singleton, so the image returns after the viewer or camera closes,
        // or after the activity is recreated.
        if ( Singleton.getInstance().hasEvidenciaBitmap("abf"))
            imgEvidencia.setImageBitmap( Singleton.getInstance().getEvidenciaBitmap("abf"));
    }

    @Override
    public void onClick(View v) {
        if ( v == imgEvidencia )
        {
            // The MediaStore insert gives the camera a URI to write the full-size picture to.
            // Keeping that URI in Singleton leaves it readable in onActivityResult even if this
            // activity was recreated meanwhile.
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, "Evidência");
            values.put(MediaStore.Images.Media.DESCRIPTION, "Evidência de aduana/barreira fiscal do OnBR");

            Singleton.getInstance().setImageUri(getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values));

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Singleton.getInstance().getImageUri());
            startActivityForResult(intent, TAKE_PHOTO_REQUEST_CODE);
        }
        else
        if ( v == btnSalvar )
        {
            // All three checks run before the flag is read, so each missing input shows its own
            // toast.
            boolean erro = false;

            if ( !Singleton.getInstance().hasEvidenciaBitmap("abf") ) {
                Toast.makeText(this, R.string.tire_uma_photo, Toast.LENGTH_LONG).show();
                erro = true;
            }

            // String.valueOf turns the selected item into its displayed text. For example, an
            // entry such as "-- escolha --" fails and any real reason passes.
            if ( String.valueOf(spnMotivo.getSelectedItem()).startsWith("--") ) {
                Toast.makeText(this, R.string.selecione_um_motivo, Toast.LENGTH_LONG).show();
                erro = true;
            }

            if ( txtObservacoes.getText().toString().isEmpty() ) {
                // Only emptiness is tested, so a description of blanks passes.
                Toast.makeText(this, R.string.descreva_motivo, Toast.LENGTH_LONG).show();
                erro = true;
            }

            if ( !erro )
            {
                // The scanner is started only after every check passes. Saving waits for its
                // result in onActivityResult.
                IntentIntegrator integrator = new IntentIntegrator(EvidenciaAbfActivity.this);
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
            try
            {
                // Loads the picture from the URI the camera filled. If it throws, no bitmap is
                // stored and the save check still blocks.
                Bitmap bmp = MediaStore.Images.Media.getBitmap(getContentResolver(), Singleton.getInstance().getImageUri());
                imgEvidencia.setImageBitmap(bmp);

                Singleton.getInstance().setEvidenciaBitmap("abf", bmp);
            }
            catch (IOException e)
            {
                Log.e("evidencia", "Erro ao obter foto " + e.getMessage());
                Toast.makeText(this, R.string.nao_possivel_obter_foto, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            //Scanner zxing
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
            // A null result means the request code is not the scanner's, and it is handed to
            // super.
            if (result != null)
            {
                // No contents means the scan was abandoned.
                if ( result.getContents() == null )
                    Toast.makeText(this, R.string.leitura_cancelada, Toast.LENGTH_LONG).show();
                else
                {
                    if (result.getContents().matches("^[a-zA-Z]{3}-\\d{4}$") ) //3 letras minúsculas/maiúsculas, traço e 4 números
                    {
                        // The vehicle is recorded before the save attempt, so it remains set even
                        // if storing fails.
                        Singleton.getInstance().getService(this).setVeiculo( result.getContents() );

                        boolean saved = false;
                        JSONObject jsonEvidencia = new JSONObject();
                        Long evidenciaId = null;

                        try {
                            // The reason is stored as the displayed spinner text, the same text
                            // checked against "--" in onClick.
                            jsonEvidencia.put("motivo", String.valueOf(spnMotivo.getSelectedItem()));
                            jsonEvidencia.put("obs", txtObservacoes.getText().toString());
                            jsonEvidencia.put("veiculo", result.getContents());
                            jsonEvidencia.put("motorista", Singleton.getInstance().getService(this).getMotoristaId());

                            //Salva a evidência no banco de dados
                            Evidencias evidencia = new Evidencias(GeoStatus.ADUANA_BARREIRA_FISCAL, new CacheBitmap( Singleton.getInstance().getEvidenciaBitmap("abf") ).salvar(this), null, jsonEvidencia.toString() );
                            // salvar writes the Singleton bitmap, and the Evidencias row is built
                            // from its result. Its IOException skips the save and keeps saved
                            // false.
                            Singleton.getInstance().getService(this).setEvidenciaArquivo( evidencia.evidencia );
                            // The returned id is what setEvidenciaId receives below.
                            evidenciaId = evidencia.save();

                            // Only reached when building the payload, writing the bitmap and
                            // saving the row all succeeded.
                            saved = true;

                            Log.i("evidencia", String.valueOf(evidenciaId));
                        }
                        catch (JSONException e)
                        {
                            // Failures are only logged, and the msg_ev_n_salva toast follows
                            // below.
                            Log.e(JSONException.class.getName(), e.getMessage() );
                        }
                        catch (IOException e)
                        {
                            Log.e(CacheBitmap.class.getName(), e.getMessage() );
                        }

                        if ( saved )
                        {
                            //Atualiza o status do motorista envia a evidência
                            Singleton.getInstance().getService(this).setMotoristaStatus(GeoStatus.ADUANA_BARREIRA_FISCAL, true);
                            // Hands over the local row id in the same position where
                            // onTaskComplete passes the server id.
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
            else super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    private void setEnabledControls( boolean enabled )
    {
        // Enables or disables all four inputs together; onTaskComplete re-enables them.
        btnSalvar.setEnabled(enabled);
        imgEvidencia.setEnabled( enabled );
        spnMotivo.setEnabled( enabled );
        txtObservacoes.setEnabled( enabled );
    }

    @Override
    public void onTaskComplete(String className, Object result) {
        // These run before the class check, so controls come back and the progress bar hides for
        // any task.
        setEnabledControls( true );
        progressBar.setVisibility(View.GONE);

        if ( className.equals(TaskEvidenciaAbf.class.getName()) )
        {
            // The cast assumes a String result; a null one would fail at startsWith.
            String json = (String)result;

            //Result pode devolver um alerta
            if ( json.startsWith("{") && json.endsWith("}") )
            {
                try
                {
                    // Only brace-wrapped text is parsed; other non-empty text is shown as a toast
                    // and empty text is ignored. For example, {"status":false} shows
                    // evidencia_nao_enviada.
                    final JSONObject objJson = new JSONObject(json);

                    // A missing "status" or "id" key throws JSONException, which shows
                    // erro_verificar_servico.
                    if ( objJson.getBoolean("status") ) {
                        //Atualiza o status do motorista
                        Singleton.getInstance().getService(this).setMotoristaStatus(GeoStatus.ADUANA_BARREIRA_FISCAL, true);

                        //Seta o último id de evidência enviado
                        Singleton.getInstance().getService(this).setEvidenciaId(-1, objJson.getInt("id"));

                        //Vai imediatamente para tela de status
                        startActivity(new Intent(this, StatusActivity.class));
                    }
                    else Toast.makeText(this, R.string.evidencia_nao_enviada, Toast.LENGTH_LONG).show();
                }
                catch (JSONException e) {
                    // The parse message goes only to standard error; the user sees a generic
                    // toast.
                    System.err.println( e.getMessage());
                    Toast.makeText(this, R.string.erro_verificar_servico, Toast.LENGTH_LONG).show();
                }
            }
            else if ( !json.isEmpty() ) Toast.makeText(this, json, Toast.LENGTH_LONG).show();
        }
    }
}
