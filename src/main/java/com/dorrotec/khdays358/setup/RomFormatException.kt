/*
 * Signals malformed ROM data as an IOException subtype.
 */
package com.dorrotec.khdays358.setup

import java.io.IOException

class RomFormatException(message: String) : IOException(message)
