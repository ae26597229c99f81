/*
 * Mutable record of one store product, keyed by SKU, holding title, description, price text and an
 * integer type; parseType maps store type strings to the type constants.
 */
package com.alvavex.svenbenny.billing;

import android.text.TextUtils;

public class ProductDetails {

    private String sku;
    private String title;
    private String description;
    private String price;
    private int type;

    public static final int TYPE_NONE = -1;
    public static final int TYPE_INAPP = 0;
    public static final int TYPE_SUBSCRIPTION = 1;

    /**
     * Case-insensitive: "INAPP" gives TYPE_INAPP and "subs" gives TYPE_SUBSCRIPTION; null, empty
     * or any other string gives TYPE_NONE.
     */
    public static int parseType(String requestedType) {
        int type = TYPE_NONE;

        if (!TextUtils.isEmpty(requestedType)) {
            if (requestedType.equalsIgnoreCase("inapp")) {
                type = TYPE_INAPP;
            } else if (requestedType.equalsIgnoreCase("subs")) {
                type = TYPE_SUBSCRIPTION;
            }
        }

        return type;
    }

    /**
     * Empty product with no SKU and TYPE_NONE, to be filled through the setters.
     */
    public ProductDetails() {
        this.sku = null;
        this.price = null;
        this.type = TYPE_NONE;
    }

    /**
     * A bare SKU is taken as an in-app product.
     */
    public ProductDetails(String sku) {
        this.sku = sku;
        this.price = null;
        this.type = TYPE_INAPP;
    }


    public ProductDetails(String sku, int type) {
        this.sku = sku;
        this.price = null;
        this.type = type;
    }

    /**
     * Title and description stay null in every constructor and are set only through setters.
     */
    public ProductDetails(String sku, int type, String price) {
        this.sku = sku;
        this.price = price;
        this.type = type;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public int getType() {
        return type;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * An unknown string sets TYPE_NONE rather than keeping the previous type.
     */
    public void setTypeFromString(String typeString) {
        setType(parseType(typeString));
    }

    @Override
    public String toString() {
        // Type prints as its number, for example 0 for in-app; title and description are left out.
        return ProductDetails.class.getSimpleName() + ": sku: " + sku + " price: " + price + " type: " + type;

    }
}
