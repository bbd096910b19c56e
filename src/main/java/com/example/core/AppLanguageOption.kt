/*
 * Pairs a language code with its name as written in that language.
 */
package com.example.core

data class AppLanguageOption(
    val code: String,
    val nativeName: String
)
