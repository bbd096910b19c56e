/*
 * Defines corner radius sizes in dp: a general xxs to xxl scale, plus named sizes for bubbles,
 * pill inputs, sheets and hero elements. bubbleGrouped and xs share the same 6 dp value.
 */
package com.example.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// ── RADIUS TOKENS ─────────────────────────────────────────────────────────────
object DlRadius {
    val xxs:   Dp = 2.dp
    /** Bubble tail corner. */
    val bubbleTail: Dp = 4.dp
    /** Corner for grouped bubbles. */
    val bubbleGrouped: Dp = 6.dp
    val xs:  Dp = 6.dp
    val sm:  Dp = 10.dp
    val md: Dp = 12.dp
    /** Pill-shaped input fields. */
    val pillInput: Dp = 14.dp
    val lg: Dp = 16.dp
    val sheet: Dp = 18.dp
    val xl: Dp = 20.dp
    val hero: Dp = 22.dp
    val xxl: Dp = 26.dp
}
