/*
 * Turns a URL that may point at a PLS or M3U playlist into a list of stream URLs, then plays the
 * first entry that the wrapped HttpDataSource can open. On the first open, a URI whose last
 * segment looks like HLS goes straight into the list. Any other URI is fetched with OkHttp,
 * classified by Content-Type or by file extension, and parsed. The list and _currentItem persist
 * across later open calls, which retry from the current item instead of fetching again. Request
 * properties are mirrored to the wrapped source, and read, close, URI, response code and headers
 * are all delegated to it.
 */
package com.quavaren.media.exo

import android.net.Uri
import android.util.Log

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.upstream.BaseDataSource
import com.google.android.exoplayer2.upstream.DataSourceException
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.upstream.HttpDataSource.HttpDataSourceException
import com.google.android.exoplayer2.upstream.HttpDataSource.InvalidResponseCodeException
import com.google.android.exoplayer2.upstream.HttpDataSource.RequestProperties
import com.google.android.exoplayer2.util.Util

import java.io.BufferedReader
import java.io.IOException
import java.io.Reader
import java.util.regex.Pattern

import okhttp3.CacheControl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody

class PlaylistHttpDataSource(
    private val okHttpClient: OkHttpClient,
    private val userAgent: String?,
    private val cacheControl: CacheControl?,
    private val wrappedDataSource: HttpDataSource,
    private val defaultRequestProperties: RequestProperties?
) : BaseDataSource(/* isNetwork= */ true), HttpDataSource {
    /**
     * Properties set on this instance are kept apart from defaultRequestProperties and applied
     * after them, so they win on a name clash.
     */
    private val requestProperties: RequestProperties = RequestProperties()
    private var dataSpec: DataSpec? = null

    /**
     * -1 means no list has been built yet; otherwise this is an index into _playlistItems, and it
     * can reach the list size once every item has failed.
     */
    private var _currentItem = -1
    private val _playlistItems = mutableListOf<String>()

    /**
     * Because these calls are delegated, they describe the opened playlist item, not the playlist
     * request.
     */
    override fun getResponseHeaders() = wrappedDataSource.responseHeaders
    override fun getUri() = wrappedDataSource.uri
    override fun getResponseCode() = wrappedDataSource.responseCode

    override fun setRequestProperty(name: String, value: String) {
        requestProperties[name] = value
        wrappedDataSource.setRequestProperty(name, value)
    }

    override fun clearRequestProperty(name: String) {
        requestProperties.remove(name)
        wrappedDataSource.clearRequestProperty(name)
    }
    override fun clearAllRequestProperties() {
        requestProperties.clear()
        wrappedDataSource.clearAllRequestProperties()
    }

    @Throws(HttpDataSourceException::class)
    override fun open(dataSpec: DataSpec): Long {
        this.dataSpec = dataSpec

        if (_currentItem == -1) {
            val filename = dataSpec.uri.lastPathSegment
            val type = Util.inferContentType(Uri.parse("file:///$filename"))
            val uri = dataSpec.uri

            // HLS is handed to the wrapped source directly; anything else is fetched and checked for a playlist.
            if (type != C.TYPE_HLS) {
                val url = uri.toString().toHttpUrlOrNull()
                    ?: throw HttpDataSourceException("Malformed URL", dataSpec, PlaybackException.ERROR_CODE_IO_UNSPECIFIED)
                val request = with(Request.Builder()) {
                    url(url)
                    cacheControl?.let { cacheControl(it) }
                    // Defaults go first and instance properties second, and header() replaces
                    // earlier values. Each pair is also copied to the wrapped source so that item
                    // requests carry the same headers.
                    defaultRequestProperties?.snapshot?.forEach { (key, value) ->
                        header(key, value)
                        wrappedDataSource.setRequestProperty(key, value)
                    }
                    requestProperties.snapshot.forEach { (key, value) ->
                        header(key, value)
                        wrappedDataSource.setRequestProperty(key, value)
                    }
                    userAgent?.let { addHeader("User-Agent", it) }
                    // OkHttp requires a body for POST, so a POST with no httpBody is sent with an
                    // empty one. Other methods with no body get null.
                    val requestBody = dataSpec.httpBody?.toRequestBody()
                        ?: if (dataSpec.httpMethod == DataSpec.HTTP_METHOD_POST) Util.EMPTY_BYTE_ARRAY.toRequestBody() else null
                    method(DataSpec.getStringForHttpMethod(dataSpec.httpMethod), requestBody)
                    build()
                }

                val response: Response
                val responseBody: ResponseBody
                val responseCharStream: Reader
                val call = okHttpClient.newCall(request)
                try {
                    response = call.execute()
                    // A missing body is turned into an IOException so that it takes the same
                    // connection-failure path.
                    responseBody = response.body ?: throw IOException("Empty response body.")
                    responseCharStream = responseBody.charStream()
                } catch (e: IOException) {
                    throw HttpDataSourceException(
                        "Unable to connect to $uri",
                        e,
                        dataSpec,
                        PlaybackException.ERROR_CODE_IO_UNSPECIFIED
                    )
                }

                if (!response.isSuccessful) {
                    val errorResponseBody = try {
                        // The error body is read as text and re-encoded as UTF-8 bytes for the
                        // exception.
                        responseCharStream.readText().encodeToByteArray()
                    } catch (e: IOException) {
                        responseBody.close()
                        throw HttpDataSourceException(
                            "Error reading non-2xx response body",
                            e,
                            dataSpec,
                            PlaybackException.ERROR_CODE_IO_UNSPECIFIED
                        )
                    }
                    val headers = response.headers.toMultimap()
                    responseBody.close()

                    // A 416 gets a read-position-out-of-range cause, set through the constructor,
                    // so the player can tell it apart from other HTTP errors.
                    throw InvalidResponseCodeException(
                        response.code,
                        response.message,
                        if (response.code == 416) DataSourceException(PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE) else null,
                        headers,
                        dataSpec,
                        errorResponseBody
                    )
                }

                val contentType = responseBody.contentType()
                val mimeType = if (contentType != null) "${contentType.type}/${contentType.subtype}" else null

                // 1 is PLS, 2 is M3U and 3 is unknown. The MIME type is checked before the
                // extension, so "text/plain" on "radio.pls" gives 1. The extension test is
                // case-sensitive.
                val playlistFormat = when {
                    mimeType != null && mimeType in MIME_TYPE_PLS -> 1
                    mimeType != null && mimeType in MIME_TYPE_M3U -> 2
                    else ->
                        if (uri.lastPathSegment?.endsWith(".pls") == true) {
                            1
                        } else if (uri.lastPathSegment?.endsWith(".m3u") == true) {
                            2
                        } else {
                            3
                        }
                }

                when (playlistFormat) {
                    1 -> {
                        try {
                            val br = BufferedReader(responseCharStream)
                            var line: String?
                            while (br.readLine().also { line = it } != null) {
                                val m = PATTERN_PLS.matcher(line!!)
                                if (m.matches()) {
                                    _playlistItems += m.group(1)!!
                                }
                            }
                            responseBody.close()
                            _currentItem = 0
                        } catch (e: IOException) {
                            responseBody.close()
                            throw HttpDataSourceException(
                                "Error while parsing pls playlist: $uri",
                                e,
                                dataSpec,
                                PlaybackException.ERROR_CODE_IO_UNSPECIFIED
                            )
                        }
                    }
                    2 -> {
                        try {
                            val br = BufferedReader(responseCharStream)
                            var line: String?
                            while (br.readLine().also { line = it } != null) {
                                // Every non-blank line that is not a "#" directive is taken as a
                                // URI, exactly as written.
                                if (line!!.isNotEmpty() && !line!!.startsWith("#")) {
                                    _playlistItems += line!!
                                }
                            }
                            responseBody.close()
                            _currentItem = 0
                        } catch (e: IOException) {
                            responseBody.close()
                            throw HttpDataSourceException(
                                "Error while parsing m3u playlist: $uri",
                                e,
                                dataSpec,
                                PlaybackException.ERROR_CODE_IO_UNSPECIFIED
                            )
                        }
                    }
                    else -> {
                        // The body is closed unread, and the original URI becomes the only item,
                        // so the wrapped source requests it a second time.
                        responseBody.close()
                        Log.d(TAG, "Unknown playlist format at $uri, will try to open as stream.")
                        _playlistItems += uri.toString()
                        _currentItem = 0
                    }
                }
            } else {
                _playlistItems += uri.toString()
                _currentItem = 0
            }
        }
        // A failing item is logged and skipped. On success _currentItem stays on the item that
        // opened, so a later open reopens it. An empty list, or one with every item failed, goes
        // straight to the exception below.
        while (_currentItem < _playlistItems.size) {
            try {
                // makeDataSpec returns null only when _currentItem is -1, which cannot be the case
                // here.
                return wrappedDataSource.open(requireNotNull(makeDataSpec()))
            } catch (e: HttpDataSourceException) {
                Log.i(TAG, "Exception opening playlist item $_currentItem: ${_playlistItems[_currentItem]}", e)
                _currentItem++
            }
        }
        throw HttpDataSourceException(
            "Unable to connect to any item in " + dataSpec.uri,
            dataSpec,
            PlaybackException.ERROR_CODE_IO_UNSPECIFIED
        )
    }

    @Throws(HttpDataSourceException::class)
    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        return wrappedDataSource.read(buffer, offset, length)
    }

    override fun close() {
        wrappedDataSource.close()
    }

    /**
     * Every field of the latest DataSpec is copied except the URI, including position and length,
     * which then apply to the playlist item instead of the playlist.
     */
    private fun makeDataSpec(): DataSpec? {
        if (_currentItem == -1) return null

        return with(DataSpec.Builder()) {
            setUri(Uri.parse(_playlistItems[_currentItem]))
            setUriPositionOffset(dataSpec!!.uriPositionOffset)
            setHttpMethod(dataSpec!!.httpMethod)
            setHttpBody(dataSpec!!.httpBody)
            setHttpRequestHeaders(dataSpec!!.httpRequestHeaders)
            setPosition(dataSpec!!.position)
            setLength(dataSpec!!.length)
            setKey(dataSpec!!.key)
            setFlags(dataSpec!!.flags)
            setCustomData(dataSpec!!.customData)
            build()
        }
    }

    companion object {
        /**
         * The pattern matches the whole line, ignores case and captures everything after "=".
         */
        private val PATTERN_PLS = Pattern.compile("^File\\d+=(.*)$", Pattern.CASE_INSENSITIVE)
        private const val TAG = "PlaylistHttpDataSource"
        private val MIME_TYPE_PLS = arrayOf("audio/x-scpls")
        private val MIME_TYPE_M3U = arrayOf("audio/x-mpegurl", "audio/mpegurl", "application/x-mpegurl",
            "application/mpegurl")
    }
}
