/*
 * Holds fixed pieces of composable UI content (icons, labels, list section headers and button
 * texts) as values that are built once and handed out wherever that content is needed. None of the
 * lambdas captures outer state, so one shared instance of each value can be reused across every
 * composition instead of a new lambda being allocated each time. Strings are resolved through
 * stringResource only when a lambda runs inside a composition, so the text shown follows the
 * current locale and configuration. The receiver type of each value decides where it fits: plain
 * content slots, RowScope content or LazyItemScope items.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SwitchAccount
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.example.R
import com.example.ui.components.DlSectionHeader

/**
 * Each val is initialized once, when the object is first accessed, and keeps that instance
 * afterwards, so repeated reads return the identical lambda.
 */
object ComposableSingletonsChatsListPaneKt {

	/**
	 * Icons given a contentDescription are announced by accessibility services; this one and the
	 * next two have no size modifier, so they take the Icon default size.
	 */
	internal val `lambda$745609896`: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.Filled.QrCodeScanner,
                contentDescription = stringResource(R.string.shell_qr_scanner_cd)
            )
        }

	internal val `lambda$-1690546337`: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.Filled.VisibilityOff,
                contentDescription = stringResource(R.string.shell_hidden_vault_cd)
            )
        }

	internal val `lambda$1682086787`: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.Filled.Settings,
                contentDescription = stringResource(R.string.shell_settings_cd)
            )
        }

	internal val `lambda$794705156`: @Composable () -> Unit = {
        Text(text = stringResource(R.string.channels_title))
    }

	/**
	 * A null contentDescription marks the icon as decorative, so accessibility services skip it;
	 * the same holds for the Bookmark, SwitchAccount and Folder icons below, all drawn at 16.dp.
	 */
	internal val `lambda$106842785`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Campaign,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
    }

	internal val `lambda$116136813`: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.settings_vault_badge)
        )
    }

	internal val `lambda$505361866`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Bookmark,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
    }

	internal val `lambda$2068458921`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.SwitchAccount,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
    }

	/**
	 * Unlike the other 16.dp icons, this one carries a description, so it is announced rather than
	 * skipped.
	 */
	internal val `lambda$1626480578`: @Composable () -> Unit = {
            Icon(
                Icons.Filled.Close,
                contentDescription = stringResource(R.string.chats_ai_clear),
                modifier = Modifier.size(16.dp)
            )
        }

	internal val `lambda$1182847562`: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.Filled.Folder,
                contentDescription = null,
                modifier = Modifier.size(16.dp)
            )
        }

	/**
	 * Drawn at 18.dp, slightly larger than the 16.dp icons above, and described with the
	 * new-folder chip string.
	 */
	internal val `lambda$-494622541`: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.Filled.Add,
                contentDescription = stringResource(R.string.chats_new_folder_chip),
                modifier = Modifier.size(18.dp)
            )
        }

	/**
	 * The LazyItemScope receiver makes this fit as item content of a lazy list, where it renders a
	 * section header through DlSectionHeader; the next value works the same way.
	 */
	internal val `lambda$-313983176`: @Composable LazyItemScope.() -> Unit = {
        DlSectionHeader(title = stringResource(R.string.contacts_filter_directory))
    }

	internal val `lambda$-195289695`: @Composable LazyItemScope.() -> Unit = {
            DlSectionHeader(title = stringResource(R.string.chats_public_channels_header))
        }

	/**
	 * The RowScope receiver matches the content slot of Material buttons, which lay out their
	 * children in a Row; the create, cancel and close labels below follow the same pattern.
	 */
	internal val `lambda$1665275368`: @Composable RowScope.() -> Unit = {
            Text(stringResource(R.string.common_join))
        }

	/**
	 * Uses the same Add glyph as the folder chip but has no size modifier and its own description,
	 * so it takes the Icon default size.
	 */
	internal val `lambda$-1255170913`: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.Filled.Add,
                contentDescription = stringResource(R.string.chats_new_chat_fab_cd)
            )
        }

	internal val `lambda$-1699349582`: @Composable () -> Unit = {
        Text(text = stringResource(R.string.folder_dialog_title))
    }

	internal val `lambda$-849704597`: @Composable RowScope.() -> Unit = {
            Text(stringResource(R.string.folder_create_cta))
        }

	internal val `lambda$-1284210195`: @Composable RowScope.() -> Unit = {
            Text(stringResource(R.string.common_cancel))
        }

	internal val `lambda$1221245050`: @Composable () -> Unit = {
        Text(text = stringResource(R.string.new_chat_title))
    }

	internal val `lambda$253519477`: @Composable RowScope.() -> Unit = {
            Text(stringResource(R.string.common_close))
        }
}
