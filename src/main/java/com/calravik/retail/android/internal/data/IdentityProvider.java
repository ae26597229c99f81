/*
 * Supplies the id of the current user as a string.
 */
package com.calravik.retail.android.internal.data;

public interface IdentityProvider {
    String getUserId();
}
