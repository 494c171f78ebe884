/*
 * Exercises the call-me request, the recommendations dialog, the three menus, the status screen,
 * the history list and the chat against the test server. Each test checks toasts, the service's
 * status and vehicle, the preferences and the server log. Helpers reopen the status screen for any
 * status and request a call from any screen's menu. The last test checks plain rules: status
 * values round trip, and the time formats of PargDate and ItemListViewHistorico.
 */
package online.peldavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import online.peldavel.database.GeoStatus;
import online.peldavel.database.modelos.GeoPontos;
import online.peldavel.listas.ItemListViewHistorico;
import online.peldavel.onbr.ChatActivity;
import online.peldavel.onbr.HistoricoActivity;
import online.peldavel.onbr.InicioActivity;
import online.peldavel.onbr.MenuPrincipalActivity;
import online.peldavel.onbr.MenuSecondarioActivity;
import online.peldavel.onbr.MenuTerciarioActivity;
import online.peldavel.onbr.R;
import online.peldavel.onbr.StatusActivity;
import online.peldavel.util.PargDate;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 7 to 15: call request, recommendations, menus, status screen, history and chat. */
public class MenusTest extends TesteOnBR {

    /**
     * The toast is reset first so the wait ends on this request's reply and not on an earlier
     * toast; the call-me menu item opens a dialog that is confirmed.
     */
    private void pedirLigacao(Activity tela) {
        ShadowToast.reset();
        shadowOf(tela).clickMenuItem(R.id.menu_ligue_me);
        Telefone.responder(DialogInterface.BUTTON_POSITIVE);
        Telefone.esperar(() -> ShadowToast.getLatestToast() != null);
    }

    /**
     * The status is set on the service before building, so the screen shows that status from its
     * first creation.
     */
    private StatusActivity abrirStatus(GeoStatus status) {
        servico().setMotoristaStatus(status);
        return Robolectric.buildActivity(StatusActivity.class, new Intent(app, StatusActivity.class)).setup().get();
    }

    @Test
    public void pedeLigacaoDeCadaTela() {
        InicioActivity inicio = entrar();
        MenuPrincipalActivity principal = iniciarJornada(inicio);
        principal.findViewById(R.id.btnProximo).performClick();
        MenuSecondarioActivity secundario = Telefone.abrir(MenuSecondarioActivity.class);
        secundario.findViewById(R.id.btnProximo).performClick();
        MenuTerciarioActivity terciario = Telefone.abrir(MenuTerciarioActivity.class);
        StatusActivity status = abrirStatus(GeoStatus.FISCALIZACAO);
        status.findViewById(R.id.btnHistorico).performClick();
        HistoricoActivity historico = Telefone.abrir(HistoricoActivity.class);

        // Each of the six screens offers the same menu item and gets the success toast; the
        // screen's class name is the failure message.
        for (Activity tela : new Activity[]{inicio, principal, secundario, terciario, status, historico}) {
            pedirLigacao(tela);
            assertEquals(tela.getLocalClassName(), app.getString(R.string.pedido_ligueme_sucesso), ShadowToast.getTextOfLatestToast());
        }
        // The server must have logged six stored requests, one per screen.
        assertEquals(6, log().stream().filter(l -> l.contains("app/avisos motorista=7: aviso ligue-me guardado")).count());
    }

    @Test
    public void pedidoDeLigacaoRecusadoOuSemResposta() {
        MenuPrincipalActivity principal = iniciarJornada();
        String token = servico().getMotoristaToken();

        // With a token of "1" the server refuses the request and the failure toast shows; the real
        // token is restored before the no-server case.
        servico().setMotorista(7, "João da Silva", "1");
        pedirLigacao(principal);
        assertEquals(app.getString(R.string.pedido_ligueme_sem_sucesso), ShadowToast.getTextOfLatestToast());

        servico().setMotorista(7, "João da Silva", token);
        // With no server reachable, the error toast is shown instead.
        Telefone.semServidor(() -> {
            pedirLigacao(principal);
            assertEquals("Ocorreu um erro ao receber a reposta do servidor da Acme!", ShadowToast.getTextOfLatestToast());
        });
    }

