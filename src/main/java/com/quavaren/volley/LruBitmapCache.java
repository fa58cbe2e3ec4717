/*
 * Lets Volley's ImageLoader keep decoded bitmaps by URL in an LruCache. The cache evicts the least
 * recently used bitmaps once their total bytes pass maxSize.
 */
package com.quavaren.volley;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * In-memory bitmap cache for Volley's ImageLoader, sized in bytes.
 */
public class LruBitmapCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

	public LruBitmapCache(int maxSize) {
		super(maxSize);
	}

	@Override
	protected int sizeOf(String key, Bitmap value) {
		// For example, a 100x100 ARGB_8888 bitmap counts as 40,000.
		return value.getByteCount();
	}

	@Override
	public Bitmap getBitmap(String url) {
		return get(url);
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		put(url, bitmap);
	}
}
