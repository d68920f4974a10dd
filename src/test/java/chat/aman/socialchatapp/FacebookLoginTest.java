/*
 * Exercises Facebook sign-in on the login screen. LoginManager.setTestAccount decides whether a
 * click on the Facebook button cancels (no account set) or signs in as the given Graph answer. The
 * long test seeds a pending chat message, another device's login_status and that device's push
 * token before signing in. It then reads back the Profile node, the local ChatDatabase, the
 * server's user record and the pushes sent to the other device. Two shorter tests run
 * reachesHomeWithEmptyNote with birthdays that yield an empty note.
 */
package chat.aman.socialchatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import chat.aman.socialchatapp.Activities.Home;
import chat.aman.socialchatapp.Common.AppUtils;
import chat.aman.socialchatapp.Common.SessionPrefs;
import chat.aman.socialchatapp.database.ChatDatabase;
import chat.aman.socialchatapp.model.KeyValuePair;
import chat.aman.socialchatapp.model.MessageInfo;
import chat.aman.superstud.R;

import com.facebook.login.LoginManager;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class FacebookLoginTest extends AppTestBase {

    /**
     * Clears the test account and logs out after each test, so the next test starts with no
     * account and the first click in the long test cancels.
     */
    @After
    public void signOutOfFacebook() {
        LoginManager.setTestAccount(null, null);
        LoginManager.getInstance().logOut();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void cancelLeavesLoginThenFacebookSignInReachesHomeKeepsPendingChatAndLogsOutOtherDevice() throws Exception {
        grantPhoneState();
        Activity login = launch().get();
        login.findViewById(R.id.bt_facebook_login).performClick();
        // Idling the main looper lets the cancelled sign-in finish before the checks. After that
        // the screen has started nothing, still shows the email form, shows no dialog and has
        // stored login type 0.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals(View.VISIBLE, login.findViewById(R.id.bt_login).getVisibility());
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(0, new SessionPrefs(login).getLoginType());

        // nanoTime keeps the Facebook id, and so every database path under it, apart from earlier
        // runs.
        String fbId = "fb" + System.nanoTime();
        LoginManager.setTestAccount(fbId, new JSONObject().put("id", fbId).put("name", "Finn Bay")
                .put("first_name", "Finn").put("last_name", "Bay").put("email", "finn@example.com")
                .put("gender", "male").put("birthday", "07/21/1991")
                .put("hometown", new JSONObject().put("name", "Lisbon")));
        // The key concatSorted builds from the two ids is where the local database files the
        // message after sign-in.
        String chatKey = AppUtils.concatSorted(fbId, "friend-1");
        // Which setter holds which value matters: the stored copy is read back below through
        // getStatus, which must give "hello Finn".
        MessageInfo pending = new MessageInfo();
        pending.setText("1700000000000");
        pending.setStatus("hello Finn");
        pending.setTimestamp("friend-1");
        pending.setImageUrl(chatKey);
        pending.setAudioUrl("m1");
        pending.setCount(AppUtils.typeChatMessage);
        DatabaseReference root = FirebaseDatabase.getInstance().getReference();
        root.child("Chats").child(fbId).child("m1").setValue(pending);
        KeyValuePair otherDevice = new KeyValuePair();
        otherDevice.setKey("device-2");
        otherDevice.setValue("active");
        // Another device's login_status and fcm_token are in place before sign-in, so the sign-in
        // has a device to log out and a token to push to.
        root.child("login_status").child(fbId).setValue(otherDevice);
        root.child("Profile").child(fbId).child("fcm_token").setValue("token-2");

        login.findViewById(R.id.bt_facebook_login).performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);

        assertEquals(Home.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        SessionPrefs session = new SessionPrefs(login);
        assertEquals(fbId, session.getUid());
        assertEquals(2, session.getLoginType());
        // The Graph fields land in these profile keys: first_name in firstName, gender in address,
        // birthday in city and hometown's name in bio. The level is 2.
        Map<String, Object> profile = (Map<String, Object>) read(root.child("Profile").child(fbId));
        assertEquals("Finn", profile.get("firstName"));
        assertEquals("male", profile.get("address"));
        assertEquals("07/21/1991", profile.get("city"));
        assertEquals("Lisbon", profile.get("bio"));
        assertEquals(2L, profile.get("level"));
        assertNotNull(read(root.child("Profile_History").child(fbId)));
        // After sign-in the Chats entry is gone from the database and the message sits in
        // ChatDatabase under chatKey.
        assertNull(read(root.child("Chats").child(fbId)));
        List<MessageInfo> stored = new ChatDatabase(login).getMessages(chatKey);
        assertEquals(1, stored.size());
        assertEquals("hello Finn", stored.get(0).getStatus());
        // The server record is found by the search "finn". Its note turns the birthday 07/21/1991
        // into 1991-7-21, the month without its leading zero.
        JSONObject user = serverUser("finn");
        assertEquals(fbId, user.getString("name"));
        assertEquals(2, user.getInt("age"));
        assertEquals("1991-7-21", user.getString("note"));

        List<JSONObject> pushes = new ArrayList<>();
        // addAll returns true only once takeMessages has given at least one message for token-2,
        // so waitFor polls until the other device's push arrives.
        waitFor(() -> pushes.addAll(server.takeMessages("token-2")));
        assertEquals(92, new JSONObject(pushes.get(0).getString("subtitle")).getInt("Type"));

        // Relaunching goes straight to Home, so the stored session and this device's login state
        // survived the sign-in.
        Activity again = launch().get();
        waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
        assertEquals(Home.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void facebookAccountWithoutBirthdayReachesHome() throws Exception {
        String fbId = "fb" + System.nanoTime();
        // The account has no birthday key at all.
        reachesHomeWithEmptyNote(new JSONObject().put("id", fbId).put("name", "Noa Lind") // birthday declined
                .put("first_name", "Noa").put("last_name", "Lind").put("email", "noa@example.com"), "lind");
    }

    @Test
    public void facebookAccountWithBirthdayWithoutYearReachesHome() throws Exception {
        String fbId = "fb" + System.nanoTime();
        // A birthday of 05/25 has no year. Like the missing birthday, it must still reach Home
        // with an empty note.
        reachesHomeWithEmptyNote(new JSONObject().put("id", fbId).put("name", "Ola Berg").put("birthday", "05/25")
                .put("first_name", "Ola").put("last_name", "Berg").put("email", "ola@example.com"), "berg");
    }

    /** Facebook sign-in as the account the Graph answer describes opens Home, and the server's note is empty. */
    private void reachesHomeWithEmptyNote(JSONObject account, String search) throws Exception {
        grantPhoneState();
        LoginManager.setTestAccount(account.getString("id"), account);
        Activity login = launch().get();
        login.findViewById(R.id.bt_facebook_login).performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(Home.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", serverUser(search).getString("note"));
    }

    /** The node's value as plain data, or null when it is absent. */
    private static Object read(DatabaseReference ref) {
        // Slot 0 holds the value, which is null for an absent node. Slot 1 marks that the callback
        // ran, and that is what waitFor checks.
        Object[] value = new Object[2];
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
                value[1] = Boolean.TRUE;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        waitFor(() -> value[1] != null);
        return value[0];
    }
}
