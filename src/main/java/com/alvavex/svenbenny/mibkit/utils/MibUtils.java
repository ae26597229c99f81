package com.alvavex.svenbenny.mibkit.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Parcel;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MibUtils {
    //Matches iPhone/iPad device names. Group 1 is the device type,
    //groups 2 and 3 are the width and height.
    static Pattern DEVICE_PATTERN = Pattern.compile("^(iPhone|iPad)+(?:Retina)?_(\\d+)x(\\d+).+$");
    //See if we are dealing with an image file. Group 1 is the base name.
    //Group 2 is the suffix.
    static Pattern IMAGE_SUFFIX_PATTERN = Pattern.compile("^(.+)+(\\.(?:jpg|jpeg|png|pdf))+$");


    /**
     * Takes an RGB format string and returns a int of it.
     *
     * @param colorString the rgb colorstring ie. "240,242,243"
     * @return the rgb represented as an int.
     */
    public static int parseColor(String colorString) {
        int colorInt = 0;

        if (colorString != null && !colorString.isEmpty()) {
            String[] rgb = colorString.split(",");
            colorInt = Color.rgb(Integer.valueOf(rgb[0]), Integer.valueOf(rgb[1]), Integer.valueOf(rgb[2]));
        }

        return colorInt;
    }

    public static int parseAlpha(String alpha) {
        int alphaInt = 255;
        if (alpha != null && !alpha.isEmpty()) {
            try {
                alphaInt = (int) (255 * Float.valueOf(alpha)) & 0xff;

            } catch (NumberFormatException e) {
                alphaInt = 255;
            }
        }

        return alphaInt;
    }

    public static int parseColorWithAlpha(String alpha, String rgbColorStr) {
        int a = parseAlpha(alpha) << 24 | 0xffffff;
        return parseColor(rgbColorStr) & a;
    }

    /**
     * Generic method that searches an arbitrary view structure for a view of class specified swiped to.
     * It is recursive and uses an assumed fixed point strategy to make it more user friendly. By fixed point
     * strategy, I mean in case the pointer is not directly on the view, it still finds the widget.
     *
     * @param group  The group to look for touched widget in
     * @param event  The motion event
     * @param clazz  The Class to find
     * @param strict If 1, the view bounds are stretched to the pointer; the strategy is not followed when recursing downwards.
     * @return The found view or null.
     */
    public static <T extends View> T findTouchedView(ViewGroup group, MotionEvent event, Class<T> clazz, int strict) {
        if (group != null && group.getVisibility() == View.VISIBLE) {

            final int count = group.getChildCount();
            for (int i = count - 1; i >= 0; i--) {
                View slice = group.getChildAt(i);

                if (slice != null && slice.getVisibility() == View.VISIBLE) {
                    if (clazz.isInstance(slice)) {

                        int[] location = new int[2];

                        slice.getLocationOnScreen(location);

                        int x = location[0];
                        int y = location[1];
                        float px = event.getRawX();
                        float py = event.getRawY();
                        int width = location[0] + slice.getWidth();
                        int height = location[1] + slice.getHeight();

                        if (strict == 1) {
                            //IMPLEMENT ASSUMED FIXED POINT STRATEGY
                            x = x < 0 || x > px ? (int) px : x;
                            y = y < 0 || y > py ? (int) py : y;
                            width = width < 0 || width <= px ? (int) px + 5 : width;
                            height = height < 0 || height <= py ? (int) py + 5 : height;
                        }

                        Rect bounds = new Rect(x, y, width, height);

                        if (bounds.contains((int) px, (int) py)) {
                            return clazz.cast(slice);
                        }
                    } else if (ViewGroup.class.isInstance(slice)) {
                        //Recursively search view heirarchy until we find one that matches the clazz
                        T aView = findTouchedView((ViewGroup) slice, event, clazz, 0);

                        //If we found something return it
                        if (aView != null) {
                            return aView;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Returns false if the bitmap pixel under the touch location is fully transparent, true otherwise.
     * If the view shows no bitmap, or the bitmap has no alpha, the method returns true.
     */
    public static boolean isTouchOpaque(ImageView imageView, MotionEvent event) {

        Class<BitmapDrawable> cl = BitmapDrawable.class;
        Drawable drawable = imageView.getDrawable();
        if (!cl.isInstance(drawable)) {
            return true;
        }

        Bitmap bgMap = ((BitmapDrawable) drawable).getBitmap();
        if (!bgMap.hasAlpha()) {
            return true;
        }

        int[] location = new int[2];
        imageView.getLocationOnScreen(location);

        float touchX = event.getRawX() - location[0];
        float touchY = event.getRawY() - location[1];

        float matrixFactor = (float) imageView.getWidth() / bgMap.getWidth();
        int x = Math.round(touchX / matrixFactor);
        int y = Math.round(touchY / matrixFactor);

        x = Math.min(bgMap.getWidth() - 1, Math.max(0, x));
        y = Math.min(bgMap.getHeight() - 1, Math.max(0, y));

        int touchedRGB = bgMap.getPixel(x, y);

        //Figure if we have a tap event on a transparent pixel
        if (Color.alpha(touchedRGB) == 0) {
            return false;
        }
        return true;
    }

    /**
     * Returns the touched edge zone: 1 for left, 4 for right, 2 for top and 0 for none.
     */
    public static int getTouchZone(MotionEvent event, DisplayMetrics displayMetrics, float sensitiveZone, ViewportOffsets viewportOffsets, boolean adjustMargin) {
        float edgeZone = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sensitiveZone, displayMetrics);

        int maxVerticalMargin = Math.max(viewportOffsets.portraitWidth, viewportOffsets.landscapeWidth);
        int maxHorizontalMargin = Math.max(viewportOffsets.portraitMargin, viewportOffsets.landscapeMargin);
        int screenWidth = displayMetrics.widthPixels > displayMetrics.heightPixels ? viewportOffsets.landscapeWidth : viewportOffsets.portraitWidth;

        float x = event.getX();
        float y = event.getY();

        if (screenWidth < maxVerticalMargin && !adjustMargin) {
            x -= maxHorizontalMargin;
        }

        if (x < edgeZone) {
            return 1;
        }
        if (x > (screenWidth - edgeZone)) {
            return 4;
        }

        if (y < edgeZone) {
            return 2;
        }

        return 0;
    }

    public static boolean deleteRecursively(File directory) {
        boolean result = false;
        if (directory != null && directory.isDirectory()) {
            String[] children = directory.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteRecursively(new File(directory, children[i]));
                if (!success) {
                    return result;
                }
            }

        }

        Logger.info("DeleteDir", "DeleteDir: " + directory.toString());
        return (directory.delete());
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // Do nothing
            }
        }
    }

    public static void writeEnum(Enum<?> value, Parcel dest) {
        if (value != null) {
            dest.writeByte((byte) 1);
            dest.writeString(value.name());
        } else {
            dest.writeByte((byte) 0);
        }
    }

    public static String getDensitySuffix(String device, String version) {
        String densitySuffix = null;
        if (device != null) {
            Matcher deviceMatcher = DEVICE_PATTERN.matcher(device);

            if (deviceMatcher.matches()) {
                boolean isIphone = deviceMatcher.group(1).equals("iPhone");
                int width = Integer.valueOf(deviceMatcher.group(2));
                int height = Integer.valueOf(deviceMatcher.group(3));

                if (isIphone || width != 1024 || height != 768) {
                    if (!isIphone && width == 2048 && height == 1536) {
                        densitySuffix = "@2x";
                    } else if (isIphone && width == 2208 && height == 1242) {
                        densitySuffix = "@3x";
                    } else if (!(version != null && Double.valueOf(version) <= 5.1 && isIphone && (width == 960 || width == 1136) && height == 640) && isIphone) {
                        densitySuffix = "@2x";
                    }
                }
            }
        }

        return densitySuffix;
    }

    public static String addDensitySuffix(String filename, String density) {
        if (density != null) {
            Matcher pdfMatcher = IMAGE_SUFFIX_PATTERN.matcher(filename);
            filename = pdfMatcher.replaceFirst("$1" + density + "$2");
        }
        return filename;
    }

    public static String resolveImagePath(String path, int level) {
        if (!new File(path).exists()) {
            String fileType = path.substring(path.lastIndexOf(".") + 1);
            String densityFilename = fileType.equals("jpeg") ? path.substring(path.length() - 8, path.length()) : path.substring(path.length() - 7, path.length());
            if (densityFilename.matches(".*[@x].*")) {
                path = path.replace(path.substring(path.lastIndexOf(".") - 3, path.lastIndexOf(".")), "");
            }

            if (level == 0) {
                path = MibUtils.addDensitySuffix(path, null);
            } else {
                String result = MibUtils.addDensitySuffix(path, "@" + level + "x");
                path = resolveImagePath(result, level - 1);
            }
        }

        return path;
    }

    public static boolean isKindleFire() {
        return (android.os.Build.MANUFACTURER.equals("Amazon") &&
                android.os.Build.MODEL.equals("Kindle Fire"))
                || android.os.Build.MODEL.startsWith("KF");
    }

    public static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isTablet(Context context) {
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == 4);
        boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (xlarge || large);
    }

    public static String appendQueryParams(String url, Map<String, String> additionalQueryParams) {
        if (!additionalQueryParams.isEmpty()) {
            if (url == null) {
                return null;
            }

            String queryParams = url.contains("?") && !url.endsWith("&") ? "&" : "?";

            for (Map.Entry<String, String> entry : additionalQueryParams.entrySet()) {
                if (!queryParams.endsWith("&") && !queryParams.endsWith("?")) {
                    queryParams += "&";
                }
                queryParams += entry.getKey() + "=" + (entry.getValue() != null ? entry.getValue() : "");
            }

            url += queryParams;
        }
        return url;
    }


}
