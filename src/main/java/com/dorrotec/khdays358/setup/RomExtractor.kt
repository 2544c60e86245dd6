/*
 * Turns a ROM image into an extracted folder on disk. It reuses a given support result or runs the
 * check, then copies the header, ARM binaries, overlay tables, FNT, FAT and every NitroFS file
 * into a staging directory, hashing each with SHA-256 and writing metadata.json and manifest.json.
 * A second pass reads the staged files back, expands those that NitroLz reports as compressed into
 * a decompressed folder and writes its own manifest. Only after both passes succeed is staging
 * renamed over the final folder. Progress goes through one callback tagged with the check, extract
 * and decompress phases, and cancellation is polled between files and chunks.
 */
package com.dorrotec.khdays358.setup

import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.Locale

/** Performs the support check, structural extraction, and compressed-member inventory. */
object RomExtractor {
    /**
     * Written as schema_version into all three JSON files, so readers can tell the layout.
     */
    private const val SCHEMA_VERSION = 1

    /**
     * Returns the final folder for the ROM's folderName. On any failure the staging tree is
     * deleted and the exception rethrown, so a folder from an earlier run stays in place unless
     * the swap itself ran.
     */
    fun extract(
        source: RomSource,
        dataExtractedDir: File,
        supportedRoms: List<SupportedRom>,
        sourceName: String,
        checked: RomCheck.Result.Supported? = null,
        progress: (current: Long, total: Long, phase: String) -> Unit = { _, _, _ -> },
        cancelled: () -> Boolean = { false },
    ): File {
        // When checked is null, the ROM is identified here with progress tagged PHASE_CHECK, and
        // an unsupported result becomes an UnsupportedRomException.
        val support = checked
            ?: when (val result = RomCheck.identify(source, supportedRoms, { current, total ->
                progress(current, total, PHASE_CHECK)
            }, cancelled)) {
                is RomCheck.Result.Supported -> result
                is RomCheck.Result.Unsupported -> throw UnsupportedRomException(result.message)
            }

        val folder = support.info.folderName
        val finalDir = File(dataExtractedDir, folder)
        val stagingDir = File(dataExtractedDir, "$folder$PARTIAL_SUFFIX")
        val oldDir = File(dataExtractedDir, "$folder$OLD_SUFFIX")
        // Leftover staging and old folders from an interrupted run are cleared first; removeTree
        // throws if it cannot delete them.
        removeTree(stagingDir)
        removeTree(oldDir)
        if (!stagingDir.mkdirs()) throw IOException("Could not make $stagingDir.")

        try {
            val fileRecords = extractInto(
                root = stagingDir,
                source = source,
                support = support,
                sourceName = sourceName,
                progress = progress,
                shouldStop = cancelled,
            )
            // finalDir is passed rather than stagingDir, so the decompressed manifest records the
            // path the files will have after the rename below.
            decompressInto(
                root = stagingDir,
                extractionDir = finalDir,
                fileRecords = fileRecords,
                progress = progress,
                shouldStop = cancelled,
            )
            // The existing folder is moved aside before staging takes its name. If that second
            // rename fails, the old folder is renamed back (its result unchecked) and the error
            // rethrown.
            if (finalDir.exists()) {
                rename(finalDir, oldDir)
                try {
                    rename(stagingDir, finalDir)
                } catch (error: IOException) {
                    oldDir.renameTo(finalDir)
                    throw error
                }
                removeTree(oldDir)
            } else {
                rename(stagingDir, finalDir)
            }
            return finalDir
        } catch (error: Throwable) {
            stagingDir.deleteRecursively()
            throw error
        }
    }

