/*
 * Turns a failed Firestore operation into a JSON error report, logs it at error level and returns
 * the same string. The report holds the chosen exception's message, the operation type, the path
 * and details of the signed-in Firebase user.
 */
package com.example.core

import android.util.Log
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.UserInfo
import com.google.firebase.firestore.FirebaseFirestoreException
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

/**
 * The cause walk stops at the first FirebaseFirestoreException. Failing that, a
 * CancellationException wrapping an IOException yields the IOException, and a chain of only
 * cancellations falls back to exception itself.
 */
fun handleFirestoreError(exception: Throwable, operationType: OperationType, path: String?): String {
    // Search the exception chain for a FirebaseFirestoreException, else the first non-cancellation cause
    val firestoreEx = generateSequence(exception) { it.cause }
        .firstOrNull { it is FirebaseFirestoreException }
        ?: generateSequence(exception) { it.cause }.firstOrNull { it !is CancellationException }
        ?: exception

    // Any exception while reading the current user is swallowed, which leaves user null so the
    // report is still built.
    var user: FirebaseUser? = null
    try {
        user = FirebaseAuth.getInstance().currentUser
    } catch (ignored: Exception) {}

    val errInfo = JSONObject().apply {
        put("error", firestoreEx.message ?: firestoreEx.toString())
        put("operationType", operationType.value)
        put("path", path)
        put("authInfo", JSONObject().apply {
            put("userId", user?.uid)
            put("email", user?.email)
            put("emailVerified", user?.isEmailVerified)
            put("tenantId", user?.tenantId)
            // Without a user, providerInfo becomes an empty array.
            put("providerInfo", JSONArray(user?.providerData?.map { provider: UserInfo ->
                JSONObject().apply {
                    put("providerId", provider.providerId)
                    put("email", provider.email)
                }
            } ?: emptyList<JSONObject>()))
        })
    }
    
    val jsonString = errInfo.toString()
    Log.e("FirestoreError", "Firestore Error: $jsonString")
    return jsonString
}
