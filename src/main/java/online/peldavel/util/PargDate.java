/*
 * Static helpers that measure the time between two instants.
 */
package online.peldavel.util;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class PargDate {

    public static long getDateDiff(Date date1, Date date2, TimeUnit timeUnit) {

        long diffInMillies = date2.getTime() - date1.getTime();
        // convert truncates, so a 90-second gap in MINUTES gives 1.
        return timeUnit.convert(diffInMillies, TimeUnit.MILLISECONDS);
    }

    public static String getDateDiffText(long inicio, long fim) {

        // Hours wrap at 24: a gap of 90061000 ms, one day plus 1h 1m 1s, gives "01:01:01".
        long tm = (fim - inicio);

        int segundos = (int) ((tm / 1000) % 60);
        int minutos = (int) ((tm / (1000 * 60)) % 60);
        int horas = (int) ((tm / (1000 * 60 * 60)) % 24);

        return String.format("%02d:%02d:%02d", horas, minutos, segundos);
    }
}
