/*
 * Stores one evidence record through Sugar ORM: a status code taken from a GeoStatus, the evidence
 * text, its id and metadata, a sent flag starting false, and a creation time in epoch
 * milliseconds. getPontos finds the GeoPontos rows linked to this record, and setEnviado flags
 * this record and every linked row it finds as sent, saving each one.
 */
package online.peldavel.database.modelos;

import com.orm.SugarRecord;

import java.util.Date;
import java.util.List;

import online.peldavel.database.GeoStatus;

public class Evidencias extends SugarRecord {

    public Integer status;
    public String evidencia;
    public Long evidenciaId;
    public String evidenciaMeta;
    public Boolean enviado;
    public Long criadoEm;

    public Evidencias(){}

    public Evidencias(GeoStatus status, String evidencia, Long evidenciaId, String evidenciaMeta)
    {
        this.status = status.getValue();
        this.evidencia = evidencia;
        this.evidenciaId = evidenciaId;
        this.evidenciaMeta = evidenciaMeta;
        this.enviado = false;
        this.criadoEm = new Date().getTime();
    }

    public List<GeoPontos> getPontos()
    {
        // Matches the evidencia column against this record's id written as text.
        return GeoPontos.find(GeoPontos.class,
                "evidencia = ?",
                String.valueOf(this.getId()));
    }

    public void setEnviado()
    {
        this.enviado = true;
        List<GeoPontos> pontos = this.getPontos();
        if(!pontos.isEmpty())
        {
            for (GeoPontos geoPontos : pontos)
            {
                geoPontos.enviadoEvidencia = true;
                geoPontos.save();
            }
        }
        this.save();
    }

}
