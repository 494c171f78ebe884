/*
 * Stores one GeoPontos row for the current moment from the service's state: driver id, vehicle,
 * status value, last location and speed, plus the current evidence when one is set. Nothing is
 * stored while the status is NENHUM. OnBRService's timer calls registrarPonto every 4 s.
 */
package online.peldavel.service;

import android.location.Location;

import online.peldavel.database.GeoStatus;
import online.peldavel.database.Singleton;
import online.peldavel.database.modelos.Evidencias;
import online.peldavel.database.modelos.GeoPontos;

public class OnBRRegistrador {

    public static void registrarPonto() {
        GeoStatus status = Singleton.getInstance().getService(null).getMotoristaStatus();
        if (status != GeoStatus.NENHUM) {

            Location lastLocation = Singleton.getInstance().getService(null).getLastLocation();

            // Without a fix the point is stored at 0.0, 0.0 with speed 0; otherwise speed goes
            // from m/s to km/h, e.g. 10 m/s becomes 36.
            Double longitude = 0.0;
            Double latitude = 0.0;
            int velocidade = 0;

            if (lastLocation != null) {
                longitude = lastLocation.getLongitude();
                latitude = lastLocation.getLatitude();
                velocidade = (int) (lastLocation.getSpeed() * 3600 / 1000);
            }

            int motorista_id = Singleton.getInstance().getService(null).getMotoristaId();
            String veiculo = null;
            if (Singleton.getInstance().getService(null).getVeiculo() != null) {
                veiculo = Singleton.getInstance().getService(null).getVeiculo();
            }

            GeoPontos ponto = new GeoPontos(Long.valueOf(motorista_id),
                    veiculo, status.getValue(), longitude, latitude,
                    velocidade);


            // Se tem evidência
            if (Singleton.getInstance().getService(null).getEvidenciaIdApp() > 0) {
                // Looks up the local Evidencias row by its app id and links it to the point.
                Evidencias evidencia = Evidencias.findById(
                        Evidencias.class, Singleton.getInstance().getService(null).getEvidenciaIdApp());
                ponto.evidencia = evidencia;
            }

            // Persists the row to the local database.
            ponto.save();

        }
    }
}
