/*
 * A checked exception thrown by enviar, holding the message plus the evidence's GeoStatus,
 * endpoint URL, file path and metadata string, so the caller can tell which upload failed. The
 * getters return these values as they were passed in.
 */
package online.peldavel.tasks.evidencias;

import online.peldavel.database.GeoStatus;

public final class EvidenciaException extends Exception {

    private GeoStatus status;
    private String url_website;

    private String arquivo;
    private String metadados;

    public EvidenciaException(String s, GeoStatus status, String url_website, String arquivo, String metadados) {
        super(s);

        this.status = status;
        this.url_website = url_website;

        this.arquivo = arquivo;
        this.metadados = metadados;
    }

    public GeoStatus getStatus() {
        return status;
    }

    public String getUrlWebsite() {
        return url_website;
    }

    public String getArquivo() {
        return arquivo;
    }

    public String getMetadados() {
        return metadados;
    }

}
