/*
 * Holds one banner's image and link strings, mapped through BannerTypeAdapter instead of default
 * field mapping.
 */
package com.alvavex.svenbenny.serviceplus.pojos;

import com.google.gson.annotations.JsonAdapter;

@JsonAdapter(BannerTypeAdapter.class)
@Deprecated
public final class Banner {
	String image;
	String link;
		
	public String getImage() {
		return image;
	}
	
	public String getLink() {
		return link;
	}
}
