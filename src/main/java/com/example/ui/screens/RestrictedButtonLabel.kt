/*
 * Chooses a restrict button's label from the captured flag, drawn as a composable RowScope
 * extension for a button's content slot.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.example.R

/** Restrict/unrestrict button label (captured dependency). */
internal class RestrictedButtonLabel(private val isRestricted: Boolean) {
    @Composable
    operator fun RowScope.invoke() {
        // True shows the unmute string and false the mute string.
        Text(
            stringResource(if (isRestricted) R.string.info_unmute else R.string.info_mute)
        )
    }
}
