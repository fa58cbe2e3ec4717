/*
 * Streams an HTTP response to the player through OkHttp and asks the server for inline stream
 * metadata by sending "icy-metadata: 1". When the response carries a positive icy-metaint value,
 * the body stream is wrapped in IcyInputStream with this object as its listener, and that callback
 * does nothing here. open must come before read: it stores the response and stream, resets the
 * counters and takes the skip and read targets from the DataSpec. Each read first discards bytes
 * up to the requested position, then reads no more than the requested length allows. close tears
 * the connection down once, guarded by the opened flag.
 */
package com.quavaren.media.exo

import android.net.Uri

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.upstream.BaseDataSource
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.upstream.HttpDataSource.HttpDataSourceException
import com.google.android.exoplayer2.upstream.HttpDataSource.InvalidResponseCodeException
import com.google.android.exoplayer2.upstream.HttpDataSource.RequestProperties

import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class IcyHttpDataSource(private val requestProperties: RequestProperties, private val okHttpClient: OkHttpClient = OkHttpClient()) : BaseDataSource(true), HttpDataSource, IcyInputStream.IcyMetadataListener {
    private var dataSpec: DataSpec? = null
    private var response: Response? = null
    private var responseByteStream: InputStream? = null
    private var opened = false

    private var bytesToSkip: Long = 0
    private var bytesToRead = 0L
    private var bytesSkipped: Long = 0
    private var bytesRead: Long = 0

    /**
     * These three return null, -1 and an empty map before open and after close, because the
     * response reference is cleared then.
     */
    override fun getUri() = response?.request?.url?.toString()?.let(Uri::parse)
    override fun getResponseCode() = response?.code ?: -1
    override fun getResponseHeaders() = response?.headers?.toMultimap() ?: emptyMap()

    override fun setRequestProperty(name: String, value: String) {
        requestProperties[name] = value
    }
    override fun clearRequestProperty(name: String) = requestProperties.remove(name)
    override fun clearAllRequestProperties() = requestProperties.clear()
    /**
     * Metadata that IcyInputStream reports through this listener is dropped here.
     */
    override fun onMetadataReceived(title: String?, metadata: Map<String, String>?) {}

    override fun open(dataSpec: DataSpec): Long {
        this.dataSpec = dataSpec
        bytesRead = 0
        bytesSkipped = 0
        transferInitializing(dataSpec)

        val url = dataSpec.uri.toString().toHttpUrlOrNull()
            ?: throw HttpDataSourceException("Malformed URL", dataSpec, PlaybackException.ERROR_CODE_IO_UNSPECIFIED)

        val request = with(Request.Builder()) {
            url(url)
            addHeader("icy-metadata", "1")
            // header() replaces any earlier value with the same name, so request properties can
            // override icy-metadata, and DataSpec headers, applied last, override both.
            requestProperties.snapshot.forEach { (key, value) -> header(key, value) }
            dataSpec.httpRequestHeaders.forEach { (key, value) -> header(key, value) }
            build()
        }

        val response = try {
            okHttpClient.newCall(request).execute()
        } catch (e: IOException) {
            throw HttpDataSourceException.createForIOException(e, dataSpec, HttpDataSourceException.TYPE_OPEN)
        }
        if (!response.isSuccessful) {
            // The body is captured for the exception and the response is closed in the finally
            // block. Code, message and headers stay readable afterwards.
            val body = try { response.body!!.bytes() } catch (e: IOException) { ByteArray(0) } finally { response.close() }
            throw InvalidResponseCodeException(response.code, response.message, null, response.headers.toMultimap(), dataSpec, body)
        }
        val stream = response.body!!.byteStream()
        // For example, "icy-metaint: 16000" wraps the stream with an interval of 16000. A missing,
        // zero, negative or non-numeric value leaves the raw body stream in place.
        responseByteStream = response.header("icy-metaint")?.toIntOrNull()?.takeIf { it > 0 }?.let { IcyInputStream(stream, it, this) } ?: stream
        this.response = response
        // No Range header is sent, so the start position is reached by reading and discarding
        // bytes in skipInternal.
        bytesToSkip = dataSpec.position
        bytesToRead = dataSpec.length
        opened = true
        transferStarted(dataSpec)
        // This may be C.LENGTH_UNSET when the DataSpec has no length. The Content-Length header is
        // not consulted.
        return bytesToRead
    }

    @Throws(HttpDataSourceException::class)
    override fun read(buffer: ByteArray, offset: Int, readLength: Int): Int {
        return try {
            skipInternal()
            if (readLength == 0) 0 else readInternal(buffer, offset, readLength)
        } catch (e: IOException) {
            throw HttpDataSourceException(e, dataSpec!!, PlaybackException.ERROR_CODE_IO_UNSPECIFIED, HttpDataSourceException.TYPE_READ)
        }
    }

    override fun close() {
        if (opened) {
            opened = false
            transferEnded()
            closeConnectionQuietly()
        }
    }

    private fun closeConnectionQuietly() {
        response?.body?.close()
        response = null
        responseByteStream = null
    }

    @Throws(IOException::class)
    private fun skipInternal() {
        // bytesSkipped is reset only in open, so skipping does real work on the first read after
        // an open and returns at once after that.
        if (bytesSkipped == bytesToSkip) {
            return
        }
        while (bytesSkipped != bytesToSkip) {
            // Skips happen in chunks of at most 4096 bytes. For example, with 10000 to skip and
            // 8192 already skipped, this reads min(1808, 4096) = 1808.
            val readLength = minOf(bytesToSkip - bytesSkipped, SKIP_BUFFER.size.toLong()).toInt()
            @Suppress("BlockingMethodInNonBlockingContext")
            val read = responseByteStream!!.read(SKIP_BUFFER, 0, readLength)
            // The interrupt check lets a cancelled load stop during a long skip.
            if (Thread.currentThread().isInterrupted) {
                throw InterruptedIOException()
            }
            if (read == C.RESULT_END_OF_INPUT) {
                throw EOFException()
            }
            bytesSkipped += read.toLong()
            bytesTransferred(read)
        }
    }

    @Throws(IOException::class)
    private fun readInternal(buffer: ByteArray, offset: Int, readLength: Int): Int {
        var readLength = readLength
        if (bytesToRead != C.LENGTH_UNSET.toLong()) {
            val bytesRemaining = bytesToRead - bytesRead
            if (bytesRemaining == 0L) {
                return C.RESULT_END_OF_INPUT
            }
            // The read is capped at the bytes still owed. For example, with a length of 1000, 900
            // read and 4096 asked for, only 100 are requested.
            readLength = minOf(readLength.toLong(), bytesRemaining).toInt()
        }
        @Suppress("BlockingMethodInNonBlockingContext")
        val read = responseByteStream!!.read(buffer, offset, readLength)
        // End of input before a known length is reached is an error, while with an unset length it
        // simply ends the stream.
        if (read == C.RESULT_END_OF_INPUT) {
            if (bytesToRead != C.LENGTH_UNSET.toLong()) {
                throw EOFException()
            }
            return C.RESULT_END_OF_INPUT
        }
        bytesRead += read.toLong()
        bytesTransferred(read)
        return read
    }


    companion object {
        /**
         * This scratch buffer only receives bytes that are thrown away, and its contents are never
         * read.
         */
        private val SKIP_BUFFER = ByteArray(4096)
    }
}
