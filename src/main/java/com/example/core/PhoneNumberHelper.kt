/*
 * Turns user-typed phone numbers into E.164 strings using a fixed list of country dial codes, and
 * also validates, masks and formats them for display. Callers pick a country with findCountry or
 * searchCountries and pass it to normalizeToE164, which uses the input's prefix to decide whether
 * that country's code applies. Every result passes the same E.164 check, so a null return means
 * the input could not be made valid.
 */
package com.example.core

object PhoneNumberHelper {
    /**
     * Order matters: findCountry returns the first match, so "+1" resolves to United States, never
     * Canada.
     */
    val countries: List<CountryDialCode> = listOf(
        CountryDialCode("LK", "Sri Lanka", "+94", "🇱🇰", "77 123 4567"),
        CountryDialCode("US", "United States", "+1", "🇺🇸", "415 555 0142"),
        CountryDialCode("GB", "United Kingdom", "+44", "🇬🇧", "7700 900123"),
        CountryDialCode("IN", "India", "+91", "🇮🇳", "98765 43210"),
        CountryDialCode("SG", "Singapore", "+65", "🇸🇬", "8123 4567"),
        CountryDialCode("AU", "Australia", "+61", "🇦🇺", "412 345 678"),
        CountryDialCode("AE", "United Arab Emirates", "+971", "🇦🇪", "50 123 4567"),
        CountryDialCode("CA", "Canada", "+1", "🇨🇦", "647 555 0198"),
        CountryDialCode("DE", "Germany", "+49", "🇩🇪", "1512 3456789"),
        CountryDialCode("FR", "France", "+33", "🇫🇷", "6 12 34 56 78"),
        CountryDialCode("JP", "Japan", "+81", "🇯🇵", "90 1234 5678"),
        CountryDialCode("KR", "South Korea", "+82", "🇰🇷", "10 1234 5678"),
        CountryDialCode("MY", "Malaysia", "+60", "🇲🇾", "12 345 6789"),
        CountryDialCode("PK", "Pakistan", "+92", "🇵🇰", "300 1234567"),
        CountryDialCode("BD", "Bangladesh", "+880", "🇧🇩", "1712 345678"),
        CountryDialCode("ID", "Indonesia", "+62", "🇮🇩", "812 3456 7890"),
        CountryDialCode("NL", "Netherlands", "+31", "🇳🇱", "6 12345678"),
        CountryDialCode("BR", "Brazil", "+55", "🇧🇷", "11 91234 5678"),
        CountryDialCode("ZA", "South Africa", "+27", "🇿🇦", "82 123 4567"),
        CountryDialCode("SA", "Saudi Arabia", "+966", "🇸🇦", "50 123 4567")
    )

    val defaultCountry: CountryDialCode = countries.first() // Default Sri Lanka

    /**
     * A plus sign, a non-zero first digit, then 6 to 14 more digits: 7 to 15 digits in total.
     */
    private val e164Regex = Regex("^\\+[1-9][0-9]{6,14}$")

    fun findCountry(isoOrDial: String): CountryDialCode {
        val key = isoOrDial.trim()
        // Matches the ISO code ignoring case, or the dial code exactly; unknown input falls back
        // to the first entry.
        return countries.find { it.isoCode.equals(key, ignoreCase = true) || it.dialCode == key }
            ?: defaultCountry
    }

    fun searchCountries(query: String): List<CountryDialCode> {
        val q = query.trim().lowercase()
        // A blank query returns the full list; otherwise a substring such as "9" matches any dial
        // code containing it.
        if (q.isEmpty()) return countries
        return countries.filter { 
            it.name.lowercase().contains(q) || 
            it.isoCode.lowercase().contains(q) || 
            it.dialCode.contains(q) 
        }
    }

    fun normalizeToE164(country: CountryDialCode, rawInput: String): String? {
        val trimmed = rawInput.trim()
        if (trimmed.isEmpty()) return null
        
        // Remove spaces, dashes, parens, dots
        val stripped = trimmed.replace(Regex("[\\s\\-()\\.]"), "")
        
        // An explicit plus marks the number as international, so the chosen country is ignored.
        val normalizedValue = if (stripped.startsWith("+")) {
            // Keep leading +, clean remaining digits
            val digits = stripped.substring(1).filter { it.isDigit() }
            "+$digits"
        } else {
            // Starts without +
            val digitsOnly = stripped.filter { it.isDigit() }
            if (digitsOnly.isEmpty()) return null
            
            val dialDigits = country.dialCode.removePrefix("+")
            // With Sri Lanka, "0094771234567" drops the 00, "0771234567" swaps the leading 0 for
            // +94, and "94771234567" (11 digits, longer than the 9 of a local number) keeps its own
            // 94; all three give "+94771234567". An Indian "9123456789" is no longer than a local
            // number, so it gets +91 in front even though it starts with 91.
            if (digitsOnly.startsWith("00") && digitsOnly.length > 4) {
                "+" + digitsOnly.substring(2)
            } else if (digitsOnly.startsWith("0")) {
                // Local format starting with 0, drop trunk prefix
                country.dialCode + digitsOnly.substring(1)
            } else if (digitsOnly.startsWith(dialDigits) && digitsOnly.length > country.exampleLocal.count { it.isDigit() }) {
                // Already contains country digits prefix
                "+" + digitsOnly
            } else {
                // Generic local number, prepend country dial code
                country.dialCode + digitsOnly
            }
        }
        
        // Inputs such as a bare plus or too few digits fail here and yield null.
        return if (isValidE164(normalizedValue)) normalizedValue else null
    }

    fun isValidE164(value: String): Boolean {
        return e164Regex.matches(value.trim())
    }

    fun maskPhone(e164: String): String {
        val clean = e164.trim()
        // Short values are fully hidden; "+94771234567" becomes "+947••••4567".
        if (clean.length <= 6) return "***"
        val head = clean.take(4)
        val tail = clean.takeLast(4)
        return "$head••••$tail"
    }

    fun formatReadable(e164: String): String {
        val clean = e164.trim()
        if (!isValidE164(clean)) return clean
        // As a simple helper, just return the E164 or split if it is Sri Lankan format: +94 77 123 4567
        return if (clean.startsWith("+94") && clean.length == 12) {
            // Twelve characters with +94 leave nine local digits, split 2-3-4: "+94771234567"
            // becomes "+94 77 123 4567".
            val localPart = clean.substring(3)
            "+94 ${localPart.substring(0, 2)} ${localPart.substring(2, 5)} ${localPart.substring(5)}"
        } else {
            clean
        }
    }
}
