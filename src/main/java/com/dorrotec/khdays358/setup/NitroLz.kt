/*
 * Decompresses Nitro LZ10 and LZ11 streams: the first byte names the format and the next three
 * bytes, little-endian, give the output size. decompress dispatches on that byte. Each decoder
 * gets the size from expectedSize and allocates the whole output at once. It then walks flag bytes
 * whose bits, most significant first, choose between a literal byte and a back-reference that
 * copyBack expands. Truncated, oversized or out-of-range input raises RomFormatException rather
 * than reading past length.
 */
package com.dorrotec.khdays358.setup

import kotlin.math.min

/**
 * Nitro LZ decompression: LZ10 (type `0x10`) and LZ11 (type `0x11`).
 */
object NitroLz {
    const val LZ10: Int = 0x10
    const val LZ11: Int = 0x11

    /** Oversized declared sizes are rejected before allocating their output. */
    const val MAX_OUTPUT_SIZE: Int = 512 * 1024 * 1024

    /**
     * Pairs the decoded bytes with the format label, "LZ10" or "LZ11", that decompress chose from
     * the first byte.
     */
    class Decompressed(
        val compression: String,
        val data: ByteArray,
    )

    /**
     * Only the type byte is tested, so a stream can pass here and still fail the header or body
     * checks in decompress.
     */
    fun isCompressed(firstByte: Int): Boolean = firstByte == LZ10 || firstByte == LZ11

    /**
     * length lets callers decode a prefix of a larger buffer, because every size and truncation
     * check is made against length rather than data.size.
     */
    fun decompress(data: ByteArray, length: Int = data.size): Decompressed {
        if (length == 0) throw RomFormatException("Empty input.")
        val type = data[0].toInt() and 0xff
        return when (type) {
            LZ10 -> Decompressed("LZ10", decompressLz10(data, length))
            LZ11 -> Decompressed("LZ11", decompressLz11(data, length))
            else -> throw RomFormatException(
                "Unsupported compression type 0x${type.toString(16).uppercase().padStart(2, '0')}.",
            )
        }
    }

    fun decompressLz10(data: ByteArray, length: Int = data.size): ByteArray {
        if (length == 0 || (data[0].toInt() and 0xff) != LZ10) {
            throw RomFormatException("Not a Nintendo DS LZ10 stream.")
        }
        val outputLength = expectedSize(data, length)
        val out = ByteArray(outputLength)
        var input = SIZE_FIELD_END
        var output = 0

        // Counts from the current read position, so need(2) before a back-reference ensures both
        // of its bytes lie within length.
        fun need(count: Int, what: String) {
            if (input + count > length) {
                throw RomFormatException(what)
            }
        }

        while (output < outputLength) {
            need(1, "LZ10 stream ended before the output was complete.")
            // Each flag byte governs up to eight tokens, bit 7 first. The inner loop also stops
            // once the output is full, so leftover flag bits are ignored.
            val block = data[input++].toInt() and 0xff
            var bit = 7
            while (bit >= 0 && output < outputLength) {
                if (((block ushr bit) and 0x1) == 0) {
                    need(1, "LZ10 literal byte is truncated.")
                    out[output++] = data[input++]
                } else {
                    need(2, "LZ10 back-reference is truncated.")
                    val first = data[input++].toInt()
                    val second = data[input++].toInt() and 0xff
                    // Example: bytes 0x20 0x05 give length 2 + 3 = 5 and displacement 0x005 + 1 =
                    // 6, so five bytes are copied from six back.
                    val lengthNibble = (first and 0xff) ushr 4
                    val offset = (((first and 0xf) shl 8) or second) + 1
                    output = copyBack(out, output, outputLength, offset, lengthNibble + LZ10_MIN_LENGTH, "LZ10")
                }
                bit--
            }
        }
        return out
    }

