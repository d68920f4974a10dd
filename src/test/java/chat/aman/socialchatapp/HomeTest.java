package chat.aman.socialchatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import chat.aman.socialchatapp.Activities.Home;
import chat.aman.socialchatapp.Activities.LoginActivity;
import chat.aman.socialchatapp.Activities.SampleActivity;
import chat.aman.socialchatapp.Common.AppUtils;
import chat.aman.socialchatapp.Common.SessionPrefs;
import chat.aman.socialchatapp.database.ChatDatabase;
import chat.aman.socialchatapp.model.MessageInfo;
import chat.aman.superstud.R;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

public class HomeTest extends AppTestBase {

    @Test
    public void homeWalksPagesShowsBadgesKeepsPresenceAndLogsOut() throws Exception {
        String uid = createAccount("Hal", "secret1");
        String a = createAccount("Ada", "secret1"), b = createAccount("Bob", "secret1");
        for (String user : new String[]{uid, a, b}) {
            for (String size : new String[]{"large", "normal", "small"}) {
                FirebaseDatabase.getInstance().getReference().child("Profile").child(user)
                        .child(AppUtils.profileUrlKey).child(size).child("url").setValue("file:///" + user + ".jpeg");
            }
        }
        for (String from : new String[]{a, b}) {
            callServer("POST", "requests", new JSONObject().put("from_id", from).put("to_id", uid));
        }
        for (String from : new String[]{a, a, b}) {
            saveReceived(from, uid);
        }

        Home home = signInToHome(uid);
        settle(home);
        RecyclerView menu = home.findViewById(R.id.horizontal_recycler_view);
        waitFor(() -> "2".equals(badge(menu, 4).getText().toString()));
        assertEquals(View.VISIBLE, badge(menu, 4).getVisibility());
        assertEquals("2", badge(menu, 1).getText().toString());

        String profile = "Profile/" + uid + "/";
        assertEquals(true, read(profile + AppUtils.activeStatus));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), read(profile + AppUtils.fcmTokenKey));
        assertNotNull(read(profile + AppUtils.lastSeenKey));
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(home);
        assertEquals(false, read(profile + AppUtils.activeStatus));
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(home);
        assertEquals(true, read(profile + AppUtils.activeStatus));

        // Every page through the menu, back through the arrows, then a jump from the first to the last.
        ViewPager pager = home.findViewById(R.id.container);
        for (int page = 1; page < 5; page++) {
            icon(menu, page).performClick();
            settle(home);
            assertPage(home, page);
            assertTrue(icon(menu, page).isSelected());
        }
        assertEquals(View.INVISIBLE, badge(menu, 4).getVisibility());
        for (int page = 3; page >= 0; page--) {
            home.findViewById(R.id.ll_previous).performClick();
            settle(home);
            assertEquals(page, pager.getCurrentItem());
            assertPage(home, page);
            assertTrue(icon(menu, page).isSelected());
        }
        icon(menu, 4).performClick();
        settle(home);
        assertPage(home, 4);

        menu.scrollToPosition(5);
        settle(home);
        icon(menu, 5).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle(home);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(home.isFinishing());
        assertEquals(uid, new SessionPrefs(home).getUid());
        icon(menu, 5).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(home);
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
        assertNull(new SessionPrefs(home).getUid());
        assertEquals(false, read(profile + AppUtils.activeStatus));
        assertEquals(0L, read(profile + AppUtils.isLoginKey));

        SampleActivity sample = Robolectric.buildActivity(SampleActivity.class).setup().get();
        assertTrue(sample.findViewById(R.id.Appbar).isShown());
        assertTrue((sample.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
    }

    /** An unread message from sender to me in the device's store. */
    private static void saveReceived(String sender, String me) {
        MessageInfo message = new MessageInfo();
        message.setText(String.valueOf(System.nanoTime()));
        message.setStatus("hi");
        message.setTimestamp(sender);
        message.setImageUrl(AppUtils.concatSorted(sender, me));
        message.setAudioUrl("m" + System.nanoTime());
        message.setCount(AppUtils.typeChatMessage);
        message.setDuration(AppUtils.typeDelivered);
        new ChatDatabase(RuntimeEnvironment.getApplication()).saveMessage(message);
    }

    /** Title and arrows as the page at position shows them. */
    private static void assertPage(Home home, int page) {
        int[] titles = {R.string.search, R.string.my_chat, R.string.profile, R.string.friends, R.string.pending_request};
        assertEquals(page, ((ViewPager) home.findViewById(R.id.container)).getCurrentItem());
        assertEquals(home.getString(titles[page]), ((TextView) home.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(page > 0, home.findViewById(R.id.ll_previous).isShown());
        assertEquals(page < 4, home.findViewById(R.id.ll_next).isShown());
        if (page > 0) assertEquals(home.getString(titles[page - 1]), ((TextView) home.findViewById(R.id.tv_previous)).getText().toString());
        if (page < 4) assertEquals(home.getString(titles[page + 1]), ((TextView) home.findViewById(R.id.tv_next)).getText().toString());
    }

    /** Lets a second pass on the main looper, then draws a frame, which moves the pager's scroll on. */
    private static void settle(Activity activity) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View icon(RecyclerView menu, int index) {
        return menu.findViewHolderForAdapterPosition(index).itemView.findViewById(R.id.iv_icon);
    }

    private static TextView badge(RecyclerView menu, int index) {
        return menu.findViewHolderForAdapterPosition(index).itemView.findViewById(R.id.bt_text_message);
    }

    private static Object read(String path) {
        AtomicReference<Object[]> value = new AtomicReference<>();
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value.set(new Object[]{snapshot.getValue()});
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        waitFor(() -> value.get() != null);
        return value.get()[0];
    }
}
