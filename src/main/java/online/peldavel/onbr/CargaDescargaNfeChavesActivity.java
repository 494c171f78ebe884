/*
 * Keeps a list of scanned keys whose stored form is one semicolon-separated string in the
 * Singleton. onResume rebuilds the list and adapter from that string. The add button starts a QR
 * scan and onActivityResult appends the scanned text, while a row's remove button, relayed by the
 * adapter, drops that row. After each add or remove, updateList refreshes the adapter and writes
 * the whole list back, so every rebuild reads from the Singleton string.
 */
package online.peldavel.onbr;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;

import online.peldavel.database.Singleton;
import online.peldavel.listas.AdapterListViewCargaDescarga;
import online.peldavel.listas.ItemListViewCargaDescarga;
import online.peldavel.listas.OnItemListViewButtonClick;

public class CargaDescargaNfeChavesActivity extends Activity implements OnItemListViewButtonClick, View.OnClickListener {

    private ListView listView;
    private FloatingActionButton btnAddNota;
    private ArrayList<ItemListViewCargaDescarga> itens;
    private AdapterListViewCargaDescarga adapterListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_carga_descarga_nfe_chaves);

        listView = findViewById(R.id.listView);
        btnAddNota = findViewById(R.id.btnAddNota);
        btnAddNota.setOnClickListener(this);
    }


    @Override
    protected void onResume() {
        super.onResume();
        createListView();
    }


    private void createListView()
    {
        itens = new ArrayList<>();

        // A null or empty string gives an empty list and a hint toast. The adapter is still
        // attached, so a later scan has a list to add to.
        if (Singleton.getInstance().getNfesChaves() == null || Singleton.getInstance().getNfesChaves().isEmpty()) {
            Toast.makeText(this, R.string.info_add_chave_nota, Toast.LENGTH_LONG).show();
        }else{

            // Splits on ";", so "A;B" gives two rows, and "A;;B" also gives an empty middle row.
            String chaves[] = Singleton.getInstance().getNfesChaves().split(";");
            for (int i=0; i < chaves.length; i++){
                itens.add(new ItemListViewCargaDescarga(chaves[i]));
            }
        }

        adapterListView = new AdapterListViewCargaDescarga(this, itens);
        listView.setAdapter(adapterListView);
    }


    private void updateList()
    {
        adapterListView.notifyDataSetChanged();
        // Rejoins the rows with ";", so keys A and B are stored as "A;B", and an empty list is
        // stored as an empty string.
        String chaves = "";

        if (!itens.isEmpty()) {
            for (ItemListViewCargaDescarga item : itens) {
                if (!chaves.isEmpty())
                    chaves += ";";

                chaves += item.getChave();
            }
        }
        Singleton.getInstance().setNfesChaves(chaves);
    }


    @Override
    public void onItemListViewButtonClick(int position, View view) {
        if (view.getId() == R.id.btnRemover){
            // The position is the one the adapter captured when it built that row.
            itens.remove(position);
            updateList();
        }
    }


    @Override
    public void onClick(View view) {
        if (view == btnAddNota){
            addNovaNota();
        }
    }


    private void addNovaNota() {
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setPrompt(this.getString(R.string.digitalize_codigo_nfe));
        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES);
        integrator.initiateScan();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // onActivityResult runs before onResume, so a key written to the Singleton here is kept by
        // the rebuild that follows. Results not from the scanner parse to null and go to the
        // superclass.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (result != null)
        {
            // Null contents means the scan was cancelled.
            if(result.getContents() == null)
            {
                Toast.makeText(this, R.string.leitura_cancelada, Toast.LENGTH_LONG).show();
            }
            else
            {
                if (!result.getContents().isEmpty()) {

                    // Scanned text that holds ";" is stored joined and later comes back split into
                    // several rows.
                    itens.add(new ItemListViewCargaDescarga(result.getContents()));
                    updateList();

                } else {
                    Toast.makeText(this, R.string.verificar_codigo, Toast.LENGTH_LONG).show();
                }
            }
        }
        else
        {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }
}
