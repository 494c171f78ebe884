package online.peldavel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import java.util.List;

import online.peldavel.database.Singleton;
import online.peldavel.onbr.InicioActivity;
import online.peldavel.onbr.LoginActivity;
import online.peldavel.onbr.MenuPrincipalActivity;
import online.peldavel.onbr.R;
import online.peldavel.service.OnBRService;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Each test is a new process on a phone (see Telefone), with the user's steps below. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class TesteOnBR {
    protected final Application app = RuntimeEnvironment.getApplication();
    private int inicioDoLog;

    @Before
    public void ligarTelefone() throws Exception {
        Telefone.ligar(true);
        inicioDoLog = Telefone.servidor.log().size();
    }

    @After
    public void desligarTelefone() throws Exception {
        Telefone.desligar();
    }

    /** The stub server's lines since the test began. */
    protected List<String> log() {
        List<String> log = Telefone.servidor.log();
        return log.subList(inicioDoLog, log.size());
    }

    protected boolean noLog(String trecho) {
        return log().stream().anyMatch(l -> l.contains(trecho));
    }

    /** The user taps the app's icon. */
    protected LoginActivity abrirApp() {
        Intent lancador = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(LoginActivity.class, lancador).setup().get();
    }

    protected static void digitar(android.app.Activity tela, int id, String texto) {
        ((EditText) tela.findViewById(id)).setText(texto);
    }

    /** Opens the app, waits for the device's registration and logs in; returns the Início screen. */
    protected InicioActivity entrar(String usuario, String senha) {
        LoginActivity login = abrirApp();
        Telefone.esperar(() -> Singleton.getInstance().getDeviceId() != null && Singleton.getInstance().hasService());
        digitar(login, R.id.txtCliente, "transportes");
        digitar(login, R.id.txtUsuario, usuario);
        digitar(login, R.id.txtSenha, senha);
        login.findViewById(R.id.btnAcessar).performClick();
        Telefone.esperar(() -> shadowOf(app).peekNextStartedActivity() != null);
        return Telefone.abrir(InicioActivity.class);
    }

    protected InicioActivity entrar() {
        return entrar("joao", "senha123");
    }

    /** Taps a menu button and says yes. */
    protected static void escolher(Activity menu, int botao) {
        menu.findViewById(botao).performClick();
        Telefone.responder(DialogInterface.BUTTON_POSITIVE);
    }

    /** Iniciar jornada, confirmed: the first menu. */
    protected MenuPrincipalActivity iniciarJornada(InicioActivity inicio) {
        escolher(inicio, R.id.btnIJornada);
        return Telefone.abrir(MenuPrincipalActivity.class);
    }

    protected MenuPrincipalActivity iniciarJornada() {
        return iniciarJornada(entrar());
    }

    protected static OnBRService servico() {
        return Singleton.getInstance().getService(null);
    }

    protected static SharedPreferences prefs() {
        return Singleton.getInstance().getSharedPreferences();
    }
}
