package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;

import com.alvavex.svenbenny.mibkit.model.Block;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;

public class RenderUtils {
	/**
	 * Return a FrameLayout.LayoutParams filled with width, height and position
	 * informations.
	 * 
	 * @param block
	 * @param offsets
	 * @return the layout params, or null if block is null
	 */
	public static FrameLayout.LayoutParams createLayoutParams(Block block, ViewportOffsets offsets) {
		if (block == null) {
			return null;
		}
		
		FrameLayout.LayoutParams params;
		int width =0, height=0, leftMargin = 0, topMargin = 0;
		
		// Set width
		if(block.getHorizontalPin() != 0){			
			switch (block.getHorizontalPin()) {
			case Block.OUTER_SIDE_LEFT:
				leftMargin = offsets.leftOffset + block.getPaddingLeft();
				width = block.getWidth() - block.getPaddingLeft();
				break;
			case Block.OUTER_SIDE_OUTER_LEFT:
				// Unlike the inner left pin, the viewport offset is not added here.
				leftMargin = block.getPaddingLeft();
				width = block.getWidth() - block.getPaddingLeft();
				break;
			case Block.OUTER_SIDE_RIGHT:
				// Places the block's right edge leftOffset in from the right: viewport 1000,
				// offset 20 and block 200 give margin 780.
				leftMargin = offsets.width - offsets.leftOffset - block.getWidth();
				width = block.getWidth() - block.getPaddingRight();
				break;
			case Block.OUTER_SIDE_OUTER_RIGHT:
				break;
			}
		} else {
			width = block.getWidth();
		}
		
		// Set height
		if(block.getVerticalPin() != 0){
			switch (block.getVerticalPin()) {
			case Block.OUTER_SIDE_TOP:
				topMargin = offsets.topOffset + block.getPaddingTop();
				height = block.getHeight() - block.getPaddingTop();
				break;
			case Block.OUTER_SIDE_OUTER_TOP:
				topMargin = block.getPaddingTop();
				height = block.getHeight() - block.getPaddingTop();
				break;
			case Block.OUTER_SIDE_BOTTOM:
				topMargin = offsets.width - offsets.topOffset - block.getHeight();
				height = block.getHeight() - block.getPaddingBottom();
				break;
			case Block.OUTER_SIDE_OUTER_BOTTOM:
				break;
			}
		} else {
			height = block.getHeight();
		}

				
		params = new FrameLayout.LayoutParams(width, height);
		// Every pin is expressed as a left/top margin, so right and bottom stay 0.
		params.setMargins(leftMargin, topMargin, 0, 0);
	
		return params;
	}
	
	/**
	 * Image downloader that sends a custom User-Agent header.
	 */
	public static class UserAgentDownloader extends BaseImageDownloader {
		String userAgent;
		public UserAgentDownloader(Context context) {
			super(context);
		}
		
		@Override
		protected HttpURLConnection createConnection(String url, Object object) throws IOException {
			HttpURLConnection conn =  super.createConnection(url, object);
			if (userAgent != null) {
				conn.setRequestProperty("User-Agent", userAgent);
			}
			return conn;
		}
	}
	
	/**
	 * Returns a non-negative hash value for a string
	 * @param str
	 * @return
	 */
	public static int stringHash(String str) {
		int hash = str.hashCode(); 
		return hash < 0 ? -hash : hash;
	}
	
	public static void initImageLoader(Context context) {
		initImageLoaderWithUserAgent(context, null);
	}
	
	/**
	 * 
	 * Initializes the Universal ImageLoader instance.
	 * @param context
	 * @param userAgent User-Agent sent with image requests, or null for the default
	 */
	public static void initImageLoaderWithUserAgent(Context context, String userAgent) {
		// Only the first call configures the loader; later calls, even with a different
		// User-Agent, have no effect.
		if (!ImageLoader.getInstance().isInited()) {
			// The memory cache gets a tenth of the maximum heap, so a 256 MB heap allows about
			// 25.6 MB.
			int memCacheMaxSize = (int) (Runtime.getRuntime().maxMemory() / 10);
			
			DisplayImageOptions.Builder defaultOptions = new DisplayImageOptions.Builder()
                	.cacheInMemory(true)
                	.displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(250));
        
			ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
			config.defaultDisplayImageOptions(defaultOptions.build());
			config.memoryCache(new com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache(memCacheMaxSize));
				
			// Disk cache goes to the external files dir if storage is mounted, otherwise to the internal files dir.
			String cacheDirectory;
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				cacheDirectory = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/cache/img/";
	        } else {
	        	cacheDirectory = context.getFilesDir() + "/cache/img/";
	        }
		
			if (!TextUtils.isEmpty(cacheDirectory)) {
				try {
					AgeLimitedDiskCache discCache= new AgeLimitedDiskCache(context, new File(
							cacheDirectory), 20971520, 1200000L);
					config.diskCache(discCache);
				} catch (IOException e) {
					// On failure the loader is still initialized, just without this disk cache.
					Logger.exception("RenderUtils", "Unable to create MIBKitLimitedDiscCache", e);
				}
			}
			
			// Newest requests are processed first.
			config.tasksProcessingOrder(QueueProcessingType.LIFO);
			// A custom downloader is installed only when a User-Agent is given; otherwise the
			// library default is used.
			if(userAgent != null) {
				UserAgentDownloader downloader = new UserAgentDownloader(context);
				downloader.userAgent = userAgent;
				config.imageDownloader(downloader);
			}
			ImageLoader.getInstance().init(config.build());
		}
	}

	/**
	 * Returns the scaling factor in order to fit in the device's screen
	 * @param dm The Displaymetrics of the device
	 * @param contentSize The Size of the content
	 * @return
	 */
	public static float getScaleFactor(DisplayMetrics dm,
			IssueSize contentSize) {
		// The shorter side is always taken as width and the longer as height, so a 1920x1080
		// landscape screen gives the same result as portrait.
		float deviceWidth = (dm.widthPixels < dm.heightPixels ? dm.widthPixels
				: dm.heightPixels);
		float deviceHeight = (dm.widthPixels > dm.heightPixels ? dm.widthPixels
				: dm.heightPixels);

		// A zero content dimension divides as float and gives Infinity rather than throwing.
		float scaleWidth = deviceWidth / contentSize.width;
		float scaleHeight = deviceHeight / contentSize.height;

		// Get the smalles value of either ScaleWidth or ScaleHeight
		float scale = scaleWidth < scaleHeight ? scaleWidth : scaleHeight;

		// Content within 1% of the screen size is shown unscaled: a 1080-pixel short side with
		// 1085-pixel-wide content gives about 0.995, which is returned as 1.
		if (scale > 0.99f && scale < 1.01f) {
			// If the scale is close to 1.0 (0.99 < scale < 1.01) assume 1
			scale = 1f;
		}

		return scale;
	}
}
