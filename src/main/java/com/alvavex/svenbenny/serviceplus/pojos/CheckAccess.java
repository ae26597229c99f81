/*
 * Holds one flag saying whether access has been revoked, false unless set.
 */
package com.alvavex.svenbenny.serviceplus.pojos;

public class CheckAccess {
	private boolean access_revoked;

	public boolean getAccessRevoked () {
		return access_revoked;
	}
}
