package com.alvavex.svenbenny.mibkit.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A block layout specification: size, anchor, padding, border, popup and
 * transition settings, together with the block items it holds.
 *
 */
public class Block implements Parcelable {
	
	/**
	 * Parcelable requires this public static field. createFromParcel and newArray only forward to
	 * the readBlock and newBlockArray helpers.
	 */
	public static final Parcelable.Creator<Block> CREATOR = new Parcelable.Creator<Block>() {
		public Block readBlock(Parcel parcel) {
			return new Block(parcel);
		}
		
		public Block[] newBlockArray(int size) {
			return new Block[size];
		}

		@Override
		public Block createFromParcel(Parcel source) {
			return readBlock(source);
		}

		@Override
		public Block[] newArray(int size) {
			return newBlockArray(size);
		}
	};

	/** Content constant: unspecified content */
	public static final int CONTENT_UNSPECIFIED = 0;
	/** Content constant: image content */
	public static final int CONTENT_IMAGE = 1;
	/** Content constant: media content */
	public static final int CONTENT_MEDIA = 2;
	/** Content constant: HTML content */
	public static final int CONTENT_HTML = 3;
	/** Content constant: popup block */
	public static final int CONTENT_POPUP = 4;
	/** Content constant: spacing element */
	public static final int CONTENT_SPACING = 5;
	/** Content constant: slideshow element */
	public static final int CONTENT_SLIDESHOW = 6;
	/** Content constant: image sequence element */
	public static final int CONTENT_IMAGE_SEQUENCE = 7;

	/** Vertical alignment constant: bottom (default) */
	public static final int VERTICAL_ALIGN_BOTTOM = 0;
	/** Vertical alignment constant: top */
	public static final int VERTICAL_ALIGN_TOP = 1;
	/** Vertical alignment constant: inner top */
	public static final int VERTICAL_ALIGN_INNER_TOP = 2;
	/** Vertical alignment constant: outer top */
	public static final int VERTICAL_ALIGN_OUTER_TOP = 3;

	/** Outer side constant: left */
	public static final int OUTER_SIDE_LEFT = 1;
	/** Outer side constant: outer-left */
	public static final int OUTER_SIDE_OUTER_LEFT = 2;
	/** Outer side constant: right */
	public static final int OUTER_SIDE_RIGHT = 3;
	/** Outer side constant: outer-right */
	public static final int OUTER_SIDE_OUTER_RIGHT = 4;
	/** Outer side constant: top */
	public static final int OUTER_SIDE_TOP = 5;
	/** Outer side constant: outer-top */
	public static final int OUTER_SIDE_OUTER_TOP = 6;
	/** Outer side constant: bottom */
	public static final int OUTER_SIDE_BOTTOM = 7;
	/** Outer side constant: outer-bottom */
	public static final int OUTER_SIDE_OUTER_BOTTOM = 8;

	/** Alignment constant: none (default) */
	public static final int ALIGN_NONE = 0;
	/** Alignment constant: left aligned */
	public static final int ALIGN_LEFT = 1;
	/** Alignment constant: right aligned */
	public static final int ALIGN_RIGHT = 2;
	/** Alignment constant: top aligned */
	public static final int ALIGN_TOP = 3;
	/** Alignment constant: bottom aligned */
	public static final int ALIGN_BOTTOM = 4;
	/** Alignment constant: center aligned */
	public static final int ALIGN_CENTER = 5;
	
	/** The optional popup ID of the block */
	private String popupId;
	
	/** The optional label of the block */
	private String label;
	
    /** Block margin. */
    private int margin;

    /** Block height. */
    private int height;

    /** Block width. */
    private int width;


    /** Anchor (alignment). */
    private int anchor;

    /** Padding on the left. */
    private int paddingLeft;

    /** Padding on the top. */
    private int paddingTop;

    /** Padding on the right. */
    private int paddingRight;

