/*
 * Holds one issue's catalogue data, which has only getters, plus two local flags for entitlement
 * and up-to-date status that start false and change only through their setters.
 */
package com.alvavex.svenbenny.serviceplus.pojos;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@Deprecated
public final class ServicePlusIssue {
	private long id;
	private String title;
	private int position;
	private String description;
	private String released_at;
	private String content_url;
	private int mib_id;
	private String image_width;
	private String image_height;
	private ArrayList<String> preview_images;
	private String additional_file_url;
	private HashMap<String, String> product_identifiers;

	private boolean isEntitled = false;

	private boolean isUpToDate = false;
	
	public long getId() {
		return id;
	}
	
	public String getTitle() {
		return title;
	}
	
	public int getPosition() {
		return position;
	}
	
	public String getDescription() {
		return description;
	}
	
	public String getReleaseDate() {
		return released_at;
	}
	
	public String getContentUrl() {
		return content_url;
	}
	
	public int getMibId(){
		return mib_id;
	}
	
	/**
	 * Returns the stored list itself, so changes made by the caller alter this issue.
	 */
	public List<String> getPreviewImages() {
		return preview_images;
	}
	
	public String getAdditionalFileUrl() {
		return additional_file_url;
	}
	
	/**
	 * Looks up the identifier by store name; returns null for an unknown store and throws
	 * NullPointerException when product_identifiers is null.
	 */
	public String getProductIdentifier(String storeName) {
		return product_identifiers.get(storeName);
	}
	
	/**
	 * Width and height are kept as strings exactly as received.
	 */
	public String getImageWidth() {
		return image_width;
	}
	
	public String getImageHeight() {
		return image_height;
	}

	public boolean isEntitled() {
		return isEntitled;
	}

	public void setEntitled(boolean isEntitled) {
		this.isEntitled = isEntitled;
	}

	public boolean isUpToDate() {
		return isUpToDate;
	}

	public void setUpToDate(boolean isUpToDate) {
		this.isUpToDate = isUpToDate;
	}
}
