/*
 * Stateless singleton; its Void? return type admits only null as a value.
 */
package com.example.ui.screens

/** Default per-item function of a lazy list: yields null for every item. */
object DefaultItemKey : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? {
        return null
    }
}
