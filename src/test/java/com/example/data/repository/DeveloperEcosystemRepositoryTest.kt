/*
 * Exercises DeveloperEcosystemRepository against an empty Firestore instance, using
 * signInTestAccount to set the current user before each repository call. The key test follows an
 * app from creation through rotation. It checks that the raw key reaches only the caller while
 * Firestore keeps its SHA-256 hash and a prefix, and that audit and usage records follow each
 * step. The other tests cover PKCE pair generation, bot command dispatch with its event log, and a
 * plugin's path from submission through admin review to install, toggle and uninstall.
 */
package com.example.data.repository

import com.google.firebase.firestore.FirebaseFirestore
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeveloperEcosystemRepositoryTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets its own uniquely named
     * Firestore instance and the single() calls below see only that test's documents.
     */
    private val db = FirebaseFirestore.getInstance("developer-${UUID.randomUUID()}")
    private val repo = DeveloperEcosystemRepository(db)

    @Test
    fun appKeyIsShownOnceStoredHashedAndRotated() = runBlocking {
        // dev is both the current user for the creating calls and the uid the observe calls filter
        // by.
        val dev = signInTestAccount("dev@mail.example")
        val (appId, rawKey) = repo.createApplicationAndKey("Weather", "BOT", "DEV", "Forecasts", listOf("https://w.example/cb")).getOrThrow()
        // A development key is the 7-character dl_dev_ marker followed by 48 lowercase hex
        // characters, 55 characters in all.
        assertTrue(rawKey.matches(Regex("dl_dev_[0-9a-f]{48}")))
        val credential = repo.observeApiCredentials(dev).first().single()
        assertEquals(appId, credential.appId)
        assertEquals(DeveloperEcosystemRepository.sha256Hex(rawKey), credential.keyHash)
        // The stored prefix is the first 15 characters: the 7-character marker plus the first 8
        // hex digits.
        assertEquals(rawKey.take(15), credential.prefix)
        // Reads the credential document directly, bypassing the repository, to show that no stored
        // field value contains the raw key.
        val stored = db.collection("developerApiCredentials").get().await().documents.single().data!!.values
        assertFalse(stored.any { it.toString().contains(rawKey) })

        // Rotating with PROD returns a key with the live marker. The old credential stays, marked
        // revoked, next to exactly one unrevoked credential holding the new hash.
        val rotated = repo.rotateApplicationKey(appId, "PROD").getOrThrow()
        assertTrue(rotated.startsWith("dl_live_"))
        val credentials = repo.observeApiCredentials(dev).first()
        assertEquals(listOf(true), credentials.filter { it.keyHash == credential.keyHash }.map { it.revoked })
        assertEquals(DeveloperEcosystemRepository.sha256Hex(rotated), credentials.single { !it.revoked }.keyHash)
        // Sorting makes the check independent of the order in which the log flow emits entries.
        assertEquals(listOf("APP_CREATED", "KEY_ROTATED"), repo.observeAuditLogs(dev).first().map { it.action }.sorted())
        // Two usage events are expected after one creation and one rotation.
        assertEquals(2, repo.observeUsageEvents(dev).first().size)
    }

    @Test
    fun pkcePairIsAnS256Challenge() {
        // The verifier comes first in the pair and the challenge second.
        val (verifier, challenge) = DeveloperEcosystemRepository.generatePkcePair()
        assertEquals(48, verifier.length)
        // Recomputes the S256 challenge independently: SHA-256 over the verifier's ASCII bytes,
        // then URL-safe Base64 without padding.
        val expected = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))
        assertEquals(expected, challenge)
        // A second call must give a different verifier, so the pair is not fixed.
        assertNotEquals(verifier, DeveloperEcosystemRepository.generatePkcePair().first)
    }

    @Test
    fun botCommandIsDispatchedAndEvaluated() = runBlocking {
        val dev = signInTestAccount("botmaker@mail.example")
        // The call with handle h! and an empty description must fail before any bot exists.
        assertTrue(repo.createBot("Helper", "h!", "", "COMMANDS_AND_MENTIONS").isFailure)
        // The handle is normalised before storage: trimmed, lowercased and stripped of the
        // exclamation mark, so " Helper_Bot! " becomes helper_bot.
        repo.createBot("Helper", " Helper_Bot! ", "Answers", "COMMANDS_AND_MENTIONS").getOrThrow()
        val bot = repo.observeMyBots(dev).first().single()
        assertEquals("helper_bot", bot.username)

        // From here the commands come from the second account, while events are still read through
        // the bot's developer.
        val user = signInTestAccount("chatter@mail.example")
        // Matching ignores case and trailing words, so "/HELP me" yields the help text.
        assertEquals("Commands: /start, /help, /settings, /profile, /status", repo.dispatchBotCommand(bot, "/HELP me").getOrThrow())
        assertEquals("Authenticated DL Chat user: $user", repo.dispatchBotCommand(bot, "/profile").getOrThrow())
        // An unknown token, here with an @ suffix, gets the generic reply quoting the whole token
        // and the bot's handle.
        assertEquals("Processed command '/start@x' for @helper_bot.", repo.dispatchBotCommand(bot, "/start@x").getOrThrow())
        // Each dispatch logs one event tied to the calling user and the bot, three in all.
        val events = repo.observeBotEvents(dev).first()
        assertEquals(3, events.size)
        assertTrue(events.all { it.userId == user && it.botId == bot.id })

        // One toggle disables the new bot, so the directory of active bots becomes empty.
        repo.toggleBotEnabled(bot).getOrThrow()
        assertTrue(repo.observeActiveDirectoryBots().first().isEmpty())
    }

    @Test
    fun pluginIsReviewedInstalledAndToggled() = runBlocking {
        val dev = signInTestAccount("plugin.dev@mail.example")
        repo.submitPlugin("Auto Reply", "Replies when away", "", listOf("messages:write")).getOrThrow()
        val submitted = repo.observeMySubmittedPlugins(dev).first().single()
        assertEquals("1.0.0", submitted.version)
        // An unreviewed submission is missing from the listing, even for its own developer.
        assertTrue(repo.observePlugins(dev, false).first().isEmpty())
        // Publishing as admin makes the plugin visible to a different signed-in user.
        repo.reviewPluginAsAdmin(submitted, "PUBLISHED", "Checked").getOrThrow()

        val user = signInTestAccount("plugin.user@mail.example")
        val listing = repo.observePlugins(user, false).first().single()
        repo.installOrTogglePlugin(listing, true).getOrThrow()
        // Toggling with false keeps the single installation record but switches it off.
        repo.installOrTogglePlugin(listing, false).getOrThrow()
        val installation = repo.observePluginInstallations(user).first().single()
        assertEquals(listing.id, installation.pluginId)
        assertFalse(installation.enabled)
        // Uninstalling removes the record entirely, unlike the disable above.
        repo.uninstallPlugin(listing.id).getOrThrow()
        assertTrue(repo.observePluginInstallations(user).first().isEmpty())
    }
}
