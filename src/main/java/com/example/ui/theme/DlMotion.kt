/*
 * Supplies animation durations in milliseconds, and duration() returns zero whenever reduced
 * motion is requested so that callers skip animating.
 */
package com.example.ui.theme

/**
 * Motion durations in milliseconds. Reduced motion maps to 0ms.
 */
object DlMotion {
    const val fastMs = 150
    const val standardMs = 240

    /** Returns 0 when [reducedMotion] is true, otherwise [baseMs]. */
    fun duration(baseMs: Int, reducedMotion: Boolean): Int =
        if (reducedMotion) 0 else baseMs
}
