package com.dorrotec.khdays358.setup

/**
 * What was learned about a ROM image.
 *
 * @property supported the matching [SupportedRom], or null if none matched.
 */
data class RomInfo(
    val title: String,
    val gameCode: String,
    val makerCode: String,
    val unitCode: Int,
    val romVersion: Int,
    val region: String,
    val fileSize: Long,
    val sha256: String,
    val sha256HeaderFree: String,
    val supported: SupportedRom?,
) {
    /** The first [FOLDER_NAME_LENGTH] characters of [sha256]. */
    val folderName: String
        get() = sha256.take(FOLDER_NAME_LENGTH)

    private companion object {
        // take returns the whole string when sha256 is shorter than 16 characters, so the name is
        // never padded.
        const val FOLDER_NAME_LENGTH = 16
    }
}
