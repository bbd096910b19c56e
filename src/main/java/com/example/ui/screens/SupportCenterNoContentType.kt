/*
 * Ignores its argument, so all items share one reuse group.
 */
package com.example.ui.screens

// Default content type for list items: every item gets a null content type
object SupportCenterNoContentType : (Any?) -> Any? {
    override fun invoke(ignored: Any?): Any? = null
}
