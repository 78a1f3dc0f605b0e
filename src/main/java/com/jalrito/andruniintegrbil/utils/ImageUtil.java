/*
 * Serves bitmaps by URL from files in the app's external cache directory, fetching over HTTP into
 * that directory when a copy is missing or too old. getBitmap decides freshness under a class-wide
 * lock and decodes outside it; download writes the body to a side file and renames it into place.
 */
package com.jalrito.andruniintegrbil.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches images and keeps a copy of each in a cache on the SD card.
 */
public class ImageUtil {

	private File cacheDir;

	public ImageUtil(Context context) {
		cacheDir = context.getExternalCacheDir();
	}

	/**
	 * @return the image at the URL, from the SD-card cache or else fetched and
	 *         stored there; null when it can't be had
	 */
	public Bitmap getBitmap(String url) {
		return getBitmap(url, Long.MAX_VALUE);
	}

	/**
	 * As getBitmap(url), fetching the image again when the cached copy is
	 * not younger than maxCacheAgeMillis
	 */
	Bitmap getBitmap(String url, long maxCacheAgeMillis) {
		// The file is named after the URL's hash code, so the same URL always maps to the same
		// file.
		File cachedFile = new File(cacheDir, String.valueOf(url.hashCode()));
		// one at a time, so that an image asked for twice is fetched once
		synchronized (ImageUtil.class) {
			// Example: with maxCacheAgeMillis 20000, a copy written 30000 ms ago has age 30000 >=
			// 20000 and is fetched again; with Long.MAX_VALUE an existing copy is never fetched
			// again.
			long cachedFileAge = System.currentTimeMillis() - cachedFile.lastModified();
			if (!cachedFile.exists() || cachedFileAge >= maxCacheAgeMillis) {
				// A failed fetch returns null even when an older copy is on disk.
				if (!download(url, cachedFile)) {
					return null;
				}
			}
		}
		return BitmapFactory.decodeFile(cachedFile.getPath());
	}

	private boolean download(String url, File cachedFile) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.d("BTAG", "Image " + url + " not fetched : " + conn.getResponseCode());
				return false;
			}
			// written aside first, so that no one decodes a half-written copy
			File partFile = new File(cachedFile.getPath() + ".part");
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(partFile);
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			out.close();
			in.close();
			return partFile.renameTo(cachedFile);
		} catch (Exception e) {
			Log.d("BTAG", "Image " + url + " not fetched : " + e);
			return false;
		}
	}
}
