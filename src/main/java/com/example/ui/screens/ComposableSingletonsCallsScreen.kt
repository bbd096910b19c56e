/*
 * Holds fixed pieces of call-related composable content as top-level lambda values: two standalone
 * icons and two button bodies that pair an icon with a label. Each lambda is built once when these
 * top-level values initialize, so every caller gets the same instance. All text is looked up
 * through stringResource during composition, so it follows the current configuration.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.example.R

/**
 * Carries a content description so accessibility services can announce this icon; its tint is left
 * to the surrounding default.
 */
internal val SettingsIconContent: @Composable () -> Unit = {
        Icon(
                        imageVector = Icons.Filled.Settings,
                        contentDescription  =stringResource(id = R.string.shell_settings_cd),
                    )

    }


/**
 * Tint reads the theme's primary color at composition time, so it follows whichever color scheme
 * is active.
 */
internal val VideocamIconContent: @Composable () -> Unit = {
        Icon(
                        imageVector = Icons.Filled.Videocam,
                        contentDescription  =stringResource(id = R.string.calls_video_cd),
                        tint = MaterialTheme.colorScheme.primary,
                    )

    }


/**
 * The RowScope receiver means this must run inside a row-style slot. The icon's description is
 * null because the Text beside it already names the action.
 */
internal val DeclineButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
                                imageVector = Icons.Filled.CallEnd,
                                contentDescription  =null,
                            )
        Spacer(modifier = Modifier.width(6.dp))
        Text(text = stringResource(id = R.string.call_decline_cta))

    }


/**
 * Uses the same order as the decline content: icon, a 6 dp gap, then the label.
 */
internal val AcceptButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
                                imageVector = Icons.Filled.Call,
                                contentDescription  =null,
                            )
        Spacer(modifier = Modifier.width(6.dp))
        Text(text = stringResource(id = R.string.call_accept_cta))

    }
