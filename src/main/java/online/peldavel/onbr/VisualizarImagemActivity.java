/*
 * Screen that shows one evidence image held by Singleton, chosen by Singleton's current evidence
 * tag. The image is loaded in onResume, so it is set again each time the screen returns. The
 * rotate button replaces it with the bitmap that Singleton.rodarEvidencia90Graus returns for the
 * same tag.
 */
package online.peldavel.onbr;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import online.peldavel.database.Singleton;

public class VisualizarImagemActivity extends AppCompatActivity
        implements View.OnClickListener {

    private ImageButton btnRodar90Graus;
    private ImageView imgEvidencia;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_visualizar_imagem);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        btnRodar90Graus = findViewById(R.id.btnRodar90Graus);
        imgEvidencia = findViewById(R.id.imgEvidencia);

        btnRodar90Graus.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on every resume, so the view follows whatever tag Singleton holds at that
        // moment.
        imgEvidencia.setImageBitmap(Singleton.getInstance().getEvidenciaBitmap(Singleton.getInstance().getEvidenciaTag()));
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        if (v == btnRodar90Graus) {
            // Uses the same tag as onResume, so the image shown stays the one that tag points to.
            imgEvidencia.setImageBitmap(Singleton.getInstance().rodarEvidencia90Graus(Singleton.getInstance().getEvidenciaTag()));
        }
    }
}
