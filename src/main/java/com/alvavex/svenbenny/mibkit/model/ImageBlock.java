/*
 * Image block whose view is an ImageView subclass that works with Universal Image Loader: it
 * cancels pending loads when detached and switches to software drawing when a bitmap is too large
 * for the hardware canvas. Margins, gravity and scale type are kept as plain ints and written to
 * and read from a Parcel in one fixed order. parseMode turns a text mode into the int form used
 * for scaleType.
 */
package com.alvavex.svenbenny.mibkit.model;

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

public class ImageBlock extends AbstractBlockItem {

    private int marginLeft;
    private int marginTop;
    private int marginRight;
    private int marginBottom;
    private int gravity;
    private int scaleType;
    
    public final static Parcelable.Creator<ImageBlock> CREATOR = new Parcelable.Creator<ImageBlock>() {
        @Override
        public ImageBlock[] newArray(int size) {
            return new ImageBlock[size];
        }

        @Override
        public ImageBlock createFromParcel(Parcel source) {
            return new ImageBlock(source);
        }
    };
    
    @Override
    public View createView(Context context) {
    	return createImageView(context);
    }

    /**
     * Matches exact strings only: "0", "1" and "2" map to 0, 1 and 2, while null, "3" or " 1" all
     * give -1.
     */
    public static int parseMode(String mode) {
    	int value = -1;
        if(mode != null){
            if(mode.equals("0")){
                value = 0;
            } else if(mode.equals("1")){
                value = 1;
            } else if(mode.equals("2")){
                value = 2;
            }
        }
        return value;
    }

    public ImageBlock() {
        marginLeft = 0;
        marginTop = 0;
        marginRight = 0;
        marginBottom = 0;
        gravity = 0;
        // -1 is the same value parseMode returns for an unrecognised mode.
        scaleType = -1;
    }

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The field order here must match readFromParcel exactly, since Parcel values carry no
		// names: uri first, then the four margins, gravity and scaleType.
		dest.writeParcelable(uri, flags);
        dest.writeInt(marginLeft);
        dest.writeInt(marginTop);
        dest.writeInt(marginRight);
        dest.writeInt(marginBottom);
        dest.writeInt(gravity);
        dest.writeInt(scaleType);
	}

    private ImageBlock(Parcel in) {
        readFromParcel(in);
    }

    private void readFromParcel(Parcel in) {
        uri = in.readParcelable(Uri.class.getClassLoader());
        marginLeft = in.readInt();
        marginTop = in.readInt();
        marginRight = in.readInt();
        marginBottom = in.readInt();
        gravity = in.readInt();
        scaleType = in.readInt();
    }

    public int getMarginLeft() {
        return marginLeft;
    }

    public void setMarginLeft(int marginLeft) {
        this.marginLeft = marginLeft;
    }

    public int getMarginTop() {
        return marginTop;
    }

    public void setMarginTop(int marginTop) {
        this.marginTop = marginTop;
    }

    public int getMarginRight() {
        return marginRight;
    }

    public void setMarginRight(int marginRight) {
        this.marginRight = marginRight;
    }

    public int getMarginBottom() {
        return marginBottom;
    }

    public void setMarginBottom(int marginBottom) {
        this.marginBottom = marginBottom;
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    public void setScaleType(int scaleType) {
    	this.scaleType = scaleType;
    }
    
    public ImageView createImageView(Context context) {
        return new ImageBlockView(context);
    }

    /**
     * Inner (non-static) class, so each view holds a reference to the ImageBlock that created it.
     */
    public class ImageBlockView extends ImageView {

        private int bitmapWidth;
        private int bitmapHeight;
        private boolean sizeKnown = false;

        public ImageBlockView(Context context) {
            super(context);
        }

        @Override
        public void onDetachedFromWindow(){
            ImageLoader.getInstance().cancelDisplayTask(this);
            setImageDrawable(null);
            super.onDetachedFromWindow();
        }

        /**
         * Checks the bitmap size on hardware-accelerated canvases, and only until a size is found.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            if (canvas.isHardwareAccelerated()) {
                // Only a BitmapDrawable with a bitmap sets sizeKnown; any other drawable leaves
                // the sizes at 0, so the check below cannot trip and the next draw tries again.
                // Once a size is known, later drawables are not measured.
                if (!sizeKnown) {
                    Drawable drawable = getDrawable();
                    if (drawable != null) {
                        if (drawable instanceof BitmapDrawable) {
                            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                            if (bitmap != null) {
                                bitmapWidth = bitmap.getWidth();
                                bitmapHeight = bitmap.getHeight();
                                sizeKnown = true;
                            }
                        }
                    }

                    // Example: a 3000x9000 bitmap on a canvas whose maximum bitmap size is 4096
                    // fails the height test, so the view moves to a software layer.
                    if (canvas.getMaximumBitmapHeight() < bitmapHeight || canvas.getMaximumBitmapWidth() < bitmapWidth) {
                        //bigger than the canvas can draw accelerated - force software mode
                        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    }
                }
            }
            super.onDraw(canvas);
        }
    }
}
