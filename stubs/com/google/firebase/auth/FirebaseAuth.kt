// Stand-in for Firebase Auth (a sign-in service, not served here): nobody is signed in until a caller signs a
// user in; the signed-in user's ID token is the token given at sign-in.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseAuth private constructor() {
    var currentUser: FirebaseUser? = null
        private set

    fun signInWithCustomToken(token: String): Task<FirebaseUser> =
        Tasks.forResult(FirebaseUser(token).also { currentUser = it })

    fun signOut() {
        currentUser = null
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}

class FirebaseUser internal constructor(private val idToken: String) {
    /**
     * forceRefresh is ignored in this stub; in Firebase, true fetches a fresh token from the
     * server.
     */
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> = Tasks.forResult(GetTokenResult(idToken))
}

class GetTokenResult(val token: String?)
