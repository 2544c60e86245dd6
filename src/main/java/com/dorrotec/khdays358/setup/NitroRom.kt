/*
 * Provides byte-level helpers for header fields: little-endian u16 and u32 readers,
 * one-character-per-byte ASCII decoding, NUL-terminated trimmed text fields, and uppercase hex
 * formatting. The readers and the hex formatter are also exposed in receiver form.
 */
package com.dorrotec.khdays358.setup

fun decodeAscii(bytes: ByteArray, from: Int, to: Int): String =
    buildString(to - from) {
        for (index in from until to) {
            val value = bytes[index].toInt() and 0xff
            // Bytes 0x80 and above become U+FFFD, so the string length always equals to - from.
            append(if (value < ASCII_LIMIT) value.toChar() else REPLACEMENT_CHARACTER)
        }
    }

fun asciiField(bytes: ByteArray, from: Int, to: Int): String {
    var end = from
    // The field ends at the first NUL byte or at to. Example: bytes 'A', 'B', ' ', 0, 'x' yield
    // "AB".
    while (end < to && bytes[end].toInt() != NUL) end++
    val text = decodeAscii(bytes, from, end)
    var start = 0
    var stop = text.length - 1
    var startFound = false
    // Trims Python-style whitespace from both ends of the field.
    while (start <= stop) {
        val trim = if (!startFound) text[start].isPythonSpace() else text[stop].isPythonSpace()
        if (!startFound) {
            if (!trim) startFound = true else start++
        } else {
            if (!trim) break
            stop--
        }
    }
    return text.substring(start, stop + 1)
}

/**
 * Covers codes 9 to 13 and 28 to 32.
 */
internal fun Char.isPythonSpace(): Boolean =
    this == ' ' || this in '\t'..'\r' || this in '\u001C'..' '

fun u16(bytes: ByteArray, at: Int): Int =
    (bytes[at].toInt() and 0xff) or ((bytes[at + 1].toInt() and 0xff) shl 8)

fun u32(bytes: ByteArray, at: Int): Long =
    u16(bytes, at).toLong() or (u16(bytes, at + 2).toLong() shl 16)

/**
 * No padding or prefix is added: 255 gives "FF".
 */
fun hex(value: Long): String = value.toString(16).uppercase()

// The same readers in the receiver form that NdsHeader, NitroFs and RomCheck call; the JVM names
// keep them apart from the forms above.
@JvmName("u16Of")
fun ByteArray.u16(at: Int): Int = u16(this, at)

@JvmName("u32Of")
fun ByteArray.u32(at: Int): Long = u32(this, at)

@JvmName("hexOf")
fun Long.hex(): String = hex(this)

private const val REPLACEMENT_CHARACTER = '\uFFFD'
private const val ASCII_LIMIT = 0x80
private const val NUL = 0
