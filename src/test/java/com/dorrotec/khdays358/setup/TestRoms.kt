package com.dorrotec.khdays358.setup

import java.io.File
import java.io.RandomAccessFile

/** Small DS images for the tests: a header, an FNT naming two files, a FAT, a plain file and an LZ10 member. */
object TestRoms {
    const val GAME_CODE = "YKGE"
    val PLAIN = "hello".toByteArray()
    /** "ABCABCABC": three literals, then a 6-byte back-reference 3 bytes back. */
    val LZ10 = byteArrayOf(0x10, 9, 0, 0, 0x10, 0x41, 0x42, 0x43, 0x30, 0x02)

    fun image(title: String = "KH TEST", gameCode: String = GAME_CODE, fnt: ByteArray = fnt()): ByteArray {
        val fntAt = 0x200
        val fatAt = fntAt + fnt.size
        val plainAt = fatAt + 16
        val lzAt = plainAt + PLAIN.size
        val size = lzAt + LZ10.size
        val rom = ByteArray(size)
        title.toByteArray().copyInto(rom, 0)
        gameCode.toByteArray().copyInto(rom, 0x0C)
        "01".toByteArray().copyInto(rom, 0x10)
        put(rom, 0x40, fntAt.toLong()); put(rom, 0x44, fnt.size.toLong())
        put(rom, 0x48, fatAt.toLong()); put(rom, 0x4C, 16)
        put(rom, 0x80, size.toLong())
        fnt.copyInto(rom, fntAt)
        put(rom, fatAt, plainAt.toLong()); put(rom, fatAt + 4, (plainAt + PLAIN.size).toLong())
        put(rom, fatAt + 8, lzAt.toLong()); put(rom, fatAt + 12, size.toLong())
        PLAIN.copyInto(rom, plainAt)
        LZ10.copyInto(rom, lzAt)
        return rom
    }

    /** One directory, the root, naming file 0 "hello.txt" and file 1 "data.z". */
    fun fnt(): ByteArray = byteArrayOf(8, 0, 0, 0, 0, 0, 1, 0) +
        byteArrayOf(9) + "hello.txt".toByteArray() + byteArrayOf(6) + "data.z".toByteArray() + byteArrayOf(0)

    fun put(bytes: ByteArray, at: Int, value: Long) {
        for (i in 0 until 4) bytes[at + i] = (value ushr (8 * i)).toByte()
    }

    fun <T> source(bytes: ByteArray, use: (RomSource) -> T): T {
        val file = File.createTempFile("rom", ".nds").apply { writeBytes(bytes); deleteOnExit() }
        return RandomAccessFile(file, "r").use { use(RomSource.of(it.channel)) }
    }

    /** A supported list whose one entry is [rom]'s own hash. */
    fun supporting(rom: ByteArray): List<SupportedRom> {
        val info = (source(rom) { RomCheck.identify(it, emptyList()) } as RomCheck.Result.Unsupported).info!!
        return SupportedRoms.parse("""{"roms": [{"name": "Test Days", "game_code": "$GAME_CODE", "rom_version": 0,
            "sha256": "${info.sha256}", "sha256_header_free": ""}]}""")
    }
}
