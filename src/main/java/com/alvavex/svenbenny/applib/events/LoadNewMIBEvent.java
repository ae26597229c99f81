package com.alvavex.svenbenny.applib.events;

public class LoadNewMIBEvent {
            
	/** Path of the MIB file to view */
	public String mMIBPath = null;
	
	/** Index of vertical to view */
	public int mStartVertical = 0;

	/** String id of vertical to view */
	public String mStartVerticalId = null;
	
	/** String id of block to view */
	public String mStartBlockId = null;
	
	public String mUrl = null;
    
    public LoadNewMIBEvent() {
               
    }
}
