// Stand-in for Amazon's In-App Purchasing API (com.amazon.device.iap.model), which no registry serves.
package com.amazon.device.iap.model;

public enum ProductType {
    CONSUMABLE, ENTITLED, SUBSCRIPTION
}
