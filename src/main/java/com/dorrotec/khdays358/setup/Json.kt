/*
 * Turns JSON text into plain Kotlin values and writes such values back out as indented text.
 * Parsing is recursive descent: a Reader keeps one position into the text, value() looks at the
 * first non-space character and hands off to the object, array, string, number or literal reader,
 * and each of these leaves the position just past what it consumed. Any error throws
 * IllegalArgumentException naming that position. Writing works the other way: append picks a form
 * by the value's runtime type, and appendContainer handles both maps and iterables, passing a
 * deeper indent string to each item.
 */
package com.dorrotec.khdays358.setup

/**
 * A small JSON reader and writer: objects, arrays, strings, numbers, booleans, and null.
 */
object Json {
    /** A [Map] (string keys, insertion order), a list, a [String], a number, or null. */
    fun parse(text: String): Any? {
        val reader = Reader(text)
        val root = reader.value()
        reader.skipSpace()
        // Only whitespace may follow the root value, so "1 2" fails here with position 2.
        require(reader.atEnd()) { "JSON: unexpected text at ${reader.position}." }
        return root
    }

    /** Indented JSON, two spaces a level, laid out by hand. */
    fun write(value: Any?): String = StringBuilder().also { append(it, value, "") }.toString()

    private fun append(out: StringBuilder, value: Any?, indent: String) {
        when (value) {
            null -> out.append("null")
            is Boolean -> out.append(if (value) "true" else "false")
            is Int, is Long -> out.append(value.toString())
            is Number -> out.append(value.toDouble().toString())
            is String -> appendString(out, value)

            is Map<*, *> -> appendContainer(out, value.entries, indent, '{', '}') { entry, inner ->
                appendString(out, "${entry.key}")
                out.append(": ")
                append(out, entry.value, inner)
            }

            is Iterable<*> -> appendContainer(out, value.toList(), indent, '[', ']') { item, inner ->
                append(out, item, inner)
            }

            else -> appendString(out, value.toString())
        }
    }

    private fun <T> appendContainer(
        out: StringBuilder, items: Collection<T>, indent: String,
        open: Char, close: Char, item: (T, String) -> Unit,
    ) {
        out.append(open)
        // An empty container stays on one line, as {} or [].
        if (items.isEmpty()) {
            out.append(close)
            return
        }
        val inner = indent + INDENT
        items.forEachIndexed { index, it ->
            out.append(if (index == 0) "\n" else ",\n").append(inner)
            item(it, inner)
        }
        out.append('\n').append(indent).append(close)
    }

    private fun appendString(out: StringBuilder, text: String) {
        out.append('"')
        for (c in text) when (c) {
            '"' -> out.append("\\\"")
            '\\' -> out.append("\\\\")
            '\n' -> out.append("\\n")
            '\r' -> out.append("\\r")
            '\t' -> out.append("\\t")
            '\b' -> out.append("\\b")
            '\u000C' -> out.append("\\f")
            else -> if (c.code < FIRST_PRINTABLE) {
                out.append("\\u").append(c.code.toString(16).padStart(4, '0'))
            } else {
                out.append(c)
            }
        }
        out.append('"')
    }

    private const val INDENT = "  "
    private const val FIRST_PRINTABLE = 0x20

    /** The characters a number is read from. */
    private const val NUMBER_CHARS = "0123456789+-.eE"

    private class Reader(private val text: String) {
        var position = 0

        fun atEnd() = position >= text.length

        fun skipSpace() {
            while (!atEnd() && text[position].isWhitespace()) position++
        }

        fun value(): Any? {
            skipSpace()
            if (atEnd()) fail("value expected")
            return when (text[position]) {
                '{' -> objectValue()
                '[' -> arrayValue()
                '"' -> stringValue()
                't' -> literal("true", true)
                'f' -> literal("false", false)
                'n' -> literal("null", null)
                '-' -> numberValue()
                else -> if (text[position].isDigit()) numberValue() else fail("unexpected '${text[position]}'")
            }
        }

        private fun objectValue(): Map<String, Any?> {
            val result = LinkedHashMap<String, Any?>()
            position++
            skipSpace()
            // peek consumes the brace when it matches, so an empty object ends here.
            if (peek('}')) return result
            while (true) {
                skipSpace()
                // Keys must be quoted. A repeated key replaces the earlier value but keeps its
                // first place in the LinkedHashMap.
                val key = stringValue()
                skipSpace()
                expect(':')
                result[key] = value()
                skipSpace()
                if (peek('}')) return result
                // A trailing comma before '}' fails at the next stringValue, which expects '"'.
                expect(',')
            }
        }

        private fun arrayValue(): List<Any?> {
            val result = ArrayList<Any?>()
            position++
            skipSpace()
            if (peek(']')) return result
            while (true) {
                result.add(value())
                skipSpace()
                if (peek(']')) return result
                // A trailing comma before ']' fails in value() as an unexpected ']'.
                expect(',')
            }
        }

        private fun stringValue(): String {
            expect('"')
            val out = StringBuilder()
            while (true) {
                if (atEnd()) fail("unterminated string")
                when (val c = text[position++]) {
                    '"' -> return out.toString()

                    '\\' -> {
                        if (atEnd()) fail("unterminated escape")

                        when (val escaped = text[position++]) {
                            'n' -> out.append('\n')
                            't' -> out.append('\t')
                            'r' -> out.append('\r')
                            'b' -> out.append('\b')
                            'f' -> out.append('\u000C')
                            '"', '\\', '/' -> out.append(escaped)

                            'u' -> {
                                if (position + 4 > text.length) fail("truncated \\u escape")
                                // The four hex digits make one UTF-16 unit, so a surrogate pair
                                // arrives as two escapes. Non-hex digits throw
                                // NumberFormatException, which is an IllegalArgumentException.
                                out.append(text.substring(position, position + 4).toInt(16).toChar())
                                position += 4
                            }

                            else -> fail("bad escape '\\$escaped'")
                        }
                    }

                    else -> out.append(c)
                }
            }
        }

        /** A [Long] when the text reads as one, a [Double] otherwise. */
        private fun numberValue(): Any {
            val start = position
            // This takes the longest run of number characters without checking the number grammar.
            // For example, "12" gives Long 12, "1.5e3" gives Double 1500.0, and "1-2" fails both
            // conversions.
            while (!atEnd() && text[position] in NUMBER_CHARS) position++
            val spelled = text.substring(start, position)
            return spelled.toLongOrNull() ?: spelled.toDoubleOrNull() ?: fail("bad number '$spelled'")
        }

        private fun literal(word: String, result: Any?): Any? {
            // Letters after the word are not checked here; "[truex]" fails later at the expected
            // ','.
            if (!text.startsWith(word, position)) fail("bad literal")
            position += word.length
            return result
        }

        private fun peek(c: Char): Boolean = (!atEnd() && text[position] == c)
            .also { if (it) position++ }

        private fun expect(c: Char) {
            if (!peek(c)) fail("'$c' expected")
        }

        /**
         * Returning Nothing lets fail stand in for a value of any type, as in the when branches
         * and after the elvis operator.
         */
        private fun fail(what: String): Nothing = throw IllegalArgumentException("JSON: $what at $position.")
    }
}
