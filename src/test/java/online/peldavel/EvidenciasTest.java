/*
 * Drives the evidence screens as a driver would, from the second or third menu to a stored, unsent
 * Evidencias row. Helpers reach a menu, take a 1600x1200 photo, fill the form, press Salvar and
 * answer the vehicle-code scan. conferirGuardada then checks the single stored row, its photo
 * file, the service's status and ids, and the preferences. Other tests cover the missing-field
 * warnings and the odometer rule, and the NF-e key list that the loading screen keeps through
 * pause and recreation. They also cover the immediate upload from the available screen and the
 * photo's scaling, rotation and cache file naming.
 */
package online.peldavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

import online.peldavel.database.CacheBitmap;
import online.peldavel.database.GeoStatus;
import online.peldavel.database.Singleton;
import online.peldavel.database.modelos.Evidencias;
import online.peldavel.onbr.CargaDescargaNfeChavesActivity;
import online.peldavel.onbr.EvidenciaAbastecimentoActivity;
import online.peldavel.onbr.EvidenciaAbfActivity;
import online.peldavel.onbr.EvidenciaCargaDescargaActivity;
import online.peldavel.onbr.EvidenciaDisponivelActivity;
import online.peldavel.onbr.EvidenciaFiscalizacaoActivity;
import online.peldavel.onbr.EvidenciaManutencaoActivity;
import online.peldavel.onbr.EvidenciaPesagemActivity;
import online.peldavel.onbr.MenuSecondarioActivity;
import online.peldavel.onbr.MenuTerciarioActivity;
import online.peldavel.onbr.R;
import online.peldavel.onbr.StatusActivity;
import online.peldavel.onbr.VisualizarImagemActivity;
import online.peldavel.tasks.evidencias.EvidenciaTask;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Jobs 16 to 24: the evidence screens, the NF-e keys, and the photo's view and rotation. */
public class EvidenciasTest extends TesteOnBR {

    /**
     * Starts the shift and presses Próximo on the main menu, so the second menu is the screen
     * expected to open next.
     */
    private MenuSecondarioActivity menuSecundario() {
        iniciarJornada().findViewById(R.id.btnProximo).performClick();
        return Telefone.abrir(MenuSecondarioActivity.class);
    }

    /**
     * Builds on menuSecundario, pressing Próximo once more to reach the third menu.
     */
    private MenuTerciarioActivity menuTerciario() {
        menuSecundario().findViewById(R.id.btnProximo).performClick();
        return Telefone.abrir(MenuTerciarioActivity.class);
    }

    /**
     * Tapping the preview image starts the capture; Telefone answers it with a 1600x1200 picture,
     * which conferirGuardada expects to find stored at 1024x768.
     */
    private static void fotografar(Activity tela) {
        tela.findViewById(R.id.imgEvidencia).performClick();
        Telefone.fotografar(tela, 1600, 1200);
    }

    /** Photo, the form's other fields, Salvar, and the vehicle's code. */
    private static void preencherESalvar(Activity tela, int motivo, String hodometro) {
        fotografar(tela);
        // A motivo of 0 means the screen has no reason spinner; otherwise its second entry is
        // chosen, which the tests expect saved as the reason text shown in their meta checks.
        if (motivo != 0) {
            ((Spinner) tela.findViewById(motivo)).setSelection(1);
        }
        // A null odometer skips the field, which only the fueling test fills.
        if (hodometro != null) {
            digitar(tela, R.id.txtHodometro, hodometro);
        }
        digitar(tela, R.id.txtObservacoes, "Observação do motorista");
        tela.findViewById(R.id.btnSalvar).performClick();
        // Salvar leads to a scan of the vehicle code, answered with ABC-1234, which
        // conferirGuardada expects as the service's vehicle.
        Telefone.digitalizar(tela, "ABC-1234");
    }

