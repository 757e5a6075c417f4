package profes.model;

/**
 * One tutorial video: its title, thumbnail URL and video URL.
 */
public class Tutorials {

    private String name_tutos;
    private String image_thumbnail;
    private String url_video;

    public Tutorials(String name_tutos, String image_thumbnail, String url_video) {
        this.name_tutos = name_tutos;
        this.image_thumbnail = image_thumbnail;
        this.url_video = url_video;
    }

    public String getName_tutos() {
        return name_tutos;
    }

    public String getImage_thumbnail() {
        return image_thumbnail;
    }

    public String getUrl_video() {
        return url_video;
    }
}
