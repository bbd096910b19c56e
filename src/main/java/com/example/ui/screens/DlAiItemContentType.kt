/*
 * Maps a list index to its item's content type; an out-of-range index throws.
 */
package com.example.ui.screens

class DlAiItemContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items.get(index))
    }
}
