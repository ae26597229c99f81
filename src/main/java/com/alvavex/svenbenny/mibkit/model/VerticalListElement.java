/*
 * Value object for a vertical listed in the issue, holding its link, name, vertical id and
 * optional overlay link, and passable between components as a Parcelable. Several getters are
 * aliases: directory and id return the link, title and content return the vertical id, and the
 * overlay XML name returns the overlay link.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One vertical listed in issue.xml (toc, overlay or verticals section).
 */
public class VerticalListElement implements Parcelable {

	/** Folder under verticals/ (the link attribute). */
	private String link;
	/** The name attribute. */
	private String name;
	/** The vertical-id of the vertical's vertical.xml. */
	private String verticalId;
	/** Link of the overlay vertical shown over this vertical. */
	private String overlayId;

	public VerticalListElement(String link, String name, String verticalId) {
		// Verticals without an overlay store null for it.
		this(link, name, verticalId, null);
	}

	public VerticalListElement(String link, String name, String verticalId, String overlayId) {
		this.link = link;
		this.name = name;
		this.verticalId = verticalId;
		this.overlayId = overlayId;
	}

	public String getLink() {
		return link;
	}

	public String getDirectory() {
		return link;
	}

	public String getId() {
		return link;
	}

	public String getTitle() {
		return verticalId;
	}

	public String getContent() {
		return verticalId;
	}

	public String getName() {
		return name;
	}

	public String getOverlayId() {
		return overlayId;
	}

	public String getOverlayXmlName() {
		return overlayId;
	}

	/************************************************************************
	 * Parcel methods
	 ***********************************************************************/
	@Override
	public int describeContents() {
		// No file descriptors are written, so there are no special contents to flag.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The field order here must match the parcel constructor, which reads the strings back in
		// the same sequence.
		dest.writeString(link);
		dest.writeString(name);
		dest.writeString(verticalId);
		dest.writeString(overlayId);
	}

	private VerticalListElement(Parcel p) {
		link = p.readString();
		name = p.readString();
		verticalId = p.readString();
		overlayId = p.readString();
	}

	public static final Parcelable.Creator<VerticalListElement> CREATOR = new Parcelable.Creator<VerticalListElement>() {

		@Override
		public VerticalListElement createFromParcel(Parcel p) {
			return new VerticalListElement(p);
		}

		@Override
		public VerticalListElement[] newArray(int size) {
			return new VerticalListElement[size];
		}
	};
}
