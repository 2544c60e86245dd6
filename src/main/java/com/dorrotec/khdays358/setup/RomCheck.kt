@file:JvmName("RomCheckKt")

package com.dorrotec.khdays358.setup

import java.security.MessageDigest

/**
 * Judges a ROM file: is it one of the supported copies of the game the port runs?
 *
 * A copy is identified by its bytes, not by its size or name. The file is hashed
 * twice with SHA-256: once as it is (the fast hash) and once with the bytes from
 * 0x200 up to 0x1000 zeroed (the MIOS hash). Both are matched against the
 * supported-ROM data. Every rejection is an [Result.Unsupported] whose message
 * says what was wrong.
 *
 * It reads bytes through [RomSource] and writes only a [Result]. The decision is
 * the ordered chain in [identify].
 */
object RomCheck {

    /** Fill value of the padding that a trimmed dump no longer holds. */
    private const val PADDING_BYTE: Byte = 0xFF.toByte()

    /** The range after the 512-byte header, up to 0x1000, that the MIOS digest zeroes. */
    private const val HEADER_FREE_START: Long = 0x200
    private const val HEADER_FREE_END: Long = 0x1000

    /** Offset, within the DS header, of the capacity byte: the power-of-two exponent over 128 KiB. */
    private const val CAPACITY_OFFSET = 0x14

    /** Offset, within the DS header, of the used ROM size. */
    private const val USED_SIZE_OFFSET = 0x80

    /** The capacity that capacity code 0 names (128 KiB). */
    private const val SMALLEST_CAPACITY = 128L * 1024
    /** Capacity codes above this are not trusted; no padding is assumed then. */
    private const val LARGEST_CAPACITY_SHIFT = 12

    /** Length of the game ID: the game code without its region letter. */
    private const val GAME_ID_LENGTH = 3

    /** Largest block hashed at once, so a large dump never has to fit in memory. */
    const val CHUNK_SIZE: Int = 1 shl 20

    /** Name of this setup phase. */
    const val PHASE = "check"

    /** The region a game code's last letter names. */
    private val REGION_BY_CODE = mapOf(
        'E' to "USA",
        'J' to "Japan",
        'P' to "Europe",
        'K' to "Korea",
        'C' to "China",
    )

    private val PRINTABLE_ASCII = ' '..'~'

    private const val UNKNOWN_REGION = "Unknown"

    /**
     * Why a ROM was rejected. Supported results carry no reason.
     */
    enum class Reason {
        /** Not a DS ROM at all: too small to hold a header. */
        NOT_A_DS_ROM,

        /** Not the game the port runs. */
        OTHER_GAME,

        /** The right game, but one the port was not built against: a patched, damaged or truncated copy, or another revision. */
        UNKNOWN_DUMP,
    }

    sealed interface Result {
        /** A game the port runs, with the supported ROM it matched. */
        data class Supported(val info: RomInfo, val rom: SupportedRom) : Result

        /** Rejected, with [message] written for a user rather than a log. */
        data class Unsupported(
            val reason: Reason,
            val message: String,
            /** Null when the file is not a DS ROM at all. */
            val info: RomInfo?,
        ) : Result
    }

    /**
     * @param progress bytes hashed so far against the total, trimmed padding included.
     * @param cancelled checked between blocks so a pick can be abandoned mid-hash;
     *   when it trips, [SetupCancelledException] is thrown rather than a verdict.
     * @throws RomFormatException when the bytes stop before the size the source
     *   advertised.
     */
    fun identify(
        source: RomSource,
        supportedRoms: List<SupportedRom>,
        progress: (done: Long, total: Long) -> Unit = { _, _ -> },
        cancelled: () -> Boolean = { false },
    ): Result {
        val header = ByteArray(512)
        // A read may return fewer bytes than asked. Anything short of the full 512-byte header is
        // rejected before parsing or hashing, so info is null.
        val got = source.read(0, header, 0, header.size)
        if (got < header.size) {
            return Result.Unsupported(
                Reason.NOT_A_DS_ROM,
                "The file is too small to be a Nintendo DS ROM (${source.size} bytes).",
                info = null,
            )
        }
        val ds = NdsHeader.parse(header)
        val (fast, mios) = hashes(source, header, progress, cancelled)

        // The first match wins, so the order of supportedRoms decides which entry is reported when
        // more than one matches.
        val rom = supportedRoms.firstOrNull { it.matches(fast, mios) }
        val info = RomInfo(
            title = ds.title,
            gameCode = ds.gameCode,
            makerCode = ds.makerCode,
            unitCode = ds.unitCode,
            romVersion = ds.romVersion,
            region = ds.gameCode.lastOrNull()?.let { REGION_BY_CODE[it] } ?: UNKNOWN_REGION,
            fileSize = source.size,
            sha256 = fast,
            sha256HeaderFree = mios,
            supported = rom,
        )
        if (rom != null) return Result.Supported(info, rom)

        val known = supportedRoms.joinToString(", ") { it.name }
        return when {
            // Same three-character game ID (region letter aside), but a different revision
            // or a dump the matcher would not have accepted: the game is recognised, the copy is not.
            supportedRoms.any { it.gameCode.take(GAME_ID_LENGTH) == ds.gameCode.take(GAME_ID_LENGTH) } ->
                Result.Unsupported(
                    Reason.UNKNOWN_DUMP,
                    "This is ${ds.title} (${info.region}, ${ds.gameCode}), but not a copy the port knows: it is patched, damaged or cut short, or another revision. Supported: $known.",
                    info,
                )
            // A foreign file can carry a garbage header full of control bytes. Quote the
            // header only when it is printable ASCII; otherwise stay generic.
            else -> {
                // Title and game code both come from the raw header, so both are checked before
                // either is quoted.
                val printable = (ds.title + ds.gameCode).all { it in PRINTABLE_ASCII }
                val named = if (ds.title.isNotBlank() && printable) "This is ${ds.title} (${ds.gameCode}), " else "This file is "
                Result.Unsupported(Reason.OTHER_GAME, "${named}not 358/2 Days. Supported: $known.", info)
            }
        }
    }

