package com.dorrotec.khdays358.setup

/** One FAT entry: a file id and its byte range. */
data class FatEntry(val fileId: Int, val start: Long, val end: Long) {
    /**
     * The end is exclusive: start 0x200 and end 0x280 give 128 bytes.
     */
    val size: Long get() = end - start
}
