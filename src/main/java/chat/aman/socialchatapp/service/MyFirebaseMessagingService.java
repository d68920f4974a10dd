package chat.aman.socialchatapp.service;

import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import chat.aman.socialchatapp.notification.NotificationHelper;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  for gcm
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = MyFirebaseMessagingService.class.getSimpleName();


    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    // [START receive_message]
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.e(TAG, "From: " + remoteMessage.getFrom());


        if (remoteMessage == null)
            return;

        // Check if message contains a notification payload.

        if (remoteMessage.getNotification() != null) {
            Log.e(TAG, "Notification Body: " + remoteMessage.getNotification().getBody());
            // showNotification does nothing while the app is in the background, so in that case
            // the body is only logged.
            showNotification(remoteMessage.getNotification().getBody());
        }

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.e(TAG, "Data Payload: " + remoteMessage.getData().toString());

            try {
                // The data map is parsed from its toString() form. Any failure here or in the
                // handler is logged and the message is dropped.
                JSONObject json = new JSONObject(remoteMessage.getData().toString());
                handleDataPayload(json);
            } catch (Exception e) {
                Log.e(TAG, "Exception: " + e.getMessage());
            }
        }

    }// [END receive_message]

    /**
     * This expects the payload object in the "subtitle" entry, where AppUtils puts it. Without one,
     * a JSONException is printed and nothing else happens. MessageHandler does all its work in its
     * constructor, so the instance is not kept.
     */
    private void handleDataPayload(JSONObject json) {
        Log.e(TAG, "push json: " + json.toString());

        try {
            JSONObject data = json.getJSONObject("subtitle");

            String message = data.toString();

            Log.e(TAG, "message: " + message);

            new MessageHandler(data, getApplicationContext());

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Broadcasts the received FCM message and plays a sound while the app is in the foreground.
     *
     * @param message FCM Message body received.
     */
    private void showNotification(String message) {
        // The "pushNotification" intent and the sound are sent only when the app is in the
        // foreground.
        if(!NotificationHelper.isAppInBackground(getApplicationContext())){
            Intent pushNotification = new Intent("pushNotification");
            pushNotification.putExtra("message", message);
            LocalBroadcastManager.getInstance(this).sendBroadcast(pushNotification);
            NotificationHelper notificationHelper = new NotificationHelper(getApplicationContext());
            notificationHelper.playSound();
        }

    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "Destroyed: ");
        super.onDestroy();
    }
}
