/*
 * Keeps a device-wide registry of account slots as one JSON array string in private
 * SharedPreferences. listAccounts is the only reader. recordAccount and removeAccount each load
 * the whole list, change it and rewrite it through saveAccounts. recordAccount filters out any
 * existing slot first, so uids stay unique. removeAccount then calls
 * purgeIsolatedAccountLocalState, which also works alone to clear the state other components keep
 * per uid.
 */
package com.example.core

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object MultiAccountManager {
    private const val PREFS_NAME = "dl_multi_accounts_registry"
    private const val KEY_ACCOUNTS_JSON = "accounts_json"

    /**
     * Lists the account slots recorded on this device, most recently used first.
     */
    fun listAccounts(context: Context): List<LocalAccountSlot> {
        // A missing key falls back to an empty array, so a fresh install lists nothing.
        val raw = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_ACCOUNTS_JSON, "[]") ?: "[]"
        return try {
            val array = JSONArray(raw)
            val items = mutableListOf<LocalAccountSlot>()
            for (i in 0 until array.length()) {
                // Non-object entries and entries with a blank or absent uid are skipped instead of
                // failing the read.
                val obj = array.optJSONObject(i) ?: continue
                val uid = obj.optString("uid")
                if (uid.isBlank()) continue
                items.add(
                    LocalAccountSlot(
                        uid = uid,
                        email = obj.optString("email"),
                        displayName = obj.optString("displayName"),
                        username = obj.optString("username"),
                        lastUsedEpochMs = obj.optLong("lastUsedEpochMs", 0L)
                    )
                )
            }
            // Sorting on every read means the stored order does not matter; a missing timestamp
            // reads as 0 and sorts last.
            items.sortedByDescending { it.lastUsedEpochMs }
        } catch (_: Exception) {
            // Malformed JSON reads as no accounts, and the next save overwrites it.
            emptyList()
        }
    }

    /**
     * Updates or inserts the account slot for uid and moves it to the front of the list.
     */
    fun recordAccount(
        context: Context,
        uid: String,
        email: String,
        displayName: String,
        username: String
    ): List<LocalAccountSlot> {
        // A blank uid writes nothing.
        if (uid.isBlank()) return listAccounts(context)
        val current = listAccounts(context).filter { it.uid != uid }.toMutableList()
        // Blank names get fallbacks; for example, uid "abcdef1234" with no username gives
        // "user_abcdef", and a uid shorter than six characters is used whole.
        current.add(
            0,
            LocalAccountSlot(
                uid = uid,
                email = email,
                displayName = displayName.ifBlank { "Operator" },
                username = username.ifBlank { "user_${uid.take(6)}" },
                lastUsedEpochMs = System.currentTimeMillis()
            )
        )
        saveAccounts(context, current)
        return current
    }

    /**
     * An unknown uid still rewrites the list unchanged and still runs the purge.
     */
    fun removeAccount(context: Context, uid: String): List<LocalAccountSlot> {
        val current = listAccounts(context).filter { it.uid != uid }
        saveAccounts(context, current)
        purgeIsolatedAccountLocalState(context, uid)
        return current
    }

    /**
     * Identity entries are removed by their uid-suffixed keys, so other accounts' entries in that
     * file stay.
     */
    fun purgeIsolatedAccountLocalState(context: Context, uid: String) {
        SecurityPrivacyManager.clearPin(context, uid)
        OfflineSyncEngine.clearQueue(context, uid)
        context.getSharedPreferences("dl_chat_crypto_identity", Context.MODE_PRIVATE).edit()
            .remove("identity_fingerprint_$uid")
            .remove("identity_pub_b64_$uid")
            .remove("identity_priv_b64_$uid")
            .remove("identity_key_version_$uid")
            .apply()
    }

    private fun saveAccounts(context: Context, slots: List<LocalAccountSlot>) {
        val array = JSONArray()
        slots.forEach {
            array.put(
                JSONObject().apply {
                    put("uid", it.uid)
                    put("email", it.email)
                    put("displayName", it.displayName)
                    put("username", it.username)
                    put("lastUsedEpochMs", it.lastUsedEpochMs)
                }
            )
        }
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(KEY_ACCOUNTS_JSON, array.toString()).apply()
    }
}
