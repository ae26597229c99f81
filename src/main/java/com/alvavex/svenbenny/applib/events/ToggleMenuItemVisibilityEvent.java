package com.alvavex.svenbenny.applib.events;

/**
 * Event to change the visibility of a menu item
 */
public class ToggleMenuItemVisibilityEvent {

	/**
	 * The visibility to apply to the menu item
	 */
	public int visibility;
	
	public ToggleMenuItemVisibilityEvent(int vis) {
		this.visibility = vis;
	}	
}
