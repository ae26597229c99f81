/*
 * Holds one subscription product's catalogue data, including the ids of the issues it covers, plus
 * an up-to-date flag that starts false and changes only through setUpToDate.
 */
package com.alvavex.svenbenny.serviceplus.pojos;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@Deprecated
public final class ServicePlusSubscription {
	private long id;
	private int position;
	private String title;
	private String description;
	private HashMap<String, String> product_identifiers;
	private boolean available;
	private boolean display_in_issues_grid;
	private ArrayList<String> secondary_images;
	private String image_width;
	private String image_height;
	private ArrayList<Long> issues;
	
	private boolean isUpToDate = false;
	
	
	public long getId() {
		return id;
	}
	
	public int getPosition() {
		return position;
	}
	
	public String getTitle() {
		return title;
	}
	
	public String getDescription() {
		return description;
	}
	
	/**
	 * Returns null for an unknown store name; throws NullPointerException when product_identifiers
	 * is null.
	 */
	public String getProductIdentifier(String storeName) {
		return product_identifiers.get(storeName);
	}
	
	public boolean isAvailable() {
		return available;
	}
	
	public boolean displayInIssuesGrid() {
		return display_in_issues_grid;
	}
	
	public List<String> getSecondaryImages() {
		return secondary_images;
	}
	
	public String getImageWidth() {
		return this.image_width;
	}
	
	public String getImageHeight() {
		return this.image_height;
	}
	
	/**
	 * Returns the stored list of issue ids, not a copy, so changes made by callers affect this
	 * object.
	 */
	public ArrayList<Long> getIssues() {
		return this.issues;
	}

	public boolean isUpToDate() {
		return isUpToDate;
	}

	public void setUpToDate(boolean isUpToDate) {
		this.isUpToDate = isUpToDate;
	}
}
