// Stand-in for Amazon's In-App Purchasing API (com.amazon.device.iap.model), which no registry serves.
package com.amazon.device.iap.model;

public final class Product {

    private final ProductType productType;
    private final String price;

    public Product(ProductType productType, String price) {
        this.productType = productType;
        this.price = price;
    }

    public ProductType getProductType() {
        return productType;
    }

    public String getPrice() {
        return price;
    }
}
