package com.calravik.retail.android.internal.services;

/**
 * Opens a notification's in-app action.
 */
public interface DeepLinkHandler {
    void handle(String action);
}
