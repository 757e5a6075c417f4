/*
 * Holds an attachment's URL and its title; the title accessors read and write the name field.
 */
package profes.model;

public class Attachments {

    private String awsUrl, name;

    public String getAwsurl() {
        return awsUrl;
    }

    public void setAwsurl(String awsurl) {
        this.awsUrl = awsurl;
    }

    public String getTitle() {
        return name;
    }

    public void setTitle(String title) {
        this.name = title;
    }
}
