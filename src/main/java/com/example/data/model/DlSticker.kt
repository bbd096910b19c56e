/*
 * Describes one sticker by its id, label, emoji glyph and caption tag.
 */
package com.example.data.model

data class DlSticker(
    val id: String,
    val label: String,
    val glyph: String,
    val tag: String
)
