/*
 * Content-type function that ignores its item and always returns null.
 */
package com.example.ui.screens

/** Default content type provider — returns null for every item. */
private object EmptyKeyDefault : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
