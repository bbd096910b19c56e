/*
 * Round-trips pairing, group invite and profile links through QrCodeUtils' builders and
 * parseQrContent. It also checks that any other content parses to ParsedDlQrPayload.Unknown.
 */
package com.example.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QrCodeUtilsTest {
    @Test
    fun pairInviteAndProfileLinksParseBack() {
        // The values contain a space, &, = and +, so the builder must encode query values for
        // parsing to return them unchanged.
        val pair = QrCodeUtils.buildPairingUri("uid 1", "sid&2", "tok=3", "n+4", 1_900_000_000_000L)
        assertEquals(
            ParsedDlQrPayload.PairingQr("uid 1", "sid&2", "tok=3", "n+4", 1_900_000_000_000L),
            QrCodeUtils.parseQrContent(pair)
        )
        // The invite code is trimmed when built. The optional chat id comes back as given, or as
        // null when it is omitted.
        assertEquals(
            ParsedDlQrPayload.GroupInviteQr("ABC123", "chat-9"),
            QrCodeUtils.parseQrContent(QrCodeUtils.buildInviteUri(" ABC123 ", "chat-9"))
        )
        assertEquals(
            ParsedDlQrPayload.GroupInviteQr("ABC123", null),
            QrCodeUtils.parseQrContent(QrCodeUtils.buildInviteUri("ABC123"))
        )
        // A handle containing a slash comes back as one value instead of being split at the slash.
        assertEquals(
            ParsedDlQrPayload.UserProfileQr("ada/lovelace"),
            QrCodeUtils.parseQrContent(QrCodeUtils.buildProfileUri("ada/lovelace"))
        )
    }

    @Test
    fun foreignOrDamagedContentIsRefused() {
        // Refused content: another scheme, an uppercase scheme, an invite without a code, a
        // non-numeric exp, a pairing link without a nonce, an empty profile handle, an unknown
        // host, and plain text.
        listOf(
            "https://example.com/join?code=ABC",
            "DLCHAT://join?code=ABC",
            "dlchat://join?cid=chat-9",
            "dlchat://pair?uid=u&sid=s&token=t&nonce=n&exp=soon",
            "dlchat://pair?uid=u&sid=s&token=t&exp=123",
            "dlchat://u/",
            "dlchat://wallet?to=x",
            "not a link"
        ).forEach {
            assertTrue(it, QrCodeUtils.parseQrContent(it) is ParsedDlQrPayload.Unknown)
        }
    }
}