    /** Padding on the bottom. */
    private int paddingBottom;


    /** Click action associated with the block. */
    private int action;


    /** Horizontal pin (pin-to): an OUTER_SIDE_ value or ALIGN_NONE. */
    private int horizontalPin;

    /** Vertical pin (vpin-to): an OUTER_SIDE_ value or ALIGN_NONE. */
    private int verticalPin;

    /** The inner border margin. */
    private int innerMargin;

    /** The outer border margin. */
    private int outerMargin;


    /** Popup information. */
    private PopupInfo popup;

    /** Popup offset */
    private int popupOffset;
    
    /** Custom scale factor */
    private float scale;
    
    /** Whether the block is transparent */
    private boolean transparent;
    

    /** Content width */
    private int contentWidth;
    
    /** Content height */
    private int contentHeight;
    
    
    /** Left measured spacing */
    private int spacingLeft;
    
    /** Right measured spacing */
    private int spacingRight;
    
    /** Top measured spacing */
    private int spacingTop;
    
    /** Bottom measured spacing */
    private int spacingBottom;
    
    /** Outer measured spacing */
    private int spacingOuter;
    
    
    /** Horizontal offset of the block in its slide show, in pixels */
    private int slideshowOffsetX;

    /** Vertical offset of the block in its slide show, in pixels */
    private int slideshowOffsetY;
    
    
    /** The transition spec of this block */
    private TransitionSpec transition;


    /** The block items associated with this block */
    private ArrayList<AbstractBlockItem> items;

    /**
     * Translates a content type string into a content constant.
     *
     * @param contentType the content type string
     * @return the content constant
     */
    public static int parseContentType(String contentType) {
        // Null or unrecognised text gives CONTENT_UNSPECIFIED. The first four names ignore case,
        // but "spacer", "slideshow" and "imagesequence" must match exactly, so "Spacer" gives
        // CONTENT_UNSPECIFIED.
        int type = Block.CONTENT_UNSPECIFIED;

        if (contentType != null) {
            if (contentType.equalsIgnoreCase("image")) {
                type = Block.CONTENT_IMAGE;
            } else if (contentType.equalsIgnoreCase("media")) {
                type = Block.CONTENT_MEDIA;
            } else if (contentType.equalsIgnoreCase("html")) {
                type = Block.CONTENT_HTML;
            } else if (contentType.equalsIgnoreCase("popup")) {
                type = Block.CONTENT_POPUP;
            } else if (contentType.equals("spacer")) {
                type = Block.CONTENT_SPACING;
            } else if (contentType.equals("slideshow")) {
                type = Block.CONTENT_SLIDESHOW;
            } else if (contentType.equals("imagesequence")) {
                type = Block.CONTENT_IMAGE_SEQUENCE;
            }
        }

        return type;
    }

    /**
     * Returns the vertical alignment type of the given align. If no align
     * property was given, bottom alignment is returned.
     *
     * @param align a vertical align string constant
     * @return the vertical align constant
     */
    public static int parseVerticalAlign(String align) {
        // Null, "bottom" and any unrecognised value all give VERTICAL_ALIGN_BOTTOM, so a missing
        // value cannot be told apart from an explicit bottom.
        int outerAlign = Block.VERTICAL_ALIGN_BOTTOM;

        if (align != null) {
            if (align.equalsIgnoreCase("top")) {
                outerAlign = Block.VERTICAL_ALIGN_TOP;
            } else if (align.equalsIgnoreCase("inner-top")) {
                outerAlign = Block.VERTICAL_ALIGN_INNER_TOP;
            } else if (align.equalsIgnoreCase("outer-top")) {
                outerAlign = Block.VERTICAL_ALIGN_OUTER_TOP;
            }
        }

        return outerAlign;
    }

