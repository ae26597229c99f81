/*
 * Holds an ordered list of slides and makes it Parcelable as a single list.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Deck implements Parcelable {
	private ArrayList<Slide> slides;

	public Deck() {
		this.slides = new ArrayList<Slide>();
	}

	/**
	 * Returns the list itself, so callers that add or remove slides change this deck.
	 */
	public ArrayList<Slide> getSlides() {
		return this.slides;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// readArrayList below needs Slide's class loader to rebuild each element that writeList
		// wrote.
		out.writeList(slides);
	}

	public static final Parcelable.Creator<Deck> CREATOR = new Parcelable.Creator<Deck>() {
		@Override
		public Deck createFromParcel(Parcel in) {
			return new Deck(in);
		}

		@Override
		public Deck[] newArray(int size) {
			return new Deck[size];
		}
	};

	private Deck(Parcel in) {
		readFromParcel(in);
	}

	private void readFromParcel(Parcel in) {
		this.slides = in.readArrayList(Slide.class.getClassLoader());
	}
}
