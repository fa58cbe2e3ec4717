/*
 * Runs a GET request whose response body is fed through a caller-supplied SAX DefaultHandler, then
 * delivers that same handler object to the listener once parsing ends. Volley calls
 * parseNetworkResponse on a worker thread and deliverResponse afterwards. On a no-connection or
 * timeout error, parseNetworkError reparses whatever body the queue's disk cache holds for this
 * URL and wraps the result in a VolleyErrorWithCachedResponse. That fallback needs setRequestQueue
 * to have stored the queue first.
 */
package com.quavaren.volley;

import android.util.Log;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

@SuppressWarnings("all")

/**
 * Volley Request class to support XML via a SAX-style
 * custom parser.
 */
public class DefaultHandlerXmlRequest extends Request<DefaultHandler> {

	/**
	 * Set by setRequestQueue, which Volley calls when the request is added to a queue;
	 * parseNetworkError reads the cache through it.
	 */
	public RequestQueue _requestQueue;
	public final Response.Listener<DefaultHandler> _listener;
	/**
	 * The one handler used for every parse, including the cache fallback, and itself returned as
	 * the result, so the listener sees whatever state the last parse left in it.
	 */
	public final DefaultHandler _handler;
	private static final String TAG = "DefaultHandlerXmlRequest";
	
	/**
	 * Make a GET request and return the DefaultHandler after it has parsed the XML.
	 *
	 * @param url URL of the request to make
	 * @param handlerInstance DefaultHandler instance
	 * @param listener Listener to receive the DefaultHandler response
	 * @param errorListener Error listener
	 */
	public DefaultHandlerXmlRequest(
			String url, 
			DefaultHandler handlerInstance,
            Response.Listener<DefaultHandler> listener, 
			Response.ErrorListener errorListener) {
		super(Method.GET, url, errorListener);
        _listener = listener;
		_handler = handlerInstance;
	}

	@Override
	public final void deliverResponse(DefaultHandler response) {
		_listener.onResponse(response);
	}
	
	@Override
	public final VolleyError parseNetworkError(VolleyError volleyError) {
		if (volleyError instanceof NoConnectionError || volleyError instanceof TimeoutError) {
			// The cast requires the queue to have been built with a DiskBasedCache, as
			// newOkHttpRequestQueue does; any other Cache type throws ClassCastException here.
			DiskBasedCache currentCache = (DiskBasedCache) _requestQueue.getCache();
			Cache.Entry cachedEntry = currentCache.get(this.getUrl());
			if (cachedEntry != null && cachedEntry.data != null) {
				// Parse the cached response
				NetworkResponse cachedResponse = new NetworkResponse(200, cachedEntry.data, false, 0, cachedEntry.allResponseHeaders);
				// Wrapping the stored bytes as a 200 response lets the normal parse path run
				// unchanged, including charset lookup from the cached headers.
				Response<DefaultHandler> parsedCachedResponse = this.parseNetworkResponse(cachedResponse);
				// A failed parse comes back as Response.error with a null result, so the original
				// network error is returned instead.
				if (parsedCachedResponse != null && parsedCachedResponse.result != null) {
					// Return custom Error with cached response
					return new VolleyErrorWithCachedResponse(volleyError, parsedCachedResponse.result);
				}
			}
		}
		
        return volleyError;
    }

	@Override
	public final Response<DefaultHandler> parseNetworkResponse(NetworkResponse response) {
		DefaultHandler parser = _handler;
		
		SAXParserFactory spf;
		try { 
	        spf = SAXParserFactory.newInstance(); 
	        SAXParser sp = spf.newSAXParser(); 
	        XMLReader xr = sp.getXMLReader(); 
	        // Do not resolve external entities
	        try {
	        	// Turning off external general and parameter entities stops the reader from
	        	// loading outside resources named in the XML; a parser without these features is
	        	// still used.
	        	xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        	xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        } catch (SAXException ignored) {
	        	// Parser does not support these features
	        }
	        xr.setContentHandler(parser); 

	        ByteArrayInputStream bais = new ByteArrayInputStream(response.data);
	        InputSource is = new InputSource(bais);
	        // The charset comes from the Content-Type header, defaulting to ISO-8859-1 when none
	        // is given, and is handed to the parser as the byte stream's encoding.
	        is.setEncoding(HttpHeaderParser.parseCharset(response.headers, "ISO-8859-1"));

	        xr.parse(is); 
	    } catch (SAXException ex) {
	    	Log.e(TAG, "SAXException parsing data: " + ex.getMessage());
			return Response.error(new ParseError(ex));
	    } catch (ParserConfigurationException ex) {
	    	Log.e(TAG, "ParserConfigurationException parsing data: " + ex.getMessage());
			return Response.error(new ParseError(ex));
		} catch (IOException ex) {
			Log.e(TAG, "IOException parsing data: " + ex.getMessage());
			return Response.error(new ParseError(ex));
		}
	    
	    // Cache lifetime follows the response's HTTP cache headers.
	    return Response.success(parser, HttpHeaderParser.parseCacheHeaders(response));
	}
	
	@Override
	public final Request<?> setRequestQueue(RequestQueue requestQueue) {
		// The super call keeps Volley's own link to the queue, while the field keeps a copy for
		// the cache fallback.
		super.setRequestQueue(requestQueue);
		_requestQueue = requestQueue;
		return this;
	}
}
