/*
 * Checks OnBRService's background work: recording points with the current status, vehicle,
 * position, speed and evidence, uploading points in batches, uploading evidence, and warning when
 * GPS is off. pesagem saves a weighing through its screen so points and uploads have a vehicle and
 * an evidence row to link. The tests advance the clock with Telefone and wait for the records or
 * server log lines that each step produces.
 */
package online.peldavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.LocationManager;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

import online.peldavel.database.GeoStatus;
import online.peldavel.database.modelos.Evidencias;
import online.peldavel.database.modelos.GeoPontos;
import online.peldavel.onbr.EvidenciaPesagemActivity;
import online.peldavel.onbr.MenuSecondarioActivity;
import online.peldavel.onbr.R;
import online.peldavel.service.OnBRRegistrador;
import online.peldavel.tasks.evidencias.EvidenciaTask;
import online.peldavel.tasks.pontos.GeoPontosTask;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 25 to 28: OnBRService's tracking, its point and evidence uploads, and GPS switched off. */
public class ServicoTest extends TesteOnBR {

    /** A weighing recorded through its screen: status PESAGEM with vehicle ABC-1234 and its evidence. */
    private Evidencias pesagem() {
        // Reaches the weighing screen, saves it with an 800x600 photo and a note, answers the scan
        // with ABC-1234, and returns the one stored row.
        iniciarJornada().findViewById(R.id.btnProximo).performClick();
        escolher(Telefone.abrir(MenuSecondarioActivity.class), R.id.btnPesagem);
        EvidenciaPesagemActivity tela = Telefone.abrir(EvidenciaPesagemActivity.class);
        tela.findViewById(R.id.imgEvidencia).performClick();
        Telefone.fotografar(tela, 800, 600);
        digitar(tela, R.id.txtObservacoes, "Balança da BR-116");
        tela.findViewById(R.id.btnSalvar).performClick();
        Telefone.digitalizar(tela, "ABC-1234");
        return Evidencias.listAll(Evidencias.class).get(0);
    }

    private static List<GeoPontos> pontos() {
        return GeoPontos.listAll(GeoPontos.class);
    }

    @Test
    public void registraAPosicaoACadaQuatroSegundos() {
        Evidencias ev = pesagem();
        // The network fix becomes the last location at once; the later GPS fix is the one the
        // recorded point carries.
        Telefone.posicao(LocationManager.NETWORK_PROVIDER, -23.0, -46.0, 5f);
        assertEquals(-23.0, servico().getLastLocation().getLatitude(), 0);
        Telefone.posicao(LocationManager.GPS_PROVIDER, -23.55, -46.63, 20f);
        int antes = pontos().size();
        Telefone.esperar(() -> pontos().size() > antes);

        GeoPontos p = pontos().get(pontos().size() - 1);
        assertEquals(7L, p.motorista.longValue());
        assertEquals("ABC-1234", p.veiculo);
        assertEquals(GeoStatus.PESAGEM.getValue(), p.status.intValue());
        assertEquals(-23.55, p.latitude, 0);
        assertEquals(-46.63, p.longitude, 0);
        // 20 m/s is recorded as 72 km/h (20 × 3.6), stored as an integer.
        assertEquals(72, p.velocidade.intValue());
        // The point links to the evidence saved by the weighing and starts unsent.
        assertEquals(ev.getId(), p.evidencia.getId());
        assertFalse(p.enviado);

        // After onDestroy and half a second to settle, no more points appear over the next 4.5
        // seconds.
        servico().onDestroy();
        Telefone.passar(500);
        int aoDestruir = pontos().size();
        Telefone.passar(4500);
        assertEquals("nada depois que o serviço acaba", aoDestruir, pontos().size());
    }

    @Test
    public void semStatusNaoRegistraESemPosicaoRegistraZero() {
        entrar();
        // Called directly while the status is NENHUM, nothing is written.
        OnBRRegistrador.registrarPonto();
        assertEquals("nada enquanto o status é NENHUM", 0, pontos().size());

        servico().setMotoristaStatus(GeoStatus.REFEICAO);
        // With a status but no location fix, a point is still written, with zero coordinates and
        // speed and no vehicle or evidence.
        OnBRRegistrador.registrarPonto();
        GeoPontos p = pontos().get(0);
        assertEquals(0.0, p.latitude, 0);
        assertEquals(0.0, p.longitude, 0);
        assertEquals(0, p.velocidade.intValue());
        assertNull(p.veiculo);
        assertNull(p.evidencia);
    }

