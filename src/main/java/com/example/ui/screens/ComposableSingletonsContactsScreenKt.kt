/*
 * Supplies fixed Compose content for the contacts screen: icons with localized content
 * descriptions, and text labels. Each value is built once as an object property, so callers reuse
 * the same lambda instance wherever an icon or content slot is needed.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Sms
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.example.R

/**
 * Composable lambdas shared by the contacts screen.
 */
object ComposableSingletonsContactsScreenKt {
    /**
     * Only this icon sets a tint: it takes the theme's primary colour, so it follows the active
     * MaterialTheme, while the other icons keep the default tint.
     */
    internal val MessageIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Chat,
            contentDescription = stringResource(R.string.contacts_msg_cd),
            tint = MaterialTheme.colorScheme.primary
        )
    }

    /**
     * The RowScope receiver matches row-based content slots. Its label string is the same one the
     * Sms icon uses as its description.
     */
    internal val TextLkContactsButtonContent: @Composable (RowScope.() -> Unit) = {
        Text(stringResource(R.string.textlk_contacts_cd))
    }

    /**
     * Descriptions are resolved during composition, so they follow the current locale.
     */
    internal val SettingsIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Settings,
            contentDescription = stringResource(R.string.shell_settings_cd)
        )
    }

    internal val AddContactIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.PersonAdd,
            contentDescription = stringResource(R.string.contacts_add_cd)
        )
    }

    internal val ShareIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Share,
            contentDescription = stringResource(R.string.contacts_share_cd)
        )
    }

    internal val MessageButtonContent: @Composable (RowScope.() -> Unit) = {
        Text(stringResource(R.string.contacts_message_cta))
    }

    /**
     * Uses the shared common string rather than a contacts-specific one.
     */
    internal val CloseButtonContent: @Composable (RowScope.() -> Unit) = {
        Text(stringResource(R.string.common_close))
    }

    /**
     * This icon has no tint.
     */
    internal val TextLkContactsIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Sms,
            contentDescription = stringResource(R.string.textlk_contacts_cd)
        )
    }
}
