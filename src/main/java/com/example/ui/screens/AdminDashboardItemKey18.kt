/*
 * Maps a lazy list index to its item's key by applying the stored key function to items[index].
 */
package com.example.ui.screens

import kotlin.jvm.internal.Lambda

class AdminDashboardItemKey18(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
