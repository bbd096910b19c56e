/*
 * Holds composable content for the TextLk contacts panel: text labels for close, cancel, previous
 * and next, and icons for view, edit, SMS and delete. Each lambda is created once inside the
 * object and returned by a getter-only public property, so every caller receives the same
 * instance. Text labels take a RowScope receiver to match row-based content slots, while icon
 * lambdas take no receiver.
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
  private val `lambda-328187937`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.common_close))
  }

  private val `lambda-1520142042`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.common_cancel))
  }

  /**
   * The contentDescription gives screen readers the view-contact label for this icon.
   */
  private val `lambda-586600263`: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.Visibility, contentDescription = stringResource(R.string.textlk_view_contact_cta))
  }

  private val `lambda-370036254`: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.Edit, contentDescription = stringResource(R.string.textlk_edit_contact_cta))
  }

  /**
   * The tint is read from MaterialTheme when the lambda composes, so it follows the active color
   * scheme.
   */
  private val `lambda$2113363841`: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.Sms, contentDescription = stringResource(R.string.textlk_send_sms_cta), tint = MaterialTheme.colorScheme.primary)
  }

  /**
   * The tint is the fixed DlCrimson color, so unlike the SMS icon it does not change with the
   * theme.
   */
  private val `lambda$301796640`: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.Delete, contentDescription = stringResource(R.string.common_delete), tint = DlCrimson)
  }

  /**
   * The text is a literal rather than a string resource, so this label and Next stay in English
   * whatever the locale.
   */
  private val `lambda-1842235245`: @Composable RowScope.() -> Unit = {
    Text(text = "Prev")
  }

  private val `lambda-1582864758`: @Composable RowScope.() -> Unit = {
    Text(text = "Next")
  }

  /**
   * Shows the same close label as the first lambda but is a separate instance, so the two are not
   * equal by reference.
   */
  private val `lambda-427515578`: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.common_close))
  }

  /**
   * The getter returns the stored lambda, so every read yields the same object.
   */
  public val lambda_328187937: @Composable RowScope.() -> Unit
    get() = `lambda-328187937`

  public val lambda_1520142042: @Composable RowScope.() -> Unit
    get() = `lambda-1520142042`

  public val lambda_586600263: @Composable () -> Unit
    get() = `lambda-586600263`

  public val lambda_370036254: @Composable () -> Unit
    get() = `lambda-370036254`

  public val lambda2113363841: @Composable () -> Unit
    get() = `lambda$2113363841`

  public val lambda301796640: @Composable () -> Unit
    get() = `lambda$301796640`

  public val lambda_1842235245: @Composable RowScope.() -> Unit
    get() = `lambda-1842235245`

  public val lambda_1582864758: @Composable RowScope.() -> Unit
    get() = `lambda-1582864758`

  public val lambda_427515578: @Composable RowScope.() -> Unit
    get() = `lambda-427515578`
}
