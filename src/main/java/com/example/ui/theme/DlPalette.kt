/*
 * Fixed accent colours of the business suite cards: amber for prices and achievements, maroon for
 * the order button, and wine for customer initials on a faint wine disc.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

object DlPalette {
    val Amber = DlAmber
    val Maroon = Color(0xFF7A1F2E)
    val Wine = Color(0xFF9E2A4B)
    val WineBg = Wine.copy(alpha = 0.16f)
}
