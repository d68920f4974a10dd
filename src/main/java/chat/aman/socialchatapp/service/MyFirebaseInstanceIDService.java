/*
 * Runs when the messaging token is refreshed: it reads the new token, stores it and tells the
 * running UI. The token is written to the "ah_firebase" preferences under regId and to
 * SessionPrefs. When a uid is known, it is also written to Profile/<uid>/fcmTokenKey in the
 * Firebase Realtime Database; sendRegistrationToServer only logs it. A local
 * "registrationComplete" broadcast with the token in its "token" extra goes out last, after both
 * steps.
 */
package chat.aman.socialchatapp.service;

import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import chat.aman.socialchatapp.Common.AppUtils;
import chat.aman.socialchatapp.Common.SessionPrefs;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * Fetch id for gcm
 */
public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
    private static final String TAG = MyFirebaseInstanceIDService.class.getSimpleName();

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();

        // Getting registration token
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        saveRegistrationId(refreshedToken);
        sendRegistrationToServer(refreshedToken);

        // Notify UI that registration has completed
        Intent registrationComplete = new Intent("registrationComplete");
        registrationComplete.putExtra("token", refreshedToken);
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    private void sendRegistrationToServer(String token) {

        Log.e(TAG, "sendRegistrationToServer: " + token);
    }

    private void saveRegistrationId(String regId) {
        // commit() writes synchronously, so the value is on disk before this method returns.
        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("ah_firebase", MODE_PRIVATE).edit();
        editor.putString("regId", regId);
        editor.commit();

        DatabaseReference fireRef = FirebaseDatabase.getInstance().getReference();

        SessionPrefs sessionPrefs = new SessionPrefs(getApplicationContext());
        sessionPrefs.setFcmToken(regId);

        // Without a stored uid only the local copies are updated, and the database entry is left
        // as it was.
        if(sessionPrefs.getUid() != null)
            fireRef.child("Profile").child(sessionPrefs.getUid()).child(AppUtils.fcmTokenKey).setValue(regId);


    }
}
