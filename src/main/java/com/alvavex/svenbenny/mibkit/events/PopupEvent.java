package com.alvavex.svenbenny.mibkit.events;

/**
 * An action on a popup (popup://...).
 */
public class PopupEvent {
    public String mPopup;
    public String mAction;

    public PopupEvent() { }
}
