// Stand-in for Firebase Auth's user: one email/password account held in memory.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {
    private final String uid;
    private final String email;
    final String password;
    boolean emailVerified;

    FirebaseUser(String uid, String email, String password) {
        this.uid = uid;
        this.email = email;
        this.password = password;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public boolean isEmailVerified() {
        return emailVerified;
    }

    /** Succeeds; no mail goes out and the account stays unverified (see FirebaseAuth.verifyEmailForTest). */
    public Task<Void> sendEmailVerification() {
        return Tasks.forResult(null);
    }
}
