// Stand-in for the AdMarvel SDK (com.admarvel.android.ads), which no registry serves: the activity that shows an interstitial.
package com.admarvel.android.ads;

import android.app.Activity;

public class AdMarvelActivity extends Activity {
}
