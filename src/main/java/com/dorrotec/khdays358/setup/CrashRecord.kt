package com.dorrotec.khdays358.setup

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import java.io.File
import java.io.IOException
import kotlin.jvm.internal.Ref
import kotlin.math.abs

/**
 * Appends Android's own record of a native crash (its tombstone) to the log that the crash cut short.
 */
object CrashRecord {

    /**
     * How far an exit record's time may lie from the log's last change and still count as the same crash.
     */
    private const val SAME_CRASH_MS = 2L * 60L * 1000L

    /** Closes an appended record; finding it in the log's tail means the record is already there. */
    private const val END = "--- end of Android's record ---"

    private const val HEADING = "--- Android's record of this crash ---"

    /** Most backtrace frames written for the crashing thread. */
    private const val MOST_FRAMES = 48

    private const val MOST_LOG_LINES = 40

    /**
     * Appends the native crash record closest in time to [log]'s last change, unless the log already
     * ends with one or no such record lies within [SAME_CRASH_MS].
     */
    fun appendTo(context: Context, log: File) {
        // Exit records carry a tombstone only from Android 12 on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        // Reads only the log's last bytes, enough to hold END and its line break; e.g. a
        // 10,000-byte log skips 9,905 bytes.
        val tail = log.inputStream().use { stream ->
            stream.skip(maxOf(0L, log.length() - END.length - 64L))
            stream.readBytes().toString(Charsets.UTF_8)
        }
        // Keeps a second call for the same log from appending the record twice.
        if (END in tail) return

        val manager = context.getSystemService(ActivityManager::class.java) ?: return
        // The crash happened around when the log was last written.
        val crashedAt = log.lastModified()
        // Only native crashes carry a tombstone; take the one closest in time to the log.
        val crash = manager.getHistoricalProcessExitReasons(context.packageName, 0, 0)
            .filter { it.reason == ApplicationExitInfo.REASON_CRASH_NATIVE }
            .minByOrNull { abs(it.timestamp - crashedAt) }
            ?.takeIf { abs(it.timestamp - crashedAt) <= SAME_CRASH_MS }
            ?: return
        // A record that can't be read is skipped.
        val tombstone = try {
            // A record without a trace stream also ends here.
            crash.traceInputStream?.use { it.readBytes() }
        } catch (e: IOException) {
            null
        } ?: return

        // The closing END line is what the tail check finds on a later call.
        log.appendText("\n$HEADING\n${describe(tombstone)}$END\n")
    }

    /** The fatal signal, abort message, causes, the crashing thread's backtrace and the last log lines. */
    private fun describe(tombstone: ByteArray): String {
        // Parsing never throws on damaged bytes; a broken tombstone just yields fewer or empty
        // fields.
        val top = Proto.parse(tombstone)
        val out = StringBuilder()

        Proto.message(top, TOMBSTONE_SIGNAL)?.let { signal ->
            out.append("signal ")
                .append(Proto.number(signal, SIGNAL_NUMBER))
                .append(' ').append(Proto.text(signal, SIGNAL_NAME))
                .append(" (").append(Proto.text(signal, SIGNAL_CODE_NAME)).append(")\n")
        }
        Proto.text(top, TOMBSTONE_ABORT_MESSAGE).ifEmpty { null }?.let { out.append("abort message: $it\n") }
        Proto.messages(top, TOMBSTONE_CAUSES).forEach { cause ->
            out.append("cause: ").append(Proto.text(cause, 1)).append('\n')
        }

        // Absent fields read as 0, so a missing tid matches only threads keyed 0.
        val crashingTid = Proto.number(top, TOMBSTONE_TID)
        Proto.messages(top, TOMBSTONE_THREADS).forEach { thread ->
            if (Proto.number(thread, THREAD_ID) != crashingTid) return@forEach
            // Each thread item is read as a pair: field 1 is compared with the crashing tid, and
            // field 2 holds the thread's own fields.
            val entry = Proto.message(thread, THREAD_NAME) ?: return@forEach
            out.append("thread ").append(Proto.number(entry, THREAD_ID))
                .append(" \"").append(Proto.text(entry, THREAD_NAME)).append("\":\n")
            Proto.messages(entry, THREAD_BACKTRACE).take(MOST_FRAMES).forEachIndexed { i, frame ->
                val function = Proto.text(frame, FRAME_FUNCTION)
                // The offset is shown only beside a known function name.
                val at = if (function.isEmpty()) "" else " ($function+${Proto.number(frame, FRAME_FUNCTION_OFFSET)})"
                out.append("  #%02d pc %08x %s%s\n".format(
                    i, Proto.number(frame, FRAME_REL_PC), Proto.text(frame, FRAME_FILE), at))
            }
        }

        val buffered = Proto.messages(top, TOMBSTONE_LOG_BUFFERS)
            .flatMap { Proto.messages(it, LOG_BUFFER_LOGS) }
            .map { "${Proto.text(it, LOG_TAG)}: ${Proto.text(it, LOG_MESSAGE).trimEnd()}" }
        if (buffered.isNotEmpty()) {
            out.append("last log lines:\n")
            // Keeps the newest lines, in buffer order; earlier ones are dropped.
            buffered.takeLast(MOST_LOG_LINES).forEach { out.append("  ").append(it).append('\n') }
        }
        return out.toString()
    }

