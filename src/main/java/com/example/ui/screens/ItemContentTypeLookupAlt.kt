/*
 * Maps an index to a content type by fetching that item from items and applying the content-type
 * function.
 */
package com.example.ui.screens

/** Sibling content type provider lambda (captured dependencies). */
private class ItemContentTypeLookupAlt(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The index must lie within items, or the list lookup throws.
        val item = items[index]
        return contentType(item)
    }
}
