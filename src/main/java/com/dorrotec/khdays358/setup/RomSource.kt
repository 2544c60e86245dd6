package com.dorrotec.khdays358.setup

import java.io.IOException
import java.nio.channels.FileChannel

/**
 * Positioned, random-access reads over a ROM image.
 */
interface RomSource {
    val size: Long

    /**
     * Reads up to [length] bytes starting at [position] into [buffer] at [offset].
     * Returns the number of bytes actually read.
     */
    @Throws(IOException::class)
    fun read(position: Long, buffer: ByteArray, offset: Int, length: Int): Int

    /**
     * read may return fewer than length bytes; callers that need a whole block use readExact,
     * which rejects a short read.
     */
    companion object {
        /** Wraps [channel] in a [FileChannelRomSource]. */
        @Throws(IOException::class)
        fun of(channel: FileChannel): RomSource = FileChannelRomSource(channel)
    }
}
