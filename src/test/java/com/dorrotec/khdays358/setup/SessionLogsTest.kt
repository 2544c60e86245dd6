/*
 * Checks that opening setup appends Android's record of a native crash to the newest session log,
 * copies that log to Downloads and trims old logs, and that CrashRecord.appendTo renders such a
 * record. A crash is registered as an ApplicationExitInfo whose trace stream holds a tombstone
 * built here in protobuf wire format. The expected text is compared in full, so every line of the
 * record counts.
 */
package com.dorrotec.khdays358.setup

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import com.dorrotec.khdays358.DownloadsProvider
import com.dorrotec.khdays358.launch
import com.dorrotec.khdays358.texts
import com.dorrotec.khdays358.until
import java.io.ByteArrayInputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager

@RunWith(RobolectricTestRunner::class)
class SessionLogsTest {
    private val app = RuntimeEnvironment.getApplication()

    // Protobuf wire format, as Android writes a tombstone.
    private fun varint(value: Long): ByteArray {
        val out = ArrayList<Byte>()
        var rest = value
        while (rest >= 0x80) { out += ((rest and 0x7f) or 0x80).toByte(); rest = rest ushr 7 }
        return (out + rest.toByte()).toByteArray()
    }
    /**
     * Wire type 0: the tag is the field number shifted left by three, followed by the value as a
     * varint.
     */
    private fun field(number: Int, value: Long) = varint((number shl 3).toLong()) + varint(value)
    /**
     * Wire type 2: the tag, then the byte length of the joined parts, then the parts, so messages
     * nest by passing fields as parts.
     */
    private fun field(number: Int, vararg parts: ByteArray): ByteArray {
        val body = parts.fold(ByteArray(0)) { all, part -> all + part }
        return varint((number shl 3 or 2).toLong()) + varint(body.size.toLong()) + body
    }
    private fun field(number: Int, text: String) = field(number, text.toByteArray())

    /**
     * Two threads are given; the expected record shows only the one whose id equals the value in
     * field 6 and leaves out the thread carrying 99.
     */
    private val tombstone = field(6, 1234) +
        field(10, field(1, 11), field(2, "SIGSEGV"), field(4, "SEGV_MAPERR")) +
        field(14, "bad pointer") +
        field(15, field(1, "null pointer dereference")) +
        field(16, field(1, 99), field(2, field(1, 99), field(2, "other"))) +
        field(16, field(1, 1234), field(2, field(1, 1234), field(2, "GameThread"),
            field(4, field(1, 0x1234), field(4, "crash"), field(5, 16), field(6, "libmain.so")),
            field(4, field(1, 0x10), field(6, "libc.so")))) +
        field(18, field(1, "main"), field(2, field(5, "khdays"), field(6, "last words\n")))

    /**
     * The final bare margin line leaves the text ending in a newline.
     */
    private val record = """
        |--- Android's record of this crash ---
        |signal 11 SIGSEGV (SEGV_MAPERR)
        |abort message: bad pointer
        |cause: null pointer dereference
        |thread 1234 "GameThread":
        |  #00 pc 00001234 libmain.so (crash+16)
        |  #01 pc 00000010 libc.so
        |last log lines:
        |  khdays: last words
        |--- end of Android's record ---
        |""".trimMargin()

    /**
     * Registers a native crash of this package at the given time, with the bytes as its trace.
     */
    private fun crashAt(time: Long, trace: ByteArray) {
        val manager = app.getSystemService(ActivityManager::class.java)
        shadowOf(manager).addApplicationExitInfo(ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
            .setProcessName(app.packageName).setReason(ApplicationExitInfo.REASON_CRASH_NATIVE)
            .setTimestamp(time).setTraceInputStream(ByteArrayInputStream(trace)).build())
    }

    @Test
    fun setupStartAddsTheCrashRecordCopiesTheLogAndPrunes() {
        DownloadsProvider.install()
        val logs = File(app.getExternalFilesDir(null), "saves/logs").apply { mkdirs() }
        // 52 logs, session-10 to session-61; after pruning 50 remain, session-12 to session-61,
        // and the trace file of session-11 goes too. Two-digit numbers make the sorted names
        // follow numeric order.
        for (n in 10..61) File(logs, "session-$n.log").writeText("session $n\n")
        File(logs, "session-11.trace").writeText("goes with its session")
        val newest = File(logs, "session-61.log").apply { appendText("crash: signal 11\n") }
        // The crash is dated one second after the newest log was last written.
        crashAt(newest.lastModified() + 1000, tombstone)

        val screen = launch().get()
        until { texts(screen.window.decorView).any { it.startsWith("game=") } }
        // The log already ends in a newline, and one more newline separates it from the record.
        assertEquals("session 61\ncrash: signal 11\n\n$record", newest.readText())
        assertEquals(newest.readText(), DownloadsProvider.entries.single().file.readText())
        assertEquals("session-61.log.txt", DownloadsProvider.entries.single().name)
        assertEquals((12..61).map { "session-$it.log" }, logs.list()!!.sorted())
    }

    @Test
    fun crashRecordIsAddedOnceAndADamagedOneGivesFewerFields() {
        val log = File.createTempFile("session", ".log").apply { writeText("before\n") }
        crashAt(log.lastModified(), tombstone)
        CrashRecord.appendTo(app, log)
        // The second call finds the record already there and adds nothing.
        CrashRecord.appendTo(app, log)
        assertEquals("before\n\n$record", log.readText())

        // Cut inside the abort message: the signal survives, the rest is dropped without an error.
        val damaged = File.createTempFile("session", ".log").apply { writeText("x") }
        // Ten minutes after the first log, so this log gets the damaged trace registered next; the
        // earlier full tombstone is still registered but its record does not appear.
        damaged.setLastModified(log.lastModified() + 10 * 60 * 1000)
        // Finds the first byte equal to tag 14 of wire type 2 and keeps four bytes from it: the
        // tag, the length and two bytes of the abort message.
        crashAt(damaged.lastModified(), tombstone.copyOf(tombstone.indexOf(14 shl 3 or 2) + 4))
        CrashRecord.appendTo(app, damaged)
        // The file has no trailing newline, so one is added before the record: "x" becomes "x\n"
        // followed by the shortened record.
        assertEquals("x\n--- Android's record of this crash ---\nsignal 11 SIGSEGV (SEGV_MAPERR)\n--- end of Android's record ---\n",
            damaged.readText())
    }

    /**
     * Compares against byte.toByte(), so values above 127 wrap to negative bytes.
     */
    private fun ByteArray.indexOf(byte: Int) = indexOfFirst { it == byte.toByte() }
}
