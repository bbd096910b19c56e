/*
 * Content-type function that always returns null for any item.
 */
package com.example.ui.screens

private object NoItemType : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
