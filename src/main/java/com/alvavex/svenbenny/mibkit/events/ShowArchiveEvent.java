package com.alvavex.svenbenny.mibkit.events;

/**
 * Whether the archive button should be shown (1).
 */
public class ShowArchiveEvent {
    private int mShowButton;

    public ShowArchiveEvent(int showButton) {
        mShowButton = showButton;
    }

    public int showButton() {
        return mShowButton;
    }
}
