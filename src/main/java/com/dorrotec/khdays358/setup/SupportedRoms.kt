package com.dorrotec.khdays358.setup

import java.io.IOException
import java.io.InputStream

object SupportedRoms {

  /** Name of the bundled supported-ROMs asset. */
  const val ASSET_NAME = "supported_roms.json"

  /**
   * Read [stream] as UTF-8, close it and parse it as a supported-ROMs
   * document.
   */
  @Throws(IOException::class)
  fun load(stream: InputStream): List<SupportedRom> {
    return stream.use { parse(String(it.readBytes(), Charsets.UTF_8)) }
  }

  /**
   * Parse a supported_roms.json document: an object holding a list named
   * `roms`. Each entry keeps its full object in [SupportedRom.entry]; the
   * hashes are trimmed and lowercased for matching.
   */
  fun parse(json: String): List<SupportedRom> {
    val doc = Json.parse(json) as? Map<*, *>
      ?: throw IllegalArgumentException("supported_roms.json: not an object.")
    val roms = doc["roms"] as? List<*>
      ?: throw IllegalArgumentException("supported_roms.json must contain a list named 'roms'.")

    // Entries that aren't objects are dropped rather than failing the whole parse.
    return roms.filterIsInstance<Map<*, *>>().map { obj ->
      val entry = obj.entries.associate { it.key.toString() to it.value }
      SupportedRom(
        name = entry["name"]?.toString() ?: "",
        gameCode = entry["game_code"]?.toString() ?: "",
        romVersion = (entry["rom_version"] as? Number)?.toInt() ?: 0,
        sha256 = entry["sha256"]?.toString()?.trim()?.lowercase() ?: "",
        sha256HeaderFree = entry["sha256_header_free"]?.toString()?.trim()?.lowercase() ?: "",
        entry = entry,
      )
    }
  }

}
