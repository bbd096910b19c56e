/*
 * Finds the activity behind a context by unwrapping ContextWrapper layers (Compose hands out
 * wrapped contexts, e.g. the localized one MainActivity provides).
 */
package com.example.core

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.fragment.app.FragmentActivity

fun Context.findActivity(): Activity? {
    var current: Context? = this
    while (current != null) {
        if (current is Activity) return current
        current = (current as? ContextWrapper)?.baseContext
    }
    return null
}

fun findFragmentActivity(context: Context): FragmentActivity? = context.findActivity() as? FragmentActivity
