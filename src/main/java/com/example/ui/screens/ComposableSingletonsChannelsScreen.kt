/*
 * Holds fixed composable content for the channels UI as top-level lambdas: two lazy-list header
 * items, a floating action button icon, a dialog title and four text-only button bodies. Each is
 * created once and reused by every caller, and all text comes from string resources resolved
 * during composition.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.example.R
import com.example.ui.components.DlSectionHeader

/**
 * The LazyItemScope receiver lets this be passed directly as a lazy list item's content. Both
 * headers call DlSectionHeader and differ only in their text.
 */
internal val SubscribedHeaderItem: @Composable LazyItemScope.() -> Unit = {
            DlSectionHeader(title = stringResource(id = R.string.channels_subscribed_header))
    }


internal val DiscoverHeaderItem: @Composable LazyItemScope.() -> Unit = {
            DlSectionHeader(title = stringResource(id = R.string.channels_discover_header))
    }


/**
 * The content description is set because this button shows only an icon with no text label.
 */
internal val CreateFabIconContent: @Composable () -> Unit = {
        Icon(
                    imageVector = Icons.Filled.Add,
                    contentDescription = stringResource(id = R.string.channels_create_fab_cd),
                )

    }


internal val CreateDialogTitleContent: @Composable () -> Unit = {
        Text(text = stringResource(id = R.string.channels_create_dialog_title))

    }


internal val LaunchButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.channels_launch_cta))

    }


/**
 * Cancel, open and join use shared common strings rather than channel-specific ones.
 */
internal val CancelButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.common_cancel))

    }


internal val OpenButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.common_open))

    }


internal val JoinButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.common_join))

    }
