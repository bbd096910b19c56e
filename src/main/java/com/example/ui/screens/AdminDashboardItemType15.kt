/*
 * Maps a lazy list index to its content type by passing items[index] to the stored contentType
 * function.
 */
package com.example.ui.screens

import kotlin.jvm.internal.Lambda

class AdminDashboardItemType15(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
