/*
 * Gives each DS key its own bit, so any set of held keys combines with or into one Int mask.
 */
package com.dorrotec.khdays358.touch

/** DS keypad bit masks. */
object DsButton {
    const val A = 1 shl 0
    const val B = 1 shl 1
    const val SELECT = 1 shl 2
    const val START = 1 shl 3
    /**
     * Bits 4 to 7 are the directions.
     */
    const val RIGHT = 1 shl 4
    const val LEFT = 1 shl 5
    const val UP = 1 shl 6
    const val DOWN = 1 shl 7
    const val R = 1 shl 8
    const val L = 1 shl 9
    const val X = 1 shl 10
    const val Y = 1 shl 11
}
