/*
 * Tests setup's rules on data held in memory: ROM identification and hashing, header and NitroFS
 * table errors, Nitro LZ decoding, the JSON reader and writer, mod order from order.ini, and
 * MediaFolder's stored choices. ROM images come from TestRoms and reach the code under test
 * through TestRoms.source. Error cases compare exact messages, so a change of wording in the
 * parsers breaks these tests.
 */
package com.dorrotec.khdays358.setup

import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SetupRulesTest {
    /**
     * Identifies rom against the supported list.
     */
    private fun verdict(rom: ByteArray, supported: List<SupportedRom>) =
        TestRoms.source(rom) { RomCheck.identify(it, supported) }

    @Test
    fun romCheckVerdicts() {
        val rom = TestRoms.image()
        // The supported list is built from this very image, so the unchanged image matches.
        val supported = TestRoms.supporting(rom)
        val match = verdict(rom, supported) as RomCheck.Result.Supported
        assertEquals("Test Days", match.rom.name)
        assertEquals("USA", match.info.region)

        // Zeroing the last byte keeps the header but changes the hash, which counts as an unknown
        // dump of the same game.
        val patched = rom.copyOf().also { it[it.size - 1] = 0 }
        val dump = verdict(patched, supported) as RomCheck.Result.Unsupported
        assertEquals(RomCheck.Reason.UNKNOWN_DUMP, dump.reason)
        assertTrue(dump.message, dump.message.startsWith("This is KH TEST (USA, YKGE), but not a copy"))

        // A different title and code make another game, and the message lists the supported names.
        val other = verdict(TestRoms.image("OTHER", "ABCJ"), supported) as RomCheck.Result.Unsupported
        assertEquals(RomCheck.Reason.OTHER_GAME, other.reason)
        assertEquals("This is OTHER (ABCJ), not 358/2 Days. Supported: Test Days.", other.message)
        // A title made of control characters is not shown; the message only says the file is not
        // the game.
        val garbage = verdict(TestRoms.image("\u0001\u0002", "ABCJ"), supported) as RomCheck.Result.Unsupported
        assertTrue(garbage.message.startsWith("This file is not 358/2 Days."))

        // 100 bytes are too few for a DS ROM, and no header info comes back.
        val tiny = verdict(ByteArray(100), supported) as RomCheck.Result.Unsupported
        assertEquals(RomCheck.Reason.NOT_A_DS_ROM, tiny.reason)
        assertNull(tiny.info)
    }

    @Test
    fun trimmedDumpIsHashedWithItsPadding() {
        val rom = TestRoms.image()
        // Capacity code 0 names 128 KiB; the used size says the dump holds everything before it.
        val full = rom + ByteArray(128 * 1024 - rom.size) { 0xFF.toByte() }
        val expected = hexString(MessageDigest.getInstance("SHA-256").digest(full))
        val progress = ArrayList<Long>()
        // Records the bytes done at each progress report; the last one equals the padded size, not
        // the file size.
        val info = (TestRoms.source(rom) { RomCheck.identify(it, emptyList(), { done, _ -> progress += done }) }
            as RomCheck.Result.Unsupported).info!!
        assertEquals(expected, info.sha256)
        assertEquals(128L * 1024, progress.last())
        // A used size beyond the file is not trusted: no padding is assumed.
        val short = rom.copyOf().also { TestRoms.put(it, 0x80, it.size + 1L) }
        val plain = (verdict(short, emptyList()) as RomCheck.Result.Unsupported).info!!
        assertEquals(hexString(MessageDigest.getInstance("SHA-256").digest(short)), plain.sha256)
    }

    @Test
    fun headerAndFileSystemErrors() {
        // Writing 0x10000 at 0x44 makes the header read fail with the FNT range message.
        val outside = TestRoms.image().also { TestRoms.put(it, 0x44, 0x10000) }
        val range = assertThrows(RomFormatException::class.java) { TestRoms.source(outside) { NdsHeader.read(it) } }
        assertTrue(range.message!!.startsWith("FNT: range outside the ROM"))
        // Writing 12 at 0x4C is rejected too, with whatever message.
        val odd = TestRoms.image().also { TestRoms.put(it, 0x4C, 12) }
        assertThrows(RomFormatException::class.java) { TestRoms.source(odd) { NdsHeader.read(it) } }

        // A FAT entry whose end comes before its start is rejected, and the message gives the
        // entry index and both offsets in hex.
        val backwards = ByteArray(8).also { TestRoms.put(it, 0, 0x300); TestRoms.put(it, 4, 0x200) }
        assertEquals("FAT[0]: end 0x200 precedes start 0x300.",
            assertThrows(RomFormatException::class.java) { NitroFs.parseFat(backwards, 0x1000) }.message)
        // A table whose only directory refers back to itself, as the expected message shows.
        val self = byteArrayOf(8, 0, 0, 0, 0, 0, 1, 0, 0x81.toByte(), 'd'.code.toByte(), 0x00, 0xF0.toByte(), 0)
        assertEquals("Cycle detected in directory 0xF000.",
            assertThrows(RomFormatException::class.java) { NitroFs.parseFnt(self, 0) }.message)
        // One changed byte makes the reference name a directory the table does not hold.
        val missing = self.copyOf().also { it[10] = 0x01 }
        assertEquals("Reference to nonexistent directory 0xF001.",
            assertThrows(RomFormatException::class.java) { NitroFs.parseFnt(missing, 0) }.message)
        // Parsed with 2 as the second argument, the test table maps file ids 0 and 1 to their
        // names.
        assertEquals(mapOf(0 to "hello.txt", 1 to "data.z"), NitroFs.parseFnt(TestRoms.fnt(), 2))
    }

    @Test
    fun nitroLzDecodesAndRejectsTruncation() {
        assertEquals("ABCABCABC", String(NitroLz.decompress(TestRoms.LZ10).data))
        val lz11 = byteArrayOf(0x11, 9, 0, 0, 0x10, 0x41, 0x42, 0x43, 0x50, 0x02)
        // The result reports which format was decoded.
        assertEquals("LZ11", NitroLz.decompress(lz11).compression)
        assertEquals("ABCABCABC", String(NitroLz.decompress(lz11).data))
        val long = byteArrayOf(0x11, 0x15, 0, 0, 0x40, 0x41, 0x00, 0x30, 0x00)
        assertEquals("A".repeat(21), String(NitroLz.decompress(long).data))

        // Takes Ints so that bytes above 0x7F need no casts.
        fun error(vararg bytes: Int) =
            assertThrows(RomFormatException::class.java) { NitroLz.decompress(ByteArray(bytes.size) { bytes[it].toByte() }) }.message
        // Each input ends early or holds a bad value, and the exact message says which.
        assertEquals("LZ10 back-reference is truncated.", error(0x10, 9, 0, 0, 0x10, 0x41, 0x42, 0x43, 0x30))
        assertEquals("LZ11 long back-reference is truncated.", error(0x11, 0x15, 0, 0, 0x40, 0x41, 0x00, 0x30))
        assertEquals("LZ10 literal byte is truncated.", error(0x10, 9, 0, 0, 0x00, 0x41))
        // A back-reference that reaches before the start of the output is rejected.
        assertEquals("Invalid LZ10 displacement 1 at output offset 0.", error(0x10, 3, 0, 0, 0x80, 0, 0))
        assertEquals("Unsupported compression type 0x20.", error(0x20, 1, 0, 0))
    }

    @Test
    fun jsonRoundTripAndErrors() {
        // Covers quotes, a newline and a control character in a string, a Long, a Double, a
        // boolean, a null and an empty map; the lists only compare equal if numbers come back as
        // the same types.
        val value = linkedMapOf("name" to "a \"b\"\n\u0001", "list" to listOf(1L, 2.5, true, null), "empty" to emptyMap<String, Any>())
        assertEquals(value, Json.parse(Json.write(value)))
        // The writer indents by two spaces and puts one element on each line.
        assertEquals("[\n  1,\n  2\n]", Json.write(listOf(1, 2)))
        for (bad in listOf("1 2", "{\"a\":1,}", "nul", "\"open", "[1,]", "+1")) {
            // The first argument names the input when the assertion fails; every input must throw
            // IllegalArgumentException.
            assertThrows(bad, IllegalArgumentException::class.java) { Json.parse(bad) }
        }
    }

    @Test
    fun modListFollowsOrderIni() {
        val root = Files.createTempDirectory("game").toFile()
        val game = GameFolder(root)
        // .hidden starts with a dot and skipped holds the ignore file; both are still listed,
        // marked ignored.
        for (name in listOf("alpha", "beta", "gamma", ".hidden", "skipped")) File(game.mods, name).mkdirs()
        File(game.mods, "skipped/${GameFolder.IGNORE_FILE}").writeText("")
        File(game.saves, "mods").mkdirs()
        // A comment, gamma off, a mod with no folder, beta on, gamma again, and a line with no
        // name.
        File(game.saves, "mods/order.ini").writeText("# order\ngamma=off\ngone=on\nbeta=on\ngamma=on\n=x\n")
        // Listed mods come first in file order and the first gamma line wins, so gamma stays off;
        // gone has no folder and the nameless line is skipped. Unlisted folders follow by name,
        // .hidden before alpha, and default to on.
        assertEquals(listOf(
            GameFolder.Mod("gamma", on = false, ignored = false),
            GameFolder.Mod("beta", on = true, ignored = false),
            GameFolder.Mod(".hidden", on = true, ignored = true),
            GameFolder.Mod("alpha", on = true, ignored = false),
            GameFolder.Mod("skipped", on = true, ignored = true),
        ), game.modList())
    }

    @Test
    fun mediaFolderMigratesAndQueuesOneChoice() {
        val context = RuntimeEnvironment.getApplication()
        // The older file gives the HD choice and is removed once read; the mods file gives the
        // mods choice.
        File(context.filesDir, MediaFolder.OLD_KEPT_IN).writeText("/old/place\n")
        File(context.filesDir, MediaFolder.MODS_KEPT_IN).writeText("/kept/mods\n")
        assertEquals(File("/old/place"), MediaFolder.chosen(context, MediaFolder.Kind.HD))
        assertEquals(File("/kept/mods"), MediaFolder.chosen(context, MediaFolder.Kind.MODS))
        assertTrue(!File(context.filesDir, MediaFolder.OLD_KEPT_IN).exists())

        // A second pending choice replaces the first, so only SAVES is taken.
        MediaFolder.keepPending(context, MediaFolder.Kind.MODS, File("/first"))
        MediaFolder.keepPending(context, MediaFolder.Kind.SAVES, File("/second"))
        assertTrue(MediaFolder.hasPending(context))
        assertEquals(MediaFolder.Kind.SAVES to File("/second"), MediaFolder.takePending(context))
        // takePending empties the queue.
        assertNull(MediaFolder.takePending(context))
        // A file naming an unknown kind gives no pending choice, and hasPending then reports none.
        File(context.filesDir, "media_folder.pending").writeText("NOPE\n/x\n")
        assertNull(MediaFolder.takePending(context))
        assertTrue(!MediaFolder.hasPending(context))
    }
}
