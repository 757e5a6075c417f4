/*
 * Carries one note to be stored and synced: kid id, taker, date string, content, media paths and a
 * sync status taken from the three constants.
 */
package profes.model;

public class NotesData {

    public static final int NOT_TAGGED = 0;
    public static final int READY_FOR_SYNC = 1;
    public static final int ALREADY_SYNCED = 2;

    public long uid;
    public String kidId;
    public String voice;
    public String photo;
    public String content;
    public String date;
    public int taker;
    public int status;

    /**
     * status is not set here, so it starts at 0, which equals NOT_TAGGED.
     */
    public NotesData(String Kidid, int takerId, String dateS) {
        kidId = Kidid;
        taker = takerId;
        date = dateS;
    }

    /**
     * Replaces each null text field with an empty string. kidId is left as given.
     */
    public void validateNulls() {
        if (voice == null) {
            voice = "";
        }
        if (photo == null) {
            photo = "";
        }
        if (content == null) {
            content = "";
        }
        if (date == null) {
            date = "";
        }
    }

    @Override
    public String toString() {
        return "NotesData{" +
                "kidId=" + kidId +
                ", voice='" + voice + '\'' +
                ", photo='" + photo + '\'' +
                ", content='" + content + '\'' +
                ", date='" + date + '\'' +
                ", taker=" + taker +
                ", status=" + status +
                '}';
    }
}
