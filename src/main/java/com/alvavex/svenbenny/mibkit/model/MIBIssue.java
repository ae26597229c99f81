package com.alvavex.svenbenny.mibkit.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.alvavex.svenbenny.mibkit.utils.Logger;
import com.alvavex.svenbenny.mibkit.utils.MibUtils;
import com.alvavex.svenbenny.mibkit.utils.PlaylistItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({ "WeakerAccess", "unused" })
public final class MIBIssue implements Parcelable {

    /**
     * Enum describing the navigation types.
     * <p>
     * Possible values:
     * <ul>
     * <li><strong>Default</strong> - Default navigation is used.</li>
     * <li><strong>Manual</strong> - Manual navigation is used.</li>
     * </ul>
     */
    public enum NavigationType {
        /**
         * Denotes the default navigation type.
         */
        Default,

        /**
         * Denotes the manual navigation type.
         */
        Manual,

        /**
         * Denotes the links navigation type.
         */
        Links,

        /**
         * Denotes the links navigation type without chrome.
         */
        LinksNoChrome,

        /**
         * Denotes the links scrubber navigation type.
         */
        LinksScrubber
    }

    private String brand;
    private String directory;
    private String issueGUID;
    private String longDescription;
    private String shortDescription;
    private String version;
    private String device;
    private String title;
    private String description;
    private String slug;
    private String baseAssetsUrl;
    private String releasedAt;
    private ArrayList<VerticalListElement> overlays;
    private int orientation;
    private boolean longPressOnly;
    private boolean issueNavigationIndicatorsDisabled;
    private boolean deckViewSlideIndicatorsDisabled;
    private int tocWidth;
    private int tocHeight;
    private int issueHeight = 1024;
    private int issueWidth = 768;
    private String sourceUrl;
    private ArrayList<VerticalListElement> verticals;
    private ArrayList<Float> scales;

    private NavigationType navigationType;

    private boolean autoAdvance = false;

    private VerticalListElement coverElement;

    private float scale;

    private boolean locked = false;

    private ArrayList<PlaylistItem> playlistItems;

    private int flags;

    private boolean visible = true;

    /**
     * Gets the brand
     *
     * @return the brand
     */
    public String getBrand() {
        return brand;
    }

    /**
     * Sets the brand.
     *
     * @param brand the brand to set
     */
    public void setBrand(final String brand) {
        this.brand = brand;
    }

    /**
     * Gets the GUID.
     *
     * @return the mIssueGUID
     */
    public String getIssueGUID() {
        return issueGUID;
    }

    /**
     * Sets the GUID.
     *
     * @param issueGUID the GUID to set
     */
    public void setIssueGUID(final String issueGUID) {
        this.issueGUID = issueGUID;
    }

    /**
     * Sets the short description.
     *
     * @param shortDescription the short description to set
     */
    public void setShortDescription(final String shortDescription) {
        this.shortDescription = shortDescription;
    }

    /**
     * Gets the version.
     *
     * @return the version
     */
    public String getVersion() {
        return version;
    }

    /**
     * Sets the version.
     *
     * @param version the version to set
     */
    public void setVersion(final String version) {
        this.version = version;
    }

    /**
     * Gets the device.
     *
     * @return the device
     */
    public String getDevice() {
        return device;
    }

    /**
     * Sets the device.
     *
     * @param device   the device to set
     * @param metrics  display metrics of the provided device
     */
    public void setDevice(final String device, final DisplayMetrics metrics) {
        this.device = device;

        if (this.device != null && this.device.length() > 0) {
            Logger.debug("Issue", "device: " + this.device);
            final TextUtils.StringSplitter splitter = new TextUtils.SimpleStringSplitter('_');
            // the second '_'-separated segment holds the dimensions as <height>x<width>
            splitter.setString(this.device);

            int count = 0;
            for (final String s : splitter) {
                switch (count) {
                    case 1:
                        final String[] dimArray = s.split("x");
                        issueHeight = Integer.valueOf(dimArray[0]);
                        issueWidth = Integer.valueOf(dimArray[1]);
                        break;
                    default:
                        break;
                }

                count++;
            }
        } else {
            // defaults
            issueHeight = 1024;
            issueWidth = 768;
        }
    }

