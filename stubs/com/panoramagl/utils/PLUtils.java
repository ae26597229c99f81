// Stand-in for PanoramaGL's PLUtils (com.panoramagl.utils), which no registry serves: loads a face image from a file path.
package com.panoramagl.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class PLUtils {

    private PLUtils() {
    }

    public static Bitmap getBitmap(Context context, String path) {
        return BitmapFactory.decodeFile(path);
    }
}
