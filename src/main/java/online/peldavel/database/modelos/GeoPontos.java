/*
 * Stores one position reading through Sugar ORM: driver, vehicle, status code, longitude,
 * latitude, speed and a creation time in epoch milliseconds. A new reading starts with no webid,
 * not sent and not linked to any Evidencias. Evidencias.getPontos searches on the evidencia link,
 * and Evidencias.setEnviado sets enviadoEvidencia to true on each reading it finds.
 */
package online.peldavel.database.modelos;

import com.orm.SugarRecord;

import java.util.Date;

public class GeoPontos extends SugarRecord {

    public Long motorista;
    public String veiculo;
    public Integer status;
    public Double longitude;
    public Double latitude;
    public Integer velocidade;
    public Long criadoEm;
    public Long webid;
    public Boolean enviado;
    public Evidencias evidencia;
    public Boolean enviadoEvidencia;

    public GeoPontos(){}

    public GeoPontos(Long motorista, String veiculo, Integer status, Double longitude, Double latitude, Integer velocidade)
    {
        this.motorista          = motorista;
        this.veiculo            = veiculo;
        this.status             = status;
        this.longitude          = longitude;
        this.latitude           = latitude;
        this.velocidade         = velocidade;
        this.criadoEm           = new Date().getTime();
        this.webid              = null;
        this.enviado            = false;
        this.evidencia          = null;
        this.enviadoEvidencia   = false;
    }
}
