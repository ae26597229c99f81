/*
 * PdfBlock is a parcelable block item that holds a page rectangle, orientation, page index, layout
 * mode, a source string and a cached flag, and builds an image view to show it. writeToParcel and
 * readFromParcel move the inherited uri and these fields in one fixed order, and CREATOR rebuilds
 * instances through the private Parcel constructor. The nested PdfImageView cancels its pending
 * ImageLoader load when detached, and moves to software rendering when its bitmap exceeds the
 * canvas's hardware size limits.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class PdfBlock extends AbstractBlockItem {

    static ArrayList<Bitmap> bitmapCache = new ArrayList<Bitmap>();
    public static final Parcelable.Creator<PdfBlock> CREATOR = new Parcelable.Creator<PdfBlock>() {

        @Override
        public PdfBlock createFromParcel(Parcel source) {
            return new PdfBlock(source);
        }

        @Override
        public PdfBlock[] newArray(int size) {
            return new PdfBlock[size];
        }
    };

    private int left = 0;
    private int top = 0;
    private int right = 0;
    private int bottom = 0;
    private int orientation = 0;
    /**
     * Starts at -1, the same value parseIndex returns for input it does not recognise.
     */
    private int pageIndex = -1;
    private int layoutMode = 0;
    private String source = null;
    private boolean cached = false;

    @Override
    @SuppressLint("NewApi")
    public View createView(Context context) {
        // Each call returns a new PdfImageView with no image set on it.
        return createImageView(context);
    }

    public class PdfImageView extends ImageView {
        /**
         * Once true, later draws skip both the size read and the limit check below.
         */
        private boolean sizeCaptured = false;
        private int bitmapWidth, bitmapHeight;

        public PdfImageView(Context context) {
            super(context);
        }

        @Override
        public void onDetachedFromWindow() {
            // Cancelling first stops a load that finishes late from setting an image on a detached
            // view; clearing the drawable then drops the view's reference to the bitmap.
            ImageLoader.getInstance().cancelDisplayTask(this);
            setImageDrawable(null);
            super.onDetachedFromWindow();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // If no BitmapDrawable is set yet, the sizes stay 0, the limit test is false, and the
            // check runs again on the next hardware draw.
            if (canvas.isHardwareAccelerated() && !sizeCaptured) {
                Drawable d = getDrawable();
                if (d != null && d instanceof BitmapDrawable) {
                    Bitmap b = ((BitmapDrawable) d).getBitmap();
                    if (b != null) {
                        bitmapWidth = b.getWidth();
                        bitmapHeight = b.getHeight();
                        sizeCaptured = true;
                    }
                }
                // bitmaps larger than the hardware texture limit need software rendering
                if (canvas.getMaximumBitmapHeight() < bitmapHeight || canvas.getMaximumBitmapWidth() < bitmapWidth) {
                    // For example, with a limit of 4096 and a 4096x5000 bitmap, the height test
                    // fails and this view switches to a software layer.
                    setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
            }
            super.onDraw(canvas);
        }
    }

    @SuppressLint("NewApi")
    public ImageView createImageView(Context context) {
        PdfImageView iv = new PdfImageView(context);
        return iv;
    }

    /**
     * Only the exact strings "0", "1" and "2" map to 0, 1 and 2; null, "3", " 1" or "01" all give
     * -1.
     */
    public static int parseIndex(String source) {
        int ret = -1;
        if (source != null) {
            if (source.equals("0")) {
                ret = 0;
            } else if (source.equals("1")) {
                ret = 1;
            } else if (source.equals("2")) {
                ret = 2;
            }
        }
        return ret;
    }

    public PdfBlock() {
    }

    /**
     * Used only by CREATOR to rebuild an instance from a parcel.
     */
    private PdfBlock(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match readFromParcel exactly, or every later field is read into the
        // wrong slot.
        dest.writeParcelable(uri, flags);
        dest.writeInt(left);
        dest.writeInt(top);
        dest.writeInt(right);
        dest.writeInt(bottom);
        dest.writeInt(orientation);
        dest.writeInt(pageIndex);
        dest.writeInt(layoutMode);
        dest.writeString(source);
        dest.writeByte(cached ? (byte) 1 : (byte) 0);
    }

    private void readFromParcel(Parcel in) {
        // The Uri class loader is passed so the parcelled uri can be unmarshalled.
        uri = in.readParcelable(Uri.class.getClassLoader());
        left = in.readInt();
        top = in.readInt();
        right = in.readInt();
        bottom = in.readInt();
        orientation = in.readInt();
        pageIndex = in.readInt();
        layoutMode = in.readInt();
        source = in.readString();
        // Any positive byte reads as true, and the writer only ever stores 1 or 0.
        cached = in.readByte() > 0;
    }

    public void setLeft(int left) {
        this.left = left;
    }

    public void setTop(int top) {
        this.top = top;
    }

    public void setRight(int right) {
        this.right = right;
    }

    public void setBottom(int bottom) {
        this.bottom = bottom;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public int getLayoutMode() {
        return layoutMode;
    }

    public void setLayoutMode(int layoutMode) {
        this.layoutMode = layoutMode;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public boolean isCached() {
        return cached;
    }

    public void setCached(boolean cached) {
        this.cached = cached;
    }
}
