@file:JvmName("RomSourceKt")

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

/**
 * Reads exactly [length] bytes from [position] with a single [RomSource.read].
 * Throws [RomFormatException] on a negative offset or size, a size that does not fit
 * in an array, or a short read.
 */
@Throws(IOException::class)
internal fun RomSource.readExact(position: Long, length: Long, label: String): ByteArray {
    if (position < 0L || length < 0L) {
        throw RomFormatException("$label: negative offset or size.")
    }
    // Arrays are Int-sized; rejecting here keeps toInt below from wrapping a large length to a
    // negative or small size.
    if (length > Int.MAX_VALUE.toLong()) {
        throw RomFormatException("$label: 0x${length.toString(16).uppercase()} bytes is too large.")
    }
    val size = length.toInt()
    val out = ByteArray(size)
    // One read only: a source returning fewer bytes, even before its end, fails here.
    val got = read(position, out, 0, out.size)
    if (got != out.size) {
        throw RomFormatException(
            "$label: expected $length bytes at 0x${position.toString(16).uppercase()}, " +
                "but only $got could be read.",
        )
    }
    return out
}
