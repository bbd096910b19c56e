/*
 * Returns null for every item, so no item declares its own content type.
 */
package com.example.ui.screens

import kotlin.jvm.internal.Lambda

object AdminDashboardNoType17 :
    Lambda<Nothing?>(1), Function1<Any?, Nothing?> {
    override fun invoke(item: Any?) = null
}
