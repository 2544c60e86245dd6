@file:JvmName("RomCheckKt")

package com.dorrotec.khdays358.setup

/** Lower-case hex of a digest, matching the form the supported-ROM table stores. */
fun hexString(bytes: ByteArray): String {
    val out = CharArray(bytes.size * 2)
    for (i in bytes.indices) {
        // Masking drops sign extension: byte -1 becomes 255 and prints as "ff", high nibble first.
        val b = bytes[i].toInt() and 0xFF
        out[i * 2] = HEX_DIGITS[b ushr 4]
        out[i * 2 + 1] = HEX_DIGITS[b and 0x0F]
    }
    return String(out)
}

private val HEX_DIGITS = "0123456789abcdef".toCharArray()
