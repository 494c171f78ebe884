/*
 * Supplies a ListView with one row per ItemListViewCargaDescarga, showing its getChave text and a
 * remove button. The adapter keeps the very list it is given, so the owner edits that list and
 * calls notifyDataSetChanged to refresh the rows. A remove tap goes back, with its row position,
 * to the Context given to the constructor.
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

public class AdapterListViewCargaDescarga extends BaseAdapter
{

    private LayoutInflater layoutInflater;
    private ArrayList<ItemListViewCargaDescarga> itens;
    private OnItemListViewButtonClick onItemListViewButtonClick;

    public AdapterListViewCargaDescarga(Context context, ArrayList<ItemListViewCargaDescarga> itens)
    {
        this.itens = itens;
        this.layoutInflater = LayoutInflater.from(context);
        // The Context must implement OnItemListViewButtonClick, or this cast throws
        // ClassCastException.
        this.onItemListViewButtonClick = (OnItemListViewButtonClick) context;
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
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent)
    {
        ItemListViewCargaDescarga item = itens.get(position);
        // A fresh row is inflated on each call, and the recycled view passed in is not reused.
        view = layoutInflater.inflate(R.layout.item_view_carga_descarga, null);

        TextView tvchave = view.findViewById(R.id.txtChave);
        tvchave.setText(item.getChave());

        ImageView btnRemover = view.findViewById(R.id.btnRemover);
        btnRemover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // position is final, so this listener reports the row it was built for.
                onItemListViewButtonClick.onItemListViewButtonClick(position, view);
            }
        });

        return view;
    }
}