    private fun extractInto(
        root: File,
        source: RomSource,
        support: RomCheck.Result.Supported,
        sourceName: String,
        progress: (Long, Long, String) -> Unit,
        shouldStop: () -> Boolean,
    ): List<FileRecord> {
        val header = NdsHeader.read(source)
        val fnt = source.readExact(header.fntOffset, header.fntSize, "FNT")
        val fat = source.readExact(header.fatOffset, header.fatSize, "FAT")
        val records = NitroFs.parseFat(fat, source.size)
        val names = NitroFs.parseFnt(fnt, records.size)
        val copier = Copier(source, shouldStop)

        // Sections with size 0 are dropped, so an absent overlay table yields no file and no
        // manifest entry.
        val systemSections = listOf(
            Triple("header.bin", 0L, NdsHeader.SIZE.toLong()),
            Triple("arm9.bin", header.arm9Offset, header.arm9Size),
            Triple("arm7.bin", header.arm7Offset, header.arm7Size),
            Triple("arm9_overlay_table.bin", header.arm9OverlayOffset, header.arm9OverlaySize),
            Triple("arm7_overlay_table.bin", header.arm7OverlayOffset, header.arm7OverlaySize),
        ).filter { it.third != 0L }

        // The total counts the in-memory FNT and FAT too, so the final extract progress reaches
        // totalBytes once every file is copied.
        val totalBytes = systemSections.sumOf { it.third } + fnt.size + fat.size + records.sumOf { it.size }
        var completedBytes = 0L
        progress(completedBytes, totalBytes, PHASE_EXTRACT)

        val systemDir = File(root, SYSTEM).apply { mkdirs() }
        val systemManifest = linkedMapOf<String, Any>()
        for ((path, offset, size) in systemSections) {
            val destination = File(systemDir, path)
            val digest = copier.copy(offset, size, destination)
            systemManifest[path] = range("$SYSTEM/$path", offset, size, digest)
            completedBytes += size
        }
        // FNT and FAT were already read into memory for parsing, so they are written straight from
        // those arrays and hashed with the copier's shared digest.
        for ((path, offset, payload) in listOf(
            Triple("fnt.bin", header.fntOffset, fnt),
            Triple("fat.bin", header.fatOffset, fat),
        )) {
            File(systemDir, path).writeBytes(payload)
            systemManifest[path] = range("$SYSTEM/$path", offset, payload.size.toLong(), copier.sha256(payload))
            completedBytes += payload.size
        }
        progress(completedBytes, totalBytes, PHASE_EXTRACT)

        val nitrofsDir = File(root, NITROFS).apply { mkdirs() }
        val createdDirectories = HashSet<File>()
        val fileRecords = ArrayList<FileRecord>(records.size)
        for (record in records) {
            // A file with no name in the FNT falls back to a padded id, e.g. fileId 42 becomes
            // _unnamed/file_00042.bin.
            val relativePath = names[record.fileId]
                ?: "$UNNAMED_FOLDER/file_${record.fileId.toString().padStart(5, '0')}.bin"
            val destination = File(nitrofsDir, relativePath)
            // HashSet.add returns true only the first time a parent is seen, so mkdirs runs once
            // per directory.
            destination.parentFile?.takeIf(createdDirectories::add)?.mkdirs()
            // Progress is reported per copied chunk, not per file, so large files move the bar
            // smoothly.
            val digest = copier.copy(record.start, record.size, destination) { copied ->
                completedBytes += copied
                progress(completedBytes, totalBytes, PHASE_EXTRACT)
            }
            fileRecords += FileRecord(record.fileId, "$NITROFS/$relativePath", record.start, record.end, digest)
        }

        writeJson(File(root, "metadata.json"), linkedMapOf(
            "schema_version" to SCHEMA_VERSION,
            "source" to linkedMapOf(
                "filename" to sourceName,
                "file_size" to support.info.fileSize,
                "sha256" to support.info.sha256,
                "supported" to true,
                "supported_entry" to support.rom.entry,
            ),
            "header" to header.toJson(),
            "extraction" to linkedMapOf(
                "nitrofs_file_count" to fileRecords.size,
                "named_file_count" to names.size,
                "unnamed_file_count" to (fileRecords.size - names.size),
            ),
        ))
        writeJson(File(root, "manifest.json"), linkedMapOf(
            "schema_version" to SCHEMA_VERSION,
            "system" to systemManifest,
            "files" to fileRecords.map { it.toJson() },
        ))
        return fileRecords
    }