    /**
     * Returns the outer alignment side of the given alignment value. If no
     * alignment is given ALIGN_NONE is returned.
     *
     * @param align a side alignment string constant
     * @return the side alignment constant
     */
    public static int parseOuterSide(String align) {
        // Null or unknown text gives ALIGN_NONE (0), and the OUTER_SIDE_ values start at 1 so they
        // never collide with it. The numbers do overlap the ALIGN_ set: "top" gives 5 here but
        // ALIGN_TOP (3) in parseAlignment, and 1 means left in both. A stored int therefore only
        // makes sense together with the parser that produced it.
        int alignment = Block.ALIGN_NONE;

        if (align != null) {
            if (align.equalsIgnoreCase("left")) {
                alignment = OUTER_SIDE_LEFT;
            } else if (align.equalsIgnoreCase("outer-left")) {
                alignment = OUTER_SIDE_OUTER_LEFT;
            } else if (align.equalsIgnoreCase("right")) {
                alignment = OUTER_SIDE_RIGHT;
            } else if (align.equalsIgnoreCase("outer-right")) {
                alignment = OUTER_SIDE_OUTER_RIGHT;
            } else if (align.equalsIgnoreCase("top")) {
                alignment = OUTER_SIDE_TOP;
            } else if (align.equalsIgnoreCase("outer-top")) {
                alignment = OUTER_SIDE_OUTER_TOP;
            } else if (align.equalsIgnoreCase("bottom")) {
                alignment = OUTER_SIDE_BOTTOM;
            } else if (align.equalsIgnoreCase("outer-bottom")) {
                alignment = OUTER_SIDE_OUTER_BOTTOM;
            }
        }

        return alignment;
    }

    /**
     * Returns the alignment constant of the given alignment string.
     *
     * @param align an alignment string constant
     * @return the alignment constant
     */
    public static int parseAlignment(String align) {
        // Null or unknown text gives ALIGN_NONE. Matching ignores case, so "Center" gives
        // ALIGN_CENTER.
        int alignment = Block.ALIGN_NONE;

        if (align != null) {
            if (align.equalsIgnoreCase("left")) {
                alignment = Block.ALIGN_LEFT;
            } else if (align.equalsIgnoreCase("right")) {
                alignment = Block.ALIGN_RIGHT;
            } else if (align.equalsIgnoreCase("top")) {
                alignment = Block.ALIGN_TOP;
            } else if (align.equalsIgnoreCase("bottom")) {
                alignment = Block.ALIGN_BOTTOM;
            } else if (align.equalsIgnoreCase("center")) {
                alignment = Block.ALIGN_CENTER;
            }
        }

        return alignment;
    }

    /** Constructor */
    public Block() {
        // Fields not assigned here keep Java defaults: label null, scale 0.0f, transparent false,
        // and the content sizes and spacings zero.
        this.popupId = null;
        this.margin = 0;
        this.height = 0;
        this.width = 0;
        // -1 lies outside every ALIGN_ value (0 to 5), so an anchor that was never set stays
        // distinguishable from ALIGN_NONE.
        this.anchor = -1;
        this.paddingLeft = 0;
        this.paddingTop = 0;
        this.paddingRight = 0;
        this.paddingBottom = 0;
        this.action = 0;
        this.horizontalPin = 0;
        this.verticalPin = 0;
        this.innerMargin = 0;
        this.outerMargin = 0;
        this.popup = null;
        this.popupOffset = 0;
        this.slideshowOffsetX = 0;
        this.slideshowOffsetY = 0;
        this.transition = null;
        // Items start as an empty list rather than null, so callers can add through getItems
        // straight away.
        this.items = new ArrayList<AbstractBlockItem>();
    }

    /**
     * Constructor from a parcel.
     *
     * @param source the parcel source
     */
    private Block(Parcel source) {
        // The parcel path bypasses the public constructor, so the -1 anchor and the empty list are
        // not applied first. Every field, items included, comes only from the parcel.
        this.readFromParcel(source);
    }

