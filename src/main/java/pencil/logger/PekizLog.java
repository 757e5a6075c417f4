/*
 * Plain record of one log entry, filled by Logger and read back from the database, with int codes
 * for entry type (1 to 5) and app module (1 to 12); fields left unset keep Java's defaults of 0 or
 * null.
 */
package pencil.logger;

public class PekizLog
{
    public static final int TYPE_ERROR = 1;
    public static final int TYPE_REQUEST = 2;
    public static final int TYPE_RESPONSE = 3;
    public static final int TYPE_NOTIFICATION = 4;
    public static final int TYPE_VERBOSE = 5;

    public static final int MODULE_HOME = 1;
    public static final int MODULE_AUTH = 2;
    public static final int MODULE_CAMERA = 3;
    public static final int MODULE_PHOTOS = 4;
    public static final int MODULE_MESSAGES = 5;
    public static final int MODULE_ATTENDANCE = 6;
    public static final int MODULE_REPORTS = 7;
    public static final int MODULE_NOTES = 8;
    public static final int MODULE_FILES = 9;
    public static final int MODULE_AGENDA = 10;
    public static final int MODULE_PP = 11;
    public static final int MODULE_SYNC = 12;

    public long timestamp;
    public long ttl;
    public int module;
    public int user;
    public int httpcode;
    public int type;
    public String url;
    public String body;

    public PekizLog()
    {

    }

    /**
     * Logger.insert calls this before writing, so the url and body columns receive empty text
     * rather than null.
     */
    public void fillNulls()
    {
        if(this.url == null) this.url = "";
        if(this.body == null) this.body = "";
    }

    @Override
    public String toString()
    {
        // timestamp is left out of this text, so logcat lines from the viewer do not show when an
        // entry was made.
        return "PekizLog{" +
                "ttl=" + ttl +
                ", module=" + module +
                ", user=" + user +
                ", httpcode=" + httpcode +
                ", type=" + type +
                ", url='" + url + '\'' +
                ", body='" + body + '\'' +
                '}';
    }
}
