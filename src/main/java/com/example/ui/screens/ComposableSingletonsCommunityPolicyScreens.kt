/*
 * Holds one text-only button body as a top-level lambda, created once and labelled through a
 * shared string resource.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.example.R

internal val CloseButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.common_close))

    }
