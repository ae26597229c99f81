// Stand-in for Fabric (io.fabric.sdk.android), which no registry serves: it keeps the kits it is started with.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Fabric {

    private static List<Object> kits = Collections.emptyList();

    private Fabric() {
    }

    public static void with(Context context, Object... startedKits) {
        kits = Arrays.asList(startedKits);
    }

    public static List<Object> getKits() {
        return kits;
    }
}
