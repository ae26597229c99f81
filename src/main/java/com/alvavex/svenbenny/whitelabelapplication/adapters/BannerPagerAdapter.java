/*
 * Supplies the pages of a banner carousel to a ViewPager. Each page is an image view that is built
 * on demand and loaded through the shared Universal Image Loader with memory and disk caching. A
 * tap either posts an InternalLinkEvent on the default EventBus or opens an external viewer
 * chooser. When an image finishes loading, one listener scales it from the design width to the
 * screen width and resizes the enclosing BannerViewPager to match. Because getItemPosition returns
 * POSITION_NONE, notifyDataSetChanged rebuilds every page.
 */
package com.alvavex.svenbenny.whitelabelapplication.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

import com.alvavex.svenbenny.mibkit.events.InternalLinkEvent;
import com.alvavex.svenbenny.serviceplus.pojos.Banner;
import com.alvavex.svenbenny.whitelabelapplication.views.BannerImageView;
import com.alvavex.svenbenny.whitelabelapplication.views.BannerViewPager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import de.greenrobot.event.EventBus;

import java.util.List;

public class BannerPagerAdapter extends PagerAdapter {

    private List<Banner> banners;
    private DisplayImageOptions displayOptions;
    private int bannerHeight = 0;
    private int designWidth = 0;


    /**
     * One listener instance is shared by every page, so it works only from the view passed to the
     * callback and never from per-page state.
     */
    private ImageLoadingListener imageLoadListener = new SimpleImageLoadingListener() {
        @Override
        public void onLoadingComplete(String s, View view, Bitmap bitmap) {

            Context context = view.getContext();
            // Maps the design width onto the real screen width; for example, a 1080 px screen with
            // designWidth 720 gives a scale of 1.5.
            float scale = (float) context.getResources().getDisplayMetrics().widthPixels / designWidth;
            Matrix m = new Matrix();
            m.setScale(scale, scale);
            ((ImageView)view).setImageMatrix(m);

            ViewParent parent = view.getParent();
            // Only a BannerViewPager parent gets resized, so the page can sit in a plain ViewPager
            // without failing.
            if(parent != null && BannerViewPager.class.isInstance(parent)){
                final BannerViewPager bannerView = (BannerViewPager)parent;
                // The design banner height is scaled by the same factor and truncated, so 200 at
                // scale 1.5 becomes 300 px.
                bannerView.setHeight((int) (scale * bannerHeight));
            }
        }
    };

    public BannerPagerAdapter(List<Banner> banners,int designWidth,  int bannerHeight) {
        this.banners = banners;
        // The options are built once and reused for every page load.
        this.displayOptions = new DisplayImageOptions.Builder().cacheOnDisk(true).cacheInMemory(true).build();
        this.bannerHeight = bannerHeight;
        this.designWidth = designWidth;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Banner banner = banners.get(position);

        String linkUrl = banner.getLink();
        String imageUrl = banner.getImage();
        // A missing link leaves linkUri null, and the click handler then does nothing.
        final Uri linkUri = linkUrl != null ? Uri.parse(linkUrl) : null;

        BannerImageView imageView = new BannerImageView(container.getContext());
        ViewPager.LayoutParams params = new ViewPager.LayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        imageView.setLayoutParams(params);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(linkUri != null && linkUri.getScheme() != null) {
                    if(linkUri.getScheme().equals("internal")){
                        final InternalLinkEvent event = new InternalLinkEvent();
                        event.mDestination = linkUri.getSchemeSpecificPart().substring(2);
                        EventBus.getDefault().post(event);
                    } else {
                        final Intent viewIntent = new Intent(Intent.ACTION_VIEW, linkUri);
                        // This flag lets the activity start from a context that is not an
                        // Activity.
                        viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // A chooser with no title is shown on every tap instead of a remembered
                        // default app.
                        v.getContext().startActivity(Intent.createChooser(viewIntent, null));
                    }
                }
            }
        });
        // The page must be attached to the container before it is returned, as the PagerAdapter
        // contract requires.
        container.addView(imageView);

        // Loading is asynchronous, so scaling and pager resizing happen later in
        // imageLoadListener.
        ImageLoader.getInstance().displayImage(
                imageUrl,
                imageView,
                displayOptions,
                imageLoadListener);

        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object passed in is the view returned by instantiateItem, so it can be removed
        // directly.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page's key object is its own view.
        return view == object;
    }

    @Override
    public int getCount() {
        // A null banner list is treated as zero pages.
        return banners != null ? banners.size() : 0;
    }

    @Override
    public int getItemPosition(Object object) {
        return PagerAdapter.POSITION_NONE;
    }
}