    /**
     * Returns the optional popup ID of the block.
     *
     * @return the popup ID
     */
    public String getPopupId() {
        return this.popupId;
    }

    /**
     * Returns the popup key of the block, or null if the block has no popup info.
     *
     * @return the popup key
     */
    public String getPopupKey() {
        // Whether a key exists depends on popup, not on popupId. With a popup but no ID the key is
        // "pop:null"; with ID "p1" it is "pop:p1".
        if (this.popup == null) {
            return null;
        }

        return "pop:" + this.popupId;
    }

    /**
     * Sets the popup ID of the block.
     *
     * @param popupId the popup ID
     */
    public void setPopupId(String popupId) {
        this.popupId = popupId;
    }

    /**
     * Sets the margin of this block.
     *
     * @param margin the block margin
     */
    public void setMargin(int margin) {
        this.margin = margin;
    }

    /**
     * Returns the height of this block.
     *
     * @return the block height
     */
    public int getHeight() {
        return this.height;
    }

    /**
     * Sets the block height.
     *
     * @param height the new height of the block
     */
    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * Returns the width of the block.
     *
     * @return the block width
     */
    public int getWidth() {
        return this.width;
    }

    /**
     * Sets the block width.
     *
     * @param width the new width of the block
     */
    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * Returns the anchor value of this block.
     *
     * @return the block anchor value
     */
    public int getAnchor() {
        // Returns -1 when no anchor was set.
        return this.anchor;
    }

    /**
     * Sets the anchor value of this block.
     *
     * @param anchor the anchor of the block
     */
    public void setAnchor(int anchor) {
        this.anchor = anchor;
    }

    /**
     * Returns the left padding of the block.
     *
     * @return the left padding
     */
    public int getPaddingLeft() {
        return this.paddingLeft;
    }

    /**
     * Returns the top padding of the block.
     *
     * @return the top padding
     */
    public int getPaddingTop() {
        return this.paddingTop;
    }

    /**
     * Returns the right padding of the block.
     *
     * @return the right padding
     */
    public int getPaddingRight() {
        return this.paddingRight;
    }

    /**
     * Returns the bottom padding of the block.
     *
     * @return the bottom padding
     */
    public int getPaddingBottom() {
        return this.paddingBottom;
    }

    /**
     * Sets the left, top, right and bottom padding in one go, in the given
     * order.
     *
     * @param left the left padding
     * @param top the top padding
     * @param right the right padding
     * @param bottom the bottom padding
     */
    public void setPadding(int left, int top, int right, int bottom) {
        this.paddingLeft = left;
        this.paddingTop = top;
        this.paddingRight = right;
        this.paddingBottom = bottom;
    }

    /**
     * Returns the block action type.
     *
     * @return the action type
     */
    public int getAction() {
        return this.action;
    }

    /**
     * Sets the action type of the block.
     *
     * @param action the action type
     */
    public void setAction(int action) {
        this.action = action;
    }

    /**
     * Returns the horizontal pin of the block, zero by default.
     *
     * @return the horizontal pin
     */
    public int getHorizontalPin() {
        return this.horizontalPin;
    }

    /**
     * Sets the horizontal pin of the block.
     *
     * @param horizontalPin the horizontal pin
     */
    public void setHorizontalPin(int horizontalPin) {
        this.horizontalPin = horizontalPin;
    }

    /**
     * Returns the vertical pin of the block, zero by default.
     *
     * @return the vertical pin
     */
    public int getVerticalPin() {
        return this.verticalPin;
    }

    /**
     * Sets the vertical pin of the block.
     *
     * @param verticalPin the vertical pin
     */
    public void setVerticalPin(int verticalPin) {
        this.verticalPin = verticalPin;
    }

    /**
     * Sets the inner border margin.
     *
     * @param innerMargin the inner border margin
     */
    public void setInnerMargin(int innerMargin) {
        this.innerMargin = innerMargin;
    }

