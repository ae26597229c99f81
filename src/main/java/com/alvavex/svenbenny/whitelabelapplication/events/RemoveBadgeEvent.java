package com.alvavex.svenbenny.whitelabelapplication.events;

import com.alvavex.svenbenny.whitelabelapplication.ProductInfo;

/**
 * Triggers the badge removal for a product
 */
public class RemoveBadgeEvent {
    public ProductInfo product;
}
