/*
 * Launches the app's launcher activity as the phone would, waits for its first toast and then 1.5
 * more seconds. It then prints every visible text and the toast, and saves a PNG screenshot of the
 * window. The launcher class comes from the package manager, so it follows whatever the manifest
 * declares. mostrar walks the view tree depth first to print the texts.
 */
package online.peldavel;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as a phone would (see Telefone) and shows its first screen: the visible texts,
 * the toast, and a screenshot in target/inicio.png. Not a test: run it with the README's command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Iniciar {

    @Test
    public void iniciar() throws Exception {
        Telefone.ligar(true);
        Application app = RuntimeEnvironment.getApplication();
        Intent lancador = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launch intent names the activity's class; it is loaded by name and must be an
        // Activity subclass.
        Class<? extends Activity> classe = Class.forName(lancador.getComponent().getClassName()).asSubclass(Activity.class);
        Activity tela = Robolectric.buildActivity(classe, lancador).setup().get();
        Telefone.esperar(() -> ShadowToast.getLatestToast() != null);
        Telefone.passar(1500);

        System.out.println("=== " + classe.getSimpleName());
        View raiz = tela.getWindow().getDecorView();
        mostrar(raiz);
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());

        // The screenshot is drawn at the decor view's laid-out size into an ARGB bitmap, then
        // written as a PNG at quality 100.
        Bitmap imagem = Bitmap.createBitmap(raiz.getWidth(), raiz.getHeight(), Bitmap.Config.ARGB_8888);
        raiz.draw(new Canvas(imagem));
        try (FileOutputStream png = new FileOutputStream("target/inicio.png")) {
            imagem.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("captura: target/inicio.png");
        Telefone.desligar();
    }

    private static void mostrar(View v) {
        // A hidden view ends the walk there, so none of its children are printed.
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // An empty EditText prints its hint in brackets; any other TextView prints its own
            // text, and an empty result prints nothing.
            String texto = t.getText().length() > 0 || !(v instanceof EditText) ? t.getText().toString() : "[" + t.getHint() + "]";
            if (!texto.isEmpty()) {
                System.out.println(v.getClass().getSimpleName() + ": " + texto);
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                mostrar(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
