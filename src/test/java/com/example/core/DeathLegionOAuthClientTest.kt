/*
 * Checks that DeathLegionOAuthClient.parseCallbackUri turns an OAuth redirect into a
 * DeathLegionCallbackPayload and returns null for any other link. The parse helper wraps
 * Uri.parse, which is why the Robolectric runner is needed to supply the Android Uri
 * implementation.
 */
package com.example.core

import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeathLegionOAuthClientTest {
    private fun parse(link: String) = DeathLegionOAuthClient.parseCallbackUri(Uri.parse(link))

    @Test
    fun callbackWithCodeOrErrorIsRead() {
        // A success redirect carries code and state, and both error fields stay null.
        assertEquals(
            DeathLegionCallbackPayload(code = "abc123", state = "s-1", error = null, errorDescription = null),
            parse("dlchat://oauth/callback?code=abc123&state=s-1")
        )
        // The error_description value is percent-decoded, so %20 becomes a space in
        // errorDescription.
        assertEquals(
            DeathLegionCallbackPayload(code = null, state = "s-1", error = "access_denied", errorDescription = "User said no"),
            parse("dlchat://oauth/callback?error=access_denied&error_description=User%20said%20no&state=s-1")
        )
    }

    @Test
    fun foreignLinksAreNotCallbacks() {
        // Each link lacks at least one requirement: the dlchat scheme, the oauth host, the
        // /callback path, a query, or the hierarchical // form. The link itself is used as the
        // assertion message.
        listOf(
            "dlchat://join?code=ABC123",
            "dlchat://pair?uid=u&sid=s&token=t&nonce=n&exp=1",
            "dlchat://u/ada",
            "https://oauth/callback?code=abc",
            "dlchat://oauth/other?code=abc",
            "dlchat://oauth/callback",
            "dlchat:oauth/callback?code=abc"
        ).forEach { assertNull(it, parse(it)) }
    }
}
