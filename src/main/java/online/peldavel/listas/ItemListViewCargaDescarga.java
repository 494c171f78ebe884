package online.peldavel.listas;

/**
 * One NF-e key in the loading/unloading key list.
 */
public class ItemListViewCargaDescarga {

    private String chave;

    public ItemListViewCargaDescarga(String chave) {
        this.chave = chave;
    }

    public String getChave() {
        return chave;
    }
}
