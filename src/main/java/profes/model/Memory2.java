package profes.model;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Representa una memoria como uno de los items, es lo que va dentro del perfil de los kids
 */
public class Memory2 implements Comparable<Memory2> {

    public static final String TAG = "Memory"; // para el logcat
    /**
     * One instance per object, since SimpleDateFormat is not thread-safe and must not be shared
     * between threads.
     */
    private final SimpleDateFormat COMPLETE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); // formato de la fecha

    public String caption;

    public long id;
    public int kidsCount, index;
    private int albumId;
    public boolean isVideo, onlyMyKids;
    public String videoID; // id externo del video, relleno solo si es un video
    public String source; // url del source
    public String thumbnail; // url del thumbnail

    private Date date;
    private String dateFormated;

    /**
     * guarda el string de la fecha y lo convierte al objeto Date
     */
    public void parseDate(String datee) {
        try {
            date = COMPLETE_DATE_FORMAT.parse(datee);
        } catch (Exception e) {
            e.printStackTrace();
        }catch (Error error){
            error.printStackTrace();
        }

        if (date == null) {
            Log.i(TAG, "Could not parse date: " + datee);
            date = new Date(System.currentTimeMillis());
        }

        // se setea el identificador del album en base al año y mes, ejemplo enero del 2016 = 2016*12 + 0 = 24192
        // para así mostrar primero los más modernos, listo para un compareTo
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar.MONTH is 0-based, so the id runs from year*12 to year*12+11.
        albumId = calendar.get(Calendar.YEAR) * 12 + calendar.get(Calendar.MONTH);
    }

    public Date getDate() {
        return date;
    }

    /**
     * Caches the first result, so later calls ignore a different format. parseDate must have run
     * first, or format gets a null date.
     */
    public String getDateFormatted(SimpleDateFormat simpleDateFormat) {
        if (dateFormated == null) {
            StringBuilder date = new StringBuilder(simpleDateFormat.format(this.date));
            date.setCharAt(0, Character.toUpperCase(date.charAt(0)));
            dateFormated = date.toString();
        }
        return dateFormated;
    }

    public int getAlbumId() {
        return albumId;
    }

    @Override
    public int compareTo(Memory2 another) {
        if (date != null && another.date != null)
            return another.date.compareTo(date);
        // que quede mal organizado, al final, para identificarlo
        return -1;
    }

}