    /** One unsent row with its photo file, the driver in that status with its ids, and the Status screen. */
    private Evidencias conferirGuardada(GeoStatus status, String... campos) throws Exception {
        // Exactly one row is expected: a save must store one Evidencias and nothing more.
        List<Evidencias> linhas = Evidencias.listAll(Evidencias.class);
        assertEquals(1, linhas.size());
        Evidencias ev = linhas.get(0);
        assertEquals(status.getValue(), ev.status.intValue());
        // The row stays unsent; the upload is EvidenciaTask's job, which abastecimento and the
        // service tests run.
        assertFalse(ev.enviado);
        Bitmap foto;
        // The evidencia field is a real file path; decoding it shows the 1600x1200 capture saved
        // at 1024x768, a factor of 0.64 on both sides.
        try (FileInputStream arquivo = new FileInputStream(ev.evidencia)) {
            foto = BitmapFactory.decodeStream(arquivo);
        }
        assertEquals(1024, foto.getWidth());
        assertEquals(768, foto.getHeight());
        // Each field is matched as a raw JSON fragment inside evidenciaMeta, and the whole meta is
        // the failure message so a mismatch shows the full string.
        for (String campo : campos) {
            assertTrue(ev.evidenciaMeta, ev.evidenciaMeta.contains(campo));
        }
        // The save must also switch the driver's status in the service and record the new row's id
        // there and under ev_app_id, with its file path under ev_arquivo.
        assertEquals(status, servico().getMotoristaStatus());
        assertEquals(ev.getId().longValue(), servico().getEvidenciaIdApp());
        assertEquals(ev.getId().longValue(), prefs().getLong("ev_app_id", -1));
        assertEquals(ev.evidencia, prefs().getString("ev_arquivo", null));
        assertEquals("ABC-1234", servico().getVeiculo());
        // Finally expects the Status screen to open after the save.
        Telefone.abrir(StatusActivity.class);
        return ev;
    }

    @Test
    public void manutencao() throws Exception {
        escolher(menuSecundario(), R.id.btnManutencao);
        preencherESalvar(Telefone.abrir(EvidenciaManutencaoActivity.class), R.id.spnManutencao, null);
        // The second spinner entry of the maintenance screen is saved as Pneu, and motorista 7 is
        // the logged-in driver id these tests use.
        conferirGuardada(GeoStatus.MANUTENCAO, "\"motivo\":\"Pneu\"", "\"obs\":\"Observação do motorista\"", "\"motorista\":7");
    }

    @Test
    public void cadaCampoQueFaltaTemSeuAvisoENadaEGuardado() {
        escolher(menuSecundario(), R.id.btnManutencao);
        EvidenciaManutencaoActivity tela = Telefone.abrir(EvidenciaManutencaoActivity.class);
        // Salvar with no photo, no reason and no description.
        tela.findViewById(R.id.btnSalvar).performClick();

        // All three warnings must come from a single press, so validation reports every missing
        // field instead of stopping at the first.
        for (int aviso : new int[]{R.string.tire_uma_photo, R.string.selecione_um_motivo, R.string.descreva_motivo}) {
            assertTrue(ShadowToast.showedToast(app.getString(aviso)));
        }
        // Nothing is started or stored, and the status remains DISPONIVEL.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(0, Evidencias.count(Evidencias.class));
        assertEquals(GeoStatus.DISPONIVEL, servico().getMotoristaStatus());
    }

    @Test
    public void abastecimento() throws Exception {
        escolher(menuSecundario(), R.id.btnAbastecimento);
        preencherESalvar(Telefone.abrir(EvidenciaAbastecimentoActivity.class), 0, "152300");
        Evidencias ev = conferirGuardada(GeoStatus.ABASTECIMENTO, "\"hodometro\":\"152300\"", "\"obs\":\"Observação do motorista\"");

        // Runs the upload directly with the row's id, status, file, meta and creation time, then
        // waits for the server's log line; the observation must reach the server as its own obs
        // field.
        new EvidenciaTask(servico()).execute(ev.getId(), GeoStatus.ABASTECIMENTO, ev.evidencia, ev.evidenciaMeta, ev.criadoEm);
        Telefone.esperar(() -> noLog("app/evidencias/abastecimento motorista=7: evidência"));
        assertTrue(noLog("obs=Observação do motorista"));
    }

