/*
 * Robolectric tests of the chats page and of pushes handled by the messaging service, run against
 * the local server. Friends are made as accounts with pictures and tokens named "token-" plus
 * their uid, so server.takeMessages for that token drains the pushes sent to them. Messages are
 * put into the device store directly or arrive through "pushNotification" broadcasts and
 * RemoteMessages handed to MyFirebaseMessagingService. The checks then read the rows on screen,
 * the store and the server. The tall screen qualifier lets every row of the short lists be
 * attached, since the helpers read only attached children.
 */
package chat.aman.socialchatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import chat.aman.socialchatapp.Activities.Home;
import chat.aman.socialchatapp.Activities.LoginActivity;
import chat.aman.socialchatapp.Common.AppUtils;
import chat.aman.socialchatapp.Common.SessionPrefs;
import chat.aman.socialchatapp.app.AppConstants;
import chat.aman.socialchatapp.chatheads.ChatHeadsFragment;
import chat.aman.socialchatapp.database.ChatDatabase;
import chat.aman.socialchatapp.model.ChatRoom;
import chat.aman.socialchatapp.model.MessageInfo;
import chat.aman.socialchatapp.service.MyFirebaseMessagingService;
import chat.aman.superstud.R;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.RemoteMessage;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

/** The chats page, a conversation with a stored friend, and pushes arriving on the device. */
@Config(qualifiers = "h1200dp")
public class ChatsTest extends AppTestBase {

    /** A friend as their sign-up and login left them: pictures, an FCM token, logged in. */
    String createFriend(String name) {
        // The account is verified, signed out and has a level 1 profile; the picture, token and
        // login entries are added beside it.
        String uid = createAccount(name, "secret1");
        DatabaseReference profile = FirebaseDatabase.getInstance().getReference().child("Profile").child(uid);
        for (String size : new String[]{"small", "normal", "large"}) {
            ChatRoom picture = new ChatRoom();
            picture.setUrl("file:///" + size + ".jpeg");
            // One ChatRoom per size, each holding only a file URL, under the profile's picture
            // key.
            profile.child(AppUtils.profileUrlKey).child(size).setValue(picture);
        }
        // Tokens of the form "token-<uid>" let the tests drain this user's pushes with
        // server.takeMessages.
        profile.child(AppUtils.fcmTokenKey).setValue("token-" + uid);
        profile.child(AppUtils.isLoginKey).setValue(AppUtils.loggedInValue);
        return uid;
    }

    /** A message from the friend as it is kept once received. */
    static void storeReceived(String from, String to, String id, String body) {
        MessageInfo message = new MessageInfo();
        message.setCount(AppUtils.typeChatMessage);
        message.setStatus(body);
        message.setTimestamp(from);
        message.setText(String.valueOf(System.currentTimeMillis()));
        // The tests rely on concatSorted giving the same key for either order, since chatKey is
        // built as (me, friend) while messages are stored as (friend, me).
        message.setImageUrl(AppUtils.concatSorted(from, to));
        // saveMessage replaces any row with the same id, so reusing an id overwrites that message.
        message.setAudioUrl(id);
        message.setDuration(AppUtils.typeDelivered);
        new ChatDatabase(RuntimeEnvironment.getApplication()).saveMessage(message);
    }

