/*
 * Holds the settings and layout of one vertical: descriptive text, display flags, sizing values, a
 * resolution string parsed into width and height, portrait and landscape towers and decks, and two
 * name-keyed block maps. getCurrentTower and getCurrentDeck choose the portrait or landscape
 * layout from the landscape flag and the stored orientation. The forEach methods walk the chosen
 * layout's blocks and hand each item to a BlockVisitor. The class is Parcelable, so writeToParcel
 * and readFromParcel must keep exactly the same field order, because a parcel carries values in
 * sequence with no field names.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.net.URL;
import java.util.HashMap;
import java.util.Set;

public class Vertical implements Parcelable {
	
	private String label;
	private String title;
	private String category;
	private String subtitle;
	private boolean locked;
	private boolean hidden;
	private boolean printable;
	private URL coverUrl;
	private String caption;
	private String summary;
	private boolean visible;
	private boolean enabled;
	private int sortOrder;
	private int minWidth;
	private int maxWidth;
	private String note;
	private boolean pinned;
	private boolean archived;
	private float scale;
	/**
	 * When false, the current tower and deck are always the portrait ones, whatever the
	 * orientation.
	 */
	private boolean landscape;
	private boolean spread;
	/**
	 * Compared against Configuration.ORIENTATION_LANDSCAPE; any other value selects the portrait
	 * layout.
	 */
	private int orientation;
	private String resolution;
	/**
	 * Derived by setResolution from the resolution string rather than set directly.
	 */
	private int width;
	private int height;

	private Tower portraitTower;
	private Deck portraitDeck;
	private Tower landscapeTower;
	private Deck landscapeDeck;
	private HashMap<String, Block> blockMap;
	private HashMap<String, Block> secondaryBlockMap;

	public Vertical() {
		title = null;
		category = null;
		subtitle = null;
		locked = false;
		hidden = false;
		printable = false;
		coverUrl = null;
		caption = null;
		summary = null;
		visible = false;
		enabled = false;
		sortOrder = 0;
		minWidth = 0;
		maxWidth = 0;
		scale = 0.0f;
		spread = false;
		portraitTower = null;
		portraitDeck = null;
		landscapeTower = null;
		landscapeDeck = null;
		// Only the primary block map is reset here; the secondary map keeps its field default of
		// null.
		setBlockMap((HashMap<String, Block>) null);
	}

	public String getLabel() {
		return label;
	}
	
	public void setLabel(String label) {
		this.label = label;
	}
	
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setCategory(String category) {
		this.category = category;
	}
	
	public void setSubtitle (String subtitle) {
		this.subtitle = subtitle;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}
	
	public void setPrintable(boolean printable) {
		this.printable = printable;
	}
	
	public URL getCoverUrl() {
		return coverUrl;
	}

	public void setCoverUrl(URL coverUrl) {
		this.coverUrl = coverUrl;
	}
	
	public String getCaption() {
		return caption;
	}
	
	public void setCaption(String caption) {
		this.caption = caption;
	}
	
	public String getSummary() {
		return summary;
	}
	
	public void setSummary(String summary) {
		this.summary = summary;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public int getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}
	
	public void setMinWidth(int minWidth) {
		this.minWidth = minWidth;
	}

	public int getMaxWidth() {
		return maxWidth;
	}

	public void setMaxWidth(int maxWidth) {
		this.maxWidth = maxWidth;
	}

	public void setNote(String note) {
		this.note = note;
	}
	
	public void setPinned(boolean pinned) {
		this.pinned = pinned;
	}
	
	public void setArchived(boolean archived) {
		this.archived = archived;
	}
	
	public float getScale() {
		return scale;
	}

	public void setScale(float scale) {
		this.scale = scale;
	}

	public boolean getLandscape() {
		return landscape;
	}

	public void setLandscape(boolean landscape) {
		this.landscape = landscape;
	}

	public int getOrientation() {
		return orientation;
	}

	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	public boolean getSpread() {
		return spread;
	}

	public void setSpread(boolean spread) {
		this.spread = spread;
	}

	public Tower getPortraitTower() {
		return portraitTower;
	}

	public void setPortraitTower(Tower portraitTower) {
		this.portraitTower = portraitTower;
	}

	public Deck getPortraitDeck() {
		return portraitDeck;
	}

	public void setPortraitDeck(Deck portraitDeck) {
		this.portraitDeck = portraitDeck;
	}

	public Tower getLandscapeTower() {
		return landscapeTower;
	}

	public void setLandscapeTower(Tower landscapeTower) {
		this.landscapeTower = landscapeTower;
	}

	public Deck getLandscapeDeck() {
		return landscapeDeck;
	}

	public void setLandscapeDeck(Deck landscapeDeck) {
		this.landscapeDeck = landscapeDeck;
	}
	
	/**
	 * The landscape tower is returned only when both the landscape flag is true and orientation
	 * equals ORIENTATION_LANDSCAPE. For example, with landscape true and a portrait orientation,
	 * the portrait tower is returned. The result may be null if the chosen tower was never set.
	 */
	public Tower getCurrentTower() {
		return landscape ? ((orientation == Configuration.ORIENTATION_LANDSCAPE)? landscapeTower: portraitTower):
			portraitTower;
	}

	/**
	 * Uses the same selection rule as getCurrentTower, so the current deck and current tower
	 * always come from the same orientation.
	 */
	public Deck getCurrentDeck() {
		return landscape ? ((orientation == Configuration.ORIENTATION_LANDSCAPE)? landscapeDeck: portraitDeck):
			portraitDeck;
	}

	public HashMap<String, Block> getBlockMap() {
		return blockMap;
	}

	public void setBlockMap(HashMap<String, Block> blockMap) {
		this.blockMap = blockMap;
	}

	public HashMap<String, Block> getSecondaryBlockMap() {
		return secondaryBlockMap;
	}

	public void setSecondaryBlockMap(HashMap<String, Block> secondaryBlockMap) {
		this.secondaryBlockMap = secondaryBlockMap;
	}

	/**
	 * Splits the string on underscores and reads only the second segment as "WIDTHxHEIGHT". For
	 * example, "abc_1024x768" gives width 1024 and height 768. With a single segment, width and
	 * height keep their previous values. A null or empty string sets 1024 by 768. A second segment
	 * without an "x", or with non-numeric parts, makes Integer.valueOf or the array access throw.
	 */
	public void setResolution(String resolution) {
		this.resolution = resolution;
		if (this.resolution != null && this.resolution.length() > 0) {
			int index = 0;
			TextUtils.SimpleStringSplitter splitter = new
			    TextUtils.SimpleStringSplitter('_');
			splitter.setString(this.resolution);
			// index counts the segments so that only the one at position 1 is parsed; all other
			// segments are skipped.
			for (String item : splitter) {
				switch(index) {
				case 1: // 1024x768
					String[] widthAndHeight = item.split("x");
					width = Integer.valueOf(widthAndHeight[0]);
					height = Integer.valueOf(widthAndHeight[1]);
					break;
				default:
					break;
				}
				index++;
			}
		} else {
			width = 1024;
			height = 768;
		}
	}
	
	public String getResolution() {
		return resolution;
	}

	/**
	 * Callback that the forEach methods invoke once for every block item they reach.
	 */
	public static interface BlockVisitor {
		public void visit(AbstractBlockItem item);
	}

	/**
	 * Visits every item of the current deck.
	 * 
	 * @param v the visitor
	 */
	public void forEachDeckItem(BlockVisitor v) {
		// Items are visited slide by slide, then block by block within each slide, in the order
		// the collections return them. If there is no current deck, nothing is visited.
		Deck deck = getCurrentDeck();
		if (deck != null) {
			if (!deck.getSlides().isEmpty()) {
				for (Slide s : deck.getSlides()) {
					for (Block b : s.getBlocks()) {
						for (AbstractBlockItem item : b.getItems()) {
							v.visit(item);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Visits every item of the current tower.
	 * 
	 * @param v the visitor
	 */
	public void forEachTowerItem(BlockVisitor v) {
		// With no current tower, nothing is visited; otherwise items are visited block by block.
		Tower tower = getCurrentTower();
		if (tower != null) {
			if (!tower.getBlocks().isEmpty()) {
				for (Block b : tower.getBlocks()) {
					for (AbstractBlockItem item : b.getItems()) {
						v.visit(item);
					}
				}
			}
		}
	}
	
	/**
	 * Visits every item of the current deck and tower.
	 * 
	 * @param v the visitor
	 */
	public void forEachItem(BlockVisitor v) {
		// Deck items are always visited before tower items, so a visitor that depends on order
		// sees the deck first.
		forEachDeckItem(v);
		forEachTowerItem(v);
	}

	/************************************************************************
	 * Parcel methods
	 ***********************************************************************/
	@Override
	public int describeContents() {
		// No special objects such as file descriptors are written, so no content flags are
		// reported.
		return 0;
	}
	
	
	/**
	 * Booleans are written as single bytes, 1 for true and 0 for false. Height is written before
	 * width, and readFromParcel reads them in that same order. The note, pinned and archived
	 * fields are not written, so a copy rebuilt from a parcel holds their defaults.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(label);
		dest.writeString(title);
		dest.writeString(category);
		dest.writeString(subtitle);
		dest.writeByte(locked ? (byte) 0x01 : (byte) 0x00);
		dest.writeByte(hidden ? (byte) 0x01 : (byte) 0x00);
		dest.writeByte(printable ? (byte) 0x01 : (byte) 0x00);
		dest.writeByte(visible ? (byte) 0x01 : (byte) 0x00);
		dest.writeByte(enabled ? (byte) 0x01 : (byte) 0x00);
		dest.writeByte(landscape ? (byte) 0x01 : (byte) 0x00);
		dest.writeByte(spread ? (byte) 0x01 : (byte) 0x00);
		dest.writeSerializable(coverUrl);
		dest.writeString(caption);
		dest.writeString(summary);
		dest.writeInt(sortOrder);
		dest.writeInt(minWidth);
		dest.writeInt(maxWidth);
		dest.writeFloat(scale);
		dest.writeInt(orientation);
		dest.writeString(resolution);
		dest.writeInt(height);
		dest.writeInt(width);
		dest.writeParcelable(portraitTower, flags);
		dest.writeParcelable(portraitDeck, flags);
		dest.writeParcelable(landscapeTower, flags);
		dest.writeParcelable(landscapeDeck, flags);

		// Each map is written as a presence byte followed by a Bundle only when the map is
		// non-null, so the reader can tell a null map from an empty one.
		Bundle b = null;
		if (blockMap != null) {
			Set<String> keys = blockMap.keySet();
			b = new Bundle(blockMap.size());
			for (String key : keys) {
				b.putParcelable(key, blockMap.get(key));
			}
		}
		dest.writeByte((b != null) ? (byte) 0x01 : (byte) 0x00);
		if (b != null) {
			dest.writeBundle(b);
		}

		b = null;
		if (secondaryBlockMap != null) {
			Set<String> keys = secondaryBlockMap.keySet();
			b = new Bundle(secondaryBlockMap.size());
			for (String key : keys) {
				b.putParcelable(key, secondaryBlockMap.get(key));
			}
		}
		dest.writeByte((b != null) ? (byte) 0x01 : (byte) 0x00);
		if (b != null) {
			dest.writeBundle(b);
		}
	}

	/**
	 * Used only by CREATOR; fields are filled in the order writeToParcel produced them.
	 */
	private Vertical(Parcel p) {
		readFromParcel(p);
	}

	private void readFromParcel(Parcel p) {
		label = p.readString();
		title = p.readString();
		category = p.readString();
		subtitle = p.readString();
		// Any byte above zero reads as true, matching the 1 or 0 written for each flag.
		locked = (p.readByte() > 0x00) ? true : false;
		hidden = (p.readByte() > 0x00) ? true : false;
		printable = (p.readByte() > 0x00) ? true : false;
		visible = (p.readByte() > 0x00) ? true : false;
		enabled = (p.readByte() > 0x00) ? true : false;
		landscape = (p.readByte() > 0x00) ? true : false;
		spread = (p.readByte() > 0x00) ? true : false;
		coverUrl = (URL) p.readSerializable();
		caption = p.readString();
		summary = p.readString();
		sortOrder = p.readInt();
		minWidth = p.readInt();
		maxWidth = p.readInt();
		scale = p.readFloat();
		orientation = p.readInt();
		resolution = p.readString();
		height = p.readInt();
		width = p.readInt();
		// Each nested parcelable is read with its own class's loader, so the unmarshalled objects
		// can be created as Tower or Deck.
		portraitTower = (Tower) p.readParcelable(Tower.class.getClassLoader());
		portraitDeck = (Deck) p.readParcelable(Deck.class.getClassLoader());
		landscapeTower = (Tower) p.readParcelable(Tower.class.getClassLoader());
		landscapeDeck = (Deck) p.readParcelable(Deck.class.getClassLoader());

		// A flag tells whether the map was written
		boolean mapAvailable = (p.readByte() > 0x00) ? true : false;
		if (mapAvailable) {
			blockMap = new HashMap<String, Block>();
			// The Bundle is read with Block's class loader so that its entries can be cast back to
			// Block. The map is rebuilt key by key, and a map written as empty comes back as an
			// empty, non-null map.
			Bundle b = p.readBundle(Block.class.getClassLoader());
			Set<String> keys = b.keySet();
			for (String key : keys) {
				blockMap.put(key, (Block) b.getParcelable(key));
			}
		}
		// The second flag byte and bundle must come after the first map's, mirroring the write
		// order for the secondary map.
		mapAvailable = (p.readByte() > 0x00) ? true : false;
		if (mapAvailable) {
			secondaryBlockMap = new HashMap<String, Block>();
			Bundle b = p.readBundle(Block.class.getClassLoader());
			Set<String> keys = b.keySet();
			for (String key : keys) {
				secondaryBlockMap.put(key, (Block) b.getParcelable(key));
			}
		}
	}

	/**
	 * Required by Parcelable; the platform uses it to rebuild instances and to allocate typed
	 * arrays.
	 */
	public static final Parcelable.Creator<Vertical> CREATOR = new Parcelable.Creator<Vertical>() {

		public Vertical createFromParcel(Parcel p) {
			return new Vertical(p);
		}

		public Vertical[] newArray(int size) {
			return new Vertical[size];
		}
	};
}
