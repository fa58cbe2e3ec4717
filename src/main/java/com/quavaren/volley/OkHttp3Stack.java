/*
 * Adapts Volley requests to OkHttp. Each call derives a client with the request's timeout, copies
 * the merged headers, picks the method and body, and runs the call synchronously. It then wraps
 * the status, headers and body stream in Volley's HttpResponse.
 */
package com.quavaren.volley;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.Request;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.HttpResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Volley HTTP stack that performs requests with OkHttp.
 */
public class OkHttp3Stack extends BaseHttpStack {

	/** HTTP method names, indexed by Volley's Request.Method values. */
	private static final String[] METHODS = { "GET", "POST", "PUT", "DELETE", "HEAD", "OPTIONS", "TRACE", "PATCH" };

	/**
	 * The shared base client. Per-request clients built from it with newBuilder share its
	 * connection pool and dispatcher.
	 */
	public final OkHttpClient _client;

	public OkHttp3Stack() {
		this(new OkHttpClient());
	}

	public OkHttp3Stack(OkHttpClient client) {
		_client = client;
	}

	@Override
	public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders)
			throws IOException, AuthFailureError {
		int timeoutMs = request.getTimeoutMs();
		// A derived client is needed because OkHttp sets timeouts per client, not per request. For
		// example, a 2500 ms Volley timeout bounds connect, read and write at 2500 ms each.
		OkHttpClient client = _client.newBuilder().connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
				.readTimeout(timeoutMs, TimeUnit.MILLISECONDS).writeTimeout(timeoutMs, TimeUnit.MILLISECONDS).build();
		okhttp3.Request.Builder builder = new okhttp3.Request.Builder().url(request.getUrl());
		// The request's own headers win over the additional (cache) headers
		Map<String, String> headers = new HashMap<String, String>(additionalHeaders);
		headers.putAll(request.getHeaders());
		for (Map.Entry<String, String> header : headers.entrySet()) {
			// header replaces any earlier value for the same name, so each name is sent only once.
			builder.header(header.getKey(), header.getValue());
		}

		int method = request.getMethod();
		if (method == Request.Method.DEPRECATED_GET_OR_POST) {
			// A POST when the request has a body, else a GET
			byte[] body = request.getPostBody();
			// With no body, nothing is set and the builder stays at its default GET.
			if (body != null) {
				builder.post(RequestBody.create(body, MediaType.parse(request.getPostBodyContentType())));
			}
		} else if (method == Request.Method.POST || method == Request.Method.PUT || method == Request.Method.PATCH) {
			// OkHttp wants a body for these, so an empty one when the request has none
			byte[] body = request.getBody();
			// The index works because Volley numbers the methods from GET at 0 to PATCH at 7. The
			// deprecated -1 is handled above and never reaches this line.
			builder.method(METHODS[method], RequestBody.create(body == null ? new byte[0] : body,
					MediaType.parse(request.getBodyContentType())));
		} else {
			// GET, DELETE, HEAD, OPTIONS and TRACE are sent without a body.
			builder.method(METHODS[method], null);
		}

		// execute blocks the calling thread, which in Volley is a network dispatcher thread.
		Response response = client.newCall(builder.build()).execute();
		List<Header> responseHeaders = new ArrayList<Header>();
		Headers okHeaders = response.headers();
		for (int i = 0; i < okHeaders.size(); i++) {
			responseHeaders.add(new Header(okHeaders.name(i), okHeaders.value(i)));
		}
		// contentLength is -1 when unknown; Volley then reads the stream to its end
		return new HttpResponse(response.code(), responseHeaders,
				(int) response.body().contentLength(), response.body().byteStream());
	}
}
