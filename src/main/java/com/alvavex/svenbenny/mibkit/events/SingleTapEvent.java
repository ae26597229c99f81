package com.alvavex.svenbenny.mibkit.events;

/**
 * Single tap event.
 */
public class SingleTapEvent {

}