    /**
     * Sets the outer border margin.
     *
     * @param outerMargin the outer border margin
     */
    public void setOuterMargin(int outerMargin) {
        this.outerMargin = outerMargin;
    }

    /**
     * Returns the popup info of the block, or null if no popup was given.
     *
     * @return the optional popup info
     */
    public PopupInfo getPopup() {
        return this.popup;
    }

    /**
     * Sets the popup info of the block.
     *
     * @param popup the popup info
     */
    public void setPopup(PopupInfo popup) {
        this.popup = popup;
    }

    /**
     * Returns the popup offset of this block.
     *
     * @return the popup offset
     */
    public int getPopupOffset() {
        return this.popupOffset;
    }

    /**
     * Sets the popup offset of this block, zero by default.
     *
     * @param popupOffset the popup offset
     */
    public void setPopupOffset(int popupOffset) {
        this.popupOffset = popupOffset;
    }

    /**
     * Returns the list of block items associated with this block.
     *
     * @return a list of block data items
     */
    public ArrayList<AbstractBlockItem> getItems() {
        // This is the live list, not a copy. Changes to it show up in the block and in what
        // writeToParcel writes.
        return this.items;
    }

    /** Implemented for parcelable */
    @Override
    public int describeContents() {
        return 0;
    }

    /** Implemented for parcelable */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The write order here must match readFromParcel field for field. A field added, removed
        // or moved in one method and not the other shifts every later read.
        parcel.writeString(this.popupId);
        parcel.writeString(this.label);

        parcel.writeInt(this.margin);
        parcel.writeInt(this.height);
        parcel.writeInt(this.width);

        parcel.writeInt(this.anchor);

        parcel.writeInt(this.paddingLeft);
        parcel.writeInt(this.paddingTop);
        parcel.writeInt(this.paddingRight);
        parcel.writeInt(this.paddingBottom);

        parcel.writeInt(this.action);

        parcel.writeInt(this.horizontalPin);
        parcel.writeInt(this.verticalPin);

        parcel.writeInt(this.innerMargin);
        parcel.writeInt(this.outerMargin);

        // writeParcelable records null when there is no popup, and readParcelable then returns
        // null, so an absent popup survives the round trip.
        parcel.writeParcelable(this.popup, flags);
        parcel.writeInt(this.popupOffset);
        
        parcel.writeFloat(this.scale);
        // The boolean travels as a byte, 1 or 0; the reader treats any positive byte as true.
        parcel.writeByte(this.transparent ? (byte) 1 : (byte) 0);

        parcel.writeInt(this.contentWidth);
        parcel.writeInt(this.contentHeight);
        parcel.writeInt(this.spacingLeft);
        parcel.writeInt(this.spacingRight);
        parcel.writeInt(this.spacingTop);
        parcel.writeInt(this.spacingBottom);
        parcel.writeInt(this.spacingOuter);
        parcel.writeInt(this.slideshowOffsetX);
        parcel.writeInt(this.slideshowOffsetY);
        
        
        // A presence byte precedes the transition. Only easing, type and name are written, in that
        // order, and the reader rebuilds a fresh TransitionSpec from those three values.
        if (this.transition != null) {
            parcel.writeByte((byte) 1);
            parcel.writeInt(this.transition.getEasing());
            parcel.writeInt(this.transition.getType());
            parcel.writeString(this.transition.getName());
            
        } else {
            parcel.writeByte((byte) 0);
        }

