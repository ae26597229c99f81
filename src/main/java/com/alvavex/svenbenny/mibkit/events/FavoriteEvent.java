package com.alvavex.svenbenny.mibkit.events;

/**
 * A favorite (bookmark) was selected, added or removed.
 */
public class FavoriteEvent {
    public int mType;
    public String mIssueID;
    public String mVerticalID;
    public int mVerticalPosition;

    public FavoriteEvent() { }
}
