/*
 * Wraps a failed request's error together with a result from the cache, so that an error listener
 * can still show data.
 */
package com.quavaren.volley;

import com.android.volley.VolleyError;

/**
 * A network error that carries the result parsed from the cached response. The original error
 * is its cause, and its network response is kept. Java allows no generic Throwable, so the
 * result is an Object for the error listener to cast.
 */
public class VolleyErrorWithCachedResponse extends VolleyError {

	public final Object _cachedResponse;

	public VolleyErrorWithCachedResponse(VolleyError error, Object cachedResponse) {
		super(error.networkResponse);
		// initCause works here because the super constructor sets no cause.
		initCause(error);
		_cachedResponse = cachedResponse;
	}
}
