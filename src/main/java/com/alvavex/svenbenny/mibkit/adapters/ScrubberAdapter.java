/*
 * Supplies the scrubber's thumbnail views, one per vertical of the issue. getView builds the
 * thumbnail's file path from the issue's source location, the vertical's name, the screen
 * orientation and a density suffix, decodes it, and, if the vertical names an overlay, decodes
 * that overlay's thumbnail and paints it over the background. For locked issues whose thumbnail
 * passes a width/height test, side strips are left out to match the issue's aspect ratio. The
 * resulting bitmap goes to Glide; when no background decodes, a placeholder text view is shown
 * instead.
 */
package com.alvavex.svenbenny.mibkit.adapters;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.model.MIBIssue;
import com.alvavex.svenbenny.mibkit.model.VerticalListElement;
import com.alvavex.svenbenny.mibkit.utils.MibUtils;

import java.io.File;

/**
 * Adapter for the Scrubber.
 */
public class ScrubberAdapter extends BaseAdapter {

    /**
     * Fixed thumbnail size from dimension resources, applied to every returned view.
     */
    private Gallery.LayoutParams layoutParams;
    private MIBIssue issue;
    private int thumbHeight, thumbWidth;

    public ScrubberAdapter(Resources resources, MIBIssue mibIssue) {
        thumbHeight = (int) resources.getDimension(R.dimen.default_scrubber_preview_height);
        thumbWidth = (int) resources.getDimension(R.dimen.default_scrubber_preview_width);
        layoutParams = new Gallery.LayoutParams(thumbWidth, thumbHeight);
        issue = mibIssue;
    }

    @Override
    public int getCount() {
        // One thumbnail per vertical; the overlay list only supplies foregrounds.
        return issue.getVerticals().size();
    }

    @Override
    public Object getItem(int i) {
        // No item object is exposed; getItemId returns the position itself.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // Inflating with a null root discards the layout's root parameters, which is why
            // Gallery.LayoutParams are set on the view before it is returned.
            convertView = inflater.inflate(R.layout.scrubber_thumbnail, null);
        }
        ImageView thumbnail = (ImageView) convertView.findViewById(R.id.scrubber_thumbnail);
        TextView no_thumnail_text = (TextView) convertView.findViewById(R.id.scrubber_no_thumbnail_text);

        Bitmap background = null;
        Context context = convertView.getContext();

        int orientation = context.getResources().getConfiguration().orientation;

        // Builds sourceUrl/verticals/NAME/thumbnails/NAME plus a JPEG suffix that differs between
        // portrait and every other orientation.
        String path = issue.getSourceUrl() +
                File.separator + "verticals" + File.separator +
                ((VerticalListElement) issue.getVerticals().get(position)).getName() +
                File.separator + "thumbnails" +
                File.separator +
                ((VerticalListElement) issue.getVerticals().get(position)).getName() +
                (orientation == Configuration.ORIENTATION_PORTRAIT ? "_stwt_00.jpg" : "_stlwt_00.jpg");

        String densitySuffix = MibUtils.getDensitySuffix(issue.getDevice(), issue.getVersion());
        // The density suffix, derived from the issue's device and version, is inserted into the
        // path before the file is looked up.
        String completeFilename = MibUtils.addDensitySuffix(path, densitySuffix);
        File f = new File(completeFilename);
        if (f.exists()) {
            background = BitmapFactory.decodeFile(completeFilename);
        } else {
            // If the suffixed file does not exist, the path returned by MibUtils.resolveImagePath
            // for it is decoded instead; a failed decode leaves background null and shows the
            // placeholder text.
            background = BitmapFactory.decodeFile(MibUtils.resolveImagePath(completeFilename, 4));
        }