        // writeList writes each item by value, so every item must be of a type Parcel can write;
        // otherwise writing throws at runtime.
        parcel.writeList(this.items);
    }

    /**
     * Initializes this block object from the given android parcel.
     *
     * @param source the passed in parcel
     */
    private void readFromParcel(Parcel source) {
    	this.popupId = source.readString();
        this.label = source.readString();
        this.margin = source.readInt();
        this.height = source.readInt();
        this.width = source.readInt();
        this.anchor = source.readInt();
        this.paddingLeft = source.readInt();
        this.paddingTop = source.readInt();
        this.paddingRight = source.readInt();
        this.paddingBottom = source.readInt();
        this.action = source.readInt();
        this.horizontalPin = source.readInt();
        this.verticalPin = source.readInt();
        this.innerMargin = source.readInt();
        this.outerMargin = source.readInt();
        // PopupInfo's class loader is passed so the parcelled popup class can be resolved when
        // unmarshalling.
        this.popup = source.readParcelable(PopupInfo.class.getClassLoader());
        this.popupOffset = source.readInt();
        this.scale = source.readFloat();
        this.transparent = (source.readByte() > 0);
        this.contentWidth = source.readInt();
        this.contentHeight = source.readInt();
        this.spacingLeft = source.readInt();
        this.spacingRight = source.readInt();
        this.spacingTop = source.readInt();
        this.spacingBottom = source.readInt();
        this.spacingOuter = source.readInt();
        this.slideshowOffsetX = source.readInt();
        this.slideshowOffsetY = source.readInt();
        
        // When the flag byte is 0, nothing more is read for the transition and the field keeps its
        // null default.
        boolean hasTransition = (source.readByte() > 0);
        if (hasTransition) {
            this.transition = new TransitionSpec();
            this.transition.setEasing(source.readInt());
            this.transition.setType(source.readInt());
            this.transition.setName(source.readString());
        }

        // The list comes back through AbstractBlockItem's class loader, so item classes must be
        // loadable from it.
        this.items = source.readArrayList(AbstractBlockItem.class.getClassLoader());

    }
    
    /**
     * Sets the custom scale factor
     * 
     * @param scale the custom scale factor
     */
    public void setScale(float scale) {
        this.scale = scale;
    }
    
    /**
     * Returns the custom scale factor
     * 
     * @return the custom scale
     */
    public float getScale() {
        // A block never given a scale returns 0.0f here, not 1.0f.
        return this.scale;
    }
    
    /**
     * Marks the block transparent
     * 
     */
    public void setTransparent(boolean transparent) {
        this.transparent = transparent;
    }
    
    /**
     * Updates the content width calculated during layout.
     * 
     * @param contentWidth the content width in pixels
     */
    public void setContentWidth(int contentWidth) {
        this.contentWidth = contentWidth;
    }
    
    /**
     * Returns the content width, or zero if not measured.
     * 
     * @return the content width in pixels
     */
    public int getContentWidth() {
        return this.contentWidth;
    }
    
    /**
     * Updates the content height calculated during layout.
     * 
     * @param contentHeight the content height in pixels
     */
    public void setContentHeight(int contentHeight) {
        this.contentHeight = contentHeight;
    }
    
    /**
     * Returns the content height, or zero if not measured.
     * 
     * @return the content height in pixels
     */
    public int getContentHeight() {
        return this.contentHeight;
    }
    
    /**
     * Updates the spacing left in pixels.
     * 
     * @param spacingLeft the spacing in pixels
     */
    public void setSpacingLeft(int spacingLeft) {
        this.spacingLeft = spacingLeft;
    }
    
    /**
     * Returns the spacing on the left, or zero if not measured.
     * 
     * @return the left spacing in pixels
     */
    public int getSpacingLeft() {
        return this.spacingLeft;
    }
    
    /**
     * Updates the spacing right in pixels.
     * 
     * @param spacingRight the spacing in pixels
     */
    public void setSpacingRight(int spacingRight) {
        this.spacingRight = spacingRight;
    }
    
    /**
     * Returns the spacing on the right, or zero if not measured.
     * 
     * @return the right spacing in pixels
     */
    public int getSpacingRight() {
        return this.spacingRight;
    }
    
    /**
     * Updates the spacing top in pixels.
     * 
     * @param spacingTop the spacing in pixels
     */
    public void setSpacingTop(int spacingTop) {
        this.spacingTop = spacingTop;
    }
    
    /**
     * Returns the spacing on the top, or zero if not measured.
     * 
     * @return the top spacing in pixels
     */
    public int getSpacingTop() {
        return this.spacingTop;
    }
    
    /**
     * Updates the spacing bottom in pixels.
     * 
     * @param spacingBottom the spacing in pixels
     */
    public void setSpacingBottom(int spacingBottom) {
        this.spacingBottom = spacingBottom;
    }
    
    /**
     * Returns the spacing on the bottom, or zero if not measured.
     * 
     * @return the bottom spacing in pixels
     */
    public int getSpacingBottom() {
        return this.spacingBottom;
    }
    
    /**
     * Returns the spacing outer in pixels
     *
     * @return the outer spacing in pixels
     */
    public int getSpacingOuter() {
        return this.spacingOuter;
    }
    
    /**
     * Updates the spacing outer pixels.
     * 
     * @param spacingOuter the outer spacing in pixels
     */
    public void setSpacingOuter(int spacingOuter) {
        this.spacingOuter = spacingOuter;
    }
    
    
    /**
     * Returns the transition spec
     * 
     * @return the transition spec or null
     */
    public TransitionSpec getTransition() {
        return this.transition;
    }
    
    /**
     * Configures a transition on this block.
     *
     * @param transition the transition spec
     */
    public void setTransition(TransitionSpec transition) {
        this.transition = transition;
    }
    
    /**
     * Returns true if the contents of the block is overflowing taking into account padding
     * 
     * @return true if overflowing or oversized
     */
    public boolean isOverflowing() {
        // Available space is the size minus both paddings. For example, width 100 with paddingLeft
        // 10 and paddingRight 10 leaves 80, so contentWidth 81 overflows and 80 does not. When the
        // paddings exceed the size the space is negative, and any non-negative content counts as
        // overflowing. With every field at its default the result is false.
        if (this.contentWidth > (this.width - (this.paddingLeft + this.paddingRight))) {
            return true;
        }
        
        // The same test applies to height with top and bottom padding. Width is checked first, but
        // either alone makes the result true.
        if (this.contentHeight > (this.height - (this.paddingTop + this.paddingBottom))) {
            return true;
        }
        
        return false;
    }
    
    /**
     * Returns true if block has a transition.
     * 
     * @return true if block has a transition
     */
    public boolean hasTransition() {
        return (this.transition != null);
    }

    /**
     * Returns true if this block has a click action.
     *
     * @return true if block has an action
     */
    public boolean hasAction() {
        // Any non-zero action counts, including negative values; 0, the constructor default, means
        // no action.
        return (this.action != 0);
    }
    
    /**
     * Sets the horizontal offset of this block in its slide show, in pixels.
     * 
     * @param slideshowOffsetX the amount of pixels to adjust
     */
    public void setSlideshowOffsetX(int slideshowOffsetX) {
        this.slideshowOffsetX = slideshowOffsetX;
    }
    
    /**
     * Returns the horizontal offset in its slide show, in pixels
     * 
     * @return the horizontal offset or zero
     */
    public int getSlideshowOffsetX() {
        return this.slideshowOffsetX;
    }
    
    /**
     * Sets the vertical offset of this block in its slide show, in pixels.
     * 
     * @param slideshowOffsetY the amount of pixels to adjust
     */
    public void setSlideshowOffsetY(int slideshowOffsetY) {
        this.slideshowOffsetY = slideshowOffsetY;
    }
    
    /**
     * Returns the vertical offset in its slide show, in pixels
     * 
     * @return the vertical offset or zero
     */
    public int getSlideshowOffsetY() {
        return this.slideshowOffsetY;
    }

    /**
     * Label is not set by the constructor, so it is null until setLabel or a parcel provides one.
     */
    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

}
