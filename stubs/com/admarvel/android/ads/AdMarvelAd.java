// Stand-in for the AdMarvel SDK (com.admarvel.android.ads), which no registry serves: an ad, never delivered here.
package com.admarvel.android.ads;

public class AdMarvelAd {
}
