/*
 * Keeps two composable lambdas as singleton fields, so each is built once and shared by every
 * caller.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.example.R

object ComposableSingletonsDlDesignSystemKt {
  /**
   * Draws nothing, so a row slot that is given it stays empty.
   */
  internal val EmptyActions: @Composable RowScope.() -> Unit = {
  }

  /**
   * Draws a back arrow whose content description is a localized string resource.
   */
  internal val BackArrowIcon: @Composable () -> Unit = {
      Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.common_back))
  }
}
