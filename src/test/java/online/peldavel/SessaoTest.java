package online.peldavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.widget.TextView;

import java.util.Arrays;

import online.peldavel.database.GeoStatus;
import online.peldavel.database.Singleton;
import online.peldavel.onbr.InicioActivity;
import online.peldavel.onbr.LoginActivity;
import online.peldavel.onbr.MenuPrincipalActivity;
import online.peldavel.onbr.R;
import online.peldavel.onbr.StatusActivity;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 to 6 and 29: registration, login, saved session, push token, day start, logout, permissions. */
public class SessaoTest extends TesteOnBR {

    @Test
    public void registraODispositivoNaPrimeiraPartida() {
        abrirApp();
        Telefone.esperar(() -> ShadowToast.getLatestToast() != null);

        assertEquals(app.getString(R.string.registrar_device), ShadowToast.getTextOfLatestToast());
        assertTrue(prefs().getLong("deviceId", -1) > 0);
        assertEquals(Long.valueOf(prefs().getLong("deviceId", -1)), Singleton.getInstance().getDeviceId());
        assertTrue(noLog("app/device imei=356938035643809: device"));
    }

    @Test
    public void registroQueFalhaAvisaEDesabilitaAcessar() {
        Telefone.semServidor(() -> {
            LoginActivity login = abrirApp();
            Telefone.esperar(() -> ShadowToast.getLatestToast() != null);

            assertEquals(app.getString(R.string.np_registrar_device), ShadowToast.getTextOfLatestToast());
            assertFalse(login.findViewById(R.id.btnAcessar).isEnabled());
            assertFalse(prefs().contains("deviceId"));
        });
    }

    @Test
    public void entraEGuardaASessao() {
        InicioActivity inicio = entrar();

        assertEquals("João da Silva", servico().getMotoristaNome());
        assertEquals(7, servico().getMotoristaId());
        assertEquals("transportes", prefs().getString("cliente", null));
        assertEquals("joao", prefs().getString("usuario", null));
        assertEquals(7, prefs().getInt("motorista", -1));
        assertEquals("João da Silva", prefs().getString("motorista_nome", null));
        assertEquals(servico().getMotoristaToken(), prefs().getString("pwt", null));
        assertEquals("Bem vindo João da Silva ao OnBR!", ShadowToast.getTextOfLatestToast());
        assertEquals(GeoStatus.NENHUM, servico().getMotoristaStatus());
        assertFalse(inicio.isFinishing());
        assertTrue(noLog("app/login motorista=7: sessão aberta"));
    }

    @Test
    public void senhaErradaNaoGuardaNada() {
        LoginActivity login = abrirApp();
        Telefone.esperar(() -> Singleton.getInstance().getDeviceId() != null);
        digitar(login, R.id.txtCliente, "transportes");
        digitar(login, R.id.txtUsuario, "joao");
        digitar(login, R.id.txtSenha, "errada");
        login.findViewById(R.id.btnAcessar).performClick();
        Telefone.esperar(() -> app.getString(R.string.usuario_senha_incorreto).equals(ShadowToast.getTextOfLatestToast()));

        assertFalse(prefs().contains("pwt"));
        assertFalse(prefs().contains("motorista"));
        assertNull(servico().getMotoristaNome());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(login.findViewById(R.id.btnAcessar).isEnabled());
    }

    @Test
    public void respostaQueNaoEJsonApareceComoToast() {
        LoginActivity login = abrirApp();
        Telefone.esperar(() -> Singleton.getInstance().getDeviceId() != null);
        Telefone.semServidor(() -> {
            login.findViewById(R.id.btnAcessar).performClick();
            Telefone.esperar(() -> ShadowToast.getTextOfLatestToast().startsWith("Ocorreu um erro"));
            assertFalse(prefs().contains("pwt"));
        });
    }

