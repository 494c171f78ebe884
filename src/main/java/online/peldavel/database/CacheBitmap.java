/*
 * Writes a bitmap into the app's cache directory as a JPEG at quality 90 and returns its absolute
 * path. Each file is named from a counter under the "thumbnail" preferences key, so each save gets
 * a new name.
 */
package online.peldavel.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CacheBitmap {
    private String arquivo;
    private Bitmap bitmap;
    private Integer id;

    public CacheBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        this.arquivo = null;
        this.id = null;
    }

    public String salvar(Context context) throws IOException {
        // Singleton's preferences must be set first, since getSharedPreferences returns null until
        // then. With no stored counter, the first file is thumbnail1.jpg and the counter becomes
        // 2.
        this.id = Singleton.getInstance().getSharedPreferences().getInt("thumbnail", 1);

        this.arquivo = "thumbnail" + this.id + ".jpg";
        File file = new File(context.getCacheDir(), this.arquivo);

        OutputStream os = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
        os.close();

        SharedPreferences prefs     = Singleton.getInstance().getSharedPreferences();
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("thumbnail", this.id + 1);
        ed.commit();

        return file.getAbsolutePath();
    }

}
