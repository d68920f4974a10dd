/*
 * Runs the nearby-people search page of Home end to end: distance cards, the radius and gender
 * filter dialog, sending a friend request, name search in the dropdown, and signing in as another
 * user. nearbyUser places each user on the server, in Firebase and in GeoFire at a latitude offset
 * from LAT, LNG. The test then reads the cards back with cardTexts and stored values with valueAt.
 * One degree of latitude is about 111 km, so offsets of 0.002 and 0.003 show as 0.22km and 0.33km,
 * Sven is about 5.6 km away and Tom about 1.1 km.
 */
package chat.aman.socialchatapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import chat.aman.socialchatapp.Activities.Home;
import chat.aman.socialchatapp.Common.AppUtils;
import chat.aman.socialchatapp.Common.SessionPrefs;
import chat.aman.socialchatapp.app.AppConstants;
import chat.aman.socialchatapp.chatheads.SearchFriendsFragment;
import chat.aman.socialchatapp.model.Contact;
import chat.aman.socialchatapp.profile.UserProfileFragment;
import chat.aman.superstud.R;

import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

// A tall screen, so that every card is laid out.
@Config(qualifiers = "w400dp-h1600dp")
public class NearbySearchTest extends AppTestBase {

    // A spot no other test uses: the server keeps its users between tests.
    private static final double LAT = -41.2, LNG = 174.7;

    /** A user with a profile, stored on the server near (LAT + dLat, LNG) with a push token and photos; returns the uid. */
    private String nearbyUser(String name, String gender, double dLat) throws Exception {
        // Each user gets a Firebase push token, three picture sizes, a server record whose email
        // is the bare name and whose nickname carries the gender, a server location and a GeoFire
        // entry.
        String uid = createAccount(name, "secret1");
        DatabaseReference profile = FirebaseDatabase.getInstance().getReference().child("Profile").child(uid);
        profile.child("fcm_token").setValue("token-" + uid);
        for (String size : new String[]{"large", "normal", "small"}) {
            profile.child("profile_url").child(size).child("url").setValue("file:/photos/" + uid);
        }
        callServer("POST", "users", new JSONObject().put("name", uid).put("email", name).put("phone", "Test")
                .put("age", 1).put("nickname", gender));
        callServer("GET", "location/" + uid + "/" + (LAT + dLat) + "/" + LNG, null);
        new GeoFire(FirebaseDatabase.getInstance().getReference(AppUtils.geoFireName))
                .setLocation(uid, new GeoLocation(LAT + dLat, LNG), (key, error) -> { });
        return uid;
    }

    /** The value stored at ref, read as the app reads it. */
    private static Object valueAt(DatabaseReference ref) {
        // The ref itself is the "not yet answered" marker, so a null stored value still ends the
        // wait.
        Object[] value = {ref};
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        waitFor(() -> value[0] != ref);
        return value[0];
    }

