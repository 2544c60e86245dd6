/*
 * Turns the first 0x200 bytes of a ROM into an NdsHeader and rejects headers whose tables would
 * run past the ROM's end. read() fetches the bytes through RomSource and hands them to parse(),
 * which only slices fixed offsets, then checks each offset/size pair and the FAT length; toJson()
 * flattens the result into a map with snake_case keys.
 */
package com.dorrotec.khdays358.setup

/**
 * The fields parsed from a ROM's 0x200-byte NDS header: identity fields plus the offsets and
 * sizes of the ARM9/ARM7 binaries, the file-name table, the FAT and both overlay tables.
 */
data class NdsHeader(
    val title: String,
    val gameCode: String,
    val makerCode: String,
    val unitCode: Int,
    val romVersion: Int,
    val arm9Offset: Long, val arm9Size: Long,
    val arm7Offset: Long, val arm7Size: Long,
    val fntOffset: Long, val fntSize: Long,
    val fatOffset: Long, val fatSize: Long,
    val arm9OverlayOffset: Long, val arm9OverlaySize: Long,
    val arm7OverlayOffset: Long, val arm7OverlaySize: Long,
) {
    /**
     * linkedMapOf keeps insertion order, so keys come out in exactly this order; values are the
     * raw numbers and strings, with no hex formatting.
     */
    fun toJson(): Map<String, Any> = linkedMapOf(
        "title" to title,
        "game_code" to gameCode,
        "maker_code" to makerCode,
        "unit_code" to unitCode,
        "rom_version" to romVersion,
        "arm9_offset" to arm9Offset,
        "arm9_size" to arm9Size,
        "arm7_offset" to arm7Offset,
        "arm7_size" to arm7Size,
        "fnt_offset" to fntOffset,
        "fnt_size" to fntSize,
        "fat_offset" to fatOffset,
        "fat_size" to fatSize,
        "arm9_overlay_offset" to arm9OverlayOffset,
        "arm9_overlay_size" to arm9OverlaySize,
        "arm7_overlay_offset" to arm7OverlayOffset,
        "arm7_overlay_size" to arm7OverlaySize,
    )

    /**
     * parse() indexes bytes up to 0x5F, so an array shorter than 0x60 fails with an index error
     * rather than a RomFormatException; single bytes are masked with 0xFF so a stored 0xFF reads
     * as 255, not -1.
     */
    companion object {
        const val SIZE = 0x200
        // Same 8-byte entry width that NitroFs uses; the FAT size check below relies on it.
        private const val FAT_ENTRY_SIZE = 8

        /** Read the header from the start of the ROM and range-check every table it points to
         *  (see parse(bytes) for the no-ROM-needed core). */
        fun read(source: RomSource): NdsHeader =
            parse(source.readExact(0L, SIZE.toLong(), "NDS header")).also { header ->
                val ranges = listOf(
                    Triple("ARM9", header.arm9Offset, header.arm9Size),
                    Triple("ARM7", header.arm7Offset, header.arm7Size),
                    Triple("FNT", header.fntOffset, header.fntSize),
                    Triple("FAT", header.fatOffset, header.fatSize),
                    Triple("ARM9 overlay table", header.arm9OverlayOffset, header.arm9OverlaySize),
                    Triple("ARM7 overlay table", header.arm7OverlayOffset, header.arm7OverlaySize),
                )
                // A zero size is skipped whatever its offset, and sums are done in Long; e.g.
                // offset 0x4000 plus size 0x1000 gives 0x5000, which exceeds a 0x4800-byte ROM and
                // throws, while a table ending exactly at the ROM size passes.
                for ((label, offset, size) in ranges) {
                    if (size != 0L && offset + size > source.size)
                        throw RomFormatException(
                            "$label: range outside the ROM (offset=0x${hex(offset)}, " +
                                "size=0x${hex(size)}, rom=0x${hex(source.size)})."
                        )
                }
                // A 20-byte FAT would leave a 4-byte partial entry, so it is rejected here instead
                // of being silently dropped by NitroFs.parseFat.
                if (header.fatSize % FAT_ENTRY_SIZE != 0L)
                    throw RomFormatException(
                        "The FAT size is not a multiple of $FAT_ENTRY_SIZE bytes."
                    )
            }

        /** ROM-independent core of read(). */
        fun parse(bytes: ByteArray): NdsHeader = NdsHeader(
            title = asciiField(bytes, 0x000, 0x00C),
            gameCode = asciiField(bytes, 0x00C, 0x010),
            makerCode = asciiField(bytes, 0x010, 0x012),
            unitCode = bytes[0x012].toInt() and 0xFF,
            romVersion = bytes[0x01E].toInt() and 0xFF,
            arm9Offset = bytes.u32(0x020),
            arm9Size = bytes.u32(0x02C),
            arm7Offset = bytes.u32(0x030),
            arm7Size = bytes.u32(0x03C),
            fntOffset = bytes.u32(0x040),
            fntSize = bytes.u32(0x044),
            fatOffset = bytes.u32(0x048),
            fatSize = bytes.u32(0x04C),
            arm9OverlayOffset = bytes.u32(0x050),
            arm9OverlaySize = bytes.u32(0x054),
            arm7OverlayOffset = bytes.u32(0x058),
            arm7OverlaySize = bytes.u32(0x05C),
        )
    }
}
