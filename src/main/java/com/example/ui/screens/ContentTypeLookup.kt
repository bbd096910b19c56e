/*
 * Turns a lazy-list index into the content type of the report at that index.
 */
package com.example.ui.screens

import com.example.data.model.ModerationReport

class ContentTypeLookup(
val contentType: (ModerationReport) -> Any?,
val items: List<ModerationReport>
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
