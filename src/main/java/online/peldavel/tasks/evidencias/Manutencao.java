/*
 * Posts a maintenance evidence (GeoStatus.MANUTENCAO) to the manutencao endpoint and returns the
 * server's JSON answer. enviar loads the photo fully into a byte array and pairs it with the app
 * id, the session token and the metadata fields motorista, motivo, obs and an optional veiculo in
 * one multipart body. A per-call HTTP client sends the body and is closed in finally. Connection,
 * I/O and parsing errors are logged under the manutencao tag and converted to EvidenciaException
 * carrying the status, URL, photo path and metadata.
 */
package online.peldavel.tasks.evidencias;

import android.util.Log;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.client.utils.HttpClientUtils;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.mime.HttpMultipartMode;
import cz.msebera.android.httpclient.entity.mime.MIME;
import cz.msebera.android.httpclient.entity.mime.MultipartEntityBuilder;
import cz.msebera.android.httpclient.impl.client.BasicResponseHandler;
import cz.msebera.android.httpclient.impl.client.HttpClients;

import java.io.IOException;
import java.io.RandomAccessFile;

import online.peldavel.database.GeoStatus;
import online.peldavel.database.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

public class Manutencao extends Evidencia {
    public Manutencao(long id) {
        super(id, GeoStatus.MANUTENCAO, Singleton.getSystemBaseURL() + "app/evidencias/manutencao");
    }
    @Override
    public JSONObject enviar(String caminhoFoto, String metadados, String postado) throws EvidenciaException {
        // The client lives only for this call, and the finally block releases it even when an
        // exception is thrown.
        HttpClient httpClient = HttpClients.custom().build();
        HttpPost httpPost = new HttpPost(url_website);
        try {
            // motorista is read as an int, and motivo and obs as strings. If any of them is
            // absent, getInt or getString throws JSONException, and the call fails with
            // EvidenciaException.
            JSONObject obj = new JSONObject(metadados);
            // If the path does not exist or cannot be opened, RandomAccessFile throws
            // FileNotFoundException, which is handled by the IOException catch.
            RandomAccessFile file = new RandomAccessFile(caminhoFoto, "r");
            // The whole image is held in memory. Its length is narrowed from long to int to size
            // the buffer.
            byte[] imageData = new byte[(int) file.length()];
            try {
                // The inner finally closes the file even if readFully hits end of file early and
                // throws EOFException.
                file.readFully(imageData);
            } finally {
                file.close();
            }

            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            builder.setCharset(MIME.UTF8_CHARSET);
            builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            // The part name is photo and the file name is fixed as photo.jpg, regardless of the
            // source file.
            builder.addBinaryBody("photo", imageData, ContentType.DEFAULT_BINARY, "photo.jpg");
            builder.addTextBody("appid", String.valueOf(app_id), ContentType.TEXT_PLAIN);
            builder.addTextBody("token", Singleton.getInstance().getService(null).getCodigoToken(), ContentType.TEXT_PLAIN);
            builder.addTextBody("motorista", String.valueOf(obj.getInt("motorista")), ContentType.TEXT_PLAIN);
            // motivo and obs may contain accented text, so they are declared UTF-8. The remaining
            // text parts keep TEXT_PLAIN's ISO-8859-1.
            builder.addTextBody("motivo", obj.getString("motivo"), ContentType.TEXT_PLAIN.withCharset(MIME.UTF8_CHARSET));
            builder.addTextBody("obs", obj.getString("obs"), ContentType.TEXT_PLAIN.withCharset(MIME.UTF8_CHARSET));
            if (obj.has("veiculo")) {
                builder.addTextBody("veiculo", obj.getString("veiculo"), ContentType.TEXT_PLAIN);
            }
            builder.addTextBody("postado", postado, ContentType.TEXT_PLAIN);

            httpPost.setEntity(builder.build());
            HttpResponse responseHttp = httpClient.execute(httpPost);

            Log.i("evidencia_abastecimento", "enviado com sucesso!");
            // Statuses of 300 or more make handleResponse throw HttpResponseException, which is
            // caught as ClientProtocolException. A 2xx body that is not valid JSON ends in the
            // JSONException catch.
            return new JSONObject(new BasicResponseHandler().handleResponse(responseHttp).toString());
        }
        catch (ClientProtocolException e) {
            Log.e("evidencia_manutencao", e.getMessage());
            throw new EvidenciaException("Ocorreu um erro ao tentar se conectar ao servidor da OnBR!", status, url_website, caminhoFoto, metadados);
        }
        catch (IOException e) {
            Log.e("evidencia_manutencao", e.getMessage());
            throw new EvidenciaException("Ocorreu um erro ao receber a reposta do servidor da OnBR!", status, url_website, caminhoFoto, metadados);
        }
        catch (JSONException e) {
            Log.e("evidencia_manutencao", e.getMessage());
            throw new EvidenciaException("Ocorreu um erro ao processar a reposta do servidor da OnBR!", status, url_website, caminhoFoto, metadados);
        }
        finally {
            HttpClientUtils.closeQuietly(httpClient);
        }
    }
}
