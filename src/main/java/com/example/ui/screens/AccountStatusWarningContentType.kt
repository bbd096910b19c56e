/*
 * Returns null for every index, so all indices map alike.
 */
package com.example.ui.screens

object AccountStatusWarningContentType : Function1<Int, Any?> {
    override fun invoke(it: Int): Any? {
        return null
    }
}
