/*
 * Exercises the Home activity under Robolectric against the test base's server and Firebase: page
 * navigation, badges, presence flags, logout, location fixes and a denied location permission.
 * Each test first seeds accounts, friend requests and stored messages, then signs in through
 * signInToHome. After every click it calls settle, so posted work and pager scrolling finish
 * before the asserts run. The PlacesGeocoder shadow answers reverse geocoding from a static list
 * that the location test fills before each fix. The private helpers read Firebase values
 * synchronously and find menu icons and badges by adapter position.
 */
package chat.aman.socialchatapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import chat.aman.socialchatapp.Activities.Home;
import chat.aman.socialchatapp.Activities.LoginActivity;
import chat.aman.socialchatapp.Activities.SampleActivity;
import chat.aman.socialchatapp.app.AppConstants;
import chat.aman.socialchatapp.Common.AppUtils;
import chat.aman.socialchatapp.Common.SessionPrefs;
import chat.aman.socialchatapp.database.ChatDatabase;
import chat.aman.socialchatapp.model.MessageInfo;
import chat.aman.socialchatapp.model.UserProfile;
import chat.aman.superstud.R;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.karumi.dexter.DexterActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLocationManager;

public class HomeTest extends AppTestBase {

    @Test
    public void homeWalksPagesShowsBadgesKeepsPresenceAndLogsOut() throws Exception {
        // Hal is the signed-in user; Ada and Bob each send him a friend request, so the requests
        // badge should read 2.
        String uid = createAccount("Hal", "secret1");
        String ada = createAccount("Ada", "secret1"), bob = createAccount("Bob", "secret1");
        withPictures(uid, ada, bob);
        for (String from : new String[]{ada, bob}) {
            callServer("POST", "requests", new JSONObject().put("from_id", from).put("to_id", uid));
        }
        // Ada sends two unread messages and Bob one: three messages from two senders, which the
        // chats badge shows as "2", so it counts senders, not messages.
        for (String from : new String[]{ada, ada, bob}) {
            saveReceived(from, uid);
        }

        Home home = signInToHome(uid);
        settle(home);
        RecyclerView menu = home.findViewById(R.id.horizontal_recycler_view);
        // Menu position 4 is the pending-requests page and position 1 the chats page; position 0,
        // the search page, is selected on arrival.
        waitFor(() -> "2".equals(badge(menu, 4).getText().toString()));
        assertEquals(View.VISIBLE, badge(menu, 4).getVisibility());
        assertEquals("2", badge(menu, 1).getText().toString());
        assertTrue(icon(menu, 0).isSelected());

        // Ada's conversation is read; a message from her that arrives meanwhile is counted, then read
        // there too, and backing out of it recounts the badge.
        icon(menu, 1).performClick();
        settle(home);
        // The two chat heads can come in either order, so Ada's row is picked by her displayed
        // name.
        RecyclerView heads = ChatsTest.chatList(home);
        waitFor(() -> heads.getChildCount() == 2);
        boolean adaFirst = "Ada Test".equals(((TextView) heads.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
        heads.getChildAt(adaFirst ? 0 : 1).performClick();
        settle(home);
        // The new message is stored as delivered before the push broadcast announces it under the
        // same id, as a real arrival would be.
        String id = saveReceived(ada, uid);
        LocalBroadcastManager.getInstance(home).sendBroadcast(new Intent("pushNotification").putExtra("message", new JSONObject()
                .put(AppUtils.messageKey, "hi").put(AppUtils.deviceIdKey, ada).put(AppUtils.dateKey, "1").put(AppUtils.messageIdKey, id).toString()));
        ChatDatabase store = new ChatDatabase(home);
        // With Ada's conversation open, her new message is marked read at once, so only Bob
        // remains a delivered sender; the badge keeps its old "2" until the chat is left.
        waitFor(() -> store.countDistinctSenders(uid, AppUtils.typeDelivered) == 1);
        assertEquals("2", badge(menu, 1).getText().toString());
        home.onBackPressed();
        settle(home);
        // Back removes the chat_message fragment, and the recount on return leaves one sender,
        // Bob, so the badge drops to "1".
        assertNull(home.getSupportFragmentManager().findFragmentByTag("chat_message"));
        assertEquals("1", badge(menu, 1).getText().toString());

        // Presence lives under Profile/<uid>/: sign-in writes the active flag, the FCM token and a
        // last-seen value; pause sets the flag to false and resume sets it back to true.
        String profile = "Profile/" + uid + "/";
        assertEquals(true, read(profile + AppUtils.activeStatus, Object.class));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), read(profile + AppUtils.fcmTokenKey, Object.class));
        assertNotNull(read(profile + AppUtils.lastSeenKey, Object.class));
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(home);
        assertEquals(false, read(profile + AppUtils.activeStatus, Object.class));
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(home);
        assertEquals(true, read(profile + AppUtils.activeStatus, Object.class));

        // Every page through the menu, back through the arrows, then a jump from the first to the last.
        ViewPager pager = home.findViewById(R.id.container);
        // Clicking icons 1 to 4 moves the pager to that page, updates title and arrows, and
        // selects the clicked icon.
        for (int page = 1; page < 5; page++) {
            icon(menu, page).performClick();
            settle(home);
            assertPage(home, page);
            assertTrue(icon(menu, page).isSelected());
        }
        // Having visited the requests page, its badge is hidden (INVISIBLE, so it still takes
        // space).
        assertEquals(View.INVISIBLE, badge(menu, 4).getVisibility());
        // Each previous-arrow tap steps back one page, from 3 down to 0, keeping the menu
        // selection in step.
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

        // Position 5 is the logout item; it must be scrolled into view first because icon() needs
        // a laid-out view holder at that position.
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
        assertEquals(false, read(profile + AppUtils.activeStatus, Object.class));
        assertEquals(0L, read(profile + AppUtils.isLoginKey, Object.class));

        // SampleActivity must show its app bar with the up arrow enabled in the action bar's
        // display options.
        SampleActivity sample = Robolectric.buildActivity(SampleActivity.class).setup().get();
        assertTrue(sample.findViewById(R.id.Appbar).isShown());
        assertTrue((sample.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
    }

    @Test
    @Config(shadows = PlacesGeocoder.class)
    @SuppressWarnings("unchecked")
    public void eachLocationFixLandsInPrefsServerGeoFireAddressAndBroadcast() throws Exception {
        String uid = createAccount("Liz", "secret1");
        withPictures(uid);
        // A server user record for Liz, so the nearby search below can return her once a location
        // is stored.
        callServer("POST", "users", new JSONObject().put("name", uid).put("email", "Liz"));
        List<double[]> heard = new ArrayList<>();
        // Collects every KEY_LAT_LONG broadcast as a {lat, long} pair; a missing extra reads as 0.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(new double[]{intent.getDoubleExtra("lat", 0), intent.getDoubleExtra("long", 0)});
            }
        }, new IntentFilter(AppConstants.KEY_LAT_LONG));
        Home home = signInToHome(uid);
        settle(home);
        ShadowLocationManager manager = shadowOf((LocationManager) home.getSystemService(Context.LOCATION_SERVICE));