    /**
     * Streams whose 24-bit header size is zero carry a 32-bit size after the
     * header, so their data starts four bytes later.
     */
    fun decompressLz11(data: ByteArray, length: Int = data.size): ByteArray {
        if (length == 0 || (data[0].toInt() and 0xff) != LZ11) {
            throw RomFormatException("Not a Nintendo DS LZ11 stream.")
        }
        val outputLength = expectedSize(data, length)
        val out = ByteArray(outputLength)
        var input = if (u24(data, 1) != 0) SIZE_FIELD_END else EXTENDED_SIZE_END
        var output = 0

        // Unlike the LZ10 helper, this takes the absolute index about to be read, so need(input +
        // 2) proves that three bytes are available.
        fun need(offset: Int, what: String) {
            if (offset >= length) {
                throw RomFormatException(what)
            }
        }

        while (output < outputLength) {
            need(input, "LZ11 stream ended before the output was complete.")
            val block = data[input++].toInt() and 0xff
            var bit = 7
            while (bit >= 0 && output < outputLength) {
                if (((block ushr bit) and 0x1) == 0) {
                    need(input, "LZ11 literal byte is truncated.")
                    out[output++] = data[input++]
                } else {
                    need(input, "LZ11 back-reference is truncated.")
                    val first = data[input].toInt()
                    // The high nibble picks the token form: 0 is long, 1 is very long, and 2
                    // through 15 are short, with lengths 3 to 16.
                    val type = (first and 0xff) ushr 4
                    val matchLength: Int
                    val offset: Int
                    if (type == LZ11_LONG) {
                        need(input + 2, "LZ11 long back-reference is truncated.")
                        val second = data[input + 1].toInt()
                        val third = data[input + 2].toInt() and 0xff
                        // Example: 0x01 0x23 0x45 gives length 0x12 + 0x11 = 35 and displacement
                        // 0x345 + 1 = 838. Long lengths span 17 to 272.
                        matchLength = (((first and 0xf) shl 4) or ((second and 0xff) ushr 4)) + LZ11_LONG_BIAS
                        offset = (third or ((second and 0xf) shl 8)) + 1
                        input += 3
                    } else if (type == LZ11_VERY_LONG) {
                        need(input + 1, "LZ11 very-long back-reference is truncated.")
                        val second = data[input + 1].toInt() and 0xff
                        need(input + 3, "LZ11 very-long back-reference is truncated.")
                        val third = data[input + 2].toInt()
                        val fourth = data[input + 3].toInt() and 0xff
                        // Sixteen length bits plus 0x111 give lengths from 273 to 65808,
                        // continuing where the long form stops.
                        matchLength = (((first and 0xf) shl 12) or (second shl 4) or
                            ((third and 0xff) ushr 4)) + LZ11_VERY_LONG_BIAS
                        offset = (fourth or ((third and 0xf) shl 8)) + 1
                        input += 4
                    } else {
                        need(input + 1, "LZ11 short back-reference is truncated.")
                        val second = data[input + 1].toInt() and 0xff
                        matchLength = type + 1
                        offset = (((first and 0xf) shl 8) or second) + 1
                        input += 2
                    }
                    output = copyBack(out, output, outputLength, offset, matchLength, "LZ11")
                }
                bit--
            }
        }
        return out
    }

    /**
     * Reads the little-endian 24-bit size after the type byte, and a zero there switches to a
     * 32-bit size in bytes 4 to 7. Example: header 10 00 10 00 gives 4096. Working in Long lets a
     * 32-bit size beyond Int range hit the limit check before the toInt conversion.
     */
    private fun expectedSize(data: ByteArray, length: Int): Int {
        if (length < SIZE_FIELD_END) {
            throw RomFormatException("Compressed stream is smaller than the 4-byte Nitro header.")
        }
        var outputLength = u24(data, 1).toLong()
        if (outputLength == 0L) {
            if (length < EXTENDED_SIZE_END) {
                throw RomFormatException("Extended-size Nitro stream is truncated.")
            }
            outputLength = u32(data, SIZE_FIELD_END)
        }
        if (outputLength <= 0L) {
            throw RomFormatException("Decompressed size is zero.")
        }
        if (outputLength > MAX_OUTPUT_SIZE) {
            throw RomFormatException("Refusing to allocate $outputLength bytes; maximum is $MAX_OUTPUT_SIZE.")
        }
        return outputLength.toInt()
    }

    /**
     * Copies one byte at a time, so a displacement smaller than count repeats fresh output;
     * displacement 1 fills a run of one byte. A displacement reaching before the start of out is
     * rejected. A match running past size is cut at size, and the returned end becomes the
     * caller's write position.
     */
    private fun copyBack(
        out: ByteArray,
        at: Int,
        size: Int,
        displacement: Int,
        count: Int,
        kind: String,
    ): Int {
        if (displacement > at) {
            throw RomFormatException("Invalid $kind displacement $displacement at output offset $at.")
        }
        val end = min(at + count, size)
        var output = at
        while (output < end) {
            out[output] = out[output - displacement]
            output++
        }
        return end
    }

    /**
     * Little-endian: bytes at, at + 1 and at + 2 form the low, middle and high parts.
     */
    private fun u24(bytes: ByteArray, at: Int): Int =
        u16(bytes, at) or ((bytes[at + 2].toInt() and 0xff) shl 16)

    /**
     * The type byte plus the three size bytes; EXTENDED_SIZE_END adds the four-byte extended size
     * after them.
     */
    private const val SIZE_FIELD_END = 4
    private const val EXTENDED_SIZE_END = 8
    private const val LZ10_MIN_LENGTH = 3
    private const val LZ11_LONG = 0
    private const val LZ11_VERY_LONG = 1
    private const val LZ11_LONG_BIAS = 0x11
    /**
     * Evaluates to 0x111 = 273, so very-long matches begin right after the long form's maximum of
     * 272.
     */
    private const val LZ11_VERY_LONG_BIAS = LZ11_LONG_BIAS + 0x100
}
