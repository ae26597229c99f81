package com.alvavex.svenbenny.mibkit.model;

import android.content.Context;
import android.net.Uri;
import android.os.Parcelable;
import android.view.View;

/**
 * Generic block item. Blocks contain one or more block data items, which
 * are rendered by a view created by the item.
 * <p/>
 * Block items are meant to be subclassed for each block content type.
 *
 */
public abstract class AbstractBlockItem implements Parcelable {
    /** The URI of this item */
    protected Uri uri;

    /** Constructor */
    protected AbstractBlockItem() {
        this.uri = null;
    }

    /**
     * Returns the uri
     *
     * @return the item URI
     */
    public Uri getUri() {
        return this.uri;
    }

    /**
     * Sets the item URI
     *
     * @param uri the item URI to set
     */
    public void setUri(Uri uri) {
        this.uri = uri;
    }

    /**
     * Sets the caption; does nothing by default.
     *
     * @param caption the text of the caption
     */
    public void setCaption(String caption) {

    }

    /**
     * Returns an instance of a block content view.
     *
     * @param context context used to create the view
     * @return a new block item view
     */
    public abstract View createView(Context context);
}
