/*
 * Holds one history row: a GeoStatus decoded from an int code, plus start time, end time and
 * duration. The constructor turns all of these into text once, so the adapter only reads strings.
 * Static helpers parse yyyy-MM-dd HH:mm:ss text into a Date and express the gap between two dates,
 * either as one truncated unit or as a full breakdown.
 */
package online.peldavel.listas;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import online.peldavel.database.GeoStatus;

public class ItemListViewHistorico {

    private GeoStatus status;
    private String dataInicial;
    private String dataFinal;
    private String tempo;

    public ItemListViewHistorico(int status, Date dataInicial, Date dataFinal) {
        this.status = GeoStatus.fromValue(status);
        // SimpleDateFormat follows the device's default time zone and locale.
        DateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        this.dataInicial = format.format(dataInicial);
        this.dataFinal = format.format(dataFinal);
        this.tempo = getDateDiffFull(dataInicial, dataFinal);
    }

    public GeoStatus getStatus() {
        return status;
    }

    public String getDataInicial() {
        return dataInicial;
    }

    public String getDataFinal() {
        return dataFinal;
    }

    public String getTempo() {
        return tempo;
    }

    public static Date stringToDate(String strDate) throws ParseException {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return formatter.parse(strDate);
    }

    public static String getDateDiff(Date date1, Date date2) {

        long diffInMillies = date2.getTime() - date1.getTime();
        // Whole seconds, truncated. For example, 3 725 000 ms gives 3725 s, which passes both
        // thresholds and prints 3725 / 3600 = 1h.
        long diffInSec = TimeUnit.SECONDS.convert(diffInMillies, TimeUnit.MILLISECONDS);

        if (diffInSec < 60)
            return String.valueOf(diffInSec).replace(".",",") + "s";

        if (diffInSec < 60*60)
            return  String.valueOf(diffInSec / 60).replace(".",",")  + "m";

        else
            return String.valueOf(diffInSec / (60*60)).replace(".",",") + "h";
    }

    public static String getDateDiffFull(Date date1, Date date2) {

        long diffInMillies = date2.getTime() - date1.getTime();
        long tSecs = TimeUnit.SECONDS.convert(diffInMillies, TimeUnit.MILLISECONDS);

        String dt = "";

        // Peels off hours, then minutes, then seconds. 3725 s gives 1h with 125 left, then 2m with
        // 5 left, then 5s, for "1h, 2m, 5s".
        if (tSecs >= (60 * 60))
        {
            long cTime = tSecs / (60 * 60);
            dt += String.valueOf(cTime).replace(".", ",") + "h";
            tSecs = tSecs % (60  * 60);
        }

        if (tSecs >= 60)
        {
            long cTime = tSecs / 60;
            if (!dt.isEmpty())
                dt += ", ";
            dt += String.valueOf(cTime).replace(".", ",") + "m";
            tSecs = tSecs % 60;
        }

        // Zero seconds are skipped, so exactly 3600 s gives "1h", and a zero or negative gap gives
        // an empty string.
        if (tSecs > 0)
        {
            if (!dt.isEmpty())
                dt += ", ";
            dt += String.valueOf(tSecs).replace(".", ",") + "s";
        }

        return dt;
    }

}