        double[][] places = {{12.9716, 77.5946}, {48.8566, 2.3522}};
        for (int i = 0; i < places.length; i++) {
            double lat = places[i][0], lng = places[i][1];
            // Each fix gets its own address, "0 Main Street" then "1 Main Street", at exactly the
            // fix's coordinates, so PlacesGeocoder's exact match returns it.
            Address address = new Address(Locale.getDefault());
            address.setLatitude(lat);
            address.setLongitude(lng);
            address.setAddressLine(0, i + " Main Street");
            PlacesGeocoder.places.add(address);
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(lat);
            fix.setLongitude(lng);
            // Elapsed time is 0 ns for the first fix and 60,000,000,000 ns (60 s) for the second,
            // so the fixes are a minute apart.
            fix.setElapsedRealtimeNanos(60_000_000_000L * i);
            manager.simulateLocation(fix);
            // count copies i + 1 into an effectively final local for the lambda; the wait ends
            // once this fix's broadcast arrives.
            int count = i + 1;
            waitFor(() -> heard.size() == count);

            // A delta of 0 demands the exact doubles back, in the broadcast and in the session
            // prefs alike.
            assertArrayEquals(places[i], heard.get(i), 0);
            SessionPrefs prefs = new SessionPrefs(home);
            assertArrayEquals(places[i], new double[]{prefs.getLat(), prefs.getLong()}, 0);
            // GeoFire keeps the position under key "l" as the list [lat, lng].
            assertEquals(Arrays.asList(lat, lng), ((Map<String, Object>) read("GeoFire/" + uid, Object.class)).get("l"));
            // The reverse-geocoded address line becomes the body of the profile details.
            assertEquals(i + " Main Street", read("Profile/" + uid, UserProfile.class).getProfileDetails().getBody());
            // A server nearby search centred on the fix with radius 0.01 must come to list Liz,
            // proving the location also reached the server.
            JSONObject search = new JSONObject().put("facebook_id", "someone").put("user_lat", lat).put("user_long", lng)
                    .put("radius", 0.01).put("gender", "both");
            waitFor(() -> callServer("POST", "nearby", search).optJSONArray("data").toString().contains(uid));
        }

