/*
 * Base for GET requests whose body is a JSON array: the bytes are decoded with the header charset,
 * defaulting to Volley's protocol charset, and the subclass turns the array into the result. A bad
 * charset or malformed JSON becomes a ParseError.
 */
package com.quavaren.volley;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class JsonArrayRequest<T> extends JsonRequest<T> {

	protected JsonArrayRequest() {
		// Builds the request with no URL, body or listeners.
		super(Method.GET, null, null, null, null);
	}

    /**
     * A JSONException thrown here is reported by parseNetworkResponse as a ParseError.
     */
    public abstract T createFromJsonArray(JSONArray array) throws JSONException;
    
	@Override
	public final Response<T> parseNetworkResponse(NetworkResponse response) {
		try {
			String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
			// Parse the response as a JSON array
			JSONArray array = new JSONArray(jsonString);
			T result = createFromJsonArray(array);
			return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			return Response.error(new ParseError(e));
		} catch (JSONException je) {
			return Response.error(new ParseError(je));
		}
	}
}
