package cn.com.jallatec.xiaoka.communicate.Bean;

/**
 * A system-team message read from its JSON body: the text, an optional link and image data.
 */
public class SystemJsonBean {
    private String message;
    private String link;
    private String imageData;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getImageData() {
        return imageData;
    }

    public void setImageData(String imageData) {
        this.imageData = imageData;
    }
}
