/*
 * Keeps process-wide state in one eagerly created instance: the shared preferences, the bound
 * background service, one pending evidence photo under a tag, the Firebase token and a few loose
 * values. setSharedPreferences must run before anything reads preferences; until then
 * verificaTokenEnviado does nothing. The evidence accessors share one rule: a call with a tag
 * other than the stored one discards the photo. Static helpers cover runtime permissions, MD5
 * hashing, bitmap rotation and scaling, and the server base URL.
 */
package online.peldavel.database;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import online.peldavel.onbr.R;
import online.peldavel.service.OnBRService;
import online.peldavel.service.OnServiceConnected;
import online.peldavel.tasks.OnTaskComplete;
import online.peldavel.tasks.TaskFirebaseToken;
import online.peldavel.util.OnRequestGpsPermission;

import org.json.JSONException;
import org.json.JSONObject;

public class Singleton {
    private static Singleton ourInstance = new Singleton();
    private SharedPreferences sharedPreferences;
    private boolean recuperandoSessao = false;
    private OnBRService mService;
    private boolean mServiceBound = false;
    /**
     * Built on the first getService call and reused afterwards, so only the listener given on that
     * first call is ever notified; listeners passed to later calls are ignored.
     */
    private ServiceConnection mServiceConnection = null;
    private boolean serviceLoaded = false;
    private Long device_id = null;
    private String evidencia_tag = null;
    private Bitmap evidencia_bitmap = null;
    /**
     * Becomes true only when the server answers with "status" true, after which no further token
     * sends happen in this process.
     */
    private boolean registrado_firebase_token = false;
    private String firebase_token = null;
    private Uri imageUri;
    private String nfes_chaves = null;
    /**
     * Request code handed to requestPermissions; the activity's permission-result callback
     * receives it back.
     */
    private static int MY_PERMISSIONS = 3101;

