/*
 * Tests the playlist data source against a local MockWebServer, which answers requests with the
 * queued responses in order. It also tests IcyInputStream on its own. The shared icy bytes use a
 * metaInt of 2: "ab", a length byte of 1 with one 16-byte field, "cd", a length byte of 0, then
 * "ef". Stripped audio therefore always reads "abcdef".
 */
package com.quavaren.media.exo

import android.net.Uri
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.upstream.DataSourceException
import com.google.android.exoplayer2.upstream.DataSourceUtil.readToEnd
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.HttpDataSource.HttpDataSourceException
import com.google.android.exoplayer2.upstream.HttpDataSource.InvalidResponseCodeException
import com.google.android.exoplayer2.upstream.HttpDataSource.RequestProperties
import java.io.ByteArrayInputStream
import java.io.SequenceInputStream
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExoDataSourceTest {
    @get:Rule val server = MockWebServer()
    private val uri = Uri.parse(server.url("/s").toString())
    private val ds = PlaylistHttpDataSource(OkHttpClient(), null, null, IcyHttpDataSource(RequestProperties()), null)
    private val icy = "ab".toByteArray() + 1 + "StreamTitle='T';".toByteArray() + "cd".toByteArray() + 0 + "ef".toByteArray()

    @Test fun plsSkipsDeadItemAndStripsIcyMetadata() {
        // The playlist lists the same URL twice. The 404 answers the first item, so the data
        // source must go on to the second.
        server.enqueue(MockResponse().setHeader("Content-Type", "audio/x-scpls").setBody("[playlist]\nFile1=$uri\nFile2=$uri\n"))
        server.enqueue(MockResponse().setResponseCode(404))
        // An icy-metaint of 2 matches the byte layout of icy.
        server.enqueue(MockResponse().setHeader("icy-metaint", "2").setBody(Buffer().write(icy)))
        ds.open(DataSpec(uri))
        assertEquals("abcdef", String(readToEnd(ds)))
        ds.close()
    }

    @Test fun m3uOpensItsItem() {
        server.enqueue(MockResponse().setHeader("Content-Type", "audio/x-mpegurl").setBody("#EXTM3U\n$uri\n"))
        server.enqueue(MockResponse().setBody("m3u"))
        ds.open(DataSpec(uri))
        assertEquals("m3u", String(readToEnd(ds)))
    }

    @Test fun unknownTypeOpensTheUrl() {
        // Two answers are queued so that the URL can be fetched twice.
        repeat(2) { server.enqueue(MockResponse().setBody("raw")) }
        ds.open(DataSpec(uri))
        assertEquals("raw", String(readToEnd(ds)))
    }

    @Test fun noWorkingItemFails() {
        server.enqueue(MockResponse().setHeader("Content-Type", "audio/x-mpegurl").setBody("$uri\n"))
        server.enqueue(MockResponse().setResponseCode(404))
        // Compares the exact classes, so a subclass such as InvalidResponseCodeException does not
        // pass.
        assertEquals(HttpDataSourceException::class.java, assertThrows(HttpDataSourceException::class.java) { ds.open(DataSpec(uri)) }.javaClass)
    }

    @Test fun playlistErrorCodes() {
        for (code in listOf(404, 416)) {
            server.enqueue(MockResponse().setResponseCode(code).setHeader("X-A", "b"))
            val e = assertThrows(InvalidResponseCodeException::class.java) { ds.open(DataSpec(uri)) }
            assertEquals(code, e.responseCode)
            // The header name is looked up in lower case.
            assertEquals(listOf("b"), e.headerFields["x-a"])
            // Only the 416 carries a cause with the out-of-range reason; the 404 has no such
            // cause.
            assertEquals(if (code == 416) PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE else null, (e.cause as DataSourceException?)?.reason)
        }
    }

    @Test fun requestPropertiesAndRange() {
        ds.setRequestProperty("X-K", "v")
        repeat(3) { server.enqueue(MockResponse().setBody("0123456789")) }
        // Position 2 and length 3 of "0123456789" give "234", and open reports a length of 3.
        assertEquals(3L, ds.open(DataSpec(uri, 2, 3)))
        assertEquals("234", String(readToEnd(ds)))
        ds.close()
        ds.clearRequestProperty("X-K")
        ds.open(DataSpec(uri))
        // The first two requests carry the property, and the request made after
        // clearRequestProperty does not.
        assertEquals(listOf("v", "v", null), List(3) { server.takeRequest().getHeader("X-K") })
    }

    @Test fun icyStreamStripsSplitBlock() {
        var got: Pair<String?, Map<String, String>?>? = null
        // The cut after 8 bytes leaves "ab", the length byte and 5 of the 16 metadata bytes in the
        // first stream, so the block spans both streams.
        val stream = SequenceInputStream(ByteArrayInputStream(icy, 0, 8), ByteArrayInputStream(icy, 8, icy.size))
        val audio = IcyInputStream(stream, 2, object : IcyInputStream.IcyMetadataListener {
            override fun onMetadataReceived(title: String?, metadata: Map<String, String>?) { got = title to metadata }
        }).readBytes()
        assertEquals("abcdef", String(audio))
        assertEquals("T" to mapOf("StreamTitle" to "T"), got)
    }
}
