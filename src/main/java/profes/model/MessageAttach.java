package profes.model;

/**
 * A file attached to a message: source is its URL (or local path before upload), thumbnail the
 * image shown for it and title its file name.
 */
public class MessageAttach {

    public long id;
    public String source;
    public String thumbnail;
    public String title;

    public MessageAttach() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
