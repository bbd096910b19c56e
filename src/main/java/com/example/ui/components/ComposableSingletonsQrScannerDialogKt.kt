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
  internal val `lambda$118479779`: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.common_cancel))
  }

  internal val `lambda$1687093825`: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.common_close))
  }

  internal val `lambda$491130424`: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.qr_enable_camera_btn))
  }

  internal val `lambda$_987190316`: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.qr_process_btn))
  }
}
