package com.dorrotec.khdays358.setup

import android.content.ContentResolver
import android.database.Cursor
import android.net.Uri
import android.provider.DocumentsContract
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale

// Copies cutscenes and mods from a folder picked through the Storage Access Framework into the
// game folder.
class HdImport(
    private val resolver: ContentResolver,
    private val tree: Uri,
) {
    // What was found: the first folder named "cutscenes", and the mod folders, either the
    // subfolders of a folder named "mods" or folders that look like a mod themselves.
    data class Found(val cutscenes: Node?, val mods: List<Node>) {
        val isEmpty get() = cutscenes == null && mods.isEmpty()
    }

    // One file to copy and where it goes.
    data class Copy(val source: Node, val destination: File)

    // The copies to be made, the bytes they add up to, and how many files were already in place.
    class Plan(val copies: List<Copy>, val bytes: Long, val present: Int) {
        val files get() = copies.size
    }

    // Id, name, whether it is a folder, and size of one document, handed around instead of the
    // cursors.
    data class Node(val id: String, val name: String, val isFolder: Boolean, val size: Long)

    // Walks the chosen folder breadth-first, the folder itself and MAX_DEPTH levels below it.
    fun find(cancelled: () -> Boolean = { false }): Found {
        val root = node(DocumentsContract.getTreeDocumentId(tree))
            ?: throw IOException("The folder cannot be read.")
        // The chosen folder is a mod itself.
        if (isMod(root)) return Found(null, listOf(root))
        val cutscenes = mutableListOf<Node>()
        val mods = mutableListOf<Node>()
        var frontier = listOf(root)
        // The chosen folder is level 0, so with MAX_DEPTH = 4 this runs 5 times and looks at
        // folders down to 4 levels below it. Subfolders gathered on the last pass are never looked
        // at.
        repeat(MAX_DEPTH + 1) {
            val deeper = mutableListOf<Node>()
            for (folder in frontier) {
                if (cancelled()) throw SetupCancelledException()
                when {
                    // Only the first "cutscenes" folder found counts, which is the shallowest
                    // because the walk is breadth-first.
                    folder.name.equals(CUTSCENES, true) -> if (cutscenes.isEmpty()) cutscenes.add(folder)
                    folder.name.equals(MODS, true) -> mods.addAll(children(folder).filter {
                        // Hidden folders are skipped.
                        it.isFolder && !it.name.startsWith(".")
                    })
                    // The root was already tested before the loop, so it is not queried again. A
                    // folder that matches any branch here is not searched deeper.
                    folder !== root && isMod(folder) -> mods.add(folder)
                    else -> deeper.addAll(children(folder).filter {
                        it.isFolder && !it.name.startsWith(".")
                    })
                }
            }
            frontier = deeper
        }
        // Each mod is copied into a folder of its own name, so names differing only in case would
        // collide; the first one found is kept.
        return Found(cutscenes.firstOrNull(), mods.distinctBy { it.name.lowercase() })
    }

    // A file that already exists at that size is not copied again.
    fun plan(found: Found, game: GameFolder, cancelled: () -> Boolean = { false }): Plan {
        val copies = mutableListOf<Copy>()
        var bytes = 0L
        var skipped = 0
        fun add(folder: Node, into: File) {
            for (child in children(folder)) {
                if (cancelled()) throw SetupCancelledException()
                // Names that are not a single path element are skipped.
                if (!isFileName(child.name)) continue
                val destination = File(into, child.name)
                // Subfolders are followed at any depth, and the game folder gets the same layout
                // as the source.
                if (child.isFolder) add(child, destination)
                else if (destination.isFile && destination.length() == child.size) skipped++
                else {
                    copies += Copy(child, destination)
                    bytes += child.size
                }
            }
        }
        found.cutscenes?.let { add(it, game.cutscenes) }
        // The mod name becomes a path element, so it gets the same check as the files inside it.
        for (mod in found.mods) if (isFileName(mod.name)) add(mod, File(game.mods, mod.name))
        return Plan(copies, bytes, skipped)
    }

    // Each file is written to a ".partial" file first; the existing destination is removed only
    // right before the finished copy is renamed into its place.
    fun copy(plan: Plan, progress: (done: Long, total: Long) -> Unit, cancelled: () -> Boolean) {
        val buffer = ByteArray(BUFFER_SIZE)
        var done = 0L
        for (copy in plan.copies) {
            if (cancelled()) throw SetupCancelledException()
            copy.destination.parentFile?.mkdirs()
            val partial = File(copy.destination.path + ".partial")
            val uri = DocumentsContract.buildDocumentUriUsingTree(tree, copy.source.id)
            val input = resolver.openInputStream(uri)
                ?: throw IOException("${copy.source.name} cannot be read.")
            input.use { from ->
                partial.outputStream().use { into ->
                    while (true) {
                        val read = from.read(buffer)
                        if (read < 0) break
                        into.write(buffer, 0, read)
                        done += read
                        // `done` counts bytes actually read across all files, so it can differ
                        // from the planned total if a document's reported size is wrong.
                        progress(done, plan.bytes)
                        if (cancelled()) {
                            // The incomplete file is removed so it is not left behind.
                            into.close()
                            partial.delete()
                            throw SetupCancelledException()
                        }
                    }
                }
            }
            // The old file is removed first because `renameTo` is not guaranteed to replace an
            // existing file.
            copy.destination.delete()
            if (!partial.renameTo(copy.destination)) {
                throw IOException("${copy.destination.name} cannot be put in place.")
            }
        }
    }

    // Deletes the found source folders; true only if every deletion succeeded.
    fun deleteSources(found: Found): Boolean {
        var all = true
        for (node in listOfNotNull(found.cutscenes) + found.mods) {
            val uri = DocumentsContract.buildDocumentUriUsingTree(tree, node.id)
            all = try {
                // The deletion comes before `&& all` so every source is still tried after one
                // fails; swapping the operands would skip the rest.
                DocumentsContract.deleteDocument(resolver, uri) && all
            } catch (_: Exception) {
                false
            }
        }
        return all
    }

    // A display name that can stand as one file name inside a folder.
    private fun isFileName(name: String) =
        name.isNotEmpty() && name != "." && name != ".." &&
            '/' !in name && '\\' !in name && '\u0000' !in name

    // A folder is a mod if it is named "HD PACK", or holds a `files` folder or a `mod.ini` file.
    private fun isMod(folder: Node) =
        folder.name.equals(GameFolder.HD_MENUS_MOD, true) ||
            children(folder).any {
                (it.isFolder && it.name == MOD_FILES) || (!it.isFolder && it.name == MOD_INI)
            }

    // --- Storage Access Framework queries.

    private fun node(id: String): Node? {
        val uri = DocumentsContract.buildDocumentUriUsingTree(tree, id)
        resolver.query(uri, COLUMNS, null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                return Node(
                    id = id,
                    name = cursor.getString(1) ?: "",
                    isFolder = cursor.getString(2) == DocumentsContract.Document.MIME_TYPE_DIR,
                    size = cursor.getLong(3),
                )
            }
        }
        return null
    }

    private fun children(folder: Node): List<Node> {
        val uri = DocumentsContract.buildChildDocumentsUriUsingTree(tree, folder.id)
        val found = mutableListOf<Node>()
        resolver.query(uri, COLUMNS, null, null, null)?.use { cursor ->
            while (cursor.moveToNext()) {
                found += Node(
                    id = cursor.getString(0),
                    name = cursor.getString(1) ?: "",
                    isFolder = cursor.getString(2) == DocumentsContract.Document.MIME_TYPE_DIR,
                    size = cursor.getLong(3),
                )
            }
        }
        return found
    }

    companion object {
        /**
         * 1 shl 20 = 1,048,576 bytes, one MiB per read.
         */
        private const val BUFFER_SIZE = 1 shl 20

        const val MAX_DEPTH = 4
        private const val CUTSCENES = "cutscenes"
        private const val MODS = "mods"
        private const val MOD_INI = "mod.ini"
        private const val MOD_FILES = "files"

        // Id, name, type and size of each document.
        private val COLUMNS = arrayOf(
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
            DocumentsContract.Document.COLUMN_SIZE,
        )
    }
}
