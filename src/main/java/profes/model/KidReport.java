package profes.model;

/**
 * almacena el kid y el reporte del kid con el identificador de reporte
 */
public class KidReport {

    /**
     * All three fields stay 0 until set.
     */
    public int kidId, reportId, afternoon;

    public KidReport() {
    }
}
