package com.dorrotec.khdays358.setup

import android.content.Context
import com.dorrotec.khdays358.R
import java.io.File

/**
 * A plain-text readout of the app's current state: which ROM (if any) is in
 * the game folder, whether HD videos and the HD PACK mod are active, which
 * mods are loaded and which media folders are chosen.
 *
 * Rendered into the Setup tab's status TextView.
 */
class SetupStatus(
  val game: String,
  val hd: String,
  val hdFolder: String,
  val modsFolder: String,
  val mods: String,
  val savesFolder: String,
) {

  /** Render the status as a multi-line string for the status TextView. */
  fun lines(): String = listOf(
    "game" to game,
    "hd" to hd,
    "hd_folder" to hdFolder,
    "mods_folder" to modsFolder,
    "mods" to mods,
    "saves_folder" to savesFolder,
  )
    .joinToString("\n") { (label, value) ->
      "$label=${value.replace("\n", ". ").replace(" \u2713", "")}"
    }

  companion object {

    /**
     * Build a SetupStatus from the current state of [game] and [supported].
     */
    fun of(context: Context, game: GameFolder, supported: List<SupportedRom>): SetupStatus {
      val rom = game.release(supported)
      val extraction = game.extraction()
      // The game counts as ready only when an extraction exists; a supported-ROM match alone only
      // supplies the display name.
      val game_status = if (extraction != null) {
        // Prefer the supported_roms.json name over the extraction's file name.
        val name = rom?.name ?: extraction.name
        context.getString(R.string.setup_game_ready, name)
      } else {
        context.getString(R.string.setup_game_missing)
      }

      val mods = game.modList()
      // HD menus are covered if a mod named "HD PACK" (case-insensitive) is
      // present, on and not ignored.
      val hd_menus = mods.any {
        // The name must match exactly apart from case, so a mod named "HD PACK 2" doesn't count.
        it.name.equals(GameFolder.HD_MENUS_MOD, ignoreCase = true) && it.on && !it.ignored
      }
      // One line for the HD videos, one for the HD menus.
      val hd_status = StringBuilder().apply {
        append(context.getString(
          if (game.hasHdVideos()) R.string.setup_hd_videos_yes else R.string.setup_hd_videos_no
        ))
        // lines() turns this newline into ". ", so both HD facts share one readout line.
        append("\n")
        append(context.getString(
          if (hd_menus) R.string.setup_hd_menus_yes else R.string.setup_hd_menus_no
        ))
      }.toString()

      // An empty list gets its own message rather than a found-message with nothing joined.
      val mods_status = if (mods.isEmpty()) {
        context.getString(R.string.setup_mods_none)
      } else {
        val joined = mods.joinToString(", ") {
          // Ignored is checked before on, so an ignored mod reads as ignored whether or not it is
          // on.
          when {
            it.ignored -> context.getString(R.string.setup_mods_ignored, it.name)
            !it.on -> context.getString(R.string.setup_mods_off, it.name)
            else -> it.name
          }
        }
        context.getString(R.string.setup_mods_found, joined)
      }

      // The media folders' current paths; an empty string when a folder
      // isn't chosen yet.
      val hd_folder = MediaFolder.chosen(context, MediaFolder.Kind.HD)?.path ?: ""
      val mods_folder = MediaFolder.chosen(context, MediaFolder.Kind.MODS)?.path ?: ""
      val saves_folder = MediaFolder.chosen(context, MediaFolder.Kind.SAVES)?.path ?: ""

      return SetupStatus(
        game = game_status,
        hd = hd_status,
        hdFolder = hd_folder,
        modsFolder = mods_folder,
        mods = mods_status,
        savesFolder = saves_folder,
      )
    }

  }

}
