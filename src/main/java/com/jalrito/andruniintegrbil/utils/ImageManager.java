/*
 * Sets an optional placeholder, then loads the bitmap through ImageUtil on the AsyncTask thread
 * pool and hands it back to the main thread, since views may only be touched there.
 */
package com.jalrito.andruniintegrbil.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

/**
 * Shows images fetched from the server in image views, through the SD-card
 * cache of ImageUtil.
 */
public class ImageManager {

	private ImageUtil imageUtil;
	private Activity activity;
	private long maxCacheAgeMillis;

	/**
	 * @param maxCacheAgeMillis
	 *            a cached image younger than this is shown without fetching
	 *            it again; Long.MAX_VALUE for no limit
	 */
	public ImageManager(Context context, Activity activity, long maxCacheAgeMillis) {
		this.imageUtil = new ImageUtil(context);
		this.activity = activity;
		this.maxCacheAgeMillis = maxCacheAgeMillis;
	}

	/**
	 * Shows the image at the URL in the view, off the main thread, if the
	 * view's tag still holds that URL once the image is had.
	 * 
	 * @param placeholderResId
	 *            drawable shown until then, 0 for none
	 */
	public void displayImage(final String url, final ImageView imageView, int placeholderResId) {
		if (placeholderResId != 0) {
			imageView.setImageResource(placeholderResId);
		}
		AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			public void run() {
				final Bitmap bitmap = imageUtil.getBitmap(url, maxCacheAgeMillis);
				activity.runOnUiThread(new Runnable() {
					public void run() {
						// Nothing is shown unless the view's tag equals this URL, so the caller
						// must tag the view with it first; a view tagged with another URL
						// meanwhile, or a failed fetch, leaves the view as it is.
						if (bitmap != null && url.equals(imageView.getTag())) {
							imageView.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}
}
