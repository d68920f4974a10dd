// Stand-in for Firebase Auth: email/password accounts held in memory in this process; nobody is
// signed in until an account is created or signed in. Task callbacks run on the main thread.
package com.google.firebase.auth;

import android.util.Patterns;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private static final String UID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final String NO_USER = "There is no user record corresponding to this identifier. The user may have been deleted.";

    private final Map<String, FirebaseUser> accounts = new HashMap<>();
    private final Random random = new Random();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** Creates the account and signs it in, as the real service does. */
    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        String key = key(email);
        if (!Patterns.EMAIL_ADDRESS.matcher(key).matches()) return Tasks.forException(new Exception("The email address is badly formatted."));
        if (accounts.containsKey(key)) return Tasks.forException(new Exception("The email address is already in use by another account."));
        if (password.length() < 6) return Tasks.forException(new Exception("The given password is invalid. [ Password should be at least 6 characters ]"));
        StringBuilder uid = new StringBuilder();
        while (uid.length() < 28) uid.append(UID_CHARS.charAt(random.nextInt(UID_CHARS.length())));
        FirebaseUser user = new FirebaseUser(uid.toString(), key, password);
        accounts.put(key, user);
        return signIn(user);
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        FirebaseUser user = accounts.get(key(email));
        if (user == null) return Tasks.forException(new Exception(NO_USER));
        if (!user.password.equals(password)) return Tasks.forException(new Exception("The password is invalid or the user does not have a password."));
        return signIn(user);
    }

    /** Succeeds for a known account; no mail goes out. */
    public synchronized Task<Void> sendPasswordResetEmail(String email) {
        if (!accounts.containsKey(key(email))) return Tasks.forException(new Exception(NO_USER));
        return Tasks.forResult(null);
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    /** For tests only: marks the account's email as verified, as following the emailed link would. */
    public synchronized void verifyEmailForTest(String email) {
        FirebaseUser user = accounts.get(key(email));
        if (user == null) throw new IllegalArgumentException("No account for " + email);
        user.emailVerified = true;
    }

    private Task<AuthResult> signIn(final FirebaseUser user) {
        currentUser = user;
        return Tasks.<AuthResult>forResult(() -> user);
    }

    private static String key(String email) {
        return email.trim().toLowerCase(Locale.ROOT);
    }
}