    @Test
    public void mostraAsRecomendacoes() {
        InicioActivity inicio = entrar();
        shadowOf(inicio).clickMenuItem(R.id.menu_recomendacoes);

        TextView texto = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(texto.getText().toString().startsWith("Recomendações ao motorista"));
        // The message must not contain raw <b> tags, so the recommendations are shown as formatted
        // text, not as markup.
        assertFalse(texto.getText().toString().contains("<b>"));
    }

    @Test
    public void dirigeComOCodigoDoVeiculo() {
        MenuPrincipalActivity principal = iniciarJornada();
        escolher(principal, R.id.btnDirigir);
        // A valid plate scanned after Dirigir sets the vehicle in the service and in the veiculo
        // preference, switches to DIRIGINDO and opens Status.
        Telefone.digitalizar(principal, "ABC-1234");

        assertEquals("ABC-1234", servico().getVeiculo());
        assertEquals("ABC-1234", prefs().getString("veiculo", null));
        assertEquals(GeoStatus.DIRIGINDO, servico().getMotoristaStatus());
        Telefone.abrir(StatusActivity.class);
    }

    @Test
    public void soAceitaPlacasComoABC1234() {
        MenuPrincipalActivity principal = iniciarJornada();
        // ABC1234 lacks the hyphen and ABC-12345 has five digits, so both get the check-code
        // toast; null stands for a cancelled scan and gets its own toast, and in all three cases
        // nothing changes.
        for (String codigo : new String[]{"ABC1234", "ABC-12345", null}) {
            escolher(principal, R.id.btnDirigir);
            Telefone.digitalizar(principal, codigo);
            assertEquals(app.getString(codigo == null ? R.string.leitura_cancelada : R.string.verificar_codigo),
                    ShadowToast.getTextOfLatestToast());
        }
        assertEquals(GeoStatus.DISPONIVEL, servico().getMotoristaStatus());
        assertNull(servico().getVeiculo());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void refeicaoEDescanso() {
        MenuPrincipalActivity principal = iniciarJornada();

        // Meal and rest need no form: one press sets the status and opens Status.
        escolher(principal, R.id.btnRefeicao);
        assertEquals(GeoStatus.REFEICAO, servico().getMotoristaStatus());
        Telefone.abrir(StatusActivity.class);

        escolher(principal, R.id.btnDescanso);
        assertEquals(GeoStatus.DESCANSO, servico().getMotoristaStatus());
        Telefone.abrir(StatusActivity.class);
    }

    @Test
    public void encerraAJornada() {
        MenuPrincipalActivity principal = iniciarJornada();
        // Back on the main menu asks for confirmation; accepting ends the shift, sets NENHUM in
        // the service and in the status preference, and closes the menu.
        principal.onBackPressed();
        Telefone.responder(DialogInterface.BUTTON_POSITIVE);

        assertEquals(GeoStatus.NENHUM, servico().getMotoristaStatus());
        assertEquals(GeoStatus.NENHUM.getValue(), prefs().getInt("status", -1));
        assertTrue(principal.isFinishing());
    }

    @Test
    public void passaPelosMenusEFicaDisponivel() {
        MenuPrincipalActivity principal = iniciarJornada();
        // The status is set to REFEICAO first, so choosing Disponível on the third menu visibly
        // changes it.
        servico().setMotoristaStatus(GeoStatus.REFEICAO);
        principal.findViewById(R.id.btnProximo).performClick();
        MenuSecondarioActivity secundario = Telefone.abrir(MenuSecondarioActivity.class);
        secundario.findViewById(R.id.btnProximo).performClick();
        MenuTerciarioActivity terciario = Telefone.abrir(MenuTerciarioActivity.class);

        escolher(terciario, R.id.btnDisponivel);
        assertEquals(GeoStatus.DISPONIVEL, servico().getMotoristaStatus());
        Telefone.abrir(StatusActivity.class);

        // Anterior on the third and on the second menu finishes that screen, going back one level.
        terciario.findViewById(R.id.btnAnterior).performClick();
        assertTrue(terciario.isFinishing());
        secundario.findViewById(R.id.btnAnterior).performClick();
        assertTrue(secundario.isFinishing());
    }

    @Test
    public void telaDeStatusMostraNomeIconeTempoEVelocidade() {
        MenuPrincipalActivity principal = iniciarJornada();
        escolher(principal, R.id.btnDirigir);
        Telefone.digitalizar(principal, "XYZ-9876");
        StatusActivity status = Telefone.abrir(StatusActivity.class);
        // A GPS fix of 12.5 m/s is shown as 45km/h, since 12.5 × 3.6 = 45.
        Telefone.posicao(LocationManager.GPS_PROVIDER, -23.5, -46.6, 12.5f);

        TextView tempo = status.findViewById(R.id.lblTempo);
        TextView velocidade = status.findViewById(R.id.lblVelocidade);
        Telefone.esperar(() -> velocidade.getText().toString().equals("45km/h"));
        // The elapsed time must read under ten seconds because the status was set moments before.
        assertTrue(tempo.getText().toString().matches("00:00:0\\d"));
        assertEquals("Dirigindo", ((TextView) status.findViewById(R.id.lblStatus)).getText().toString());
        ImageView icone = status.findViewById(R.id.imgStatus);
        // The icon is checked by one pixel at (24, 24), opaque blue 0xFF1565C0 for DIRIGINDO; the
        // history button stays hidden while driving.
        assertEquals(0xFF1565C0, ((BitmapDrawable) icone.getDrawable()).getBitmap().getPixel(24, 24));
        assertEquals(View.GONE, status.findViewById(R.id.btnHistorico).getVisibility());

        status.findViewById(R.id.btnTerminar).performClick();
        assertTrue(status.isFinishing());
    }

    @Test
    public void historicoSoNaFiscalizacaoENaAduana() {
        entrar();
        // NENHUM is skipped; for every other status the history button shows only for FISCALIZACAO
        // and ADUANA_BARREIRA_FISCAL.
        for (GeoStatus s : GeoStatus.values()) {
            if (s == GeoStatus.NENHUM) {
                continue;
            }
            boolean visivel = s == GeoStatus.FISCALIZACAO || s == GeoStatus.ADUANA_BARREIRA_FISCAL;
            assertEquals(s.name(), visivel ? View.VISIBLE : View.GONE,
                    abrirStatus(s).findViewById(R.id.btnHistorico).getVisibility());
        }
    }

    private static void ponto(GeoStatus status, long minutosAtras) {
        // Saves a point for driver 7 with no vehicle, the given status, fixed coordinates and
        // speed 0, with its creation time moved back by the given minutes.
        GeoPontos p = new GeoPontos(7L, null, status.getValue(), -46.6, -23.5, 0);
        p.criadoEm = System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(minutosAtras);
        p.save();
    }

    @Test
    public void historicoAgrupaOsPontosEmPeriodos() {
        entrar();
        // The three-day-old point is not part of the result; the rest form a DESCANSO run followed
        // by a DIRIGINDO run.
        ponto(GeoStatus.DIRIGINDO, 3 * 24 * 60);
        ponto(GeoStatus.DESCANSO, 100);
        ponto(GeoStatus.DESCANSO, 90);
        ponto(GeoStatus.DIRIGINDO, 60);
        ponto(GeoStatus.DIRIGINDO, 30);
        ponto(GeoStatus.DIRIGINDO, 10);
        StatusActivity status = abrirStatus(GeoStatus.FISCALIZACAO);
        status.findViewById(R.id.btnHistorico).performClick();
        HistoricoActivity historico = Telefone.abrir(HistoricoActivity.class);
        ListView lista = historico.findViewById(R.id.listView);
        Telefone.esperar(() -> lista.getAdapter() != null);

        // Two periods, newest first. The expected times equal each run measured from the previous
        // run's last point to its own last point: rest from 100 to 90 minutes ago is 10m, and
        // driving from 90 to 10 minutes ago is 80 minutes, shown as 1h, 20m.
        assertEquals(2, lista.getAdapter().getCount());
        ItemListViewHistorico dirigindo = (ItemListViewHistorico) lista.getAdapter().getItem(0);
        assertEquals(GeoStatus.DIRIGINDO, dirigindo.getStatus());
        assertEquals("1h, 20m", dirigindo.getTempo());
        ItemListViewHistorico descanso = (ItemListViewHistorico) lista.getAdapter().getItem(1);
        assertEquals(GeoStatus.DESCANSO, descanso.getStatus());
        assertEquals("10m", descanso.getTempo());
        // Each row prefixes its values with Status: and Tempo:.
        View linha = lista.getAdapter().getView(0, null, lista);
        assertEquals("Status: Dirigindo", ((TextView) linha.findViewById(R.id.tvStatus)).getText().toString());
        assertEquals("Tempo: 1h, 20m", ((TextView) linha.findViewById(R.id.tvTempo)).getText().toString());
    }

    private static String pagina(WebView web) {
        // Returns the HTML last passed to loadDataWithBaseURL, which is how the chat page is
        // rendered.
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    private long consultasDoChat() {
        // Counts the server's chat queries for driver 7 in the log, to tell whether polling is
        // running.
        return log().stream().filter(l -> l.contains("app/chat motorista=7")).count();
    }

    @Test
    public void conversaComACentral() {
        MenuPrincipalActivity principal = iniciarJornada();
        principal.findViewById(R.id.btnChat).performClick();
        ActivityController<ChatActivity> controle = Telefone.controle(ChatActivity.class);
        ChatActivity chat = controle.get();
        WebView web = chat.findViewById(R.id.webView);
        // The page is ready once a left-side message appears; it must start with the
        // chat_html_base string.
        Telefone.esperar(() -> pagina(web).contains("class=\"l\""));

        assertTrue(pagina(web).startsWith(app.getString(R.string.chat_html_base)));
        // Incoming messages go on the left (class l, u_msg) under Central, with <, > and & escaped
        // as entities.
        assertTrue(pagina(web).contains("<div class=\"l\"><div class=\"msg u_msg\"><strong>Central</strong><br />"
                + "Bom dia, João! Confirme a &lt;carga&gt; de hoje &amp; avise.</div></div>"));

        digitar(chat, R.id.edtMsg, "Chego às 10h");
        chat.findViewById(R.id.btnEnviar).performClick();
        Telefone.esperar(() -> pagina(web).contains("Chego às 10h"));
        // The driver's own message goes on the right (class r, m_msg) under the driver's name.
        assertTrue(pagina(web).contains("<div class=\"r\"><div class=\"msg m_msg\"><strong>João da Silva</strong><br />Chego às 10h</div></div>"));

        digitar(chat, R.id.edtMsg, "Tudo certo");
        // The Enter key on the message field sends just as the button does, and the server stores
        // the message.
        chat.findViewById(R.id.edtMsg).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        Telefone.esperar(() -> pagina(web).contains("Tudo certo"));
        assertTrue(noLog("app/chat/salvar motorista=7: mensagem guardada: Tudo certo"));

        long antes = consultasDoChat();
        // After 5.5 more seconds the chat has queried the server again, so it polls while shown.
        Telefone.passar(5500);
        assertTrue(consultasDoChat() > antes);

        // Once the screen is paused, stopped and destroyed, half a second lets pending work
        // settle; after that no new queries appear in 5.5 seconds.
        controle.pause().stop().destroy();
        Telefone.passar(500);
        long aoSair = consultasDoChat();
        Telefone.passar(5500);
        assertEquals("sem consultas depois de sair da tela", aoSair, consultasDoChat());
    }

    @Test
    public void regrasDeStatusEDeTempo() {
        for (GeoStatus s : GeoStatus.values()) {
            // Every status maps back to itself from its int value.
            assertEquals(s, GeoStatus.fromValue(s.getValue()));
        }
        assertEquals("Blitz", GeoStatus.FISCALIZACAO.getDescricao());
        assertEquals("Aduana/Barreira Fiscal", GeoStatus.ADUANA_BARREIRA_FISCAL.getDescricao());
        // 3661000 ms is 1h 1m 1s; 25 hours prints 01:00:00, so hours wrap at 24.
        assertEquals("01:01:01", PargDate.getDateDiffText(0, 3661000));
        assertEquals("01:00:00", PargDate.getDateDiffText(0, 25 * 3600000L));
        // 3725000 ms gives 1h, 2m, 5s; zero parts are left out, so 60000 ms is just 1m and equal
        // dates give an empty string.
        assertEquals("1h, 2m, 5s", ItemListViewHistorico.getDateDiffFull(new Date(0), new Date(3725000)));
        assertEquals("1m", ItemListViewHistorico.getDateDiffFull(new Date(0), new Date(60000)));
        assertEquals("", ItemListViewHistorico.getDateDiffFull(new Date(0), new Date(0)));
    }
}
