/*
 * Base for GET requests whose XML body is parsed by SAX into XmlItemHandler instances, which the
 * subclass turns into an ArrayList result. parseNetworkResponse builds one reader with external
 * entities disabled, then parses with the single handler or tries each handler over the same
 * bytes, returning the first that collected items. On a no-connection or timeout error,
 * parseNetworkError reparses the disk-cached body for the URL and returns a
 * VolleyErrorWithCachedResponse carrying that result, which needs setRequestQueue to have stored
 * the queue first.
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
import com.quavaren.xml.GenericXmlItemHandler;
import com.quavaren.xml.XmlItemHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

@SuppressWarnings({ "rawtypes", "unchecked" })
public abstract class XmlRequest<T> extends Request<T> {

	// Set by setRequestQueue when the request joins a queue; parseNetworkError reaches the disk
	// cache through it.
	public RequestQueue _requestQueue;
	public final Response.Listener<T> _listener;
	// The public constructor wraps its one handler in an immutable single-element list.
	public final List<XmlItemHandler> _xmlItemHandlers;
	private static final String TAG = "XmlRequest";

	// Receives a handler after its parse and builds the list that is cast to T and delivered.
	public abstract ArrayList createFromXmlHandler(XmlItemHandler handler);
	
	public XmlRequest() {
		super(Method.GET, null, null);
		// Not usable; requests must be built with a URL and a handler.
		throw null;
	}
	
	/**
	 * Make a GET request and return a parsed ArrayList from XML via a Handler.
	 * 
	 * @param url URL of the request to make
	 * @param handler GenericXmlItemHandler instance
	 * @param listener Listener to receive the parsed response
	 * @param errorListener Error listener
	 */
	public XmlRequest(
			String url, 
			GenericXmlItemHandler handler,
            Response.Listener<T> listener, 
			Response.ErrorListener errorListener) {
		super(Method.GET, url, errorListener);
        _listener = listener;
		_xmlItemHandlers = Collections.singletonList(handler);
	}

	@Override
	public final void deliverResponse(T response) {
		_listener.onResponse(response);
	}
	
	@Override
	public final VolleyError parseNetworkError(VolleyError volleyError) {
		if (volleyError instanceof NoConnectionError || volleyError instanceof TimeoutError) {
			// Requires the queue's cache to be a DiskBasedCache; any other Cache type throws
			// ClassCastException.
			DiskBasedCache currentCache = (DiskBasedCache) _requestQueue.getCache();
			Cache.Entry cachedEntry = currentCache.get(this.getUrl());
			if (cachedEntry != null && cachedEntry.data != null) {
				// Parse the cached response
				NetworkResponse cachedResponse = new NetworkResponse(200, cachedEntry.data, false, 0, cachedEntry.allResponseHeaders);
				// The cached bytes go through the same parse path as a live 200 response, with the
				// cached headers supplying the charset.
				Response<T> parsedCachedResponse = this.parseNetworkResponse(cachedResponse);
				// A failed parse has a null result, so the original network error is kept.
				if (parsedCachedResponse != null && parsedCachedResponse.result != null) {
					// Return custom Error with cached response
					return new VolleyErrorWithCachedResponse(volleyError, parsedCachedResponse.result);
				}
			}
		}
        return volleyError;
    }
	
	@Override
	public final Response<T> parseNetworkResponse(NetworkResponse response) {
		// An empty handler list is reported as a plain VolleyError rather than a ParseError.
		if (_xmlItemHandlers.size() == 0) {
			return Response.error(new VolleyError("No XML Handler"));
		}
		
		SAXParserFactory spf;
		XMLReader xr;
		try { 
	        spf = SAXParserFactory.newInstance(); 
	        SAXParser sp = spf.newSAXParser(); 
	        xr = sp.getXMLReader(); 
	        // Do not resolve external entities
	        try {
	        	// Turning off external general and parameter entities stops the reader from
	        	// loading outside resources; a parser without these features is still used.
	        	xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        	xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        } catch (SAXException ignored) {
	        	// Parser does not support these features
	        }
	    } catch (SAXException ex) {
	    	Log.e(TAG, "SAXException parsing data: " + ex.getMessage());
			return Response.error(new ParseError(ex));
	    } catch (ParserConfigurationException ex) {
	    	Log.e(TAG, "ParserConfigurationException parsing data: " + ex.getMessage());
			return Response.error(new ParseError(ex));
		}

		byte[] data = response.data;
		Map<String, String> headers = response.headers;
		
		if (_xmlItemHandlers.size() == 1) {
			// A handler's own encoding overrides the Content-Type charset, which here defaults to
			// UTF-8.
			String encoding = _xmlItemHandlers.get(0).getCustomEncoding();
			if (encoding == null) {
				encoding = HttpHeaderParser.parseCharset(headers, "UTF-8");
			}
			
			try {
		        xr.setContentHandler(_xmlItemHandlers.get(0)); 
		        
		        ByteArrayInputStream bais = new ByteArrayInputStream(data);
		        InputSource is = new InputSource(bais);
		        is.setEncoding(encoding);
		        
		        xr.parse(is);
		        
			} catch (SAXException ex) {
		    	Log.e(TAG, "SAXException parsing data: " + ex.getMessage());
				return Response.error(new ParseError(ex));
			} catch (IOException ex) {
				Log.e(TAG, "IOException parsing data: " + ex.getMessage());
				return Response.error(new ParseError(ex));
			}
			
		    // The single handler's result is used even when it collected nothing.
		    ArrayList result = createFromXmlHandler(_xmlItemHandlers.get(0));
		    return Response.success((T) result, HttpHeaderParser.parseCacheHeaders(response));
		}
		
		
		XmlItemHandler handler = null;
		String precedingEncoding = null;
		ByteArrayInputStream bais;
		// Each pass reparses the whole byte array with the same reader, switching only the content
		// handler; for example, with handlers A and B, if A collects nothing and B collects three
		// items, B's list is returned.
		for (XmlItemHandler currentHandler : _xmlItemHandlers) {
			handler = currentHandler;
	    	// Use the handler's custom encoding, or the charset from the headers
			String encoding = handler.getCustomEncoding();
			if (encoding == null) {
				encoding = HttpHeaderParser.parseCharset(headers, "UTF-8");
			}
			// When only letter case differs, the earlier spelling is kept, so the encoding passed
			// on always matches this handler's.
			if (!encoding.equalsIgnoreCase(precedingEncoding)){
				precedingEncoding = encoding;
			}
		
			try {
		        xr.setContentHandler(handler); 
		        
		        // A fresh stream is needed for each pass because the previous parse consumed the
		        // old one.
		        bais = new ByteArrayInputStream(data);
		        InputSource is = new InputSource(bais);
		        is.setEncoding(precedingEncoding);
		        
		        xr.parse(is);
			} catch (SAXException ex) {
		    	Log.e(TAG, "SAXException parsing data: " + ex.getMessage());
				return Response.error(new ParseError(ex));
			} catch (IOException ex) {
				Log.e(TAG, "IOException parsing data: " + ex.getMessage());
				return Response.error(new ParseError(ex));
			}

		    // An empty handler lets the loop move on to the next one.
		    if (handler.size() > 0) {
			    ArrayList result = createFromXmlHandler(handler);
			    return Response.success((T) result, HttpHeaderParser.parseCacheHeaders(response));
		    }
		}
		
		if (handler != null) {
			// If no handler collected anything, the last handler tried supplies the result.
			ArrayList result = createFromXmlHandler(handler);
		    return Response.success((T) result, HttpHeaderParser.parseCacheHeaders(response));
		}
		
		return Response.error(new VolleyError("No Handler."));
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
