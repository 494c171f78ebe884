/*
 * Supplies a ListView with one row per ItemListViewHistorico, showing its status description,
 * start and end text, duration and an icon chosen from the status. The strings come already
 * formatted from the item, so this adapter only adds the Status, Inicio, Fim and Tempo labels. The
 * list passed in is kept as is, and rows have no click handling.
 */
package online.peldavel.listas;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import online.peldavel.onbr.R;

public class AdapterListViewHistorico extends BaseAdapter{

    private LayoutInflater layoutInflater;
    private ArrayList<ItemListViewHistorico> itens;

    public AdapterListViewHistorico(Context context, ArrayList<ItemListViewHistorico> itens)
    {
        this.itens = itens;
        this.layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount()
    {
        return itens.size();
    }

    @Override
    public Object getItem(int position)
    {
        return itens.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The row id is just the position, so ids shift when earlier items are removed.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        ItemListViewHistorico item = itens.get(position);
        // A fresh row is inflated on each call, and the recycled view is not reused.
        view = layoutInflater.inflate(R.layout.item_view_historico, null);

        TextView tvStatus = view.findViewById(R.id.tvStatus);
        tvStatus.setText("Status: " + item.getStatus().getDescricao());

        TextView tvDataInicial = view.findViewById(R.id.tvData);
        // Inicio and Fim arrive already in dd/MM/yyyy HH:mm:ss form.
        tvDataInicial.setText("Inicio: " + item.getDataInicial());

        TextView tvDataFinal = view.findViewById(R.id.tvData2);
        tvDataFinal.setText("Fim: " + item.getDataFinal());

        TextView tvTempo = view.findViewById(R.id.tvTempo);
        // Tempo is the breakdown from getDateDiffFull, for example 1h, 2m, 5s.
        tvTempo.setText("Tempo: " + item.getTempo());

        ImageView imgStatus = view.findViewById(R.id.imgStatus);

        // Each listed status sets its own drawable, except that DESCANSO and PERNOITE share the
        // bed icon. A status not listed here keeps whatever image the row layout sets.
        switch(item.getStatus())
        {
            case DIRIGINDO:
                imgStatus.setImageResource(R.drawable.truck);
                break;

            case REFEICAO:
                imgStatus.setImageResource(R.drawable.cutlery);
                break;

            case DESCANSO:
                imgStatus.setImageResource(R.drawable.bed);
                break;

            case MANUTENCAO:
                imgStatus.setImageResource(R.drawable.manutencao);
                break;

            case ABASTECIMENTO:
                imgStatus.setImageResource(R.drawable.abastecimento);
                break;

            case PESAGEM:
                imgStatus.setImageResource(R.drawable.pesagem);
                break;

            case CARGA_DESCARGA:
                imgStatus.setImageResource(R.drawable.carga_descarga);
                break;

            case FISCALIZACAO:
                imgStatus.setImageResource(R.drawable.fiscalizacao);
                break;

            case ADUANA_BARREIRA_FISCAL:
                imgStatus.setImageResource(R.drawable.aduana);
                break;

            case DISPONIVEL:
                imgStatus.setImageResource(R.drawable.disponivel);
                break;

            case PERNOITE:
                imgStatus.setImageResource(R.drawable.bed);
                break;
        }

        return view;
    }
}
