/*
 * Content-type function that disregards its item and always yields null.
 */
package com.example.ui.screens

/** Default content type provider — returns null (captured dependencies). */
private object EmptyContentTypeDefault : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
