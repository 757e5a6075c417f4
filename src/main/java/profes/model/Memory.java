package profes.model;

/**
 * esta clase contiene la información de la imagen tomada como memoria
 */
public class Memory {
    public final static int TYPE_PHOTO = 0, TYPE_VIDEO = 1;
    /**
     * These are the values for status; type takes TYPE_PHOTO or TYPE_VIDEO.
     */
    public final static int NOT_TAGGED = 0, READY_FOR_SYNC = 1, ALREADY_SYNCED = 2;

    public int UID, taker, isHd, status; // status será 0 cuando no tenga nombre la imagen, 1 cuando esté listo para sincro y 2 cuando ya sincronizó
    public int type, statussync; // type será 0 cuando no sea video y 1 cuando sí lo sea
    public String path, orientation, date, kids, caption, title, url;
    public int group;

    public Memory(){
        // New memories start with statussync set to 1.
        this.statussync = 1;
    }

    @Override
    public String toString() {
        return "Memory{" +
                "UID=" + UID +
                ", taker=" + taker +
                ", group=" + group +
                ", path='" + path + '\'' +
                ", url='" + url + '\'' +
                ", date='" + date + '\'' +
                ", orientation='" + orientation + '\'' +
                ", kids='" + kids + '\'' +
                ", caption='" + caption + '\'' +
                ", type=" + type +
                ", isHd=" + isHd +
                ", status=" + status +
                ", title='" + title + '\'' +
                '}';
    }
}