    @Test
    public void hodometroPrecisaSerAoMenosUm() {
        escolher(menuSecundario(), R.id.btnAbastecimento);
        EvidenciaAbastecimentoActivity tela = Telefone.abrir(EvidenciaAbastecimentoActivity.class);
        fotografar(tela);
        // An odometer of 0 fails even with photo and notes filled in, so the lowest accepted value
        // is 1.
        digitar(tela, R.id.txtHodometro, "0");
        digitar(tela, R.id.txtObservacoes, "Observação");
        tela.findViewById(R.id.btnSalvar).performClick();

        // The latest toast is the odometer warning and no screen opens.
        assertEquals(app.getString(R.string.digite_valor_hodometro), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void pesagem() throws Exception {
        escolher(menuSecundario(), R.id.btnPesagem);
        preencherESalvar(Telefone.abrir(EvidenciaPesagemActivity.class), 0, null);
        conferirGuardada(GeoStatus.PESAGEM, "\"obs\":\"Observação do motorista\"");
    }

    @Test
    public void cargaEDescargaComChavesDeNfe() throws Exception {
        // Here the vehicle is scanned from the menu before the loading screen opens, so the form
        // needs no scan after Salvar.
        MenuSecondarioActivity menu = menuSecundario();
        escolher(menu, R.id.btnCargaDescarga);
        Telefone.digitalizar(menu, "ABC-1234");
        // A controller is kept so the test can pause, resume and recreate the screen and watch the
        // key count refresh.
        ActivityController<EvidenciaCargaDescargaActivity> controle = Telefone.controle(EvidenciaCargaDescargaActivity.class);
        EvidenciaCargaDescargaActivity tela = controle.get();
        TextView contagem = tela.findViewById(R.id.txtNotasCount);
        assertEquals("0", contagem.getText().toString());

        tela.findViewById(R.id.btnNotas).performClick();
        CargaDescargaNfeChavesActivity chaves = Telefone.abrir(CargaDescargaNfeChavesActivity.class);
        ListView lista = chaves.findViewById(R.id.listView);
        // Each key is added by pressing the add button and answering its scan with the key text.
        for (String chave : new String[]{"35240112345678000190550010000012341000012345", "35240112345678000190550010000056781000056789"}) {
            chaves.findViewById(R.id.btnAddNota).performClick();
            Telefone.digitalizar(chaves, chave);
        }
        assertEquals(2, lista.getAdapter().getCount());
        // Removing the first row leaves only the second key, and the Singleton's key string then
        // holds just that key.
        lista.getAdapter().getView(0, null, lista).findViewById(R.id.btnRemover).performClick();
        assertEquals(1, lista.getAdapter().getCount());
        assertEquals("35240112345678000190550010000056781000056789", Singleton.getInstance().getNfesChaves());
        // The count label is checked after pause and resume; coming back to the front, the screen
        // shows 1.
        controle.pause().resume();
        assertEquals("1", contagem.getText().toString());
        // A recreated instance must still show 1, so the keys outlive the activity instance.
        tela = controle.recreate().get();
        contagem = tela.findViewById(R.id.txtNotasCount);
        assertEquals("recriada, a tela guarda as chaves", "1", contagem.getText().toString());

        // The keys screen's list still works; removing the last key and resuming the loading
        // screen shows 0.
        lista.getAdapter().getView(0, null, lista).findViewById(R.id.btnRemover).performClick();
        controle.pause().resume();
        assertEquals("0", contagem.getText().toString());

        // The form is saved with no keys at all; its meta still carries the vehicle scanned from
        // the menu.
        fotografar(tela);
        digitar(tela, R.id.txtObservacoes, "Observação do motorista");
        tela.findViewById(R.id.btnSalvar).performClick();
        conferirGuardada(GeoStatus.CARGA_DESCARGA, "\"veiculo\":\"ABC-1234\"", "\"obs\":\"Observação do motorista\"");
    }

    @Test
    public void fiscalizacao() throws Exception {
        escolher(menuTerciario(), R.id.btnFiscalizacao);
        preencherESalvar(Telefone.abrir(EvidenciaFiscalizacaoActivity.class), R.id.spnMotivo, null);
        conferirGuardada(GeoStatus.FISCALIZACAO, "\"motivo\":\"Polícia Rodoviária Federal\"");
    }

    @Test
    public void aduanaBarreiraFiscal() throws Exception {
        escolher(menuTerciario(), R.id.btnAduanaBarreiraFiscal);
        preencherESalvar(Telefone.abrir(EvidenciaAbfActivity.class), R.id.spnMotivo, null);
        conferirGuardada(GeoStatus.ADUANA_BARREIRA_FISCAL, "\"motivo\":\"Aduana\"");
    }

    @Test
    public void disponivelComEvidenciaEnviada() {
        entrar();
        // This screen is built directly with its own intent instead of being reached through a
        // menu.
        EvidenciaDisponivelActivity tela = Robolectric.buildActivity(EvidenciaDisponivelActivity.class,
                new Intent(app, EvidenciaDisponivelActivity.class)).setup().get();
        preencherESalvar(tela, 0, null);
        // Unlike the other screens, saving here uploads at once: after the next screen starts, the
        // server log already holds the evidence, and the status stays DISPONIVEL.
        Telefone.esperar(() -> shadowOf(app).peekNextStartedActivity() != null);

        assertTrue(noLog("app/evidencias/disponivel motorista=7: evidência"));
        assertTrue(noLog("veiculo=ABC-1234, obs=Observação do motorista"));
        assertEquals(GeoStatus.DISPONIVEL, servico().getMotoristaStatus());
        Telefone.abrir(StatusActivity.class);
    }

    private static Bitmap imagem(ImageView v) {
        // Reads the bitmap an ImageView shows; the view must hold a BitmapDrawable or the cast
        // fails.
        return ((BitmapDrawable) v.getDrawable()).getBitmap();
    }

    @Test
    public void visualizaERodaAFoto() {
        escolher(menuSecundario(), R.id.btnPesagem);
        EvidenciaPesagemActivity tela = Telefone.abrir(EvidenciaPesagemActivity.class);
        fotografar(tela);
        ImageView previa = tela.findViewById(R.id.imgEvidencia);
        // The preview holds the full 1600-wide capture, not the 1024-wide copy that gets stored.
        assertEquals(1600, imagem(previa).getWidth());

        // The rotate menu item turns the preview a quarter turn, so 1600x1200 becomes 1200x1600.
        shadowOf(tela).clickMenuItem(R.id.menu_rodar90);
        assertEquals(1200, imagem(previa).getWidth());
        assertEquals(1600, imagem(previa).getHeight());

        shadowOf(tela).clickMenuItem(R.id.menu_visualizar);
        VisualizarImagemActivity visualizar = Telefone.abrir(VisualizarImagemActivity.class);
        ImageView foto = visualizar.findViewById(R.id.imgEvidencia);
        // The viewer shows the rotated photo at 576x768, which is 1200x1600 scaled by 0.48; its
        // own rotate button swaps that to 768x576.
        assertEquals(576, imagem(foto).getWidth());
        assertEquals(768, imagem(foto).getHeight());
        visualizar.findViewById(R.id.btnRodar90Graus).performClick();
        assertEquals(768, imagem(foto).getWidth());
        assertEquals(576, imagem(foto).getHeight());
    }

    @Test
    public void regrasDaFotoEDoArquivo() throws Exception {
        entrar();
        Singleton s = Singleton.getInstance();
        // The Singleton holds one bitmap under one label; a query with another label empties it,
        // so the later query for pesagem finds nothing.
        s.setEvidenciaBitmap("pesagem", Bitmap.createBitmap(2048, 1536, Bitmap.Config.ARGB_8888));
        assertFalse(s.hasEvidenciaBitmap("abf"));
        assertFalse("outra etiqueta esvazia o lugar", s.hasEvidenciaBitmap("pesagem"));

        s.setEvidenciaBitmap("pesagem", Bitmap.createBitmap(2048, 1536, Bitmap.Config.ARGB_8888));
        // Stored bitmaps fit inside 1024x768 with their aspect kept: 2048x1536 is halved to
        // 1024x768, and 1536x2048 is scaled by 0.375 to 576x768.
        assertEquals(1024, s.getEvidenciaBitmap("pesagem").getWidth());
        assertEquals(768, s.getEvidenciaBitmap("pesagem").getHeight());
        s.setEvidenciaBitmap("pesagem", Bitmap.createBitmap(1536, 2048, Bitmap.Config.ARGB_8888));
        assertEquals(576, s.getEvidenciaBitmap("pesagem").getWidth());
        // Rotating swaps the sides, so the 576-wide portrait becomes 768 wide.
        assertEquals(768, s.rodarEvidencia90Graus("pesagem").getWidth());

        // Each save writes the next numbered file in the cache directory; after thumbnail1 and
        // thumbnail2 the thumbnail preference holds 3, one past the last file written.
        String primeiro = new CacheBitmap(s.getEvidenciaBitmap("pesagem")).salvar(app);
        String segundo = new CacheBitmap(s.getEvidenciaBitmap("pesagem")).salvar(app);
        assertEquals(new File(app.getCacheDir(), "thumbnail1.jpg").getAbsolutePath(), primeiro);
        assertEquals(new File(app.getCacheDir(), "thumbnail2.jpg").getAbsolutePath(), segundo);
        assertEquals(3, prefs().getInt("thumbnail", -1));
    }
}
