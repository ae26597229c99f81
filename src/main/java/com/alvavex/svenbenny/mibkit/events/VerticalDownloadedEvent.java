package com.alvavex.svenbenny.mibkit.events;

/**
 * A vertical finished downloading.
 */
public class VerticalDownloadedEvent {

}