    /**
     * Failures from missing sources or RomFormatException are recorded in the manifest instead of
     * thrown; any other exception aborts the whole extraction.
     */
    private fun decompressInto(
        root: File,
        extractionDir: File,
        fileRecords: List<FileRecord>,
        progress: (Long, Long, String) -> Unit,
        shouldStop: () -> Boolean,
    ) {
        val outputDir = File(root, DECOMPRESSED).apply { mkdirs() }
        val results = ArrayList<Map<String, Any>>()
        val failures = ArrayList<Map<String, Any?>>()
        val directories = HashSet<File>()
        val digest = MessageDigest.getInstance("SHA-256")

        fileRecords.forEachIndexed { index, record ->
            if (shouldStop()) throw SetupCancelledException()
            progress(index.toLong(), fileRecords.size.toLong(), PHASE_DECOMPRESS)
            val sourceFileForRecord = File(root, record.path)
            if (!sourceFileForRecord.isFile) {
                failures += linkedMapOf("path" to record.path, "error" to "Source file is missing")
                return@forEachIndexed
            }
            // Only the first byte is inspected here, and files that are not recognised appear in
            // neither results nor failures.
            if (!NitroLz.isCompressed(sourceFileForRecord.firstByte())) return@forEachIndexed

            val compressed = sourceFileForRecord.readBytes()
            val decompressed = try {
                NitroLz.decompress(compressed)
            } catch (error: RomFormatException) {
                failures += linkedMapOf("path" to record.path, "error" to error.message)
                return@forEachIndexed
            }
            val relativeOutput = decompressedPath(record.path)
            val outputFile = File(outputDir, relativeOutput)
            outputFile.parentFile?.takeIf(directories::add)?.mkdirs()
            outputFile.writeBytes(decompressed.data)

            // Keeps at most the first 16 bytes. In the ASCII form each non-printable byte becomes
            // '.', e.g. bytes 0x41 0x42 0x00 give "AB.".
            val inner = decompressed.data.copyOf(minOf(MAGIC_LENGTH, decompressed.data.size))
            // MessageDigest.digest resets the instance, so the one digest is reused safely across
            // loop iterations.
            val sha256 = digest.digest(decompressed.data)
            results += linkedMapOf(
                "source_path" to record.path,
                "output_path" to relativeOutput,
                "compression" to decompressed.compression,
                "compressed_size" to compressed.size,
                "decompressed_size" to decompressed.data.size,
                "sha256" to hexString(sha256),
                "inner_magic_ascii" to inner.joinToString("") { byte ->
                    val value = byte.toInt() and 0xFF
                    if (value in PRINTABLE) value.toChar().toString() else "."
                },
                "inner_magic_hex" to hexString(inner).uppercase(Locale.ROOT),
            )
        }
        progress(fileRecords.size.toLong(), fileRecords.size.toLong(), PHASE_DECOMPRESS)
        writeJson(File(outputDir, DECOMPRESSED_MANIFEST), linkedMapOf(
            "schema_version" to SCHEMA_VERSION,
            "source_extraction" to extractionDir.absolutePath,
            "decompressed_count" to results.size,
            "failure_count" to failures.size,
            "files" to results,
            "failures" to failures,
        ))
    }

    /**
     * Maps a staged NitroFS path to its output path relative to the decompressed folder. A
     * case-insensitive .z extension is stripped ("nitrofs/a/b.Z" gives "a/b"); otherwise
     * ".decompressed" is appended ("nitrofs/a/c.bin" gives "a/c.bin.decompressed"). Because dot
     * must be above 0 and before the last character, a name ".z" or "x." has no extension and gets
     * the suffix.
     */
    internal fun decompressedPath(sourcePath: String): String {
        val relative = sourcePath.removePrefix("$NITROFS/")
        val fileName = relative.substringAfterLast('/')
        val dot = fileName.lastIndexOf('.')
        val suffix = if (dot > 0 && dot < fileName.length - 1) fileName.substring(dot) else ""
        val extension = suffix.lowercase(Locale.ROOT)
        return if (extension == COMPRESSED_SUFFIX) {
            relative.dropLast(suffix.length)
        } else {
            "$relative$DECOMPRESSED_SUFFIX"
        }
    }

