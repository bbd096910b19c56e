/*
 * Key function that ignores its item and always returns null.
 */
package com.example.ui.screens

object NewConversationDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