    @Test
    public void enviaOsPontosACada25Segundos() {
        iniciarJornada();
        Telefone.posicao(LocationManager.GPS_PROVIDER, -23.55, -46.63, 10f);
        Telefone.esperar(() -> !pontos().isEmpty());
        // Moving the clock 30 seconds lets a point upload run; the extra half second lets the
        // marking of sent points finish.
        Telefone.passar(30000);
        Telefone.esperar(() -> noLog("app/pontos/varios motorista=7"));
        Telefone.passar(500);

        GeoPontos p = pontos().get(0);
        assertTrue(p.enviado);
        // The uploaded point is marked sent and carries the server's id.
        assertTrue(p.webid > 0);
    }

    @Test
    public void enviaNoMaximoCemPontosEMarcaOsSalvos() {
        iniciarJornada();
        // 120 unsent points exceed one batch: the server receives 100, which get a webid and are
        // marked sent, and the rest, including any recorded meanwhile, stay unsent with no webid.
        for (int i = 0; i < 120; i++) {
            new GeoPontos(7L, null, GeoStatus.DISPONIVEL.getValue(), -46.6, -23.5, 0).save();
        }
        new GeoPontosTask(servico()).execute();
        Telefone.esperar(() -> noLog("app/pontos/varios motorista=7"));
        Telefone.passar(500);

        assertTrue(noLog("100 recebidos"));
        assertEquals(100, pontos().stream().filter(p -> p.enviado && p.webid != null).count());
        assertEquals(pontos().size() - 100, pontos().stream().filter(p -> !p.enviado && p.webid == null).count());
    }

    @Test
    public void enviaAsEvidenciasACada60Segundos() {
        Evidencias ev = pesagem();
        // Points recorded while this evidence is current are linked to it; their count is taken
        // before the upload.
        Telefone.esperar(() -> !ev.getPontos().isEmpty());
        int pontosDaEvidencia = ev.getPontos().size();
        Telefone.passar(45000);
        Telefone.esperar(() -> noLog("app/evidencias/pesagem motorista=7: evidência"));
        // The row is reread from the database until it shows sent; the server's evidence id is
        // then stored on it and in the service, and at least as many of its points as before are
        // marked sent with it.
        Telefone.esperar(() -> Evidencias.findById(Evidencias.class, ev.getId()).enviado);

        Evidencias enviada = Evidencias.findById(Evidencias.class, ev.getId());
        assertTrue(enviada.evidenciaId > 0);
        assertEquals(enviada.evidenciaId.longValue(), servico().getEvidenciaId());
        assertTrue(noLog("obs=Balança da BR-116"));
        assertTrue(enviada.getPontos().stream().filter(p -> p.enviadoEvidencia).count() >= pontosDaEvidencia);
    }

    @Test
    public void evidenciaRecusadaFicaPorEnviar() {
        Evidencias ev = pesagem();
        // With token "1" the server refuses the upload; the row stays unsent and the service's
        // evidence id stays -1.
        servico().setMotorista(7, "João da Silva", "1");
        new EvidenciaTask(servico()).execute(ev.getId(), GeoStatus.PESAGEM, ev.evidencia, ev.evidenciaMeta, ev.criadoEm);
        Telefone.esperar(() -> noLog("app/evidencias/pesagem motorista=7: recusado"));
        Telefone.passar(500);

        assertFalse(Evidencias.findById(Evidencias.class, ev.getId()).enviado);
        assertEquals(-1, servico().getEvidenciaId());
    }

    @Test
    public void avisaQuandoOGpsEDesligado() {
        entrar();
        // Switching GPS off while logged in sends a gps-desativado notice to the server and opens
        // a dialog titled with gps_desativado.
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Telefone.esperar(() -> noLog("app/avisos motorista=7: aviso gps-desativado guardado"));

        TextView titulo = ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle);
        assertEquals(app.getString(R.string.gps_desativado), titulo.getText().toString());
    }

    @Test
    public void soOGpsComMotoristaGeraAviso() {
        LocationManager lm = app.getSystemService(LocationManager.class);
        abrirApp();
        Telefone.esperar(() -> servico() != null);
        // GPS toggled off and on before login, and the network provider switched off after it,
        // produce neither a notice nor a dialog.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        entrar();
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        Telefone.passar(1000);

        assertFalse(noLog("gps-desativado"));
        assertNull(ShadowDialog.getLatestDialog());
    }
}
