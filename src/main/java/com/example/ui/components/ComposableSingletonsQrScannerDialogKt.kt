/*
 * Keeps four row-scoped composable lambdas as singleton fields. Each is created once and renders
 * one localized button label, so dialog buttons can reuse them without rebuilding content.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.example.R

object ComposableSingletonsQrScannerDialogKt {
  /**
   * The RowScope receiver lets each lambda fill a Row-based slot, such as a button's content.
   */
  internal val CancelButtonContent: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.common_cancel))
  }

  internal val CloseButtonContent: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.common_close))
  }

  internal val EnableCameraButtonContent: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.qr_enable_camera_btn))
  }

  internal val ProcessButtonContent: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.qr_process_btn))
  }
}
