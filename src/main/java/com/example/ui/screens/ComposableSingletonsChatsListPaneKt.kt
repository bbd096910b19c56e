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
	internal val QrScannerIcon: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.Filled.QrCodeScanner,
                contentDescription = stringResource(R.string.shell_qr_scanner_cd)
            )
        }

	internal val HiddenVaultIcon: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.Filled.VisibilityOff,
                contentDescription = stringResource(R.string.shell_hidden_vault_cd)
            )
        }

	internal val SettingsIcon: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.Filled.Settings,
                contentDescription = stringResource(R.string.shell_settings_cd)
            )
        }

	internal val ChannelsLabel: @Composable () -> Unit = {
        Text(text = stringResource(R.string.channels_title))
    }

	/**
	 * A null contentDescription marks the icon as decorative, so accessibility services skip it;
	 * the same holds for the Bookmark, SwitchAccount and Folder icons below, all drawn at 16.dp.
	 */
	internal val CampaignIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Campaign,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
    }

	internal val VaultLabel: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.settings_vault_badge)
        )
    }

	internal val BookmarkIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Bookmark,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
    }

	internal val SwitchAccountIcon: @Composable () -> Unit = {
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
	internal val ClearAiSearchIcon: @Composable () -> Unit = {
            Icon(
                Icons.Filled.Close,
                contentDescription = stringResource(R.string.chats_ai_clear),
                modifier = Modifier.size(16.dp)
            )
        }

	internal val FolderIcon: @Composable () -> Unit = {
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
	internal val NewFolderIcon: @Composable () -> Unit = {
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
	internal val DirectoryHeaderItem: @Composable LazyItemScope.() -> Unit = {
        DlSectionHeader(title = stringResource(R.string.contacts_filter_directory))
    }

	internal val PublicChannelsHeaderItem: @Composable LazyItemScope.() -> Unit = {
            DlSectionHeader(title = stringResource(R.string.chats_public_channels_header))
        }

	/**
	 * The RowScope receiver matches the content slot of Material buttons, which lay out their
	 * children in a Row; the create, cancel and close labels below follow the same pattern.
	 */
	internal val JoinButtonContent: @Composable RowScope.() -> Unit = {
            Text(stringResource(R.string.common_join))
        }

	/**
	 * Uses the same Add glyph as the folder chip but has no size modifier and its own description,
	 * so it takes the Icon default size.
	 */
	internal val NewChatFabIcon: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.Filled.Add,
                contentDescription = stringResource(R.string.chats_new_chat_fab_cd)
            )
        }

	internal val FolderDialogTitle: @Composable () -> Unit = {
        Text(text = stringResource(R.string.folder_dialog_title))
    }

	internal val CreateFolderButtonContent: @Composable RowScope.() -> Unit = {
            Text(stringResource(R.string.folder_create_cta))
        }

	internal val CancelButtonContent: @Composable RowScope.() -> Unit = {
            Text(stringResource(R.string.common_cancel))
        }

	internal val NewChatTitle: @Composable () -> Unit = {
        Text(text = stringResource(R.string.new_chat_title))
    }

	internal val CloseButtonContent: @Composable RowScope.() -> Unit = {
            Text(stringResource(R.string.common_close))
        }
}