    /** A new process on the same phone: the saved "pwt" brings the driver back. */
    private void reabrirApp() throws Exception {
        Telefone.desligar();
        Telefone.ligar(true);
        abrirApp();
        Telefone.esperar(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals("João da Silva", servico().getMotoristaNome());
        assertTrue(Singleton.getInstance().isRecuperandoSessao());
        Telefone.abrir(InicioActivity.class);
        Telefone.esperar(() -> shadowOf(app).peekNextStartedActivity() != null);
    }

    @Test
    public void retomaASessaoGuardadaNoMenu() throws Exception {
        entrar();
        servico().setMotoristaStatus(GeoStatus.DIRIGINDO);
        servico().setVeiculo("ABC-1234");

        reabrirApp();

        assertEquals(GeoStatus.DIRIGINDO, servico().getMotoristaStatus());
        assertEquals("ABC-1234", servico().getVeiculo());
        Telefone.abrir(MenuPrincipalActivity.class);
    }

    @Test
    public void retomaOPernoiteNoStatus() throws Exception {
        entrar();
        servico().setMotoristaStatus(GeoStatus.PERNOITE);

        reabrirApp();

        assertEquals(GeoStatus.PERNOITE, servico().getMotoristaStatus());
        Telefone.abrir(StatusActivity.class);
        assertFalse(Singleton.getInstance().isRecuperandoSessao());
    }

    @Test
    public void enviaOTokenDePushUmaVezDepoisDoLogin() {
        LoginActivity login = abrirApp();
        Telefone.esperar(() -> Singleton.getInstance().getFirebaseToken() != null && Singleton.getInstance().getDeviceId() != null);
        Telefone.passar(300);
        assertFalse("sem motorista nada é enviado", noLog("firebase_token"));

        digitar(login, R.id.txtCliente, "transportes");
        digitar(login, R.id.txtUsuario, "joao");
        digitar(login, R.id.txtSenha, "senha123");
        login.findViewById(R.id.btnAcessar).performClick();
        Telefone.esperar(() -> noLog("app/device/firebase_token motorista=7: token de push guardado"));
        Telefone.passar(300);
        Singleton.getInstance().verificaTokenEnviado();
        Singleton.getInstance().setFirebaseToken(Singleton.getInstance().getFirebaseToken());
        Telefone.passar(500);

        assertEquals(1, log().stream().filter(l -> l.contains("firebase_token")).count());
    }

    @Test
    public void iniciaAJornadaEOPernoite() {
        InicioActivity inicio = entrar();

        escolher(inicio, R.id.btnIJornada);
        assertEquals(GeoStatus.DISPONIVEL, servico().getMotoristaStatus());
        assertEquals(GeoStatus.DISPONIVEL.getValue(), prefs().getInt("status", -1));
        Telefone.abrir(MenuPrincipalActivity.class);

        escolher(inicio, R.id.btnPernoite);
        assertEquals(GeoStatus.PERNOITE, servico().getMotoristaStatus());
        StatusActivity status = Telefone.abrir(StatusActivity.class);
        assertEquals("Pernoite", ((TextView) status.findViewById(R.id.lblStatus)).getText().toString());
    }

    @Test
    public void naoRecusaOIniciarJornada() {
        InicioActivity inicio = entrar();
        inicio.findViewById(R.id.btnIJornada).performClick();
        Telefone.responder(DialogInterface.BUTTON_NEGATIVE);

        assertEquals(GeoStatus.NENHUM, servico().getMotoristaStatus());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void saiEApagaASessao() {
        InicioActivity inicio = entrar();
        servico().setVeiculo("ABC-1234");

        inicio.onBackPressed();
        Telefone.responder(DialogInterface.BUTTON_POSITIVE);
        Telefone.esperar(inicio::isFinishing);

        assertTrue(noLog("app/login/logout motorista=7: sessão encerrada"));
        assertNull(servico().getMotoristaNome());
        assertNull(servico().getVeiculo());
        for (String chave : new String[]{"motorista", "motorista_nome", "pwt", "status", "veiculo"}) {
            assertFalse(chave, prefs().contains(chave));
        }
        assertEquals("joao", prefs().getString("usuario", null));
    }

    @Test
    public void saidaRecusadaPeloServidorMantemASessao() {
        InicioActivity inicio = entrar();
        servico().setMotorista(7, "João da Silva", "1");

        inicio.onBackPressed();
        Telefone.responder(DialogInterface.BUTTON_POSITIVE);
        Telefone.esperar(() -> noLog("app/login/logout motorista=7: recusado"));
        Telefone.passar(300);

        assertFalse(inicio.isFinishing());
        assertTrue(prefs().contains("pwt"));
        assertEquals("João da Silva", servico().getMotoristaNome());
    }

    @Test
    public void pedeAsPermissoesNaPrimeiraPartida() throws Exception {
        shadowOf(app).denyPermissions(Telefone.permissoes());
        LoginActivity login = abrirApp();

        ShadowActivity.PermissionsRequest pedido = shadowOf(login).getLastRequestedPermission();
        assertEquals(3101, pedido.requestCode);
        assertTrue(Arrays.asList(pedido.requestedPermissions).containsAll(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)));
        Telefone.passar(300);
        assertFalse("sem READ_PHONE_STATE não registra", noLog("app/device"));
    }

    @Test
    public void naoPedeDeNovoAsPermissoesConcedidas() {
        // SYSTEM_ALERT_WINDOW is no runtime permission: Android leaves it denied after the request.
        shadowOf(app).denyPermissions(Manifest.permission.SYSTEM_ALERT_WINDOW);
        LoginActivity login = abrirApp();
        Telefone.passar(1500);

        assertNull(shadowOf(login).getLastRequestedPermission());
    }

    @Test
    public void explicaAsPermissoesQuandoOAndroidPede() throws Exception {
        shadowOf(app).denyPermissions(Telefone.permissoes());
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        LoginActivity login = abrirApp();

        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(login).getLastRequestedPermission());
        Telefone.responder(DialogInterface.BUTTON_POSITIVE);
        assertEquals(3101, shadowOf(login).getLastRequestedPermission().requestCode);
    }
}
