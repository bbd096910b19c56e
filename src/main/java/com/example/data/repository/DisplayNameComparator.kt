/*
 * Orders profiles by display name without regard to case. Lowercasing with Locale.ROOT keeps the
 * order the same on every device locale, so "alice" comes before "Bob".
 */
package com.example.data.repository

import com.example.data.model.UserProfile
import java.util.Locale
import kotlin.comparisons.compareValues

class DisplayNameComparator<T> : Comparator<UserProfile> {
    override fun compare(a: UserProfile, b: UserProfile): Int =
        compareValues(
            a.displayName.lowercase(Locale.ROOT),
            b.displayName.lowercase(Locale.ROOT)
        )
}