    /**
     * Sets the description.
     *
     * @param description the description to set
     */
    public void setDescription(final String description) {
        this.description = description;
    }

    /**
     * Gets the date released at.
     *
     * @return the date released at
     */
    public String getReleasedAt() {
        return releasedAt;
    }

    /**
     * Gets the orientation of the issue.
     *
     * @return the orientation of the issue.
     */
    public int getOrientation() {
        return orientation;
    }

    /**
     * Sets the orientation of the issue.
     *
     * @param orientation the orientation of the issue.
     */
    public void setOrientation(final int orientation) {
        this.orientation = orientation;
    }

    /**
     * Gets a value indicating whether elements with an onInteraction setting of "touch"
     * should be converted to respond only to long presses.
     *
     * @return a boolean indicating whether Touch-only onInteraction settings should be converted to Longpress.
     */
    public boolean isLongPressOnly() {
        return longPressOnly;
    }

    /**
     * Sets a value indicating whether elements with an onInteraction setting of "touch"
     * should be converted to respond only to long presses.
     *
     * @param longPressOnly a boolean indicating whether Touch-only onInteraction settings should be converted to Longpress.
     */
    public void setLongPressOnly(final boolean longPressOnly) {
        this.longPressOnly = longPressOnly;
    }

    /**
     * Gets a value indicating whether issue navigation indicators are disabled.
     *
     * @return a boolean value indicating whether issue navigation indicators are disabled.
     */
    public boolean isIssueNavigationIndicatorsDisabled() {
        return issueNavigationIndicatorsDisabled;
    }

    /**
     * Sets a value indicating whether issue navigation indicators are disabled.
     *
     * @param issueNavigationIndicatorsDisabled a boolean value indicating whether issue navigation indicators are disabled.
     */
    public void setIssueNavigationIndicatorsDisabled(boolean issueNavigationIndicatorsDisabled) {
        this.issueNavigationIndicatorsDisabled = issueNavigationIndicatorsDisabled;
    }

    /**
     * Gets a value indicating whether deck view slide indicators are disabled.
     *
     * @return a boolean value indicating whether deck view slide indicators are disabled.
     */
    public boolean isDeckViewSlideIndicatorsDisabled() {
        return deckViewSlideIndicatorsDisabled;
    }

    /**
     * Sets a value indicating whether deck view slide indicators are disabled.
     *
     * @param deckViewSlideIndicatorsDisabled a boolean value indicating whether deck view slide indicators are disabled.
     */
    public void setDeckViewSlideIndicatorsDisabled(boolean deckViewSlideIndicatorsDisabled) {
        this.deckViewSlideIndicatorsDisabled = deckViewSlideIndicatorsDisabled;
    }

    /**
     * Gets the width of the table of content.
     *
     * @return the width of the table of content
     */
    public int getTocWidth() {
        return tocWidth;
    }

    /**
     * Sets the width of the table of content
     *
     * @param tocWidth the width to set
     */
    public void setTocWidth(final int tocWidth) {
        this.tocWidth = tocWidth;
    }

    /**
     * Gets the height of the table of content.
     *
     * @return the height of the table of content
     */
    public int getTocHeight() {
        return tocHeight;
    }

    /**
     * Sets the height of the table of content
     *
     * @param tocHeight the height to set
     */
    public void setTocHeight(final int tocHeight) {
        this.tocHeight = tocHeight;
    }

    /**
     * Gets the issue height.
     * <p/>
     * Defaults to 1024
     *
     * @return the issue height
     */
    public int getIssueHeight() {
        return issueHeight;
    }

    /**
     * Gets the issue width.
     * <p/>
     * Defaults to 768
     *
     * @return the issue width
     */
    public int getIssueWidth() {
        return issueWidth;
    }

    /**
     * Gets the verticals.
     *
     * @return the verticals
     */
    public ArrayList<VerticalListElement> getVerticals() {
        return verticals;
    }

    /**
     * Gets the content of the vertical with the specified name.
     *
     * @param verticalName the name of the vertical
     * @return the content of the vertical with the specified name or null if no vertical found for given name.
     */
    public String findVerticalContent(final String verticalName) {
        for (final VerticalListElement v : verticals) {
            if (v.getName().equals(verticalName)) {
                return v.getContent();
            }
        }

        return null;
    }

