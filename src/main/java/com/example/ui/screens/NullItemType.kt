/*
 * Content-type function that maps every item, null included, to null.
 */
package com.example.ui.screens

private object NullItemType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