    internal fun hashes(
        source: RomSource,
        header: ByteArray,
        progress: (Long, Long) -> Unit,
        cancelled: () -> Boolean,
    ): Pair<String, String> {
        val size = source.size
        // A trimmed dump is hashed as if its 0xFF padding up to the header's capacity
        // were still there.
        val padded = trimmedPadding(header, size)
        val total = size + padded
        val fast = MessageDigest.getInstance("SHA-256")
        val mios = MessageDigest.getInstance("SHA-256")
        val buf = ByteArray(CHUNK_SIZE)

        var offset = 0L
        while (offset < size) {
            if (cancelled()) throw SetupCancelledException()
            // Never more than CHUNK_SIZE, so the Int conversion cannot overflow.
            val want = minOf(CHUNK_SIZE.toLong(), size - offset).toInt()
            val read = source.read(offset, buf, 0, want)
            // An EOF before `size` means the file is shorter than the source
            // advertised, so the digest would cover the wrong bytes.
            if (read <= 0) {
                throw RomFormatException("The ROM ended at 0x${offset.hex()}, before its size 0x${size.hex()}.")
            }

            fast.update(buf, 0, read)

            // The MIOS view is the same bytes with the header-free window zeroed.
            val chunkEnd = offset + read
            // For a chunk starting past 0x1000, zeroFrom is not below zeroTo, so nothing is
            // zeroed.
            val zeroFrom = maxOf(offset, HEADER_FREE_START)
            val zeroTo = minOf(chunkEnd, HEADER_FREE_END)
            // Zero only after fast.update has consumed the chunk, so the fast hash still sees the
            // real bytes. With 1 MiB chunks only the first chunk overlaps 0x200..0x1000, and for
            // it buf[0x200 until 0x1000] is cleared.
            if (zeroFrom < zeroTo) buf.fill(0, (zeroFrom - offset).toInt(), (zeroTo - offset).toInt())
            mios.update(buf, 0, read)

            offset = chunkEnd
            // The total includes padding, so for a trimmed dump progress stays below the total
            // until the padding loop finishes.
            progress(offset, total)
        }

        // Hash the trimmed padding as 0xFF bytes.
        if (padded > 0) {
            // Overwriting buf is fine here because every file byte has already been hashed, so the
            // padding always follows the file's last byte in both digests.
            buf.fill(PADDING_BYTE)
            var remaining = padded
            while (remaining > 0) {
                if (cancelled()) throw SetupCancelledException()
                val step = minOf(remaining, CHUNK_SIZE.toLong()).toInt()
                fast.update(buf, 0, step)
                mios.update(buf, 0, step)
                remaining -= step
                // Reaches exactly total on the last step.
                progress(total - remaining, total)
            }
        }

        // Each call makes fresh digests, so digest() finishing them leaves no state between
        // identifications.
        return hexString(fast.digest()) to hexString(mios.digest())
    }

    /**
     * Bytes of padding a trimmed dump lost: the capacity the header names minus the file size.
     * Zero wherever the header cannot vouch for a gap (an impossible capacity, a used size outside
     * 0x200..size, or a file not smaller than the capacity).
     */
    private fun trimmedPadding(header: ByteArray, size: Long): Long {
        val code = header[CAPACITY_OFFSET].toInt() and 0xFF
        if (code > LARGEST_CAPACITY_SHIFT) return 0
        // Code 7 gives 128 KiB shl 7 = 16 MiB. The cap of 12 keeps this at most 512 MiB.
        val capacity = SMALLEST_CAPACITY shl code
        val used = u32(header, USED_SIZE_OFFSET)
        // Only a file that holds its whole used size yet is smaller than the capacity is
        // taken as trimmed. A used size below 0x200 is not trusted.
        return if (used in NdsHeader.SIZE.toLong()..size && size < capacity) capacity - size else 0
    }

}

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
