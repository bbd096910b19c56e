/*
 * One shared instance whose invoke ignores its argument and returns null.
 */
package com.example.ui.screens

// Default content type for a lazy items call: no item has a content type.
internal object DefaultItemContentType : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? = null
}
