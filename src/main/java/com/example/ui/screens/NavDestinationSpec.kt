/*
 * Bundles a navigation item's label, selected and unselected icons, and tag.
 */
package com.example.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

internal data class NavDestinationSpec(
    val label: String,
    val selectedIcon: ImageVector,
    val unselectedIcon: ImageVector,
    val tag: String
)
