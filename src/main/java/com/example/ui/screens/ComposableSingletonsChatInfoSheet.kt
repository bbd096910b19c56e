/*
 * Holds fixed composable content as values of one object, so each lambda is created once and the
 * same instance is passed into slot parameters on every composition. Plain `() -> Unit` values fit
 * icon or label slots, while `RowScope.() -> Unit` values fit slots whose children are laid out in
 * a row, such as button bodies. Text is read through stringResource each time a lambda runs, so
 * labels follow the current configuration, and accent colors come from DlCrimson and DlEmerald.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Archive
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Report
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.example.R
import com.example.ui.theme.DlCrimson
import com.example.ui.theme.DlEmerald

// Shared composable lambdas used by ChatInfoSheet.
internal object ComposableSingletonsChatInfoSheetKt {

    /**
     * Has a content description, so accessibility services announce it; the 16dp icons below pass
     * null and are therefore skipped as decorative.
     */
    internal val CloseIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = stringResource(R.string.info_close_cd)
        )
    }

    /**
     * This and the Archive, VisibilityOff, Lock and Star icons share the 16dp size, so changing
     * one alone makes them render at different sizes.
     */
    internal val MutedIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.NotificationsOff,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
    }

    internal val ArchiveIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Archive,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
    }

    internal val HiddenIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.VisibilityOff,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
    }

    internal val LockIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Lock,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
    }

    /**
     * Only a label, with no icon, so the caller's slot decides how it sits next to the Star icon
     * or anything else.
     */
    internal val FavoriteLabel: @Composable () -> Unit = {
        Text(text = stringResource(R.string.info_favorite))
    }

    internal val StarIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Star,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
    }

    /**
     * Paired with the next lambda: both use a described icon and differ only in glyph, text and
     * tint, emerald here and crimson there.
     */
    internal val ApproveIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Check,
            contentDescription = stringResource(R.string.common_approve),
            tint = DlEmerald
        )
    }

    internal val DeclineIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = stringResource(R.string.common_decline),
            tint = DlCrimson
        )
    }

    /**
     * The RowScope receiver means the caller's row places Icon, Spacer and Text left to right; the
     * 4dp Spacer is the only gap between the 18dp icon and the label.
     */
    internal val AddMemberButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.PersonAdd,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
        Spacer(Modifier.width(4.dp))
        Text(text = stringResource(R.string.common_add))
    }

    internal val PromoteButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.info_promote))
    }

    /**
     * Tinted DlCrimson, unlike the promote label above, which keeps the default text color.
     */
    internal val RemoveButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.common_remove),
            color = DlCrimson
        )
    }

    /**
     * Icon and text are both crimson, with a 6dp gap, wider than the 4dp used in the add button.
     */
    internal val ReportUserButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.Report,
            contentDescription = null,
            tint = DlCrimson
        )
        Spacer(Modifier.width(6.dp))
        Text(
            text = stringResource(R.string.info_report_user),
            color = DlCrimson
        )
    }

    /**
     * Emits no UI, so a slot that requires a value can receive one and still render nothing.
     */
    internal val EmptyContent: @Composable () -> Unit = {}

    /**
     * The close, submit and cancel bodies below hold only a label, so the button's own styling
     * decides their look.
     */
    internal val CloseButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.common_close))
    }

    internal val SubmitButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.common_submit))
    }

    internal val CancelButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.common_cancel))
    }
}
