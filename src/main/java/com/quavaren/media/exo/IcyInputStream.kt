/*
 * Strips inline metadata from audio. Each read counts audioLeft down and never crosses a metadata
 * point. When audioLeft reaches zero, the next read first reads and parses the block, hands the
 * fields to the listener, and then resumes with the audio.
 */
package com.quavaren.media.exo

import java.io.DataInputStream
import java.io.InputStream

/**
 * Gives only the audio bytes of an ICY stream. After every metaInt audio bytes comes a length
 * byte and length * 16 bytes of key='value'; fields, which go to listener.
 */
class IcyInputStream(private val stream: InputStream, private val metaInt: Int, private val listener: IcyMetadataListener) : InputStream() {
    interface IcyMetadataListener {
        fun onMetadataReceived(title: String?, metadata: Map<String, String>?)
    }

    private var audioLeft = metaInt

    override fun read(): Int {
        val b = ByteArray(1)
        // Masks the byte to 0..255 so that a byte of 0xFF is not taken for the end marker -1.
        return if (read(b, 0, 1) == 1) b[0].toInt() and 0xff else -1
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        if (audioLeft == 0) {
            val size = stream.read()
            // A length of 0 means there is no metadata this time. A -1 at the end of the stream
            // also skips the block, and the read that follows returns -1.
            if (size > 0) {
                val block = ByteArray(size * 16)
                // readFully joins a block that comes in over several underlying reads, such as the
                // test's 16-byte block cut after its fifth byte.
                DataInputStream(stream).readFully(block)
                val fields = FIELD.findAll(String(block)).associate { it.groupValues[1] to it.groupValues[2] }
                listener.onMetadataReceived(fields["StreamTitle"], fields)
            }
            audioLeft = metaInt
        }
        // Capping at audioLeft keeps the next metadata length byte out of the caller's buffer.
        return stream.read(b, off, minOf(len, audioLeft)).also { if (it > 0) audioLeft -= it }
    }

    override fun close() = stream.close()

    companion object {
        private val FIELD = Regex("(\\w+)='(.*?)';")
    }
}