    /**
     * Gets the list of available scales for the issue.
     *
     * @return the list of available scales for the issue
     */
    public ArrayList<Float> getScales() {
        return scales;
    }

    @SuppressWarnings("HardCodedStringLiteral")
    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("Issue [mBrand=").append(brand) //$NON-NLS-1$
                .append(", mDirectory=").append(directory) //$NON-NLS-1$
                .append(", mIssueGUID=").append(issueGUID) //$NON-NLS-1$
                .append(", mIssueLongDescription=").append(longDescription) //$NON-NLS-1$
                .append(", mIssueShortDescription=").append(shortDescription) //$NON-NLS-1$
                .append(", mVersion=").append(version) //$NON-NLS-1$
                .append(", mDevice=").append(device).append(", mTitle=") //$NON-NLS-1$ //$NON-NLS-2$
                .append(title).append(", mDescription=") //$NON-NLS-1$
                .append(description).append(", mSlug=") //$NON-NLS-1$
                .append(slug).append(", mBaseAssetsUrl=") //$NON-NLS-1$
                .append(baseAssetsUrl).append(", mReleasedAt=") //$NON-NLS-1$
                .append(releasedAt).append(", mOrientation=") //$NON-NLS-1$
                .append(orientation).append(", mLongPressOnly=") //$NON-NLS-1$
                .append(longPressOnly).append(", mIssueNavigationIndicatorsDisabled=") //$NON-NLS-1$
                .append(issueNavigationIndicatorsDisabled).append(", mDeckViewSlideIndicatorsDisabled=") //$NON-NLS-1$
                .append(deckViewSlideIndicatorsDisabled).append(", mTocWidth=") //$NON-NLS-1$
                .append(tocWidth).append(", mTocHeight=") //$NON-NLS-1$
                .append(tocHeight).append(", mIssueHeight=") //$NON-NLS-1$
                .append(issueHeight).append(", mIssueWidth=") //$NON-NLS-1$
                .append(issueWidth).append(", mOverlays=") //$NON-NLS-1$
                .append(overlays).append(", mVerticals=") //$NON-NLS-1$
                .append(verticals).append("]"); //$NON-NLS-1$