        if (background != null) {
            no_thumnail_text.setVisibility(View.GONE);
            thumbnail.setVisibility(View.VISIBLE);

            int deltaWidth = 0;
            // Integer division, so the test holds whenever width is at least height but under
            // twice it, e.g. 200x200 or 300x200, not only for square images.
            if (issue.isLocked() && background.getWidth() / background.getHeight() == 1) {
                //for locked issues the sides are cropped to the issue's aspect ratio
                float ratio = (float) issue.getIssueWidth() / (float) issue.getIssueHeight();
                // Example: a 768x1024 issue gives ratio 0.75; a 200 px wide thumbnail gives
                // widthDiff 50 and deltaWidth 25, so 25 px are taken off each side.
                int widthDiff = (int) (background.getWidth() - ratio * background.getWidth());
                deltaWidth = (int) (widthDiff * 0.5f);
            }

            String foregroundPath = null;
            if (issue.getOverlays() != null && issue.getOverlays().size() > 0) {
                for (int i = 0; i < issue.getOverlays().size(); i++) {
                    // A vertical matches the overlay whose id equals its overlayId; the first
                    // match is used and a null overlayId matches nothing.
                    boolean positive = ((VerticalListElement) issue.getVerticals().get(position)).getOverlayId() != null && ((VerticalListElement) issue.getVerticals().get(position)).getOverlayId().equals(((VerticalListElement) issue.getOverlays().get(i)).getId());

                    if (positive) {
                        // The foreground comes from the overlay's own folder as a PNG with the
                        // orientation-dependent suffix, not a JPEG.
                        foregroundPath = issue
                                .getSourceUrl()
                                + File.separator
                                + "verticals"
                                + File.separator
                                + ((VerticalListElement) issue
                                .getOverlays().get(i)).getName()
                                + File.separator
                                + "thumbnails"
                                + File.separator
                                + ((VerticalListElement) issue
                                .getOverlays().get(i)).getName()
                                + (orientation == Configuration.ORIENTATION_PORTRAIT ? "_stwt_00.png" :
                                "_stlwt_00.png");
                        break;
                    }
                }
            }

            // No matching overlay: the background alone is shown.
            if (foregroundPath == null) {
                Bitmap resultBitmap = background;
                if (issue.isLocked() && background != null) {
                    int originWidth = background.getWidth();
                    int originHeight = background.getHeight();

                    // Copying only this rectangle into a fresh bitmap of the same size leaves the
                    // deltaWidth-wide strips at both edges undrawn.
                    Rect visibleRectangle = new Rect(deltaWidth,
                            0,
                            originWidth - deltaWidth,
                            originHeight);
                    resultBitmap = Bitmap.createBitmap(originWidth,
                            originHeight, background.getConfig());
                    Canvas canvas = new Canvas(resultBitmap);
                    canvas.drawBitmap(background, visibleRectangle, visibleRectangle, null);

                }

                // The bitmap is built in memory, so disk caching is turned off while the memory
                // cache stays in use; a quarter-size thumbnail request is also made.
                Glide.with(context)
                        .load(resultBitmap)
                        .apply(new
                                RequestOptions()
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .skipMemoryCache(false))
                        .thumbnail(0.25f)

                        .into(thumbnail);
            } else {
                // The overlay file gets the same density suffix and fallback lookup as the
                // background.
                String foregroundCompleteFilename = MibUtils.addDensitySuffix(foregroundPath, densitySuffix);


                Bitmap foreground = null;
                File ff = new File(foregroundCompleteFilename);
                if (ff.exists()) {
                    foreground = BitmapFactory.decodeFile(foregroundCompleteFilename);
                } else {
                    foreground = BitmapFactory.decodeFile(MibUtils.resolveImagePath(foregroundCompleteFilename, 4));
                }
                if (background != null && foreground != null) {
                    // The canvas covers the larger of the two images in each dimension, and its
                    // config comes from the foreground.
                    int widthMax = Math.max(background.getWidth(), foreground.getWidth());
                    int heightMax = Math.max(background.getHeight(), foreground.getHeight());

                    Rect visibleRectangle = new Rect(deltaWidth,
                            0,
                            widthMax - deltaWidth,
                            heightMax);
                    Bitmap resultBitmap = Bitmap
                            .createBitmap(widthMax, heightMax,
                                    foreground.getConfig());
                    Canvas canvas = new Canvas(resultBitmap);
                    // Source and destination rectangles match, so nothing is scaled; the
                    // foreground is painted over the background within the visible rectangle.
                    canvas.drawBitmap(background, visibleRectangle, visibleRectangle, null);
                    canvas.drawBitmap(foreground, visibleRectangle, visibleRectangle, null);

                    Glide.with(context)
                            .load(resultBitmap)
                            .apply(new
                                    RequestOptions()
                                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                                    .skipMemoryCache(false))
                            .thumbnail(0.25f)
                            .into(thumbnail);
                }
            }
        } else {
            // No decodable thumbnail: the image is hidden and the placeholder text shown.
            thumbnail.setVisibility(View.GONE);
            no_thumnail_text.setVisibility(View.VISIBLE);
        }

        // Reapplied on every call, including recycled views.
        convertView.setLayoutParams(layoutParams);
        return convertView;
    }

}
