/*
 * Walks LoginViewModel through phone sign-in under Robolectric, where time moves only when the
 * shadowed main looper is advanced. A two-digit number is refused. A valid number reaches code
 * entry with a 60-second resend countdown, and a wrong code leaves nobody signed in. Once the
 * countdown reaches zero, a resend issues a new code that signs the number in. The codes are read
 * from log lines captured by ShadowLog under the tag FirebaseAuthStub, so the flow depends on each
 * request logging the E.164 number together with its code.
 */
package com.example.ui.auth

import android.content.Context
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import com.example.core.PhoneNumberHelper
import com.example.data.repository.AuthRepository
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import java.time.Duration
import java.util.UUID
import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** The phone sign-in flow of the login view model, through AuthRepository and the auth stand-in. */
@RunWith(RobolectricTestRunner::class)
class LoginViewModelTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    /**
     * The countdown and any posted work advance only when the test calls idle or idleFor, which is
     * what makes exact second counts assertable.
     */
    private val looper = shadowOf(Looper.getMainLooper())

    /** The six-digit code the auth stand-in logged for [e164]'s latest request. */
    private fun loggedCode(e164: String): String {
        // The last line that mentions the number is taken, so after the resend the new code is
        // read rather than the first one; last throws if nothing was logged for it.
        val line = ShadowLog.getLogsForTag("FirebaseAuthStub").last { e164 in it.msg }.msg
        // The word boundaries keep longer digit runs out: in a line holding +94771234567 and
        // 482913, only 482913 matches.
        return Regex("""\b\d{6}\b""").find(line)!!.value
    }

    @Test
    fun phoneSignInRefusesBadNumbersCountsDownAndExplainsAWrongCode() {
        // Starts signed out, so the null current user checked after the wrong code is not left
        // over from other work.
        FirebaseAuth.getInstance().signOut()
        // A Firestore instance named with a random UUID, so the repository sees no data from other
        // runs.
        val vm = LoginViewModel(AuthRepository(FirebaseFirestore.getInstance("login-${UUID.randomUUID()}")))
        val state = { vm.uiState.value }

        vm.onPhoneInputChanged("12")
        vm.sendPhoneOtp(activity, onAuthenticated = {})
        assertTrue(state().errorMessage!!, state().errorMessage!!.startsWith("Enter a valid phone number for"))
        assertEquals(PhoneOtpStep.ENTER_PHONE, state().otpStep)

        // Nine digits: 77 followed by a random number from 1000000 to 9999998, for example
        // 771234567.
        val local = "77" + Random.nextInt(1_000_000, 9_999_999)
        val e164 = PhoneNumberHelper.normalizeToE164(state().selectedCountry, local)!!
        vm.onPhoneInputChanged(local)
        vm.sendPhoneOtp(activity, onAuthenticated = {})
        looper.idle()
        assertEquals(PhoneOtpStep.VERIFY_CODE, state().otpStep)
        assertEquals("Verification code sent to ${PhoneNumberHelper.formatReadable(e164)}.", state().infoMessage)
        assertEquals(60, state().resendSecondsRemaining)
        // One simulated second takes the countdown from 60 to 59.
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals(59, state().resendSecondsRemaining)

        val code = loggedCode(e164)
        // Picks a code that is sure to differ from the logged one.
        vm.onOtpCodeChanged(if (code == "000000") "111111" else "000000")
        // The callback throws, so a wrong code that signed someone in would fail the test.
        vm.verifyOtpCode(context) { throw AssertionError("a wrong code signed in") }
        looper.idle()
        assertEquals("That 6-digit code doesn't match. Check the SMS and try again.", state().errorMessage)
        assertEquals(null, FirebaseAuth.getInstance().currentUser)

        // Another 59 seconds makes 60 in all, so the countdown reaches 0 and a resend is allowed.
        looper.idleFor(Duration.ofSeconds(59))
        assertEquals(0, state().resendSecondsRemaining)

        // A resend gets a fresh code, and that code signs the person in.
        vm.sendPhoneOtp(activity, onAuthenticated = {}, isResend = true)
        looper.idle()
        // The resend restarts the countdown at 60.
        assertEquals(60, state().resendSecondsRemaining)
        var signedIn = false
        vm.onOtpCodeChanged(loggedCode(e164))
        vm.verifyOtpCode(context) { signedIn = true }
        looper.idle()
        assertTrue(signedIn)
        assertEquals(LoginAuthStatus.Authenticated, state().authStatus)
        assertEquals(e164, FirebaseAuth.getInstance().currentUser?.phoneNumber)
        // Loading has ended once sign-in succeeds.
        assertFalse(state().isLoading)
    }
}
