/*
 * Plain value holder for a bookmark: its id, title, URL and location, all fixed at construction.
 */
package buba.electric.mobileelectrician.handbook;

import java.io.Serializable;

/**
 * Implements Serializable, so every field must stay serializable; all four are a long or a String.
 */
class BookmarkItem implements Serializable {
    private long id;
    private String title;
    private String url;
    private String location;

    BookmarkItem(long mid, String name, String mURL, String loc) {
        this.id = mid;
        this.title = name;
        this.url = mURL;
        this.location = loc;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getLocation() {
        return location;
    }

    public String getUrl() {
        return url;
    }
}