    static RecyclerView chatList(Home home) {
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            // getView is null until the fragment has created its view, so this needs the chats
            // page set up.
            if (fragment instanceof ChatHeadsFragment) return fragment.getView().findViewById(R.id.recycler_view);
        }
        throw new AssertionError("no chats page");
    }

    static List<String> shownTexts(RecyclerView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Own messages fill the right bubble and others the left; the visible one decides
            // which text is read.
            boolean mine = row.findViewById(R.id.ll_chat_right).getVisibility() == View.VISIBLE;
            texts.add(((TextView) row.findViewById(mine ? R.id.tv_content_right : R.id.tv_content)).getText().toString());
        }
        return texts;
    }

    /** Opens the conversation with the only partner on the chats page. */
    static View openChat(Home home) {
        // The ll_next click brings the chats page on screen; the method then expects exactly one
        // row in it.
        home.findViewById(R.id.ll_next).performClick();
        RecyclerView heads = chatList(home);
        waitFor(() -> heads.getChildCount() == 1);
        heads.getChildAt(0).performClick();
        // The conversation is a fragment added under the tag "chat_message"; its presence is what
        // shows the conversation is open.
        waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("chat_message") != null);
        return home.getSupportFragmentManager().findFragmentByTag("chat_message").getView();
    }

    static void send(View chat, String text) {
        ((EditText) chat.findViewById(R.id.et_chat)).setText(text);
        chat.findViewById(R.id.imgSendMsg).performClick();
    }

    @Test
    public void chatWithStoredFriendSendsReceivesShowsTypingAndDeletes() throws Exception {
        // Three friends exist before Meg; Ravi and Cid come into play later as second and third
        // chat partners.
        String friend = createFriend("Pat");
        String other = createFriend("Ravi");
        String third = createFriend("Cid");
        String me = createAccount("Meg", "secret1");
        String chatKey = AppUtils.concatSorted(me, friend);
        ChatDatabase store = new ChatDatabase(RuntimeEnvironment.getApplication());
        // One received message gives Meg exactly the one chat row that openChat waits for.
        storeReceived(friend, me, "m0", "Hi there");
        Home home = signInToHome(me);
        View chat = openChat(home);
        RecyclerView heads = chatList(home);
        assertEquals("Pat Test", ((TextView) heads.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
        assertEquals("Hi there", ((TextView) heads.getChildAt(0).findViewById(R.id.tv_messages)).getText().toString());

        RecyclerView messages = chat.findViewById(R.id.recycler_view);
        send(chat, "Hello");
        // Waiting for the stored copy before the next send keeps the send order, and thus the
        // shown order, fixed.
        waitFor(() -> store.getMessages(chatKey).size() == 2);
        // A blank message must send nothing: the counts below stay at two new messages.
        send(chat, "  ");
        send(chat, "How are you?");
        List<JSONObject> relayed = new ArrayList<>();
        // takeMessages drains the queue, so pushes are gathered across polls; three means two
        // messages plus the seen receipt sent for m0 when the chat opened.
        waitFor(() -> {
            for (JSONObject data : server.takeMessages("token-" + friend)) relayed.add(data);
            return relayed.size() == 3 && store.getMessages(chatKey).size() == 3;
        });
        assertEquals(List.of("Hi there", "Hello", "How are you?"), shownTexts(messages));
        assertEquals("How are you?", store.getMessages(chatKey).get(2).getStatus());
        Set<String> bodies = new HashSet<>();
        for (JSONObject data : relayed) {
            JSONObject payload = new JSONObject(data.getString("subtitle"));
            // Chat messages give their text, and other types give their type number joined to the
            // message id, so the seen receipt for m0 reads as seenStatus followed by "m0".
            bodies.add(payload.getInt("Type") == AppUtils.typeChatMessage ? payload.getString(AppUtils.messageKey)
                    : payload.getInt("Type") + payload.getString(AppUtils.messageIdKey));
        }
        assertEquals(Set.of("Hello", "How are you?", AppUtils.seenStatus + "m0"), bodies);
        assertEquals(AppUtils.seenStatus, store.getMessages(chatKey).get(0).getDuration());

        // The base incoming push from Pat; variants are made from a copy of its text so that
        // building them leaves it unchanged.
        JSONObject incoming = new JSONObject().put(AppUtils.messageKey, "Fine!").put(AppUtils.deviceIdKey, friend)
                .put(AppUtils.dateKey, String.valueOf(System.currentTimeMillis())).put(AppUtils.messageIdKey, "m9");
        // Ravi's message arrives while Pat's conversation is open: it stays out of it.
        LocalBroadcastManager.getInstance(home).sendBroadcast(new Intent("pushNotification").putExtra("message",
                new JSONObject(incoming.toString()).put(AppUtils.messageKey, "Hi Meg").put(AppUtils.deviceIdKey, other).toString()));
        LocalBroadcastManager.getInstance(home).sendBroadcast(new Intent("pushNotification").putExtra("message", incoming.toString()));
        // Marks the row for "Hello" as seen, which the eye icon on the second row checks.
        LocalBroadcastManager.getInstance(home).sendBroadcast(new Intent(AppConstants.MESSAGE_SEEN)
                .putExtra(AppUtils.messageIdKey, store.getMessages(chatKey).get(1).getAudioUrl()));
        DatabaseReference root = FirebaseDatabase.getInstance().getReference();
        // Typing state lives at typing/<partner>/<me> and presence at Profile/<partner>/active;
        // the open conversation follows both.
        root.child(AppUtils.typingStatus).child(friend).child(me).setValue(AppUtils.typingStatus);
        root.child("Profile").child(friend).child(AppUtils.activeStatus).setValue(true);
        // Four rows, not five: Ravi's message is kept out of Pat's conversation.
        waitFor(() -> shownTexts(messages).size() == 4);
        assertEquals("Fine!", shownTexts(messages).get(3));
        ImageView tick = messages.getChildAt(1).findViewById(R.id.iv_seen);
        assertEquals(R.mipmap.ic_eye_icon, shadowOf(tick.getDrawable()).getCreatedFromResId());
        assertEquals(home.getString(R.string.typing), ((TextView) chat.findViewById(R.id.tv_typing_status)).getText().toString());
        assertEquals(home.getString(R.string.online), ((TextView) chat.findViewById(R.id.tv_status)).getText().toString());
        // Home leaves the screen and comes back: the conversation still follows the partner.
        pauseAndResumeHome();
        // After the pause and resume the listener still answers: going offline shows at once.
        root.child("Profile").child(friend).child(AppUtils.activeStatus).setValue(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(home.getString(R.string.offline), ((TextView) chat.findViewById(R.id.tv_status)).getText().toString());

        chat.findViewById(R.id.iv_back).performClick();
        waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("chat_message") == null);
        root.child(AppUtils.typingStatus).child(friend).child(me).setValue(AppUtils.notTypingStatus);
        shadowOf(Looper.getMainLooper()).idle();
        // The closed conversation's view is read again: it still shows "typing" after the partner
        // stops, so its listeners were removed when it closed.
        assertEquals(home.getString(R.string.typing), ((TextView) chat.findViewById(R.id.tv_typing_status)).getText().toString());
        // A second conversation below Pat's: deleting Pat's row leaves Ravi's, which opens Ravi's chat.
        storeReceived(other, me, "o1", "Hello Meg");
        LocalBroadcastManager.getInstance(home).sendBroadcast(new Intent("pushNotification").putExtra("message",
                new JSONObject(incoming.toString()).put(AppUtils.deviceIdKey, other).put(AppUtils.messageIdKey, "o1").toString()));
        waitFor(() -> heads.getChildCount() == 2);
        // Row 0 is Pat's; the long press opens a dialog whose list offers only Delete.
        heads.getChildAt(0).performLongClick();
        ListView options = ShadowDialog.getLatestDialog().findViewById(R.id.lstDemo);
        waitFor(() -> options.getChildCount() == 1);
        assertEquals(home.getString(R.string.delete), ((TextView) options.getChildAt(0)).getText().toString());
        shadowOf(options).performItemClick(0);
        // Advances the main looper's clock half a second before waiting for the list to shrink.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        waitFor(() -> heads.getChildCount() == 1);
        // Deleting the row also removes every stored message of Pat's conversation.
        assertTrue(store.getMessages(chatKey).isEmpty());
        assertEquals("Ravi Test", ((TextView) heads.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
        // The row that showed Pat now shows Ravi, and no longer follows Pat.
        root.child(AppUtils.typingStatus).child(friend).child(me).setValue(AppUtils.typingStatus);
        root.child("Profile").child(friend).child(AppUtils.activeStatus).setValue(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Hello Meg", ((TextView) heads.getChildAt(0).findViewById(R.id.tv_messages)).getText().toString());
        assertEquals(View.INVISIBLE, heads.getChildAt(0).findViewById(R.id.tv_status).getVisibility());
        // Pat stops typing again before the row is opened.
        root.child(AppUtils.typingStatus).child(friend).child(me).setValue(AppUtils.notTypingStatus);
        heads.getChildAt(0).performClick();
        waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("chat_message") != null);
        View raviChat = home.getSupportFragmentManager().findFragmentByTag("chat_message").getView();
        assertEquals("Ravi Test", ((TextView) raviChat.findViewById(R.id.tv_name)).getText().toString());
        raviChat.findViewById(R.id.iv_back).performClick();
        waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("chat_message") == null);

        // Pat's conversation comes back below Ravi's, as the second row.
        storeReceived(friend, me, "m10", "Still there?");
        LocalBroadcastManager.getInstance(home).sendBroadcast(new Intent("pushNotification")
                .putExtra("message", incoming.put(AppUtils.messageKey, "Still there?").put(AppUtils.messageIdKey, "m10").toString()));
        waitFor(() -> heads.getChildCount() == 2);
        TextView last = heads.getChildAt(1).findViewById(R.id.tv_messages);
        assertEquals("Still there?", last.getText().toString());
        root.child(AppUtils.typingStatus).child(friend).child(me).setValue(AppUtils.typingStatus);
        // While Pat types, the row's last-message text is replaced by the typing label.
        waitFor(() -> last.getText().toString().equals(home.getString(R.string.typing)));

        // A message whose send failed waits in the store until the network is back.
        MessageInfo pending = store.getMessages(chatKey).get(0);
        // Turns Pat's stored message into Meg's pending outgoing one; the resend picks only
        // pending rows whose sender is the signed-in user, and uses the payload and token kept in
        // the row.
        pending.setTimestamp(me);
        pending.setReceiverId("token-" + friend);
        pending.setSenderId(new JSONObject().put(AppUtils.messageKey, "Again").put("Type", AppUtils.typeChatMessage).toString());
        pending.setUnread(AppUtils.pendingState);
        store.saveMessage(pending);
        // Drains earlier pushes so that only the resend is counted below.
        server.takeMessages("token-" + friend);
        // A connectivity broadcast is what starts the resend of pending messages.
        home.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The row turns synced only after the server accepts the push.
        waitFor(() -> store.getMessages(chatKey).get(0).getUnread() == AppUtils.syncedState);
        List<JSONObject> resent = server.takeMessages("token-" + friend);
        assertEquals(1, resent.size());
        assertEquals("Again", new JSONObject(resent.get(0).getString("subtitle")).getString(AppUtils.messageKey));

        // A message that could not be stored (its sender had no push token) still adds the sender's row, without text,
        // also when the sender has left the typing box.
        root.child(AppUtils.typingStatus).child(third).child(me).setValue(AppUtils.notTypingStatus);
        // Cid's push is a copy of the changed incoming, so it carries "Still there?" but a new id
        // c1; the third row still shows no text.
        LocalBroadcastManager.getInstance(home).sendBroadcast(new Intent("pushNotification").putExtra("message",
                new JSONObject(incoming.toString()).put(AppUtils.deviceIdKey, third).put(AppUtils.messageIdKey, "c1").toString()));
        waitFor(() -> heads.getChildCount() == 3);
        assertEquals("", ((TextView) heads.getChildAt(2).findViewById(R.id.tv_messages)).getText().toString());

        // The device turns with Cid's conversation open: it comes back with Cid.
        heads.getChildAt(2).performClick();
        waitFor(() -> home.getSupportFragmentManager().findFragmentByTag("chat_message") != null);
        // recreate rebuilds Home from saved state; the chat fragment must come back showing Cid.
        Home turned = turnHome();
        View cidChat = turned.getSupportFragmentManager().findFragmentByTag("chat_message").getView();
        assertEquals("Cid Test", ((TextView) cidChat.findViewById(R.id.tv_name)).getText().toString());
    }

    /** The device's part: hands each push the server keeps for the token to the messaging service. */
    static void deliver(String token) {
        // takeMessages empties the server's queue for the token, so each push is delivered once.
        for (JSONObject data : server.takeMessages(token)) {
            Map<String, String> values = new HashMap<>();
            for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // RemoteMessage data holds only strings, so each JSON value is copied as a string.
                values.put(key, data.optString(key));
            }
            // onMessageReceived runs on the test thread, on a fresh service for each push.
            Robolectric.setupService(MyFirebaseMessagingService.class)
                    .onMessageReceived(new RemoteMessage.Builder(token).setData(values).build());
        }
    }

    /** Pushes a payload to the token as another device's app would, then delivers it. */
    static void push(String token, JSONObject payload) throws Exception {
        // The payload goes as JSON text under "subtitle", the field the app reads; the other
        // fields are filled with "none".
        callServer("POST", "fcm/send", new JSONObject().put("to", token).put("data", new JSONObject()
                .put("title", "none").put("subtitle", payload.toString()).put("description", "none").put("footer", "none")));
        deliver(token);
    }

    /** The app's process as the system lists it: in the foreground or in the background. */
    static void setImportance(Context context, int importance) {
        // Replaces the process list with one entry for this package, so the app sees itself in the
        // foreground or the background as set.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.importance = importance;
        process.pkgList = new String[]{context.getPackageName()};
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(process));
    }

    @Test
    public void pushedMessageIsStoredAndAcknowledgedRequestsNotifyAndType92LogsOut() throws Exception {
        String receiver = createFriend("Rob");
        String sender = createAccount("Sue", "secret1");
        String chatKey = AppUtils.concatSorted(sender, receiver);
        ChatDatabase store = new ChatDatabase(RuntimeEnvironment.getApplication());
        storeReceived(receiver, sender, "r0", "Hey Sue");
        Home home = signInToHome(sender);
        SessionPrefs session = new SessionPrefs(home);
        // The sender's token as Home stored it during sign-in; receipts sent to the sender are
        // drained through it.
        String senderToken = session.getFcmToken();
        View chat = openChat(home);
        send(chat, "Hi Rob");
        waitFor(() -> store.getMessages(chatKey).size() == 2);
        String id = store.getMessages(chatKey).get(1).getAudioUrl();
        chat.findViewById(R.id.iv_back).performClick();

        // The receiving device's turn: its own session, and a store without the sender's copy.
        session.setUid(receiver);
        session.setFcmToken("token-" + receiver);
        store.deleteByChatKey(chatKey);
        deliver("token-" + receiver);
        List<JSONObject> receipts = new ArrayList<>();
        // Waits for both the delivery receipt sent back to Sue and Rob's stored copy.
        waitFor(() -> {
            receipts.addAll(server.takeMessages(senderToken));
            return !receipts.isEmpty() && store.getMessages(chatKey).size() == 1;
        });
        MessageInfo stored = store.getMessages(chatKey).get(0);
        assertEquals("Hi Rob", stored.getStatus());
        assertEquals(sender, stored.getTimestamp());
        // Stored as delivered, and the receipt carries the same type and the sender's own message
        // id.
        assertEquals(AppUtils.typeDelivered, stored.getDuration());
        JSONObject receipt = new JSONObject(receipts.get(0).getString("subtitle"));
        assertEquals(AppUtils.typeDelivered, receipt.getInt("Type"));
        assertEquals(id, receipt.getString(AppUtils.messageIdKey));

        String now = String.valueOf(System.currentTimeMillis());
        // A friend request push shows a notification titled with the sender's name.
        push("token-" + receiver, new JSONObject().put(AppUtils.deviceIdKey, sender).put(AppUtils.userNameKey, "Sue Test")
                .put(AppUtils.dateKey, now).put("Type", AppUtils.friendRequestCode));
        ShadowNotificationManager notifications = shadowOf((NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE));
        Notification shown = notifications.getAllNotifications().get(0);
        assertEquals("Sue Test", shadowOf(shown).getContentTitle().toString());
        assertEquals(home.getString(R.string.friend_request), shadowOf(shown).getContentText().toString());
        // The notification time is the push's date cut to whole seconds: a date of 12345 gives
        // 12000.
        assertEquals(Long.parseLong(now) / 1000 * 1000, shown.when);

        // A payload without a Type is logged once under "message handler" and changes nothing: no
        // notification, stored message or session change.
        push("token-" + receiver, new JSONObject().put(AppUtils.messageKey, "no type").put(AppUtils.deviceIdKey, sender));
        assertEquals(1, ShadowLog.getLogsForTag("message handler").size());
        assertEquals(1, notifications.size());
        assertEquals(1, store.getMessages(chatKey).size());
        assertEquals(receiver, session.getUid());

        // With the app in the background a chat message is notified; its sender's picture can't be loaded here.
        setImportance(home, ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        JSONObject message = new JSONObject().put(AppUtils.messageKey, "Are you there?").put(AppUtils.deviceIdKey, sender)
                .put(AppUtils.userNameKey, "Sue Test").put(AppUtils.userTokenKey, senderToken).put(AppUtils.dateKey, now)
                .put(AppUtils.messageIdKey, "s2").put("Type", AppUtils.typeChatMessage);
        push("token-" + receiver, message);
        // There is still one notification, now showing the message text, and the wait covers the
        // work still under way on other threads.
        waitFor(() -> notifications.size() == 1 && "Are you there?".equals(
                shadowOf(notifications.getAllNotifications().get(0)).getContentText().toString()));
        setImportance(home, ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);

        // After a device turn only the Home on screen answers the logout.
        turnHome();
        // Lets the recreated Home finish starting before the logout push arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Type 92 naming the signed-in user clears the session and starts the login screen.
        push("token-" + receiver, new JSONObject().put(AppUtils.deviceIdKey, receiver).put(AppUtils.dateKey, now).put("Type", 92));
        waitFor(() -> session.getUid() == null);
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // A second read finds nothing, so exactly one LoginActivity start was recorded.
        assertEquals(null, shadowOf(home).getNextStartedActivity());

        // Logged out and in the background, a chat message crashes nothing.
        setImportance(home, ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Any uncaught exception on any thread during the push is collected instead of ending the
        // run; the old handler is put back in the finally block.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            // The put changes message itself and gives it a new id s3; the one-second sleep lets
            // background work finish before the check.
            push("token-" + receiver, message.put(AppUtils.messageIdKey, "s3"));
            Thread.sleep(1000);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertEquals(List.of(), crashes);
    }
}
