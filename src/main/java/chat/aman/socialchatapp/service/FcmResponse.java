/*
 * Handles upstream message send callbacks; success and error alike only write the same fixed debug
 * log entry.
 */
package chat.aman.socialchatapp.service;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;

public class FcmResponse extends FirebaseMessagingService {
    @Override
    public void onMessageSent(String msgId) {
        Log.d("s","s");
    }

    @Override
    public void onSendError(String msgId, Exception e) {
        Log.d("s","s");
    }
}
