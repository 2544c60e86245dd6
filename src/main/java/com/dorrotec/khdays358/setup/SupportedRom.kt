package com.dorrotec.khdays358.setup

/**
 * A ROM the app knows how to identify, from the bundled
 * `supported_roms.json` asset.
 *
 * The full JSON object is kept in [entry] so fields the app doesn't model
 * remain available.
 */
data class SupportedRom(
  val name: String,
  val gameCode: String,
  val romVersion: Int,
  val sha256: String,
  val sha256HeaderFree: String,
  val entry: Map<String, Any?>,
) {

  /**
   * Does a ROM with the given content hashes match this supported entry?
   * Either the exact SHA-256 or the header-free variant matching counts as
   * a positive identification.
   */
  fun matches(sha256: String, sha256HeaderFree: String): Boolean =
    (this.sha256.isNotEmpty() && this.sha256 == sha256.lowercase())
      || (this.sha256HeaderFree.isNotEmpty() && this.sha256HeaderFree == sha256HeaderFree.lowercase())

}