    private static String[] PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CAMERA
    };

    /**
     * Bounds used by getEvidenciaBitmap and resizeEvidencia to decide when and how far a photo is
     * scaled down.
     */
    public static float MAX_PHOTO_WIDTH = 1024.0f;
    public static float MAX_PHOTO_HEIGHT = 768.0f;

    public static Singleton getInstance() {
        return ourInstance;
    }

    private Singleton() {
    }

    public Long getDeviceId() {
        return device_id;
    }

    public void setDeviceId(Long device_id) {
        this.device_id = device_id;
    }

    /**
     * Storing a token immediately attempts to send it, so a token arriving after login is pushed
     * without another call.
     */
    public void setFirebaseToken(String token) {
        this.firebase_token = token;
        this.verificaTokenEnviado();
    }

    public String getFirebaseToken() {
        return this.firebase_token;
    }

    /**
     * Sends the token only when it is non-empty, not yet registered, preferences are set and the
     * stored "motorista" id is above 0. Otherwise the call returns silently and a later call can
     * retry. The registered flag is set only in the callback, so calls made before the reply can
     * each start a task.
     */
    public void verificaTokenEnviado() {
        if (!this.registrado_firebase_token && this.firebase_token != null && this.firebase_token.length() > 0) {
            if (sharedPreferences != null) {
                int id_motorista = sharedPreferences.getInt("motorista", -1);
                if (id_motorista > 0) {
                    TaskFirebaseToken task = new TaskFirebaseToken(new OnTaskComplete() {
                        @Override
                        public void onTaskComplete(String action, Object result) {
                            final String response = (String) result;

                            // Only a body that starts with "{" and ends with "}" is parsed as
                            // JSON. A missing "status" key throws JSONException, which is logged
                            // rather than propagated.
                            if (response.startsWith("{") && response.endsWith("}")) {
                                try {
                                    JSONObject json = new JSONObject(response);
                                    if (json.getBoolean("status")) {
                                        registrado_firebase_token = true;
                                    } else {
                                        Log.i("firebase", "Não foi possível enviar o token para o servidor!");
                                    }
                                } catch (JSONException ex) {
                                    Log.e("firebase", ex.getMessage());
                                }
                            } else if (!response.isEmpty()) {
                                Log.e("firebase", response);
                            }
                        }
                    });
                    // The task receives the token first and the driver id as a string second.
                    task.execute(this.firebase_token, String.valueOf(id_motorista));
                }
            }
        }
    }

    /**
     * Null until setSharedPreferences is called.
     */
    public SharedPreferences getSharedPreferences() {
        return this.sharedPreferences;
    }

    public void setRecuperandoSessao(boolean valor) {
        recuperandoSessao = valor;
    }

    public boolean isRecuperandoSessao() {
        return recuperandoSessao;
    }

    public void setSharedPreferences(SharedPreferences sharedPreferences) {
        this.sharedPreferences = sharedPreferences;
    }

    /**
     * Hashes the platform-default byte encoding of the text. BigInteger.toString drops leading
     * zeros, so a digest whose first four bits are zero yields 31 hex characters instead of 32.
     */
    public static String md5(String plaintext) throws NoSuchAlgorithmException {
        MessageDigest m = MessageDigest.getInstance("MD5");
        byte[] bytes = plaintext.getBytes();
        m.update(bytes, 0, bytes.length);
        return new BigInteger(1, m.digest()).toString(16);
    }

    /**
     * Binding is asynchronous, so the first call normally returns null and the service arrives
     * later through the listener. Later calls return the cached instance once onServiceConnected
     * has run.
     */
    public OnBRService getService(Context context, OnServiceConnected listener) {
        if (mServiceConnection == null) {
            mServiceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className, IBinder service) {
                    // Assumes the service's onBind returns an OnBRServiceBinder; any other binder
                    // throws ClassCastException.
                    OnBRService.OnBRServiceBinder binder = (OnBRService.OnBRServiceBinder) service;

                    mService = binder.getService();
                    mServiceBound = true;

                    if (listener != null) {
                        listener.onServiceConnected(mService);
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName arg0) {
                    // Clearing the bound flag makes the next getService call bind again.
                    mService = null;
                    mServiceBound = false;

                    if (listener != null) {
                        listener.onServiceDisconnected();
                    }
                }
            };
        }

        if (!mServiceBound) {
            // BIND_AUTO_CREATE starts the service if it is not running. BIND_NOT_FOREGROUND keeps
            // the binding from raising it to foreground scheduling priority.
            context.bindService(new Intent(context, OnBRService.class), mServiceConnection, Context.BIND_NOT_FOREGROUND | Context.BIND_AUTO_CREATE);
        }

        return mService;
    }

    public OnBRService getService(Context context) {
        return getService(context, null);
    }

    /**
     * True only between a connection callback and a disconnection callback.
     */
    public boolean hasService() {
        return mServiceBound;
    }

    public String getEvidenciaTag() {
        return evidencia_tag;
    }

    /**
     * Replaces any previously stored tag and photo.
     */
    public void setEvidenciaBitmap(String tag, Bitmap evidencia) {
        this.evidencia_tag = tag;
        this.evidencia_bitmap = evidencia;
    }

    public Bitmap getEvidenciaBitmap(String tag) {
        // A different or missing tag discards the stored photo, so asking with the wrong tag loses
        // it for every caller.
        if (this.evidencia_tag == null || !this.evidencia_tag.equals(tag)) {
            this.evidencia_tag = null;
            this.evidencia_bitmap = null;
            return null;
        }

        // Oversized photos are scaled down through resizeEvidencia, which replaces the stored
        // bitmap and recycles the old one.
        if (this.evidencia_bitmap.getHeight() > MAX_PHOTO_HEIGHT || this.evidencia_bitmap.getWidth() > MAX_PHOTO_WIDTH) {
            return this.resizeEvidencia(tag);
        }

        return this.evidencia_bitmap;
    }

    /**
     * Has the same side effect as the getters: a mismatched tag clears the stored photo.
     */
    public boolean hasEvidenciaBitmap(String tag) {
        if (this.evidencia_tag == null || !this.evidencia_tag.equals(tag)) {
            this.evidencia_tag = null;
            this.evidencia_bitmap = null;
            return false;
        }

        return true;
    }

    public Bitmap rodarEvidencia90Graus(String tag) {
        if (this.evidencia_tag == null || !this.evidencia_tag.equals(tag)) {
            this.evidencia_tag = null;
            this.evidencia_bitmap = null;
            return null;
        }

        // The rotated copy replaces the stored photo and swaps its width and height, so four calls
        // return it to its first orientation.
        this.evidencia_bitmap = RotateBitmap(this.evidencia_bitmap, 90f);

        return this.evidencia_bitmap;
    }

    /**
     * Keeps the aspect ratio and fits the image inside 1024x768. For example, 2048x1536 becomes
     * 1024x768, 1536x2048 becomes 576x768 and a square image becomes 768x768.
     */
    public Bitmap resizeEvidencia(String tag) {
        if (this.evidencia_tag == null || !this.evidencia_tag.equals(tag)) {
            this.evidencia_tag = null;
            this.evidencia_bitmap = null;
            return null;
        }

        if (this.evidencia_bitmap.getHeight() > MAX_PHOTO_HEIGHT || this.evidencia_bitmap.getWidth() > MAX_PHOTO_WIDTH) {
            float width = MAX_PHOTO_WIDTH;
            float height = MAX_PHOTO_HEIGHT;

            // Cross-multiplying compares aspect ratios without division. Images at least as wide
            // as 4:3 get width 1024; the rest get height 768. For example, 3000x2000 gives
            // 2,304,000 >= 2,048,000, so the width is 1024 and the height is 2000/3000*1024, about
            // 682.7.
            if (this.evidencia_bitmap.getWidth() * MAX_PHOTO_HEIGHT >= this.evidencia_bitmap.getHeight() * MAX_PHOTO_WIDTH) {
                height = (((float) this.evidencia_bitmap.getHeight()) / this.evidencia_bitmap.getWidth()) * width;
            } else {
                width = (((float) this.evidencia_bitmap.getWidth()) / this.evidencia_bitmap.getHeight()) * height;
            }

            // ResizeBitmap recycles the previous bitmap, so any reference to it handed out earlier
            // can no longer be drawn.
            this.evidencia_bitmap = this.ResizeBitmap(this.evidencia_bitmap, width, height);
        }

        return this.evidencia_bitmap;
    }

    /**
     * Rotates about the origin; createBitmap translates the result so it starts at zero and
     * filters it. A 90-degree turn of 800x600 gives 600x800.
     */
    public static Bitmap RotateBitmap(Bitmap pOriginalBitmap, float pAngle) {
        Matrix localMatrix = new Matrix();
        localMatrix.postRotate(pAngle);

        return Bitmap.createBitmap(pOriginalBitmap, 0, 0, pOriginalBitmap.getWidth(), pOriginalBitmap.getHeight(), localMatrix, true);
    }

    /**
     * Scales each axis separately, from the target size divided by the source size, without
     * filtering. The input is recycled, so callers must not use originalBMP afterwards.
     */
    public Bitmap ResizeBitmap(Bitmap originalBMP, float pWidth, float pHeight) {
        int originalWidth = originalBMP.getWidth();
        int originalHeight = originalBMP.getHeight();

        Matrix matrix = new Matrix();
        matrix.postScale(pWidth / originalWidth, pHeight / originalHeight);
        Bitmap localBitmap = Bitmap.createBitmap(originalBMP, 0, 0, originalWidth, originalHeight, matrix, false);
        originalBMP.recycle();

        return localBitmap;
    }

    public Uri getImageUri() {
        return imageUri;
    }

    public void setImageUri(Uri imageUri) {
        this.imageUri = imageUri;
    }

    public String getNfesChaves() {
        return nfes_chaves;
    }

    public void setNfesChaves(String nfes_chaves) {
        this.nfes_chaves = nfes_chaves;
    }

    public boolean isServiceLoaded() {
        return this.serviceLoaded;
    }

    public void setServiceLoaded(boolean serviceLoaded) {
        this.serviceLoaded = serviceLoaded;
    }

    /**
     * Returns true below API 23 or when all six permissions are granted. Otherwise it starts a
     * request or a rationale dialog and returns false, and the outcome arrives later in the
     * activity's permission callback.
     */
    public boolean verificaPermissaoGPS(final Activity activity) {
        // TRATA RUNTIME PERMISSION A PARTIR DA API 23 SE AS PERMISSÕES AINDA NÃO ESTIVEREM ATIVAS
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !hasPermissions(activity, PERMISSIONS)) {
            // The rationale check looks only at ACCESS_FINE_LOCATION, and refusing the dialog
            // finishes the activity.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                new AlertDialog.Builder(activity, R.style.AppThemeDialog)
                        .setTitle(R.string.permissao_gps)
                        .setMessage(R.string.permissao_gps_text)
                        .setPositiveButton(R.string.sim, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                requisitaPermissaoGPS(activity);
                            }
                        })
                        .setNegativeButton(R.string.nao, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                activity.finish();
                            }
                        })
                        .show();

            } else {
                requisitaPermissaoGPS(activity);
            }

            return false;
        }

        return true;
    }

    public static boolean hasPermissions(Context context, String... permissions) {
        // Below API 23, or with a null context or permission list, this reports every permission
        // as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                // Stops at the first permission not granted.
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }

        return true;
    }

    public void requisitaPermissaoGPS(final Activity activity) {
        // Requests the whole PERMISSIONS list, not only location.
        ActivityCompat.requestPermissions(activity, PERMISSIONS, MY_PERMISSIONS);

        // The activity is notified right after the request is sent, before the user has answered
        // it.
        if (activity instanceof OnRequestGpsPermission) {
            ((OnRequestGpsPermission) activity).onRequestGpsPermission();
        }
    }

    /**
     * The property is read on each call, so changing it at runtime affects later results.
     */
    public static String getSystemBaseURL() {
        // The "onbr.url" system property points the app at another server, such as the stub in stubs/.
        return System.getProperty("onbr.url", "https://sistema.example/");
    }
}
