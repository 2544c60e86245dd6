/*
 * Turns the raw FAT and FNT of a NitroFS image into file byte ranges and a map from file id to
 * relative path. parseFat checks each 8-byte pair against the ROM size; parseFnt reads the main
 * directory table, then walks subtables depth-first from the root, numbering files consecutively
 * per directory. The fatCount passed to parseFnt ties the two, since a name may only refer to an
 * id the FAT has.
 */
package com.dorrotec.khdays358.setup

/** Parser for the NitroFS file allocation table (FAT) and file-name table (FNT). */
object NitroFs {
    private const val FAT_ENTRY_SIZE = 8
    private const val MAIN_ENTRY_SIZE = 8
    /**
     * The main-table entry at index i describes directory 0xF000 + i.
     */
    private const val ROOT_DIRECTORY_ID = 0xF000
    private const val END_OF_DIRECTORY = 0
    /**
     * The high bit of a subtable length byte marks a subdirectory record, which is followed by its
     * two-byte id; the low seven bits give the name length.
     */
    private const val DIRECTORY_FLAG = 0x80
    private const val NAME_LENGTH_MASK = 0x7F

    /** Parse the FAT: a sequence of (start u32, end u32) pairs, entry N = file_id N. */
    fun parseFat(fat: ByteArray, romSize: Long): List<FatEntry> {
        val entries = ArrayList<FatEntry>(fat.size / FAT_ENTRY_SIZE)
        // Integer division drops trailing bytes, so a 20-byte table gives 2 entries.
        for (id in 0 until fat.size / FAT_ENTRY_SIZE) {
            val offset = id * FAT_ENTRY_SIZE
            val start = fat.u32(offset)
            val end = fat.u32(offset + 4)
            if (end < start)
                throw RomFormatException(
                    "FAT[$id]: end 0x${hex(end)} precedes start 0x${hex(start)}."
                )
            // An end equal to romSize is allowed, as is end equal to start for an empty file.
            if (end > romSize)
                throw RomFormatException(
                    "FAT[$id]: end 0x${hex(end)} outside the ROM " +
                        "(0x${hex(romSize)})."
                )
            entries.add(FatEntry(id, start, end))
        }
        return entries
    }

    /** Parse the FNT recursively; the result maps file_id to logical path. */
    fun parseFnt(fnt: ByteArray, fatCount: Int): Map<Int, String> {
        if (fnt.size < MAIN_ENTRY_SIZE)
            throw RomFormatException("The FNT is too small.")
        // Entry 0 of the main table doubles as the root's record: its subtable offset, and at byte
        // 6 the total directory count.
        val rootOffset = fnt.u32(0)
        val rootCount = fnt.u16(6)
        if (rootCount == 0)
            throw RomFormatException("The FNT declares zero directories.")
        if (rootCount * MAIN_ENTRY_SIZE > fnt.size)
            throw RomFormatException("The main directory table exceeds the FNT.")
        if (rootOffset >= fnt.size)
            throw RomFormatException("The root subdirectory points outside the FNT.")

        // directory id -> (subtable offset, first file id)
        val directories = HashMap<Int, Pair<Int, Int>>().apply {
            for (i in 0 until rootCount) {
                val offset = i * MAIN_ENTRY_SIZE
                val startOffset = fnt.u32(offset)
                val directoryId = ROOT_DIRECTORY_ID + i
                if (startOffset >= fnt.size)
                    throw RomFormatException(
                        "Directory 0x${directoryId.toString(16).uppercase().padStart(4, '0')}: subtable outside the FNT."
                    )
                // Stores the subtable start and the id given to the directory's first file, read
                // as a u16 at entry offset + 4.
                put(directoryId, startOffset.toInt() to fnt.u16(offset + 4))
            }
        }

        val files = HashMap<Int, String>()
        fun walk(directoryId: Int, path: String, visiting: HashSet<Int>) {
            val label = "0x" + directoryId.toString(16).uppercase().padStart(4, '0')
            // A directory already on the current path means a loop; this also bounds recursion
            // depth to the directory count.
            if (!visiting.add(directoryId))
                throw RomFormatException("Cycle detected in directory $label.")
            val directory = directories[directoryId]
                ?: throw RomFormatException("Reference to nonexistent directory $label.")

            var position = directory.first
            var fileId = directory.second
            while (true) {
                if (position >= fnt.size)
                    throw RomFormatException("Directory $label: subtable without terminator.")
                val length = fnt[position++].toInt() and 0xFF
                if (length == END_OF_DIRECTORY)
                    break
                val nameLength = length and NAME_LENGTH_MASK
                if (nameLength == 0)
                    throw RomFormatException("Directory $label: zero-length name.")
                val nameEnd = position + nameLength
                if (nameEnd > fnt.size)
                    throw RomFormatException("Directory $label: name outside the FNT.")
                val name = decodeAscii(fnt, position, nameEnd)
                position = nameEnd

                if (length and DIRECTORY_FLAG != 0) {
                    if (position + 2 > fnt.size)
                        throw RomFormatException("Truncated subdirectory ID.")
                    val nestedId = fnt.u16(position)
                    position += 2
                    val nestedLabel = nestedId.toString(16).uppercase().padStart(4, '0')
                    walk(
                        nestedId,
                        path.join(safeComponent(name, "dir_$nestedLabel")),
                        visiting,
                    )
                } else {
                    // File ids run on from the directory's first id, e.g. first id 5 with names a
                    // and b gives 5 and 6; subdirectory records consume none.
                    if (fileId >= fatCount)
                        throw RomFormatException(
                            "The FNT references file_id $fileId, but the FAT only contains $fatCount entries."
                        )
                    // Paths have no leading slash because the root path is empty; a directory
                    // reached from two parents writes the same ids again, and the later path wins.
                    files[fileId] = path.join(
                        safeComponent(name, "file_${fileId.toString().padStart(5, '0')}.bin")
                    )
                    fileId++
                }
            }
            visiting.remove(directoryId)   // only directories on the current path count as a cycle
        }
        // The result holds only ids named in the FNT; FAT entries with no name get no key.
        walk(ROOT_DIRECTORY_ID, "", HashSet())
        return files
    }

    fun safeComponent(name: String, fallback: String): String {
        // Example: "../x" becomes ".._x", then loses its leading dots to give "_x"; ".." ends up
        // empty and takes the fallback.
        val cleaned = name
            .replace('\\', '_').replace('/', '_').replace("\u0000", "")
            .trim { it.isPythonSpace() }   // same whitespace set as Python's str.strip()
            .trim('.')
        return cleaned.ifEmpty { fallback }
    }

    private fun String.join(child: String): String = if (isEmpty()) child else "$this/$child"
}
