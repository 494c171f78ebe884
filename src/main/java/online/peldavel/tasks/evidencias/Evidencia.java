/*
 * Abstract base for evidence uploads: each subclass fixes an app id, a GeoStatus and an endpoint
 * in its constructor and implements enviar. Callers use is to find the subclass matching a status.
 */
package online.peldavel.tasks.evidencias;

import online.peldavel.database.GeoStatus;

import org.json.JSONObject;

public abstract class Evidencia {

    // Id da evidência
    protected Long app_id;

    // Descrição da evidência
    protected GeoStatus status;

    protected String url_website;

    public Evidencia(long app_id, GeoStatus status, String url_website) {
         this.app_id = app_id;
         this.status = status;
         this.url_website = url_website;
    }

    public boolean is(GeoStatus status) {
        // status must be set by the constructor, or this call throws NullPointerException.
        return this.status.equals(status);
    }

    public abstract JSONObject enviar(String arquivo, String metadados, String postado) throws EvidenciaException;

}
