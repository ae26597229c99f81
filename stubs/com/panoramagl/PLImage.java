// Stand-in for PanoramaGL's PLImage (com.panoramagl), which no registry serves: a face's bitmap.
package com.panoramagl;

import android.graphics.Bitmap;

public class PLImage {

    private final Bitmap bitmap;

    public PLImage(Bitmap bitmap, boolean copy) {
        this.bitmap = bitmap;
    }
}
