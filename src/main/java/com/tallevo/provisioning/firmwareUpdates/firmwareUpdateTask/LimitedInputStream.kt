/*
 * Caps reading from a wrapped stream at maxLength bytes and counts consumed bytes in bytesRead,
 * including skipped ones. Once the count reaches the cap, read and skip return -1 without touching
 * the wrapped stream. readFully repeats the limited read until the requested range is filled, and
 * close closes the wrapped stream.
 */
package com.tallevo.provisioning.firmwareUpdates.firmwareUpdateTask

import java.io.EOFException
import java.io.InputStream

/**
 * Wrap a stream in a new stream that is limited to [maxLength] bytes.
 *
 * Calls to read may return fewer than the requested number of bytes when the limit is reached.
 */
internal open class LimitedInputStream(
        private val input: InputStream,
        private val maxLength: Long
) : InputStream() {
    var bytesRead = 0L
        private set
    private val remainBytes: Long
        get() = maxLength - bytesRead

    override fun read(): Int {
        if (remainBytes == 0L) {
            return -1
        }
        return input.read().also {
            if (it >= 0) {
                bytesRead++
            }
        }
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (remainBytes == 0L) {
            return -1
        }
        // The request is cut to the remaining bytes, so with 10 remaining a 16-byte read asks for
        // at most 10. Only positive counts advance bytesRead, so a -1 at the wrapped stream's end
        // leaves it unchanged.
        return input.read(buffer, offset, length.coerceAtMost(remainBytes.toInt())).also {
            if (it > 0) {
                bytesRead += it
            }
        }
    }

    override fun skip(byteCount: Long): Long {
        if (remainBytes == 0L) {
            return -1
        }
        return input.skip(byteCount.coerceAtMost(remainBytes)).also {
            if (it > 0) {
                bytesRead += it
            }
        }
    }

    fun readFully(buffer: ByteArray) {
        readFully(buffer, 0, buffer.size)
    }

    @Suppress("SameParameterValue")
    fun readFully(buffer: ByteArray, offset: Int, length: Int) {
        if (length < 0) throw IndexOutOfBoundsException()
        var copied = 0
        // A single read may return fewer bytes than asked. The loop keeps reading until length
        // bytes are copied and throws EOFException if the wrapped stream or the limit ends first.
        while (copied < length) {
            val bytesCopied = read(buffer, offset + copied, length - copied)
            if (bytesCopied < 0) throw EOFException()
            copied += bytesCopied
        }
    }

    override fun close() {
        input.close()
    }
}
