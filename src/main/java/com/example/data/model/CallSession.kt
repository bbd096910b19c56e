/*
 * Maps one call to and from a Firestore document, holding caller, callee, participants, call type
 * and status, plus SDP offer, answer and ICE candidate strings for signaling.
 */
package com.example.data.model

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentId
import com.google.firebase.firestore.IgnoreExtraProperties
import com.google.firebase.firestore.ServerTimestamp

/**
 * A null createdAt or updatedAt is filled with the server time on write, and callType and status
 * are free strings that default to VOICE and RINGING.
 */
@IgnoreExtraProperties
data class CallSession(
    @DocumentId val id: String = "",
    val callerId: String = "",
    val callerName: String = "",
    val calleeId: String = "",
    val calleeName: String = "",
    val participantUids: List<String> = emptyList(),
    val callType: String = "VOICE",
    val status: String = "RINGING",
    val durationSeconds: Long = 0L,
    val groupCall: Boolean = false,
    val sdpOffer: String? = null,
    val sdpAnswer: String? = null,
    val iceCandidates: List<String>? = null,
    val signalingNote: String? = null,
    @ServerTimestamp val createdAt: Timestamp? = null,
    @ServerTimestamp val updatedAt: Timestamp? = null
)