        return builder.toString();
    }

    /**
     * Gets the source url of the issue.
     *
     * @return the source url of the issue
     */
    public String getSourceUrl() {
        return sourceUrl;
    }

    /**
     * Gets the overlays.
     *
     * @return a collection of contained overlays.
     */
    public ArrayList<VerticalListElement> getOverlays() {
        return overlays;
    }

    /**
     * Sets the navigation type of this issue.
     *
     * @param navigationType the navigation type of this issue.
     */
    public void setNavigationType(final NavigationType navigationType) {
        this.navigationType = navigationType;
    }

    /**
     * Gets the navigation type of this issue.
     *
     * @return the navigation type of this issue.
     */
    public NavigationType getNavigationType() {
        return this.navigationType;
    }

    /**
     * Determines a value indicating whether this issue should auto advance the horizontal pager.
     *
     * @param autoAdvance a boolean indicating whether the horizontal pager should auto advance
     */
    public void setAutoAdvance(final boolean autoAdvance) {
        this.autoAdvance = autoAdvance;
    }

    /**
     * Gets a value indicating whether this issue should auto advance the horizontal pager.
     *
     * @return a boolean indicating whether the horizontal pager should auto advance
     */
    public boolean isAutoAdvance() {
        return this.autoAdvance;
    }

    /**
     * Sets the scale.
     *
     * @param scale the scale.
     */
    public void setScale(final float scale) {
        this.scale = scale;
    }

    /**
     * Gets the scale.
     *
     * @return the scale
     */
    public float getScale() {
        return this.scale;
    }

    /**
     * Adds a flag to the issue.
     * Flags are or-ed together, existing flags of this issue are being retained.
     *
     * @param flag the flag to add
     * @return the combined flags
     */
    public int addFlags(final int flag) {
        this.flags |= flag;
        return this.flags;
    }

    /**
     * Checks if this issue has the specified flag set.
     *
     * @param flag the flag to check for
     * @return a boolean indicating whether the flag is set.
     */
    public boolean hasFlag(final int flag) {
        return (this.flags & flag) != 0;
    }

    /**
     * Sets the cover vertical element.
     *
     * @param coverElement the cover element
     */
    public void setCoverElement(final VerticalListElement coverElement) {
        this.coverElement = coverElement;
    }

    /**
     * Gets the cover vertical element.
     *
     * @return the cover vertical element or null
     */
    public VerticalListElement getCoverElement() {
        return coverElement;
    }

    /**
     * Determines whether this issue has a cover element.
     *
     * @return a boolean indicating whether this issue has a cover element.
     */
    public boolean hasCoverElement() {
        return this.coverElement != null;
    }

    /**
     * Sets the locked state of the issue.
     *
     * @param locked a boolean indicating whether this issue is locked.
     */
    public void setLocked(final boolean locked) {
        this.locked = locked;
    }

    /**
     * Gets a value indicating whether this issue is locked.
     *
     * @return a boolean indicating whether this issue is locked.
     */
    public boolean isLocked() {
        return this.locked;
    }

    /**
     * Checks if there are any playlist items.
     *
     * @return a boolean determining if there are playlist items.
     */
    public boolean hasPlaylistItems() {
        return !this.playlistItems.isEmpty();
    }

    /**
     * Add a playlist item.
     *
     * @param item the item to add
     */
    public void addPlaylistItem(final PlaylistItem item) {
        this.playlistItems.add(item);
    }

    /**
     * Gets an immutable list of playlist items.
     * @return an immutable list of playlist items.
     */
    public List<PlaylistItem> getPlaylistItems() {
        return Collections.unmodifiableList(this.playlistItems);
    }

    /**
     * Initializes a new instance of the {@link MIBIssue} class.
     *
     * @param issueSource the issue source
     */
    public MIBIssue(final String issueSource) {
        this.sourceUrl = issueSource;
        this.verticals = new ArrayList<VerticalListElement>();
        this.overlays = new ArrayList<VerticalListElement>();
        this.scales = new ArrayList<Float>();
        this.playlistItems = new ArrayList<PlaylistItem>();
    }

    /**
     * Determines the visibility of the issue.
     *
     * @return a boolean value denoting the visibility of the issue.
     */
    public boolean isVisible() {
        return this.visible;
    }

    /**
     * Sets the visibility of the issue.
     *
     * @param visible the visibility to set
     */
    public void setVisible(final boolean visible) {
        this.visible = visible;
    }

    private MIBIssue(final Parcel parcel) {
        this.readFromParcel(parcel);
    }

    /**
     * Parses a navigation type.
     *
     * @param navigationType the navigation type to parse.
     * @return the enum value or <code>null</code> if no match is found.
     */
    public static NavigationType parseNavigationType(final String navigationType) {
        if (navigationType != null) {
            if (navigationType.equalsIgnoreCase("default")) {
                return NavigationType.Default;
            } else if (navigationType.equalsIgnoreCase("manual")) {
                return NavigationType.Manual;
            } else if (navigationType.equalsIgnoreCase("links")) {
                return NavigationType.Links;
            } else if (navigationType.equalsIgnoreCase("links-no-chrome")) {
                return NavigationType.LinksNoChrome;
            } else if(navigationType.equalsIgnoreCase("links_scrubber")){
                return NavigationType.LinksScrubber;
            }
        }

        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.brand);
        dest.writeString(this.directory);
        dest.writeString(this.issueGUID);
        dest.writeString(this.longDescription);
        dest.writeString(this.shortDescription);
        dest.writeString(this.version);
        dest.writeString(this.device);
        dest.writeString(this.title);
        dest.writeString(this.description);
        dest.writeString(this.slug);
        dest.writeString(this.baseAssetsUrl);
        dest.writeString(this.releasedAt);
        dest.writeInt(this.orientation);
        dest.writeString(this.sourceUrl);

        dest.writeByte((byte) (this.longPressOnly ? 1 : 0));
        dest.writeByte((byte) (this.issueNavigationIndicatorsDisabled ? 1 : 0));
        dest.writeByte((byte) (this.deckViewSlideIndicatorsDisabled ? 1 : 0));
        dest.writeInt(this.tocWidth);
        dest.writeInt(this.tocHeight);
        dest.writeInt(this.issueHeight);
        dest.writeInt(this.issueWidth);
        dest.writeList(this.verticals);
        dest.writeList(this.scales);
        dest.writeList(this.overlays);
        MibUtils.writeEnum(this.navigationType, dest);
        dest.writeByte((byte) (this.autoAdvance ? 1 : 0));
        dest.writeFloat(this.scale);
        dest.writeParcelable(this.coverElement, flags);
        dest.writeByte((byte) (this.locked ? 1 : 0));
        dest.writeByte((byte) (this.visible ? 1 : 0));
        dest.writeList(this.playlistItems);
        dest.writeInt(this.flags);
    }

    private void readFromParcel(final Parcel parcel) {
        this.brand = parcel.readString();
        this.directory = parcel.readString();
        this.issueGUID = parcel.readString();
        this.longDescription = parcel.readString();
        this.shortDescription = parcel.readString();
        this.version = parcel.readString();
        this.device = parcel.readString();
        this.title = parcel.readString();
        this.description = parcel.readString();
        this.slug = parcel.readString();
        this.baseAssetsUrl = parcel.readString();
        this.releasedAt = parcel.readString();
        this.orientation = parcel.readInt();
        this.sourceUrl = parcel.readString();
        this.longPressOnly = parcel.readByte() > 0;
        this.issueNavigationIndicatorsDisabled = parcel.readByte() > 0;
        this.deckViewSlideIndicatorsDisabled = parcel.readByte() > 0;
        this.tocWidth = parcel.readInt();
        this.tocHeight = parcel.readInt();
        this.issueHeight = parcel.readInt();
        this.issueWidth = parcel.readInt();
        this.verticals = parcel.readArrayList(VerticalListElement.class.getClassLoader());
        this.scales = parcel.readArrayList(Float.class.getClassLoader());
        this.overlays = parcel.readArrayList(VerticalListElement.class.getClassLoader());

        final boolean hasNavType = parcel.readByte() > 0;

        if (hasNavType) {
            this.navigationType = NavigationType.valueOf(parcel.readString());
        }

        this.autoAdvance = parcel.readByte() > 0;
        this.scale = parcel.readFloat();
        this.coverElement = parcel.readParcelable(VerticalListElement.class.getClassLoader());
        this.locked = parcel.readByte() > 0;
        this.visible = parcel.readByte() > 0;
        this.playlistItems = parcel.readArrayList(PlaylistItem.class.getClassLoader());
        this.flags = parcel.readInt();
    }

    @SuppressWarnings("unchecked")
    public static final Creator<MIBIssue> CREATOR = new Creator() {

        @Override
        public MIBIssue createFromParcel(Parcel source) {
            return new MIBIssue(source);
        }

        @Override
        public MIBIssue[] newArray(int size) {
            return new MIBIssue[size];
        }

    };

    @Override
    public boolean equals(Object aThat) {
        if (this == aThat) {
            return true;
        }
        if (aThat == null || getClass() != aThat.getClass()) {
            return false;
        }

        MIBIssue that = (MIBIssue) aThat;

        return this.visible == that.visible
                && this.locked == that.locked
                && Float.compare(that.scale, scale) == 0
                && this.flags == that.flags
                && this.issueHeight == that.issueHeight
                && this.issueWidth == that.issueWidth
                && this.autoAdvance == that.autoAdvance
                && this.longPressOnly == that.longPressOnly
                && this.issueNavigationIndicatorsDisabled == that.issueNavigationIndicatorsDisabled
                && this.deckViewSlideIndicatorsDisabled == that.deckViewSlideIndicatorsDisabled
                && this.tocHeight == that.tocHeight
                && this.tocWidth == that.tocWidth
                && (this.baseAssetsUrl != null ? this.baseAssetsUrl.equals(that.baseAssetsUrl) : that.baseAssetsUrl == null)
                && (this.brand != null ? this.brand.equals(that.brand) : that.brand == null)
                && (this.description != null ? this.description.equals(that.description) : that.description == null)
                && (this.device != null ? this.device.equals(that.device) : that.device == null)
                && (this.directory != null ? this.directory.equals(that.directory) : that.directory == null)
                && (this.issueGUID != null ? this.issueGUID.equals(that.issueGUID) : that.issueGUID == null)
                && (this.longDescription != null ? this.longDescription.equals(that.longDescription) : that.longDescription == null)
                && (this.shortDescription != null ? this.shortDescription.equals(that.shortDescription) : that.shortDescription == null)
                && (this.sourceUrl != null ? this.sourceUrl.equals(that.sourceUrl) : that.sourceUrl == null)
                && this.navigationType == that.navigationType
                && this.orientation == that.orientation
                && (this.overlays != null ? this.overlays.equals(that.overlays) : that.overlays == null)
                && (this.playlistItems != null ? this.playlistItems.equals(that.playlistItems) : that.playlistItems == null)
                && (this.releasedAt != null ? this.releasedAt.equals(that.releasedAt) : that.releasedAt == null)
                && (this.slug != null ? this.slug.equals(that.slug) : that.slug == null)
                && (this.coverElement != null ? this.coverElement.equals(that.coverElement) : that.coverElement == null)
                && (this.title != null ? this.title.equals(that.title) : that.title == null)
                && (this.version != null ? this.version.equals(that.version) : that.version == null)
                && (this.scales != null ? this.scales.equals(that.scales) : that.scales == null)
                && (this.verticals != null ? this.verticals.equals(that.verticals) : that.verticals == null);
    }

    @Override
    public int hashCode() {
        int result = this.flags;
        result = 31 * result + (this.brand != null ? this.brand.hashCode() : 0);
        result = 31 * result + (this.directory != null ? this.directory.hashCode() : 0);
        result = 31 * result + (this.issueGUID != null ? this.issueGUID.hashCode() : 0);
        result = 31 * result + (this.longDescription != null ? this.longDescription.hashCode() : 0);
        result = 31 * result + (this.shortDescription != null ? this.shortDescription.hashCode() : 0);
        result = 31 * result + (this.version != null ? this.version.hashCode() : 0);
        result = 31 * result + (this.device != null ? this.device.hashCode() : 0);
        result = 31 * result + (this.title != null ? this.title.hashCode() : 0);
        result = 31 * result + (this.description != null ? this.description.hashCode() : 0);
        result = 31 * result + (this.slug != null ? this.slug.hashCode() : 0);
        result = 31 * result + (this.baseAssetsUrl != null ? this.baseAssetsUrl.hashCode() : 0);
        result = 31 * result + (this.releasedAt != null ? this.releasedAt.hashCode() : 0);
        result = 31 * result + this.orientation;
        result = 31 * result + (this.longPressOnly ? 1 : 0);
        result = 31 * result + (this.issueNavigationIndicatorsDisabled ? 1 : 0);
        result = 31 * result + (this.deckViewSlideIndicatorsDisabled ? 1 : 0);
        result = 31 * result + this.tocWidth;
        result = 31 * result + this.tocHeight;
        result = 31 * result + this.issueHeight;
        result = 31 * result + this.issueWidth;
        result = 31 * result + (this.verticals != null ? this.verticals.hashCode() : 0);
        result = 31 * result + (this.scales != null ? this.scales.hashCode() : 0);
        result = 31 * result + (this.overlays != null ? this.overlays.hashCode() : 0);
        result = 31 * result + (this.navigationType != null ? this.navigationType.hashCode() : 0);
        result = 31 * result + (this.autoAdvance ? 1 : 0);
        result = 31 * result + (this.sourceUrl != null ? this.sourceUrl.hashCode() : 0);
        result = 31 * result + (this.scale != +0.0f ? Float.floatToIntBits(this.scale) : 0);
        result = 31 * result + (this.coverElement != null ? this.coverElement.hashCode() : 0);
        result = 31 * result + (this.locked ? 1 : 0);
        result = 31 * result + (this.visible ? 1 : 0);
        result = 31 * result + (this.playlistItems != null ? this.playlistItems.hashCode() : 0);
        return result;
    }

}
