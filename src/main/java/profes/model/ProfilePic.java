/*
 * Carries one profile photo for a kid: kid id, taker, photo path, date string and a status.
 */
package profes.model;

public class ProfilePic {
    public String kidId;
    public String photo;
    public String date;
    public int taker;
    public int status;

    public ProfilePic(String Kidid, int takerId){
        kidId = Kidid;
        taker = takerId;
    }

    /**
     * Replaces a null photo or date with "". kidId is left as given.
     */
    public void validateNulls(){
        if (photo==null)photo = "";
        if (date==null)date = "";
    }

    @Override
    public String toString() {
        return "ProfilePic{" +
                "kidId=" + kidId +
                ", photo='" + photo + '\'' +
                ", date='" + date + '\'' +
                ", taker=" + taker +
                ", status=" + status +
                '}';
    }
}
