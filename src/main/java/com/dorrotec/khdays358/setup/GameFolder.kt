package com.dorrotec.khdays358.setup

import java.io.File

/**
 * Path derivation for everything the game reads, rooted at the game folder the user
 * picks. The HD pack folder and the mods folder are optional overrides; either one is
 * dropped when it isn't an existing directory.
 */
class GameFolder(
    val root: File,
    hd: File? = null,
    modsFolder: File? = null
) {
    /**
     * The directory check runs once at construction, so a folder created later is not picked up.
     */
    val hd: File? = hd?.takeIf(File::isDirectory)

    val modsFolder: File? = modsFolder?.takeIf(File::isDirectory)

    val extracted: File get() = File(root, "data/extracted")

    // With an HD pack, data/cutscenes inside it wins when present, otherwise its
    // cutscenes/ folder; without one, the game's own data/cutscenes.
    val cutscenes: File
        get() = hd?.let {
            File(it, "data/cutscenes").takeIf(File::isDirectory) ?: File(it, "cutscenes")
        } ?: File(root, "data/cutscenes")

    val mods: File get() = modsFolder ?: File(root, "mods")

    /** Per-game saves root. */
    val saves: File get() = File(root, "saves")

    /** The finished extraction dir, or null if none exists: dirs still ending in
     *  ".partial" or lacking a nitrofs folder don't count. */
    fun extraction(): File? = extracted.listFiles()
        ?.filter { it.isDirectory && !it.name.endsWith(PARTIAL) && File(it, "nitrofs").isDirectory }
        ?.minByOrNull { it.name } // listFiles order is unspecified -> lexically smallest name

    /** The supported release whose SHA-256 starts with the extraction dir's name. */
    fun release(supported: List<SupportedRom>): SupportedRom? {
        val name = extraction()?.name ?: return null
        // When several releases share the prefix, the first in the list wins.
        return supported.firstOrNull { it.sha256.startsWith(name) }
    }

    /**
     * This also deletes unfinished ".partial" dirs; plain files in the folder are left alone.
     */
    fun removeOtherExtractions(keep: File) {
        extracted.listFiles()
            ?.filter { it.isDirectory && it != keep }
            ?.forEach(File::deleteRecursively)
    }

    /**
     * A missing cinematics folder makes listFiles return null, which counts as no videos.
     */
    fun hasHdVideos(): Boolean =
        File(cutscenes, "cinematics").listFiles().orEmpty().isNotEmpty()

    /** Sorted names of every folder in the mods dir. */
    fun modNames(): List<String> = mods.listFiles()
        ?.filter { it.isDirectory }
        ?.map(File::getName)?.sorted().orEmpty()

    data class Mod(val name: String, val on: Boolean, val ignored: Boolean)

    /**
     * The mods in saves/mods/order.ini order, followed by folders the file doesn't list.
     * A "name=off" line turns a mod off; anything else, or no line, leaves it on.
     */
    fun modList(): List<Mod> {
        // Mods listed in order.ini whose folder no longer exists are dropped from the result.
        val names = modNames()
        val order = File(saves, "mods/order.ini")
        val listed = linkedMapOf<String, Boolean>()
        if (order.isFile) order.readLines().forEach { line ->
            val eq = line.lastIndexOf('=') // folder names may contain '='
            // eq <= 0 skips lines without '=' and lines starting with '=', which would give an
            // empty name.
            if (eq <= 0 || line.trimStart().startsWith("#")) return@forEach
            val name = line.substring(0, eq).trim()
            // A name listed twice keeps its first setting; later lines for it are skipped.
            if (name.isNotEmpty() && name !in listed) listed[name] = line.substring(eq + 1).trim() != "off"
        }
        // Dot-prefixed folders and folders holding an IGNORE_FILE count as ignored.
        return (listed.keys.filter { it in names } + names.filter { it !in listed })
            .map { Mod(it, listed[it] ?: true, it.startsWith(".") || File(File(mods, it), IGNORE_FILE).isFile) }
    }

    companion object {
        // A file with this name inside a mod folder marks the mod as ignored.
        const val IGNORE_FILE = ".ignore"

        /** Suffix of an extraction dir that hasn't finished. */
        const val PARTIAL = ".partial"

        const val HD_MENUS_MOD = "HD PACK"
    }
}
