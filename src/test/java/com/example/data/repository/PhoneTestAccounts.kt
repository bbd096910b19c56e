package com.example.data.repository

import android.content.Context
import androidx.activity.ComponentActivity
import com.example.core.PhoneNumberHelper
import com.example.data.model.OtpChannel
import com.example.data.model.UserProfile
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.firestore.FirebaseFirestore
import java.util.UUID
import kotlin.random.Random
import kotlinx.coroutines.tasks.await
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLog

/**
 * People signed in through the phone flow of the auth stand-in and AuthRepository, on a Firestore
 * replacement of their own: the code is read from the log line the stand-in writes.
 */
internal class PhoneTestAccounts(private val context: Context) {
    val db: FirebaseFirestore = FirebaseFirestore.getInstance("repo-${UUID.randomUUID()}")
    val auth: FirebaseAuth = FirebaseAuth.getInstance()
    val activity: ComponentActivity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    val country = PhoneNumberHelper.findCountry("LK")

    fun newPhone(): String = "+9477" + Random.nextInt(1_000_000, 9_999_999)

    /** Asks for a code and returns the verification id with the code the stand-in logged. */
    suspend fun requestCode(phone: String): Pair<String, String> {
        val sent = FirebaseSmsOtpProvider(auth).requestOtp(activity, phone) as OtpSendResult.CodeSent
        val logged = ShadowLog.getLogsForTag("FirebaseAuthStub").last { phone in it.msg }.msg
        return sent.verificationId to Regex("""\b\d{6}\b""").find(logged)!!.value
    }

    /** Signs the owner of [phone] in (creating the account the first time) and returns their profile. */
    suspend fun signIn(phone: String): UserProfile {
        val (verificationId, code) = requestCode(phone)
        val user = AuthRepository(db, auth).signInWithPhoneCredential(
            context, PhoneAuthProvider.getCredential(verificationId, code), country, OtpChannel.FIREBASE_SMS, false
        ).getOrThrow()
        return db.collection("users").document(user.uid).get().await().toObject(UserProfile::class.java)!!
    }
}
