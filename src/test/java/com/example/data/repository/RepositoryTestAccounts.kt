package com.example.data.repository

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import java.util.Base64
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.json.JSONObject

/** Signs [email] in through the auth stand-in's Google path (an unsigned ID token carrying the e-mail) and returns the uid. */
internal fun signInTestAccount(email: String): String = runBlocking {
    val claims = JSONObject().put("email", email).put("name", email.substringBefore('@')).put("email_verified", true)
    val encoder = Base64.getUrlEncoder().withoutPadding()
    val idToken = listOf("""{"alg":"none"}""", claims.toString(), "test").joinToString(".") { encoder.encodeToString(it.toByteArray()) }
    FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(idToken, null)).await().user!!.uid
}
