/*
 * Checks that LocaleHelper.normalizeCode trims, lowercases and cuts off a region after - or _,
 * falling back to en for unsupported, empty or null input. It also checks that supportedLanguages
 * lists en, si and ta in that order.
 */
package com.example.core

import org.junit.Assert.assertEquals
import org.junit.Test

class LocaleHelperTest {
    @Test
    fun codesReduceToASupportedLanguageOrEnglish() {
        mapOf(
            "si" to "si", "SI" to "si", " ta-LK " to "ta", "ta_IN" to "ta", "en-GB" to "en",
            "fr" to "en", "" to "en", null to "en"
        ).forEach { (input, expected) -> assertEquals("$input", expected, LocaleHelper.normalizeCode(input)) }
        assertEquals(listOf("en", "si", "ta"), LocaleHelper.supportedLanguages.map { it.code })
    }
}
