package com.oblarel.bean;

/**
 * A section title of the search result: 6 places, 5 trips, 4 users. The section's "more" icon is
 * shown when the server has more trips (type 5) or more users (type 4) than the page holds.
 */
public class SearchTitleitem {
    private final int type;
    private final String title;
    private final boolean hasMoreUsers;
    private final boolean hasMoreTrips;

    public SearchTitleitem(int type, String title, boolean hasMoreUsers, boolean hasMoreTrips) {
        this.type = type;
        this.title = title;
        this.hasMoreUsers = hasMoreUsers;
        this.hasMoreTrips = hasMoreTrips;
    }

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public boolean hasMoreTrips() {
        return hasMoreTrips;
    }

    public boolean hasMoreUsers() {
        return hasMoreUsers;
    }

    public boolean isAttachIconShown() {
        return hasMoreTrips;
    }

    public boolean isOverseaIconShown() {
        return hasMoreUsers;
    }
}
