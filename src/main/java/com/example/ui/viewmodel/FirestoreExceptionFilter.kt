/*
 * A predicate that accepts only FirebaseFirestoreException instances, used to filter a throwable's
 * cause chain.
 */
package com.example.ui.viewmodel

import com.google.firebase.firestore.FirebaseFirestoreException

object FirestoreExceptionFilter : Function1<Any, Boolean> {
    override fun invoke(p1: Any): Boolean {
        return p1 is FirebaseFirestoreException
    }
}
