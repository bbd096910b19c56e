/*
 * Runs AuthRepository against the Firestore and FirebaseAuth instances held by PhoneTestAccounts.
 * Phone tests take a fresh number, request a code and sign in with the code that was sent, then
 * read the users and phoneAuthProfiles documents to check what sign-in wrote. Error results are
 * checked through PhoneAuthErrorMapper as the user would see them. The Google test sets its
 * account through dl.stub system properties and clears them at the end.
 */
package com.example.data.repository

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.data.model.OtpChannel
import com.example.data.model.UserProfile
import com.example.data.model.UserSetting
import com.google.firebase.auth.PhoneAuthProvider
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowServiceManager

@RunWith(RobolectricTestRunner::class)
class AuthRepositoryTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Its db and auth are shared with the repository, so both see the same accounts and session.
     */
    private val people = PhoneTestAccounts(context)
    private val repository = AuthRepository(people.db, people.auth)

    @Test
    fun phoneSignInWithTheLoggedCodeCreatesTheProfileAndAWrongCodeGetsItsMessage() = runBlocking {
        people.auth.signOut()
        val phone = people.newPhone()
        // requestCode returns the verification id together with the code sent for it.
        val (verificationId, code) = people.requestCode(phone)
        // Picks six digits that always differ from the real code.
        val wrong = if (code == "111111") "222222" else "111111"

        // The last argument is false here and true on the successful call below, whose
        // phoneAuthProfiles document then stores whatsappOptIn as true.
        val refused = repository.signInWithPhoneCredential(context, PhoneAuthProvider.getCredential(verificationId, wrong), people.country, OtpChannel.FIREBASE_SMS, false)
        assertEquals("That 6-digit code doesn't match. Check the SMS and try again.", PhoneAuthErrorMapper.map(context, refused.exceptionOrNull()!!))
        // A refused code leaves no user signed in.
        assertNull(repository.getCurrentUserId())

        val user = repository.signInWithPhoneCredential(context, PhoneAuthProvider.getCredential(verificationId, code), people.country, OtpChannel.FIREBASE_SMS, true).getOrThrow()
        assertEquals(user.uid, repository.getCurrentUserId())
        assertEquals(phone, user.phoneNumber)
        val profile = people.db.collection("users").document(user.uid).get().await().toObject(UserProfile::class.java)!!
        assertEquals(user.uid, profile.userId)
        // Sign-in generated a username of at least three characters and a public key for the new
        // profile.
        assertTrue(profile.username.length >= 3)
        assertFalse(profile.publicKeyBase64.isNullOrBlank())
        val phoneProfile = people.db.collection("phoneAuthProfiles").document(user.uid).get().await()
        assertEquals(phone, phoneProfile.getString("phoneE164"))
        // The dial code comes from people.country.
        assertEquals("+94", phoneProfile.getString("countryDialCode"))
        assertEquals(true, phoneProfile.getBoolean("whatsappOptIn"))
        // The settings document exists, so the workspace's settings update (which needs it) goes through.
        UserWorkspaceRepository(people.db, people.auth).updateSettings(UserSetting(themeMode = "LIGHT")).getOrThrow()

        // A used code can't sign in again.
        val reused = repository.signInWithPhoneCredential(context, PhoneAuthProvider.getCredential(verificationId, code), people.country, OtpChannel.FIREBASE_SMS, false)
        // Reusing a consumed code maps to the expired-code message, not the wrong-code one.
        assertEquals("Your verification code expired. Tap Resend code to get a new one.", PhoneAuthErrorMapper.map(context, reused.exceptionOrNull()!!))
    }

    @Test
    fun googleRegistrationWritesTheFormAndAutoSignInRestoresTheAccount(): Unit = runBlocking {
        // Android's own credential service has no accounts here; without it Credential Manager asks the Google stand-in.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        people.auth.signOut()
        // The dl.stub properties supply the name and email of the Google account that
        // signInInteractive signs in.
        System.setProperty("dl.stub.googleName", "Ann Lee")
        System.setProperty("dl.stub.googleEmail", "ann.lee@mail.example")
        // The raw username is trimmed, lowercased, has its hyphen turned into _ and loses the !,
        // which is how it is stored as ann_lee.
        val form = RegistrationInput(username = " Ann-Lee! ", displayName = "Ann Lee", bio = "Hiker", discoverable = false)
        val user = repository.signInInteractive(people.activity, form, context).getOrThrow()
        val profile = people.db.collection("users").document(user.uid).get().await().toObject(UserProfile::class.java)!!
        assertEquals("ann_lee", profile.username)
        assertEquals("Ann Lee", profile.displayName)
        assertEquals("Hiker", profile.bio)
        assertFalse(profile.discoverable)
        assertFalse(profile.publicKeyBase64.isNullOrBlank())

        // The Firebase session gone, the account that signed in before comes back without asking;
        // after the app's own sign-out it no longer does.
        people.auth.signOut()
        assertTrue(repository.attemptAutoSignIn(context))
        assertEquals(user.uid, repository.getCurrentUserId())
        repository.signOut(context)
        assertFalse(repository.attemptAutoSignIn(context))
        assertNull(repository.getCurrentUserId())

        // Another account can't take the same username.
        System.setProperty("dl.stub.googleEmail", "ben.lee@mail.example")
        // The same form means the same username under a new email, so registration is refused and
        // no session remains.
        val taken = repository.signInInteractive(people.activity, form.copy(displayName = "Ben"), context)
        assertEquals("That username is taken.", taken.exceptionOrNull()?.message)
        assertNull(repository.getCurrentUserId())
        // Clearing the properties keeps this account out of later tests.
        System.clearProperty("dl.stub.googleName")
        System.clearProperty("dl.stub.googleEmail")
    }

    @Test
    fun invalidNumberFailsAtRequestWithItsMessage() = runBlocking {
        // The short number is refused at the request step: the result is an Error carrying the
        // user-facing message, not a thrown exception.
        val result = FirebaseSmsOtpProvider(people.auth).requestOtp(people.activity, "0771234")
        assertEquals(OtpSendResult.Error("That phone number isn't valid. Check your country code and digits."), result)
    }

    @Test
    fun suspendedAccountIsSignedOutAgain() = runBlocking {
        val phone = people.newPhone()
        // The first sign-in creates the account, then the suspended flag is set directly in its
        // users document.
        val uid = people.signIn(phone).userId
        people.db.collection("users").document(uid).update(mapOf("suspended" to true)).await()
        people.auth.signOut()
        val (verificationId, code) = people.requestCode(phone)
        val result = repository.signInWithPhoneCredential(context, PhoneAuthProvider.getCredential(verificationId, code), people.country, OtpChannel.FIREBASE_SMS, false)
        // A valid code still fails with SecurityException, and the Firebase session is cleared
        // again.
        assertTrue(result.exceptionOrNull() is SecurityException)
        assertNull(people.auth.currentUser)
    }

    @Test
    fun authStateFlowEmitsTheUserOnEveryChange() = runBlocking {
        people.auth.signOut()
        // An unlimited buffer means the collector's send never suspends while the test waits on
        // receive.
        val seen = Channel<String?>(Channel.UNLIMITED)
        val collecting = launch { authStateFlow(people.auth).collect { seen.send(it?.uid) } }
        // The flow first emits the current state, which is null after the sign-out.
        assertNull(seen.receive())
        val uid = people.signIn(people.newPhone()).userId
        assertEquals(uid, seen.receive())
        people.auth.signOut()
        assertNull(seen.receive())
        collecting.cancel()
        // currentUser is read after the collector is cancelled and still reports no user.
        assertNull(repository.currentUser.first())
    }

    @Test
    fun registrationInputIsValidated() {
        // No usable username characters, or a blank display name, gives an error message. The
        // messy username on the third call passes because it is cleaned first.
        assertNotNull(AuthRepository.validateRegistrationInput(RegistrationInput(username = "!!", displayName = "Ann"), context))
        assertNotNull(AuthRepository.validateRegistrationInput(RegistrationInput(username = "ann_lee", displayName = "  "), context))
        assertNull(AuthRepository.validateRegistrationInput(RegistrationInput(username = " Ann-Lee! ", displayName = "Ann"), context))
    }
}
