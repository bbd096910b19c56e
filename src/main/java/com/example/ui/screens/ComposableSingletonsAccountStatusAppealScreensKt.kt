/*
 * Holds fixed composable lambdas that draw the labels, the section header and the empty state for
 * the account status and appeal screens. Each one is built once as a property of a singleton
 * object, so every composition reuses the same instance. Lambdas with a RowScope receiver fit
 * row-scoped content slots such as button bodies, and LazyItemScope ones are lazy-list item
 * content. None of them hold state. Each reads its string resource when it composes, so the text
 * follows the current configuration.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.example.R
import com.example.ui.components.DlEmptyState
import com.example.ui.components.DlSectionHeader
import com.example.ui.theme.DlCrimson

// Shared button and list-item contents for the account status and appeal screens.
@Suppress("unused")
object ComposableSingletonsAccountStatusAppealScreensKt {

    // Review status call to action, crimson label.
    internal val ReviewStatusButtonContent: @Composable (RowScope.() -> Unit) = {
        Text(
            text = stringResource(R.string.v6_review_status_cta),
            color = DlCrimson,
            style = MaterialTheme.typography.labelMedium
        )
    }

    // Shield icon followed by the "view policies" label.
    internal val ViewPoliciesButtonContent: @Composable (RowScope.() -> Unit) = {
        Icon(
            Icons.Filled.Shield,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
        Spacer(Modifier.width(6.dp))
        Text(stringResource(R.string.account_status_view_policies))
    }

    /**
     * The LazyItemScope receiver makes this a list item, a section header for the active limits.
     */
    internal val ActiveLimitsHeaderItem: @Composable (LazyItemScope.() -> Unit) = {
        DlSectionHeader(stringResource(R.string.account_status_active_limits))
    }

    /**
     * Plain label for the acknowledge action, with default text styling.
     */
    internal val AcknowledgeButtonContent: @Composable (RowScope.() -> Unit) = {
        Text(stringResource(R.string.account_status_acknowledge_cta))
    }

    // Empty state shown when the account has no restrictions.
    internal val CleanStandingItem: @Composable (LazyItemScope.() -> Unit) = {
        DlEmptyState(
            Icons.Filled.Shield,
            stringResource(R.string.account_status_clean_title),
            stringResource(R.string.account_status_clean_sub)
        )
    }

    /**
     * Label for the provide-info action; it sits in a RowScope slot like the other labels.
     */
    internal val ProvideInfoButtonContent: @Composable (RowScope.() -> Unit) = {
        Text(stringResource(R.string.account_status_provide_info_cta))
    }

    /**
     * Same submit text as SecondSubmitButtonContent, but a separate value, so changing one leaves
     * the other as it is.
     */
    internal val SubmitButtonContent: @Composable (RowScope.() -> Unit) = {
        Text(stringResource(R.string.common_submit))
    }

    /**
     * Cancel label; it is kept apart from its twin, SecondCancelButtonContent.
     */
    internal val CancelButtonContent: @Composable (RowScope.() -> Unit) = {
        Text(stringResource(R.string.common_cancel))
    }

    /**
     * Second submit label, independent of SubmitButtonContent.
     */
    internal val SecondSubmitButtonContent: @Composable (RowScope.() -> Unit) = {
        Text(stringResource(R.string.common_submit))
    }

    /**
     * Second cancel label, independent of CancelButtonContent.
     */
    internal val SecondCancelButtonContent: @Composable (RowScope.() -> Unit) = {
        Text(stringResource(R.string.common_cancel))
    }

}