    private static List<String> cardTexts(RecyclerView list, int id) {
        // Reads the given text view of every laid-out card in order; only cards that fit on screen
        // are children, hence the tall screen.
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    private static View page(Home home) {
        // Takes the view of the last SearchFriendsFragment among Home's fragments, or null if
        // there is none.
        View page = null;
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SearchFriendsFragment) page = fragment.getView();
        }
        return page;
    }

    @Test
    public void nearbyCardsFilterAddFriendAndUserSearch() throws Exception {
        String me = createAccount("Nora", "secret1");
        String near = nearbyUser("Quill", "female", 0.002);
        nearbyUser("Rhea", "female", 0.003);
        nearbyUser("Sven", "female", 0.05);
        nearbyUser("Tom", "male", 0.01);
        nearbyUser("Uma", "female", 0.000004); // under half a metre: the server rounds it to 0 km
        SessionPrefs prefs = new SessionPrefs(RuntimeEnvironment.getApplication());
        prefs.setLat(LAT);
        prefs.setLong(LNG);
        prefs.setFcmToken("token-" + me);

        Home home = signInToHome(me);
        View page = page(home);
        RecyclerView list = page.findViewById(R.id.recycler_view);
        // Before reading distances, waits for three cards and for the third entry of AppUtils'
        // user list to carry a nonzero rating.
        waitFor(() -> list.getChildCount() == 3 && AppUtils.getUserList().get(2).getRating() != 0);
        assertEquals(List.of("0.22km", "0.33km", "0.00km"), cardTexts(list, R.id.tv_distance));

        page.findViewById(R.id.iv_close).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.sb_location)).setProgress(20);
        dialog.findViewById(R.id.bt_female).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getChildCount() == 4);
        assertEquals(List.of("Quill Test", "Rhea Test", "Sven Test", "Uma Test"), cardTexts(list, R.id.tv_center_text));
        assertEquals("10.0km", ((TextView) page.findViewById(R.id.tv_radius)).getText().toString());

        // Quill's card is found by name rather than by a fixed position.
        int index = cardTexts(list, R.id.tv_center_text).indexOf("Quill Test");
        list.getChildAt(index).findViewById(R.id.iv_add_friend).performClick();
        DatabaseReference requests = FirebaseDatabase.getInstance().getReference().child(AppUtils.friendRequestKey);
        waitFor(() -> home.getString(R.string.friend_request_sent).equals(snackbarText(home)));
        // The request is stored both ways: under Quill's node with requestById set to Nora, and
        // under Nora's node with requestToId set to Quill.
        assertEquals(me, valueAt(requests.child(near).child(me).child("requestById")));
        assertEquals(near, valueAt(requests.child(me).child(near).child("requestToId")));
        // The push to Quill's token carries a subtitle JSON whose Type is the friend-request code.
        JSONObject push = server.takeMessages("token-" + near).get(0);
        assertEquals(AppUtils.friendRequestCode, new JSONObject(push.getString("subtitle")).getInt("Type"));
        letSnackbarGo(); // the page shows "request sent" twice
        letSnackbarGo();
        // A second tap on the same card reports the request as pending instead of sending another.
        list.getChildAt(index).findViewById(R.id.iv_add_friend).performClick();
        waitFor(() -> home.getString(R.string.request_pending).equals(snackbarText(home)));

        // Robolectric shows no window, so the dropdown cannot open itself: follow what its adapter tells it, then open it.
        AutoCompleteTextView search = page.findViewById(R.id.ac_searchfriends);
        // told records the adapter's item count at each change notice, since the filter results
        // arrive asynchronously.
        int[] told = {0};
        search.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                told[0] = search.getAdapter().getCount();
            }
        });
        // "rhe" matches only Rhea; "Quill Te" matches one contact whose email is "Quill", the name
        // nearbyUser stored as the email.
        search.setText("rhe");
        waitFor(() -> told[0] == 1);
        search.setText("Quill Te");
        waitFor(() -> told[0] == 1 && "Quill".equals(((Contact) search.getAdapter().getItem(0)).getEmail()));
        search.showDropDown();
        // showDropDown leaves the list in the latest popup window; clicking row 0 opens that
        // user's profile in the frame container.
        ListView rows = (ListView) shadowOf(home.getApplication()).getLatestPopupWindow().getContentView();
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        waitFor(() -> home.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof UserProfileFragment);

        // Nora is logged out and Quill logs in on this device: Quill's own search, not Nora's cards.
        LocalBroadcastManager.getInstance(home).sendBroadcast(new Intent(AppConstants.ACTION_LOGOUT));
        shadowOf(Looper.getMainLooper()).idle();
        leaveHome();
        RecyclerView quillList = page(signInToHome(near)).findViewById(R.id.recycler_view);
        waitFor(() -> quillList.getChildCount() == 3);
        // Signed in as Quill, the list holds Rhea, Sven and Uma, with neither Quill's own card nor
        // Tom's.
        assertEquals(List.of("Rhea Test", "Sven Test", "Uma Test"), cardTexts(quillList, R.id.tv_center_text));
    }
}
