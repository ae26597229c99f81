// Stand-in for the AdColony SDK (com.adcolony.sdk), which no registry serves.
package com.adcolony.sdk;

public class AdColonyZone {

    AdColonyZone(String zoneId) {
    }
}
