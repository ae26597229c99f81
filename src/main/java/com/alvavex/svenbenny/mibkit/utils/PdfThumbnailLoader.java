/*
 * Renders one page of a local PDF into a width×height bitmap on a background AsyncTask, then shows
 * it in an ImageView through Glide and hides a placeholder. Results are cached in
 * StringBitmapCache by url or in FileBitmapCache by file, and loadThumbnail checks the matching
 * cache first. While a render is pending, the ImageView holds an AsyncDrawable with a weak
 * reference to its task. A new request uses it to cancel a task for a different file, and a
 * finished task uses it to check that the view still belongs to it.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.pdf.PdfRenderer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.ImageView;

import com.alvavex.svenbenny.mibkit.model.PdfBlock;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class PdfThumbnailLoader {
	private static final String TAG = PdfThumbnailLoader.class.getSimpleName();
	private int width = 0;
	private int height = 0;
	private Context context;
	private Bitmap thumbnail;
	/**
	 * Its layout mode picks the page: 0 renders page index 0, and any n above 0 renders index n-1,
	 * so 3 renders index 2.
	 */
	private PdfBlock pdfBlock = null;

	public PdfThumbnailLoader(int width, int height, Context context, PdfBlock block) {
		this.context = context;
		this.width = width;
		this.height = height;
		this.pdfBlock = block;
	}

	/**
	 * A cache hit is shown at once. Otherwise a new task starts unless this view's current task is
	 * already rendering the same file.
	 */
	public void loadThumbnail(File file, ImageView imageView, ImageView placeholder, String url, boolean isUrl) {

		Bitmap bitmap;
		if (isUrl) {
			bitmap = StringBitmapCache.getInstance().get(url);
		} else {
			bitmap = FileBitmapCache.getInstance().get(file);
		}
		if (bitmap != null) {
			placeholder.setVisibility(View.GONE);
			com.bumptech.glide.Glide.with(this.context)
					.load(bitmap)
					.apply( new com.bumptech.glide.request.RequestOptions().diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE).skipMemoryCache(false) )
					.thumbnail(0.25f)
					.into(imageView);
		}else if (cancelPotentialWork(file, imageView)) {
			final PdfRenderTask task = new PdfRenderTask(file, imageView, placeholder, url, isUrl);
			final AsyncDrawable asyncDrawable = new AsyncDrawable(task);
			// The drawable is set before execute, so a later call for the same view can find and
			// compare this task.
			imageView.setImageDrawable(asyncDrawable);
			task.execute();
		}
	}

	/**
	 * Returns false only when the view's task renders an equal file. A task for another file is
	 * cancelled and true is returned, and so is a view with no task. The file is compared even in
	 * url mode.
	 */
	public static boolean cancelPotentialWork(File file, ImageView imageView) {

		final PdfRenderTask renderTask = getRenderTask(imageView);
		if (renderTask != null) {
			File f = renderTask.file;
			if ((f == null) || (!f.equals(file))) {
				renderTask.cancel(true);
			} else {
				// bitmap is being decoded
				return false;
			}
		}
		return true;
	}

	private static PdfRenderTask getRenderTask(ImageView imageView) {

		if (imageView != null) {
			final Drawable drawable = imageView.getDrawable();
			if (drawable instanceof AsyncDrawable) {
				final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
				return asyncDrawable.getTask();
			}
		}
		return null;
	}

	static class AsyncDrawable extends BitmapDrawable {
		private final WeakReference<PdfRenderTask> taskRef;
		public AsyncDrawable(PdfRenderTask task) {
			super();
			// The weak reference keeps the drawable from holding a finished task alive.
			taskRef = new WeakReference<PdfRenderTask>(task);
		}

		public PdfRenderTask getTask() {
			return taskRef.get();
		}
	}

	public class PdfRenderTask extends AsyncTask<File, Void, Bitmap> {
		public File file = null;
		private final WeakReference<ImageView> imageViewRef;
		public ImageView placeholder = null;
		private boolean isUrl = false;
		private String url = null;

		@Override
		protected Bitmap doInBackground(File... params) {
			// Below API 21 PdfRenderer does not exist, so no page is rendered here.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				try {
					ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
					PdfRenderer mPdfRenderer = new PdfRenderer(fd);
					PdfRenderer.Page currentPage;
					if(pdfBlock.getLayoutMode() == 0) {
						currentPage = mPdfRenderer.openPage(0);
					}else{
						currentPage = mPdfRenderer.openPage(pdfBlock.getLayoutMode()-1);
					}
					// ARGB_8888 uses 4 bytes per pixel: 300×400 is 480000 bytes, which counts as
					// 468 KB in the cache.
					thumbnail = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

					// Here, we render the page onto the Bitmap.
					// To render a portion of the page, use the second and third parameter. Pass nulls to get the default result.
					// Pass either RENDER_MODE_FOR_DISPLAY or RENDER_MODE_FOR_PRINT for the last parameter.
					currentPage.render(thumbnail, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

					// The page is closed before the renderer, since PdfRenderer needs open pages
					// closed before it closes.
					currentPage.close();

					if(mPdfRenderer!=null)
						mPdfRenderer.close();
				}catch (FileNotFoundException e){
					// Failures, including running out of memory, are only logged, and whatever
					// thumbnail holds is still returned and cached.
					Logger.warn(TAG, e.getMessage());
				}catch (IOException e){
					Logger.warn(TAG, e.getMessage());
				}catch (OutOfMemoryError e){
					Logger.warn(TAG, e.getMessage());
				}catch (IllegalStateException e){
					Logger.warn(TAG, e.getMessage());
				}catch (IllegalArgumentException e){
					Logger.warn(TAG, e.getMessage());
				}
			}
			if (thumbnail != null) {
				// The key type follows isUrl, matching the lookup in loadThumbnail, so a later
				// request finds this result.
				if (isUrl) {
					StringBitmapCache cache = StringBitmapCache.getInstance();
					cache.put(url, thumbnail);
				} else {
					FileBitmapCache cache = FileBitmapCache.getInstance();
					cache.put(file, thumbnail);
				}
			}
			return thumbnail;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			showBitmap(bitmap);
		}

		public PdfRenderTask(File file, ImageView imageView, ImageView placeholder, String url, boolean isUrl) {
			this.file = file;
			imageViewRef = new WeakReference<ImageView>(imageView);
			this.placeholder = placeholder;
			this.isUrl = isUrl;
			this.url = url;
		}
		/**
		 * A cancelled task shows nothing. The view is only updated while its drawable still points
		 * to this task.
		 */
		protected void showBitmap(Bitmap bitmap) {
			super.onPostExecute(bitmap);
			if (isCancelled()) {
				bitmap = null;
			}
			final ImageView imageView = getAttachedImageView();
			if ((bitmap != null) && (imageView != null)) {
				placeholder.setVisibility(View.GONE);
				com.bumptech.glide.Glide.with(PdfThumbnailLoader.this.context)
						.load(bitmap)
						.apply( new com.bumptech.glide.request.RequestOptions().diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE).skipMemoryCache(false) )
						.thumbnail(0.25f)
						.into(imageView);
			}
		}
		/**
		 * Returns null when the view has been collected or has since been given a different task.
		 */
		private ImageView getAttachedImageView() {
			final ImageView imageView = imageViewRef.get();
			final PdfRenderTask renderTask = getRenderTask(imageView);
			if (this == renderTask) {
				return imageView;
			}
			return null;
		}
	}
}
