/*
 * Holds an ordered list of blocks and carries it across a Parcel as a single list. getBlocks hands
 * out the live list, so callers fill the tower by adding to it.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Tower implements Parcelable {
	
	private ArrayList<Block> blocks = new ArrayList<Block>();

	public Tower() {
	}

	public ArrayList<Block> getBlocks() {
		return blocks;
	}

	/************************************************************************
	 * Parcel methods
	 ***********************************************************************/
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeList(blocks);
	}

	private Tower(Parcel p) {
		readFromParcel(p);
	}

	private void readFromParcel(Parcel p) {
		// Replaces the starting empty list with the list read back using the Block class loader.
		blocks = p.readArrayList(Block.class.getClassLoader());
	}

	public static final Parcelable.Creator<Tower> CREATOR = new Parcelable.Creator<Tower>() {

		@Override
		public Tower createFromParcel(Parcel p) {
			return new Tower(p);
		}

		@Override
		public Tower[] newArray(int size) {
			return new Tower[size];
		}
	};
}
