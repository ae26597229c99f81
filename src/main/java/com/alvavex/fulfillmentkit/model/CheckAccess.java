/*
 * Wraps a single access_revoked flag, read through getAccessRevoked, with equality and hash based
 * only on that flag.
 */
package com.alvavex.fulfillmentkit.model;

public class CheckAccess {

    private boolean access_revoked;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CheckAccess that = (CheckAccess) o;

        return access_revoked == that.access_revoked;

    }

    @Override
    public int hashCode() {
        // Only two hash values exist: 1 when revoked and 0 otherwise.
        return access_revoked ? 1 : 0;
    }

    public boolean getAccessRevoked() {
        return access_revoked;
    }

}