        // Pausing removes every location listener; resuming registers exactly one again, not a
        // duplicate.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(home);
        settle(home);
        assertTrue(manager.getLocationUpdateListeners().isEmpty());
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(home);
        settle(home);
        assertEquals(1, manager.getLocationUpdateListeners().size());
    }

    @Test
    public void deniedLocationStartsNoUpdatesAndOpensTheAppSettings() throws Exception {
        grantPhoneState();
        // A stored uid and login type 1 make the launcher forward straight to Home, whose intent
        // is then used to build it.
        new SessionPrefs(RuntimeEnvironment.getApplication()).setUid(createAccount("Dan", "secret1"));
        new SessionPrefs(RuntimeEnvironment.getApplication()).setLoginType(1);
        Activity login = launch().get();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        ActivityController<Home> started = Robolectric.buildActivity(Home.class, shadowOf(login).getNextStartedActivity()).setup();
        Home home = started.get();
        // The first activity Home starts is Dexter's permission request; building it lets the test
        // report a denial of fine location.
        Intent ask = shadowOf(home).getNextStartedActivity();
        DexterActivity dexter = Robolectric.buildActivity(DexterActivity.class, ask).setup().get();
        dexter.onRequestPermissionsResult(42, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        settle(home);
        // After the denial Home opens this app's details settings screen, and no location updates
        // are registered.
        Intent settings = shadowOf(home).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + home.getPackageName(), settings.getDataString());
        assertTrue(shadowOf((LocationManager) home.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().isEmpty());
        started.pause().stop().destroy(); // its chats page would hear the next test's broadcasts
    }

    /** The geocoding service: answers the places a test put here that lie at the asked point. */
    @Implements(Geocoder.class)
    public static class PlacesGeocoder {
        /**
         * Static, so the test can add places that the shadow instance Robolectric creates will
         * read; entries stay for later fixes.
         */
        static final List<Address> places = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            List<Address> found = new ArrayList<>();
            for (Address place : places) {
                if (place.getLatitude() == latitude && place.getLongitude() == longitude && found.size() < maxResults) found.add(place);
            }
            return found;
        }
    }

    /** Profile pictures as sign-up stores them. */
    private static void withPictures(String... uids) {
        for (String uid : uids) {
            for (String size : new String[]{"large", "normal", "small"}) {
                FirebaseDatabase.getInstance().getReference().child("Profile").child(uid)
                        .child(AppUtils.profileUrlKey).child(size).child("url").setValue("file:///" + uid + ".jpeg");
            }
        }
    }

    /** An unread message from sender to me in the device's store; returns its id. */
    private static String saveReceived(String sender, String me) {
        // The text is a fresh nanoTime, the conversation key is concatSorted of both uids, and the
        // type and delivered status go through setCount and setDuration.
        MessageInfo message = new MessageInfo();
        message.setText(String.valueOf(System.nanoTime()));
        message.setStatus("hi");
        message.setTimestamp(sender);
        message.setImageUrl(AppUtils.concatSorted(sender, me));
        // The id is "m" plus nanoTime, taken after the text's, so successive calls get different
        // ids; it is the value returned.
        message.setAudioUrl("m" + System.nanoTime());
        message.setCount(AppUtils.typeChatMessage);
        message.setDuration(AppUtils.typeDelivered);
        new ChatDatabase(RuntimeEnvironment.getApplication()).saveMessage(message);
        return message.getAudioUrl();
    }

    /** Title and arrows as the page at position shows them. */
    private static void assertPage(Home home, int page) {
        // Titles are indexed by page; for page 2 the title is profile, the previous arrow reads
        // my_chat and the next reads friends.
        int[] titles = {R.string.search, R.string.my_chat, R.string.profile, R.string.friends, R.string.pending_request};
        assertEquals(page, ((ViewPager) home.findViewById(R.id.container)).getCurrentItem());
        assertEquals(home.getString(titles[page]), ((TextView) home.findViewById(R.id.tv_title)).getText().toString());
        // The previous arrow shows only after page 0 and the next arrow only before page 4.
        assertEquals(page > 0, home.findViewById(R.id.ll_previous).isShown());
        assertEquals(page < 4, home.findViewById(R.id.ll_next).isShown());
        if (page > 0) assertEquals(home.getString(titles[page - 1]), ((TextView) home.findViewById(R.id.tv_previous)).getText().toString());
        if (page < 4) assertEquals(home.getString(titles[page + 1]), ((TextView) home.findViewById(R.id.tv_next)).getText().toString());
    }

    /** Lets a second pass on the main looper, then draws a frame, which moves the pager's scroll on. */
    private static void settle(Activity activity) {
        // Runs main-looper tasks due within one second, draws the decor view onto a 320x480
        // bitmap, then runs what that drawing posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View icon(RecyclerView menu, int index) {
        // findViewHolderForAdapterPosition gives null for a position not laid out, so callers must
        // scroll the menu there first.
        return menu.findViewHolderForAdapterPosition(index).itemView.findViewById(R.id.iv_icon);
    }

    private static TextView badge(RecyclerView menu, int index) {
        return menu.findViewHolderForAdapterPosition(index).itemView.findViewById(R.id.bt_text_message);
    }

    private static <T> T read(String path, Class<T> type) {
        // The value is wrapped in an array so a null snapshot still counts as an answer; the wait
        // only ends once the listener has run.
        AtomicReference<Object[]> value = new AtomicReference<>();
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value.set(new Object[]{snapshot.getValue(type)});
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        waitFor(() -> value.get() != null);
        // type.cast passes null through, so an absent value reads as null.
        return type.cast(value.get()[0]);
    }
}
