package profes.tools;

/**
 * Constants shared by the screens. MONTHS is indexed by the 1-based month number the server
 * sends (r_month, album month): MONTHS[1] is January; index 0 is unused.
 */
public class Constants {

    public static final String[] MONTHS = {
            "",
            "Enero", "Febrero", "Marzo", "Abril", "Mayo", "Junio",
            "Julio", "Agosto", "Septiembre", "Octubre", "Noviembre", "Diciembre"
    };
}
