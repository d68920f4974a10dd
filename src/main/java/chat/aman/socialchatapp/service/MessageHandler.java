/*
 * Turns one decoded push payload into local effects chosen by its integer "Type" field, and does
 * all of it inside the constructor. Chat messages are saved to ChatDatabase and acknowledged to
 * the sender with a delivered receipt, then either broadcast to the running UI or shown as a
 * notification. Friend requests and friend responses become notifications that open Home.
 * Delivered and seen receipts update the stored message status and broadcast its id, and type 92
 * runs logout. The helpers share the context, session, database and payload fields, and several
 * start their own threads, so the constructor returns before that work ends.
 */
package chat.aman.socialchatapp.service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import chat.aman.socialchatapp.Activities.Home;
import chat.aman.socialchatapp.Common.AppUtils;
import chat.aman.socialchatapp.Common.Callbacks;
import chat.aman.socialchatapp.Common.SessionPrefs;
import chat.aman.socialchatapp.app.AppConstants;
import chat.aman.socialchatapp.database.ChatDatabase;
import chat.aman.socialchatapp.model.MessageInfo;
import chat.aman.socialchatapp.notification.NotificationHelper;
import chat.aman.superstud.R;

import com.facebook.login.LoginManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageHandler {
    private final Context context;
    private final SessionPrefs session;
    /**
     * notificationTag is always empty; it is passed as the image argument to showNotification,
     * which therefore takes its image overload.
     */
    private final String notificationTag, logTag = "message handler";
    private final ChatDatabase database;
    /**
     * Replaced on each showNotification call.
     */
    private NotificationHelper notifier;
    private final JSONObject payload;

    public MessageHandler(final JSONObject data, final Context ctx) {
        payload = data;
        context = ctx;
        session = new SessionPrefs(context);
        notificationTag = "";
        database = new ChatDatabase(ctx);

        try {
            // A missing or non-integer Type throws here and only the log in the catch below runs;
            // a type matching no branch does nothing.
            final int type = data.getInt("Type");
            if (type == AppUtils.typeChatMessage) {
                // A chat message is stored and acknowledged in every app state. After that, a
                // foreground app gets an intent and a sound, while a background app gets a
                // notification built on a separate thread.
                storeAndAcknowledgeMessage(data.toString(), database);
                if (!NotificationHelper.isAppInBackground(ctx)) {
                    Intent pushNotification = new Intent("pushNotification");
                    pushNotification.putExtra("message", data.toString());
                    // The intent carries the raw payload string; storeAndAcknowledgeMessage
                    // already ran on this thread, so the message row exists when receivers get it.
                    LocalBroadcastManager.getInstance(ctx).sendBroadcast(pushNotification);
                    NotificationHelper notificationHelper = new NotificationHelper(ctx);
                    notificationHelper.playSound();
                } else {
                    final Intent intent = new Intent(ctx, Home.class);
                    intent.putExtra("message", data.toString());
                    // The notification path runs off the calling thread, and handleChatMessage
                    // starts one more thread to build the notification.
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            handleChatMessage(data.toString(), intent, notificationTag);
                        }
                    }).start();
                }
            } else if (type == AppUtils.friendRequestCode) {
                Date date = new Date();
                try {
                    // The date key holds epoch milliseconds as a string; a non-numeric value
                    // throws NumberFormatException, which neither catch here handles, so it
                    // propagates out of the constructor.
                    date.setTime(Long.parseLong(data.getString(AppUtils.dateKey)));
                    // Formats in the device's default time zone and locale.
                    String time = new SimpleDateFormat(NotificationHelper.TIMESTAMP_PATTERN).format(date);
                    Intent intent = new Intent(ctx, Home.class);
                    intent.putExtra("message", data.toString());
                    final String userName = data.getString(AppUtils.userNameKey);
                    // The sender's user name becomes the title and the friend_request string the
                    // body.
                    showNotification(ctx, userName, context.getString(R.string.friend_request), time, intent, notificationTag);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (type == AppUtils.typeFriendResponse) {
                Date date = new Date();
                try {

                    date.setTime(Long.parseLong(data.getString(AppUtils.dateKey)));
                    String time = new SimpleDateFormat(NotificationHelper.TIMESTAMP_PATTERN).format(date);
                    Intent intent = new Intent(ctx, Home.class);
                    intent.putExtra("message", data.toString());
                    String accepted = context.getString(R.string.friend_request_accepted);
                    // Any friendRequestKey value other than acceptRequestCode shows the
                    // rejected text.
                    if (data.getInt(AppUtils.friendRequestKey) != AppUtils.acceptRequestCode)
                        accepted = context.getString(R.string.friend_request_rejected);
                    String userName = data.getString(AppUtils.userNameKey);
                    // An empty image argument still selects the image overload of
                    // showNotification.
                    showNotification(ctx, userName, accepted, time, intent, "");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (type == AppUtils.typeDelivered) {
                String messageId = data.getString(AppUtils.messageIdKey);
                // The receipt's type code is stored as the new status, so typeDelivered serves
                // both as a payload type and as a status value.
                database.updateDeliveryStatus(messageId, AppUtils.typeDelivered);

                Intent pushNotification = new Intent(AppConstants.MESSAGE_DELIVERED);
                pushNotification.putExtra(AppUtils.messageIdKey, messageId);
                LocalBroadcastManager.getInstance(ctx).sendBroadcast(pushNotification);
            } else if (type == AppUtils.seenStatus) {
                String messageId = data.getString(AppUtils.messageIdKey);
                // Seen receipts overwrite the status the same way, with seenStatus.
                database.updateDeliveryStatus(messageId, AppUtils.seenStatus);

                Intent pushNotification = new Intent(AppConstants.MESSAGE_SEEN);
                pushNotification.putExtra(AppUtils.messageIdKey, messageId);
                LocalBroadcastManager.getInstance(ctx).sendBroadcast(pushNotification);
            } else if (type == 92)
                logout();

        } catch (JSONException e) {
            Log.e(logTag, "Json Exception: " + e.getMessage());
        }
    }

    /**
     * In the foreground, only an ACTION_LOGOUT intent and a sound go out. The access token is
     * cleared only when the app is in the background.
     */
    private void logout() {
        if (!NotificationHelper.isAppInBackground(context)) {
            Intent pushNotification = new Intent(AppConstants.ACTION_LOGOUT);
            pushNotification.putExtra("message", " ");
            LocalBroadcastManager.getInstance(context).sendBroadcast(pushNotification);
            NotificationHelper notificationHelper = new NotificationHelper(context);
            notificationHelper.playSound();
        } else {
            session.setAccessToken(null);
            LoginManager.getInstance().logOut();
        }
    }

    /**
     * Sets NEW_TASK and CLEAR_TASK on the caller's intent itself, so opening the notification
     * starts Home in a fresh task. A null imgUrl picks the overload without an image; any other
     * value, even an empty one, picks the image overload.
     */
    private void showNotification(Context context, String title, String body, String timestamp, Intent intent, String imgUrl) {
        notifier = new NotificationHelper(context);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (imgUrl == null)
            notifier.showNotification(title, body, timestamp, intent);
        else
            notifier.showNotification(title, body, timestamp, intent, imgUrl);
    }

    /**
     * Sends a delivered receipt back to the sender through AppUtils.sendPushNotification and marks
     * the stored message delivered. The caller must have put the message id in audioUrl and the
     * sender's push token in receiverId, as storeAndAcknowledgeMessage does.
     */
    private void sendAcknowledgement(MessageInfo messageInfo, ChatDatabase database) {
        Calendar calendar = Calendar.getInstance();
        // The time zone does not change the value used below, since getTime().getTime() is epoch
        // milliseconds in any zone.
        calendar.setTimeZone(TimeZone.getTimeZone("IST"));

        JSONObject ackJson = null;
        try {
            // The acknowledgement payload holds Type typeDelivered and the message id, the shape
            // the typeDelivered branch of this class reads.
            ackJson = new JSONObject();
            ackJson.put("Type", AppUtils.typeDelivered);
            ackJson.put(AppUtils.messageIdKey, messageInfo.getAudioUrl());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final MessageInfo receipt = new MessageInfo();
        receipt.setCount(AppUtils.typeChatMessage);
        // receipt reuses MessageInfo fields: senderId carries the acknowledgement JSON, receiverId
        // the target token and text the send time in milliseconds.
        receipt.setSenderId(ackJson.toString());
        receipt.setReceiverId(messageInfo.getReceiverId());
        receipt.setText(String.valueOf(calendar.getTime().getTime()));
        messageInfo.setDuration(AppUtils.seenStatus);

        // The local row is marked delivered before the push is sent, and the callback below
        // changes no state, so it stays delivered even if sending fails.
        database.updateDeliveryStatus(messageInfo.getAudioUrl(), AppUtils.typeDelivered);

        AppUtils.sendPushNotification(receipt,
                new Callbacks.IntObjectCallback() {

                    @Override
                    public void onObjectResult(int code,
                                               Object object) {
                        if (code == AppUtils.resultSuccess) {
                        } else if (code == AppUtils.resultFailure) {

                        }
                    }
                });
    }

    /**
     * Builds and shows the notification for a chat message; it runs on the thread started in the
     * constructor.
     */
    private void handleChatMessage(final String pushNotification, final Intent resultIntent, final String notificationTag) {
        // Blank input is ignored. Any failure, including a null uid, is printed and nothing is shown.
        if (pushNotification.trim().length() > 0) {
            String uID = new SessionPrefs(context).getUid();
            try {
                final JSONObject data = new JSONObject(pushNotification);
                MessageInfo messageInfo = new MessageInfo();
                messageInfo.setCount(AppUtils.typeChatMessage);
                final String messageText = data.getString(AppUtils.messageKey);
                messageInfo.setStatus(messageText);
                String senderId = data.getString(AppUtils.deviceIdKey);

                // The sender id doubles as the profile id in this picture URL, which becomes the
                // notification's image argument.
                final String pictureUrl = "http://graph.facebook.com/" + senderId + "/picture?type=normal";
                messageInfo.setTimestamp(senderId);
                messageInfo.setText(data.getString(AppUtils.dateKey));
                // Orders the two ids so both sides get one conversation key: with uid "abc" and
                // sender "abd", compareTo is negative and the key is "abcabd"; with sender "abb"
                // it is "abbabc".
                if (uID.compareTo(senderId) < 0) {
                    senderId = uID + senderId;
                } else {
                    senderId = senderId + uID;
                }
                messageInfo.setImageUrl(senderId);


                // Parsing the date and name happens on yet another thread; a JSONException there
                // is printed and no notification is shown.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        Date date = new Date();
                        try {
                            date.setTime(Long.parseLong(data.getString(AppUtils.dateKey)));
                            String time = new SimpleDateFormat(NotificationHelper.TIMESTAMP_PATTERN).format(date);
                            String userName = data.getString(AppUtils.userNameKey);
                            showNotification(context, userName,
                                    messageText,
                                    time, resultIntent, pictureUrl);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                    }
                }).start();


            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Saves the chat message and starts its acknowledgement. It runs on the caller's thread, so
     * the row is written before the constructor goes on. A missing key or a null uid is caught at
     * the end, and then nothing is saved or acknowledged.
     */
    private void storeAndAcknowledgeMessage(final String pushNotification, final ChatDatabase database) {
        String uID = new SessionPrefs(context).getUid();
        try {
            final JSONObject data = new JSONObject(pushNotification);

            final MessageInfo messageInfo = new MessageInfo();
            messageInfo.setCount(AppUtils.typeChatMessage);

            // Mapping kept by the stored row: message text in status, sender id in timestamp,
            // message id in audioUrl, date in text and the conversation key in imageUrl.
            messageInfo.setStatus(data.getString(AppUtils.messageKey));
            String senderId = data.getString(AppUtils.deviceIdKey);
            messageInfo.setTimestamp(senderId);
            final String token = data.getString(AppUtils.userTokenKey);
            messageInfo.setAudioUrl(data.getString(AppUtils.messageIdKey));
            messageInfo.setText(data.getString(AppUtils.dateKey));
            // The saved row keeps defaultReceiverId; the sender's token replaces it only in
            // memory, on the acknowledgement thread, after saveMessage has run.
            messageInfo.setReceiverId(AppUtils.defaultReceiverId);
            if (uID.compareTo(senderId) < 0) {
                senderId = uID + senderId;
            } else {
                senderId = senderId + uID;
            }
            messageInfo.setImageUrl(senderId);
            // saveMessage finishes before the thread starts, and sendAcknowledgement then updates
            // this row's status by its message id.
            database.saveMessage(messageInfo);

            new Thread(new Runnable() {

                @Override
                public void run() {
                    messageInfo.setReceiverId(token);
                    sendAcknowledgement(messageInfo, database);
                }
            }).start();


        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
