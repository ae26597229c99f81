// Stand-in for the AdMarvel SDK (com.admarvel.android.ads), which no registry serves.
package com.admarvel.android.ads;

public class AdSize {

    public static final AdSize HEIGHT_AUTO = new AdSize();
}
