/*
 * Uploads an evidence photo with its metadata as a multipart POST to the abf endpoint and returns
 * the parsed JSON reply, synchronously on the caller's thread. enviar parses metadados first and
 * reads the whole file into memory. It then sends the photo with appid, token, motorista, motivo,
 * obs, an optional veiculo and postado. Every I/O, HTTP or JSON failure becomes an
 * EvidenciaException that records this evidence's status, URL, file path and metadata.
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

public class AduanaBarreiraFiscal extends Evidencia {

    public AduanaBarreiraFiscal(long app_id) {
        // Binds this upload to ADUANA_BARREIRA_FISCAL and to the abf endpoint built from the base
        // URL at construction.
        super(app_id, GeoStatus.ADUANA_BARREIRA_FISCAL, Singleton.getSystemBaseURL() + "app/evidencias/abf");
    }

    @Override
    public JSONObject enviar(String arquivo, String metadados, String postado) throws EvidenciaException {
        // Prepara o objeto da comunicacao http
        HttpClient httpclient = HttpClients.custom()
                .build();
        HttpPost httppost = new HttpPost(url_website);
        try {
            // Ler os metados
            JSONObject json = new JSONObject(metadados);

            // Ler bytes do arquivo
            RandomAccessFile f = new RandomAccessFile(arquivo, "r");
            // The file length is cast to int and the whole photo is loaded into one array; a short
            // read makes readFully throw EOFException.
            byte[] evidencia = new byte[(int) f.length()];
            try {
                f.readFully(evidencia);
            } finally {
                // Releases the file handle even when reading fails.
                f.close();
            }

            // Cria o objeto post para enviar a foto
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            builder.setCharset(MIME.UTF8_CHARSET);
            builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

            // Adiciona campos
            ContentType texto = ContentType.TEXT_PLAIN.withCharset(MIME.UTF8_CHARSET);

            // Foto
            builder.addBinaryBody("photo", evidencia, ContentType.DEFAULT_BINARY, "photo.jpg");

            // Valores
            builder.addTextBody("appid", String.valueOf(app_id), texto);
            builder.addTextBody("token", Singleton.getInstance().getService(null).getCodigoToken(), texto);
            builder.addTextBody("motorista", String.valueOf(json.getInt("motorista")), texto);
            // motivo and obs are required in the metadata; without either, getString throws
            // JSONException and the upload is abandoned before any request.
            builder.addTextBody("motivo", json.getString("motivo"), texto);
            builder.addTextBody("obs", json.getString("obs"), texto);
            // veiculo is added only when present in the metadata.
            if (json.has("veiculo")) {
                builder.addTextBody("veiculo", json.getString("veiculo"), texto);
            }

            // Postado
            builder.addTextBody("postado", postado, texto);

            // Coloca o entity na sua solicitação
            httppost.setEntity(builder.build());

            // Faz a chamada e recebe a resposta
            HttpResponse response = httpclient.execute(httppost);
            // Logged once execute returns, before handleResponse checks the status; a status of
            // 300 or above then throws into the ClientProtocolException branch.
            Log.i("evidencia_abf", "enviado com sucesso!");

            // BasicResponseHandler yields the body for a 2xx reply, and a body that is not a JSON
            // object throws JSONException.
            return new JSONObject(new BasicResponseHandler().handleResponse(response).toString());
        } catch (ClientProtocolException e) {
            Log.e("evidencia_abf", e.getMessage());
            // Ocorreu algum erro no servidor da onbr
            throw new EvidenciaException("Ocorreu um erro ao tentar se conectar ao servidor da OnBR!", status, url_website, arquivo, metadados);
        } catch (IOException e) {
            Log.e("evidencia_abf", e.getMessage());
            // Ocorreu algum erro na conexão
            throw new EvidenciaException("Ocorreu um erro ao receber a reposta do servidor da OnBR!", status, url_website, arquivo, metadados);
        } catch (JSONException e) {
            Log.e("evidencia_abf", e.getMessage());
            // Ocorreu algum erro JSON
            throw new EvidenciaException("Ocorreu um erro ao processar a reposta do servidor da OnBR!", status, url_website, arquivo, metadados);
        } finally {
            // Runs after success and after every rethrow, so each call closes its own client.
            HttpClientUtils.closeQuietly(httpclient);
        }
    }

}
