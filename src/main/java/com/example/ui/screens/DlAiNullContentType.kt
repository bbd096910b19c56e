/*
 * Returns null for any item, so every item shares one content type.
 */
package com.example.ui.screens

object DlAiNullContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
