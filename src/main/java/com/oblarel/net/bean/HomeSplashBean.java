package com.oblarel.net.bean;

/**
 * The splash image shown at start and the page it opens.
 */
public class HomeSplashBean {

    private String photo;
    private String url;

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
