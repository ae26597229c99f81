/*
 * Holds the product to preview plus a flag limiting the preview to that product; the two fields
 * default to null and false.
 */
package com.alvavex.svenbenny.whitelabelapplication.events;

import com.alvavex.svenbenny.whitelabelapplication.ProductInfo;

/**
 * Request to preview an issue
 */
public class IssuePreviewEvent {

    public ProductInfo mProduct = null;
    public boolean mOnlyThisProduct = false;
}
