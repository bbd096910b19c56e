/*
 * A single shared function object that returns null for any item.
 */
package com.example.ui.screens

// Default content type for a lazy items call: no item has a content type.
internal object DefaultItemKey : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? = null
}
