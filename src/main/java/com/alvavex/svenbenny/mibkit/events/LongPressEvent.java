package com.alvavex.svenbenny.mibkit.events;

/**
 * Long press event.
 */
public class LongPressEvent {

}