    /**
     * Returns -1 for an empty file, since InputStream.read does so at end of stream.
     */
    private fun File.firstByte(): Int = inputStream().use { it.read() }

    /**
     * Shares one 1 MiB buffer and one digest across all copies, so calls must run one after
     * another.
     */
    private class Copier(
        private val source: RomSource,
        private val shouldStop: () -> Boolean,
    ) {
        private val buffer = ByteArray(1024 * 1024)
        private val digest = MessageDigest.getInstance("SHA-256")

        fun sha256(payload: ByteArray): String = hexString(digest.digest(payload))

        /**
         * Streams size bytes from offset into destination and returns the SHA-256 hex of exactly
         * those bytes. With full reads, 2.5 MiB takes three chunks of 1, 1 and 0.5 MiB. A read
         * returning 0 or less is treated as truncation. Cancellation is checked before opening the
         * file and between chunks, but not after the last one.
         */
        fun copy(offset: Long, size: Long, destination: File, reportCopied: (Long) -> Unit = {}): String {
            if (shouldStop()) throw SetupCancelledException()
            destination.outputStream().use { output ->
                var position = offset
                var remaining = size
                while (remaining > 0) {
                    val wanted = minOf(remaining, buffer.size.toLong()).toInt()
                    val read = source.read(position, buffer, 0, wanted)
                    if (read <= 0) throw IOException("Truncated read while extracting $destination.")
                    output.write(buffer, 0, read)
                    digest.update(buffer, 0, read)
                    position += read
                    remaining -= read
                    reportCopied(read.toLong())
                    if (remaining > 0 && shouldStop()) throw SetupCancelledException()
                }
            }
            return hexString(digest.digest())
        }
    }

    /**
     * size in the JSON is derived as end minus start, so end is exclusive.
     */
    private class FileRecord(
        val fileId: Int,
        val path: String,
        val start: Long,
        val end: Long,
        val sha256: String,
    ) {
        fun toJson(): Map<String, Any> = linkedMapOf(
            "file_id" to fileId,
            "path" to path,
            "start" to start,
            "end" to end,
            "size" to end - start,
            "sha256" to sha256,
        )
    }

    /**
     * Builds one system manifest entry; the path is relative to the extraction root.
     */
    private fun range(path: String, offset: Long, size: Long, sha256: String): Map<String, Any> = linkedMapOf(
        "path" to path,
        "offset" to offset,
        "size" to size,
        "sha256" to sha256,
    )

    /**
     * Writes UTF-8 with a trailing newline.
     */
    private fun writeJson(file: File, value: Any) {
        file.writeText(Json.write(value) + "\n", Charsets.UTF_8)
    }

    /**
     * File.renameTo only reports failure as false, so this turns it into an IOException.
     */
    private fun rename(source: File, destination: File) {
        if (!source.renameTo(destination)) throw IOException("Could not rename $source to $destination.")
    }

    /**
     * A directory that does not exist counts as already removed.
     */
    private fun removeTree(directory: File) {
        if (directory.exists() && !directory.deleteRecursively()) throw IOException("Could not remove $directory.")
    }

    /**
     * Public phase labels passed as the third argument of the progress callback.
     */
    const val PHASE_CHECK = "check"
    const val PHASE_EXTRACT = "extract"
    const val PHASE_DECOMPRESS = "decompress"
    private const val SYSTEM = "system"
    private const val NITROFS = "nitrofs"
    private const val UNNAMED_FOLDER = "_unnamed"
    private const val COMPRESSED_SUFFIX = ".z"
    private const val DECOMPRESSED_SUFFIX = ".decompressed"
    private const val DECOMPRESSED = "decompressed"
    private const val DECOMPRESSED_MANIFEST = "decompressed_manifest.json"
    private const val PARTIAL_SUFFIX = ".partial"
    /**
     * Ends in the same ".partial" suffix as the staging folder.
     */
    private const val OLD_SUFFIX = ".old.partial"
    private const val MAGIC_LENGTH = 16
    /**
     * Printable ASCII, space through tilde, kept as-is in inner_magic_ascii.
     */
    private val PRINTABLE = 0x20..0x7E
}
