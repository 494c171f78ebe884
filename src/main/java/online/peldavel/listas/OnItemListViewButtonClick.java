/*
 * Callback for a row button, given the row position and the clicked view.
 */
package online.peldavel.listas;

import android.view.View;

public interface OnItemListViewButtonClick
{
    public void onItemListViewButtonClick(int position, View view);
}
