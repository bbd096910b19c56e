/*
 * Checks PhoneNumberHelper's country lookup, E.164 normalisation, validation and display
 * formatting, with LK as the local country in most cases. normalizeToE164 takes a country and raw
 * input and returns null when it refuses the input. isValidE164 and formatReadable work on its
 * output.
 */
package com.example.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PhoneNumberHelperTest {
    /**
     * Looked up once and shared by every test that needs a local country.
     */
    private val sriLanka = PhoneNumberHelper.findCountry("LK")

    @Test
    fun localInternationalAndPrefixedFormsGiveTheSameE164() {
        val expected = "+94771234567"
        // The trunk-zero, 00-prefixed, bare dial-code, national-without-zero and punctuated forms
        // all reduce to the same digits after +94.
        listOf("077 123 4567", "0094771234567", "94771234567", "771234567", "+94 (77) 123-4567").forEach {
            assertEquals(it, expected, PhoneNumberHelper.normalizeToE164(sriLanka, it))
        }
        // An explicit plus ignores the chosen country.
        assertEquals("+447700900123", PhoneNumberHelper.normalizeToE164(sriLanka, "+44 7700 900123"))
        assertTrue(PhoneNumberHelper.isValidE164(expected))
        assertEquals("+94 77 123 4567", PhoneNumberHelper.formatReadable(expected))
    }

    @Test
    fun countryIsFoundByIsoOrDialCode() {
        assertEquals("GB", PhoneNumberHelper.findCountry("gb").isoCode)
        assertEquals("US", PhoneNumberHelper.findCountry("+1").isoCode)
        assertEquals("IN", PhoneNumberHelper.findCountry("+91").isoCode)
        // An unknown code falls back to LK instead of failing.
        assertEquals("LK", PhoneNumberHelper.findCountry("XX").isoCode)
        // Only the first two characters are compared, so this checks the +1 prefix and not the
        // rest of the number.
        assertEquals("+1", PhoneNumberHelper.normalizeToE164(PhoneNumberHelper.findCountry("US"), "415 555 0142")?.take(2))
        // A local number that happens to start with the dial digits still gets the country code.
        val india = PhoneNumberHelper.findCountry("IN")
        // 91234 56789 is ten digits starting with 91, yet it is treated as local and gets the
        // prefix. The twelve-digit 919123456789 already carries the code and gives the same
        // result.
        assertEquals("+919123456789", PhoneNumberHelper.normalizeToE164(india, "91234 56789"))
        assertEquals("+919123456789", PhoneNumberHelper.normalizeToE164(india, "919123456789"))
    }

    @Test
    fun invalidInputIsRefused() {
        // Refused inputs: empty, blank, letters, a lone plus, too few digits, a zero right after
        // the plus, and sixteen digits after the plus.
        listOf("", "   ", "abc", "+", "12", "+0123456789", "+1234567890123456").forEach {
            assertNull(it, PhoneNumberHelper.normalizeToE164(sriLanka, it))
        }
        // Without a leading plus, a local number is not E.164.
        assertFalse(PhoneNumberHelper.isValidE164("0771234567"))
    }
}
