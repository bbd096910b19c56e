/*
 * Holds shared elevation sizes in dp, rising from zero for flat content to 12 for modals.
 */
package com.example.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Elevation tokens.
 */
object DlElevation {
    val none: Dp    = 0.dp
    val subtle: Dp  = 1.dp
    val card: Dp    = 2.dp
    val sheet: Dp   = 6.dp
    val modal: Dp   = 12.dp
}
