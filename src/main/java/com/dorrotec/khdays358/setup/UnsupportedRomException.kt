package com.dorrotec.khdays358.setup

import java.io.IOException

/**
 * Signals a ROM that is not among the supported ROMs.
 */
class UnsupportedRomException(message: String) : IOException(message)
