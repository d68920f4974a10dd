// Stands in for the Facebook SDK's LoginManager. A login signs in only the account a test set with
// setTestAccount; with none set the login is cancelled, as if the user closed the dialog.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import org.json.JSONObject;

import java.util.Collection;

public final class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();
    private static String testUserId;
    private static JSONObject testMe;
    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /** For tests: the account the next logins sign in, with its /me object. A null userId clears it. */
    public static void setTestAccount(String userId, JSONObject me) {
        testUserId = userId;
        testMe = me;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    /** Answers on the main thread; with no callback registered the result goes nowhere. */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final FacebookCallback<LoginResult> target = callback;
        final String userId = testUserId;
        final JSONObject me = testMe;
        if (target == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (userId == null) {
                target.onCancel();
                return;
            }
            AccessToken token = new AccessToken(userId, me);
            AccessToken.setCurrentAccessToken(token);
            target.onSuccess(new LoginResult(token));
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
