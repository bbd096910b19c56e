/*
 * Holds two composable content pieces for the update center screen: a back-arrow icon and a 24 dp
 * spacer for the end of a lazy list. Each is created once in the object and held in a property,
 * so every use shares one instance.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Shared back icon and list footer spacer used by the update center screen.
 */
public object ComposableSingletonsUpdateCenterScreenKt {
  /**
   * The AutoMirrored arrow flips in right-to-left layouts, and the null contentDescription leaves
   * the icon without a label of its own.
   */
  public val BackArrowIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
  }

  /**
   * The LazyItemScope receiver lets it serve as a list item's content, adding 24 dp of empty
   * height.
   */
  public val ListEndSpacerItem: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(24.dp))
  }
}
