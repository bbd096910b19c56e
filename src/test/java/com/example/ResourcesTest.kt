/*
 * Checks that each field of every nested R class resolves to a resource with the same type and
 * entry name, gathering all mismatches into one assertion.
 */
package com.example

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test
    fun everyRFieldNamesItsResourceInTheApk() {
        val res = ApplicationProvider.getApplicationContext<Context>().resources
        val wrong = R::class.java.declaredClasses.flatMap { type ->
            type.declaredFields.mapNotNull { field ->
                val id = field.getInt(null)
                val found = runCatching { res.getResourceTypeName(id) + "/" + res.getResourceEntryName(id) }.getOrNull()
                val expected = type.simpleName + "/" + field.name
                // Dots in resolved names become underscores to match field names; an id that
                // cannot be resolved gives null and is listed.
                if (found?.replace('.', '_') == expected) null else "$expected -> $found"
            }
        }
        assertEquals(emptyList<String>(), wrong)
    }
}
