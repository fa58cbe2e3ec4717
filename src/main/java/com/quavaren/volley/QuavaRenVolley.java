/*
 * Supplies shared Volley infrastructure: a lazily created in-memory bitmap cache sized from the
 * heap limit, and started request queues that send HTTP through OkHttp. Both caches are static and
 * created on first use, so every queue made here shares the DiskBasedCache from the first call.
 */
package com.quavaren.volley;

import android.content.Context;
import android.os.Environment;

import com.android.volley.Network;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.ImageLoader;

import java.io.File;

import okhttp3.OkHttpClient;

public class QuavaRenVolley {

	public static LruBitmapCache _imageCache;
	public static DiskBasedCache _diskCache;
	
	public static ImageLoader.ImageCache getSharedImageCache() {
		if (_imageCache == null) {
			long maxMemory = Runtime.getRuntime().maxMemory();
			// A quarter of the heap limit; for example, a 256 MiB limit gives 0.25 × 268435456 =
			// 67108864.
			final int cacheSize = Math.round(0.25f * maxMemory);
			_imageCache = new LruBitmapCache(cacheSize);
		}
		return _imageCache;
	}
	
    public static RequestQueue newOkHttpRequestQueue(Context context, OkHttpClient client) {
        final OkHttp3Stack stack;
        // A null client falls back to the stack's no-argument constructor.
        if (client != null) {
            stack = new OkHttp3Stack(client);
        } else {
        	stack = new OkHttp3Stack();
        }
        Network network = new BasicNetwork(stack);
        
        if (_diskCache == null) {
			File cacheDir;
			/* Find the dir for the Volley disk cache */ 
			String sdState = Environment.getExternalStorageState();
	         /* use the external cache dir when external storage is mounted or not removable,
	           else the device internal cache dir */ 
	         if (Environment.MEDIA_MOUNTED.equals(sdState)) 
	         { 
	               cacheDir = context.getExternalCacheDir();
	         } else if (!Environment.isExternalStorageRemovable()) {
	     		// Non-removable external storage is chosen even when it is not reported as
	     		// mounted; the null check below covers a missing directory.
	     		cacheDir = context.getExternalCacheDir();
	         } else { 
	               cacheDir = context.getCacheDir(); 
	         } 
	         
	         // The external cache dir is null while external storage is not mounted.
	         if (cacheDir == null) {
	               cacheDir = context.getCacheDir();
	         }
	  		 // Volley's entries live in a "volley" subfolder of the chosen cache directory.
	  		 File dir = new File(cacheDir, "volley");
			_diskCache = new DiskBasedCache(dir);
        }
		
        RequestQueue requestQueue = new RequestQueue(_diskCache, network);
        // Started before being returned, so callers only need to add requests.
        requestQueue.start();
        
        return requestQueue;
    }
	
}
