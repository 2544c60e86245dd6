/*
 * Serves positioned reads from a FileChannel, repeating each read until the requested buffer range
 * is full or the file ends.
 */
package com.dorrotec.khdays358.setup

import java.nio.ByteBuffer
import java.nio.channels.FileChannel

internal class FileChannelRomSource(private val channel: FileChannel) : RomSource {
    override val size: Long = channel.size()

    override fun read(position: Long, buffer: ByteArray, offset: Int, length: Int): Int {
        val out = ByteBuffer.wrap(buffer, offset, length)
        var at = position
        while (out.hasRemaining()) {
            val n = channel.read(out, at)
            // A negative count means end of file, so a short count is returned.
            if (n < 0) break
            at += n
        }
        return length - out.remaining()
    }
}
