/*
 * Sends requests through the queue that QuavaRenVolley.newOkHttpRequestQueue builds, against a
 * local MockWebServer, and checks what reaches the listeners. The server answers in the order its
 * responses were enqueued. send() pumps the main looper until a listener writes the shared result
 * field. XML requests turn each <item> into a map, and a local JSON request counts array entries.
 * Malformed bodies must arrive as ParseError, and after the server is shut down, failures must
 * carry the earlier response for the same URL.
 */
package com.quavaren.volley;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.quavaren.xml.GenericXmlItemHandler;
import com.quavaren.xml.XmlItemHandler;

import java.util.ArrayList;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QuavaRenVolleyTest {

	/**
	 * The first title " A " is expected back trimmed as "A". The second item has no link, so its
	 * map holds only the title.
	 */
	static final String XML = "<rss><item><title> A </title><link>l</link></item><item><title>B</title></item></rss>";
	/**
	 * JUnit creates a new test instance for each test, so every test gets its own server, queue
	 * and result.
	 */
	final MockWebServer server = new MockWebServer();
	final RequestQueue queue = QuavaRenVolley.newOkHttpRequestQueue(RuntimeEnvironment.getApplication(), null);
	Object result;

	class Items extends XmlRequest<ArrayList> {
		Items(String path) {
			// Both listeners write to result, so send() returns whichever of the response or the
			// error arrives.
			super(server.url(path).toString(), new GenericXmlItemHandler("item"), r -> result = r, e -> result = e);
		}

		@Override
		public ArrayList createFromXmlHandler(XmlItemHandler handler) {
			return ((GenericXmlItemHandler) handler)._items;
		}
	}

	Object send(Request<?> request) throws InterruptedException {
		// Cleared so that a value left by an earlier send cannot end the wait at once.
		result = null;
		queue.add(request);
		// The loop gives up after up to 1000 rounds of 10 ms plus idling, roughly ten seconds, and
		// then returns null. Each idle delivers whatever Volley has posted to the main looper by
		// then.
		for (int i = 0; i < 1000 && result == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return result;
	}

	@Test
	public void xmlRequestGivesItemsOrParseError() throws Exception {
		server.enqueue(new MockResponse().setBody(XML));
		server.enqueue(new MockResponse().setBody("<rss><item>"));
		assertEquals("[{link=l, title=A}, {title=B}]", send(new Items("/")).toString());
		// The unclosed tags make the body unparsable, so the error listener must receive a
		// ParseError.
		assertTrue(send(new Items("/")) instanceof ParseError);
	}

	@Test
	public void defaultHandlerRequestFillsHandlerAndBothFallBackToCache() throws Exception {
		server.enqueue(new MockResponse().setBody(XML));
		server.enqueue(new MockResponse().setBody(XML));
		GenericXmlItemHandler handler = new GenericXmlItemHandler("item");
		Request<?> request = new DefaultHandlerXmlRequest(server.url("/h").toString(), handler, r -> result = r, e -> result = e);
		// The success response must be the very handler object that was passed in, now filled with
		// both items.
		assertSame(handler, send(request));
		assertEquals(2, handler.size());
		// The path /i gives a URL separate from /h, so each request has its own earlier response
		// to fall back on.
		assertEquals(2, ((ArrayList) send(new Items("/i"))).size());
		server.shutdown();
		request = new DefaultHandlerXmlRequest(server.url("/h").toString(), handler, r -> result = r, e -> result = e);
		// With the server down, the error must be a VolleyErrorWithCachedResponse whose
		// _cachedResponse is the handler again. The handler must still hold two items afterwards.
		assertSame(handler, ((VolleyErrorWithCachedResponse) send(request))._cachedResponse);
		assertEquals(2, handler.size());
		assertEquals("[{link=l, title=A}, {title=B}]", ((VolleyErrorWithCachedResponse) send(new Items("/i")))._cachedResponse.toString());
	}

	@Test
	public void jsonArrayRequestGivesResultOrParseError() throws Exception {
		class Json extends JsonArrayRequest<Integer> {
			@Override
			public String getUrl() {
				return server.url("/").toString();
			}

			@Override
			public Integer createFromJsonArray(JSONArray array) {
				// The response is the array length: "[1,2]" gives 2. The body "{}" is an object,
				// not an array, and must give a ParseError.
				return array.length();
			}

			@Override
			protected void deliverResponse(Integer response) {
				result = response;
			}

			@Override
			public void deliverError(VolleyError error) {
				result = error;
			}
		}
		server.enqueue(new MockResponse().setBody("[1,2]"));
		server.enqueue(new MockResponse().setBody("{}"));
		assertEquals(2, send(new Json()));
		assertTrue(send(new Json()) instanceof ParseError);
	}

	@Test
	public void sharedImageCacheGivesBackBitmap() {
		Bitmap bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
		QuavaRenVolley.getSharedImageCache().putBitmap("u", bitmap);
		// Both calls must reach the same cache, which returns the identical Bitmap stored under
		// "u".
		assertSame(bitmap, QuavaRenVolley.getSharedImageCache().getBitmap("u"));
	}
}
