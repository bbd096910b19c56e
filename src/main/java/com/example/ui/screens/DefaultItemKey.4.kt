/*
 * Key function that returns null for every item, whatever it is given.
 */
package com.example.ui.screens

object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
