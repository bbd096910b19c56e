/*
 * Holds composable content for the TextLk contacts panel: text labels for close, cancel, previous
 * and next, and icons for view, edit, SMS and delete. Each lambda is created once inside the
 * object and held in a public property, so every caller receives the same instance. Text labels
 * take a RowScope receiver to match row-based content slots, while icon lambdas take no receiver.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Sms
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.example.R
import com.example.ui.theme.DlCrimson

/**
 * Shared button labels and icons used by the TextLk contacts panel.
 */
public object ComposableSingletonsTextLkContactsPanelKt {
  /**
   * The label is resolved through stringResource each time the lambda composes, so it follows the
   * current configuration's locale.
   */
  public val CloseButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.common_close))
  }

  public val CancelButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.common_cancel))
  }

  /**
   * The contentDescription gives screen readers the view-contact label for this icon.
   */
  public val ViewContactIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.Visibility, contentDescription = stringResource(R.string.textlk_view_contact_cta))
  }

  public val EditContactIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.Edit, contentDescription = stringResource(R.string.textlk_edit_contact_cta))
  }

  /**
   * The tint is read from MaterialTheme when the lambda composes, so it follows the active color
   * scheme.
   */
  public val SendSmsIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.Sms, contentDescription = stringResource(R.string.textlk_send_sms_cta), tint = MaterialTheme.colorScheme.primary)
  }

  /**
   * The tint is the fixed DlCrimson color, so unlike the SMS icon it does not change with the
   * theme.
   */
  public val DeleteIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.Delete, contentDescription = stringResource(R.string.common_delete), tint = DlCrimson)
  }

  /**
   * The text is a literal rather than a string resource, so this label and Next stay in English
   * whatever the locale.
   */
  public val PreviousButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = "Prev")
  }

  public val NextButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = "Next")
  }

  /**
   * Shows the same close label as the first lambda but is a separate instance, so the two are not
   * equal by reference.
   */
  public val SecondCloseButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.common_close))
  }
}