    // Tombstone, toplevel
    private const val TOMBSTONE_TID = 6
    private const val TOMBSTONE_SIGNAL = 10
    private const val TOMBSTONE_ABORT_MESSAGE = 14
    private const val TOMBSTONE_CAUSES = 15
    private const val TOMBSTONE_THREADS = 16
    private const val TOMBSTONE_LOG_BUFFERS = 18

    // Signal; Cause; Thread; Thread.BacktraceFrame
    private const val SIGNAL_NUMBER = 1
    private const val SIGNAL_NAME = 2
    private const val SIGNAL_CODE_NAME = 4
    private const val THREAD_ID = 1
    private const val THREAD_NAME = 2
    private const val THREAD_BACKTRACE = 4
    private const val FRAME_REL_PC = 1
    private const val FRAME_FUNCTION = 4
    private const val FRAME_FUNCTION_OFFSET = 5
    private const val FRAME_FILE = 6

    // LogBuffer; LogBuffer.Log
    private const val LOG_BUFFER_LOGS = 2
    private const val LOG_TAG = 5
    private const val LOG_MESSAGE = 6

    private class Field(val number: Int, val value: Long, val bytes: ByteArray?)

    // Minimal reader of the protobuf wire format.
    private object Proto {
        private const val VARINT = 0
        private const val FIXED64 = 1
        private const val LENGTH = 2
        private const val FIXED32 = 5

        fun parse(b: ByteArray): List<Field> {
            val out = mutableListOf<Field>()
            val at = Ref.IntRef()
            while (at.element < b.size) {
                val key = varint(at, b) ?: break
                // The low three bits give the wire type; e.g. key 0x52 is field 10,
                // length-delimited.
                val number = (key ushr 3).toInt()
                // Any truncated field or unknown wire type ends parsing and keeps the fields read
                // so far.
                when ((key and 7).toInt()) {
                    VARINT -> out += Field(number, varint(at, b) ?: break, null)
                    FIXED64 -> {
                        if (at.element + 8 > b.size) break
                        out += Field(number, fixed(b, at.element, 8), null)
                        at.element += 8
                    }
                    FIXED32 -> {
                        if (at.element + 4 > b.size) break
                        out += Field(number, fixed(b, at.element, 4), null)
                        at.element += 4
                    }
                    LENGTH -> {
                        // Rejects lengths that run past the end, including huge varints that turn
                        // negative.
                        val n = varint(at, b)?.takeIf { it in 0..(b.size - at.element).toLong() } ?: break
                        out += Field(number, 0, b.copyOfRange(at.element, at.element + n.toInt()))
                        at.element += n.toInt()
                    }
                    else -> break
                }
            }
            return out
        }

        private fun varint(at: Ref.IntRef, b: ByteArray): Long? {
            var value = 0L
            var shift = 0
            // Reads at most ten bytes; a truncated or overlong varint returns null. E.g. bytes
            // 0xAC 0x02 read as 300.
            while (at.element < b.size && shift < 64) {
                val byte = b[at.element++].toInt()
                value = value or ((byte and 0x7f).toLong() shl shift)
                if (byte and 0x80 == 0) return value
                shift += 7
            }
            return null
        }

        /**
         * Little-endian: bytes 01 02 00 00 read as 0x0201.
         */
        private fun fixed(b: ByteArray, at: Int, size: Int) =
            (0 until size).fold(0L) { value, i -> value or ((b[at + i].toLong() and 0xff) shl (8 * i)) }

        /**
         * When a field repeats, the last one wins; a missing number reads as 0 and missing text as
         * empty.
         */
        fun number(fields: List<Field>, number: Int) =
            fields.lastOrNull { it.number == number && it.bytes == null }?.value ?: 0L
        fun text(fields: List<Field>, number: Int) =
            fields.lastOrNull { it.number == number && it.bytes != null }?.bytes?.toString(Charsets.UTF_8) ?: ""
        fun message(fields: List<Field>, number: Int) =
            fields.lastOrNull { it.number == number && it.bytes != null }?.bytes?.let(::parse)
        /**
         * Every occurrence counts, in order.
         */
        fun messages(fields: List<Field>, number: Int) =
            fields.filter { it.number == number && it.bytes != null }.map { parse(it.bytes!!) }
    }
}
