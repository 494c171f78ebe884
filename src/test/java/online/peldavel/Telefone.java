package online.peldavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import online.peldavel.database.Singleton;
import online.peldavel.onbr.StatusActivity;
import online.peldavel.service.OnBRService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import stub.ServidorOnBR;

/**
 * The host's part, as a phone does it: starts the stub server and points the app at it, gives a
 * new process (a fresh Singleton), binds OnBRService, grants permissions, gives the IMEI/IMSI, and
 * delivers camera pictures, scanned codes and GPS fixes.
 */
public final class Telefone {
    public static ServidorOnBR servidor;
    private static final List<OnBRService> servicos = new ArrayList<>();


    private Telefone() {
    }

    /** The permissions that the manifest asks for, which the user grants. */
    public static String[] permissoes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
    }

    /** Starts the process: stub server, fresh Singleton, bindable service, IMEI; permissões granted. */
    public static void ligar(boolean permissoes) throws Exception {
        if (servidor == null) {
            servidor = ServidorOnBR.iniciar(0);
        }
        System.setProperty("onbr.url", "http://127.0.0.1:" + servidor.porta() + "/");
        Constructor<Singleton> novo = Singleton.class.getDeclaredConstructor();
        novo.setAccessible(true);
        Field instancia = Singleton.class.getDeclaredField("ourInstance");
        instancia.setAccessible(true);
        instancia.set(null, novo.newInstance());

        Application app = RuntimeEnvironment.getApplication();
        OnBRService servico = Robolectric.buildService(OnBRService.class).create().get();
        servicos.add(servico);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, OnBRService.class), servico.onBind(null));
        if (permissoes) {
            shadowOf(app).grantPermissions(permissoes());
        }
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        shadowOf(tm).setDeviceId("356938035643809");
        shadowOf(tm).setSubscriberId("724051234567890");
    }

    /** Runs the steps with the server out of reach (nothing listens on port 1). */
    public static void semServidor(Runnable passos) {
        System.setProperty("onbr.url", "http://127.0.0.1:1/");
        try {
            passos.run();
        } finally {
            System.setProperty("onbr.url", "http://127.0.0.1:" + servidor.porta() + "/");
        }
    }

    /** Ends the process: its Timers (as Timer.cancel does) and StatusActivity's refresh thread stop with it. */
    public static void desligar() throws Exception {
        for (OnBRService s : servicos) {
            s.onDestroy();
        }
        servicos.clear();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getClass().getName().equals("java.util.TimerThread")) {
                Object fila = campo(t, "queue");
                synchronized (fila) {
                    Field novas = t.getClass().getDeclaredField("newTasksMayBeScheduled");
                    novas.setAccessible(true);
                    novas.set(t, false);
                    Method limpar = fila.getClass().getDeclaredMethod("clear");
                    limpar.setAccessible(true);
                    limpar.invoke(fila);
                    fila.notify();
                }
            } else if (t.getClass().getName().startsWith(StatusActivity.class.getName() + "$")) {
                Field temporizador = StatusActivity.class.getDeclaredField("temporizador");
                temporizador.setAccessible(true);
                temporizador.set(campo(t, "this$0"), false);
                t.interrupt();
                t.join(3000);
            }
        }
    }

    private static Object campo(Object objeto, String nome) throws Exception {
        Field f = objeto.getClass().getDeclaredField(nome);
        f.setAccessible(true);
        return f.get(objeto);
    }

    /** Runs the main looper, with its clock following real time, until the condition holds. */
    public static void esperar(BooleanSupplier condicao) {
        esperar(condicao, 20000);
    }

    private static void esperar(BooleanSupplier condicao, long ms) {
        long limite = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < limite) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condicao.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("a condição não se cumpriu em " + ms + " ms");
    }

    /** Runs the main looper for that long, as a phone's time passes. */
    public static void passar(long ms) {
        long fim = System.currentTimeMillis() + ms;
        esperar(() -> System.currentTimeMillis() >= fim, ms + 1000);
    }

    /** Opens the activity that the app started last, as Android would. */
    public static <T extends Activity> T abrir(Class<T> classe) {
        return controle(classe).get();
    }

    public static <T extends Activity> ActivityController<T> controle(Class<T> classe) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(classe.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(classe, intent).setup();
    }

    /** Presses the given button of the dialog on screen. */
    public static void responder(int botao) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(botao).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The camera: answers the capture with a picture of that size, readable at the given URI. */
    public static void fotografar(Activity activity, int largura, int altura) {
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ShadowActivity.IntentForResult pedido;
        do {
            pedido = shadowOf(activity).getNextStartedActivityForResult();
        } while (pedido.requestCode != 2727);
        Uri uri = pedido.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        Bitmap foto = Bitmap.createBitmap(largura, altura, Bitmap.Config.ARGB_8888);
        foto.eraseColor(0xFF3366CC);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        foto.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(jpeg.toByteArray()));
        shadowOf(activity).receiveResult(pedido.intent, Activity.RESULT_OK, null);
    }

    /** The scanner: answers the scan with that text, or cancels it when texto is null. */
    public static void digitalizar(Activity activity, String texto) {
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ShadowActivity.IntentForResult pedido;
        do {
            pedido = shadowOf(activity).getNextStartedActivityForResult();
        } while (pedido.requestCode != 0xC0DE);
        shadowOf(activity).receiveResult(pedido.intent, texto == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", texto));
    }

    /** The GPS: a fix from that provider. */
    public static void posicao(String provedor, double latitude, double longitude, float velocidade) {
        Location l = new Location(provedor);
        l.setLatitude(latitude);
        l.setLongitude(longitude);
        l.setSpeed(velocidade);
        l.setTime(System.currentTimeMillis());
        LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(lm).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
