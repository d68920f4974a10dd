/*
 * Covers two Home pages: the requests page with its sent and received tabs, and the friends list
 * with distances, messaging, profile and unfriend actions. otherUser and sendRequest write
 * Profile, push-token and Friend_Request data, and sendRequest also makes a server request, so the
 * pages have something to load. Each test signs in with signInToHome, opens a page by tapping its
 * menu icon through openPage, and finds rows by name prefix with row or card. Results are checked
 * on screen, in the database through read, on the server through callServer and in the pushes from
 * server.takeMessages.
 */
package chat.aman.socialchatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import chat.aman.socialchatapp.Activities.Home;
import chat.aman.socialchatapp.Common.AppUtils;
import chat.aman.socialchatapp.Common.SessionPrefs;
import chat.aman.socialchatapp.chatheads.ChatMessagesFragment;
import chat.aman.socialchatapp.chatheads.FriendListFragment;
import chat.aman.socialchatapp.chatheads.PendingRequestFragment;
import chat.aman.socialchatapp.model.ChatRoom;
import chat.aman.socialchatapp.model.FriendRequest;
import chat.aman.socialchatapp.profile.UserProfileFragment;
import chat.aman.superstud.R;

import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The requests page (Home page 4) and the friends page (Home page 3). */
public class FriendsTest extends AppTestBase {

    /**
     * Created per test instance, pointing at the database root that every helper writes under.
     */
    private final DatabaseReference root = FirebaseDatabase.getInstance().getReference();

    /** Another user as sign-up leaves them, with pictures and the device's push token. */
    private String otherUser(String name) {
        String uid = createAccount(name, "secret1");
        DatabaseReference profile = root.child("Profile").child(uid);
        // The token is the uid plus "-token", the same string sendRequest gives the server and the
        // tests pass to takeMessages.
        profile.child("fcm_token").setValue(uid + "-token");
        // One picture entry per size under profileUrlKey, each a ChatRoom carrying only a file
        // URL.
        for (String size : new String[]{"large", "normal", "small"}) {
            ChatRoom picture = new ChatRoom();
            picture.setUrl("file:///" + size + ".jpeg");
            profile.child(AppUtils.profileUrlKey).child(size).setValue(picture);
        }
        return uid;
    }

    /** What the nearby page's add-friend leaves: the server's request and both Friend_Request nodes. */
    private void sendRequest(String from, String to) throws Exception {
        // The server learns of the request first. Then the pending FriendRequest is written under
        // both users' nodes, keyed to-then-from and from-then-to.
        callServer("POST", "requests", new JSONObject().put("from_id", from).put("requested_by_fcm", from + "-token")
                .put("to_id", to).put("requested_to_fcm", to + "-token"));
        FriendRequest request = new FriendRequest();
        request.setStatus(AppUtils.pendingStatus);
        request.setRequestById(from);
        request.setRequestToId(to);
        root.child(AppUtils.friendRequestKey).child(to).child(from).setValue(request);
        root.child(AppUtils.friendRequestKey).child(from).child(to).setValue(request);
    }

    private Object read(DatabaseReference ref) {
        List<Object> value = new ArrayList<>();
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // An absent node is stored as the string "none", so the list gets exactly one
                // entry either way and callers can assert absence.
                value.add(snapshot.exists() ? snapshot.getValue() : "none");
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        waitFor(() -> value.size() == 1);
        return value.get(0);
    }

    private static View row(ListView list, String name) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Builds each row through the adapter with no recycled view, so rows off screen are
            // found too. The first row whose name starts with the given text wins; if none
            // matches, an AssertionError is thrown.
            View row = adapter.getView(i, null, list);
            if (((TextView) row.findViewById(R.id.tv_name)).getText().toString().startsWith(name)) return row;
        }
        throw new AssertionError("no row for " + name);
    }

    /** Taps the Home menu icon of the page and returns the page's fragment once it is shown. */
    private static <T extends Fragment> T openPage(Home home, int index, Class<T> page) {
        RecyclerView menu = home.findViewById(R.id.horizontal_recycler_view);
        // The menu needs more than index children before the icon at that index can be tapped;
        // index 4, for example, needs five.
        waitFor(() -> menu.getChildCount() > index);
        menu.getChildAt(index).findViewById(R.id.iv_icon).performClick();
        FragmentManager pages = home.getSupportFragmentManager();
        // Waits until a fragment of the requested class is attached, then returns the first one
        // found.
        waitFor(() -> pages.getFragments().stream().anyMatch(page::isInstance));
        return page.cast(pages.getFragments().stream().filter(page::isInstance).findFirst().get());
    }

    private static View card(RecyclerView list, String name) {
        // Only cards currently laid out as children are searched. Returning null when none matches
        // lets callers wait for a card to disappear.
        for (int i = 0; i < list.getChildCount(); i++) {
            View card = list.getChildAt(i);
            if (((TextView) card.findViewById(R.id.tv_center_text)).getText().toString().startsWith(name)) return card;
        }
        return null;
    }

    @Test
    public void receivedRequestsAreAcceptedAndRejectedAndSentOnesListed() throws Exception {
        String me = createAccount("Mia", "secret1");
        String bob = otherUser("Bob"), cat = otherUser("Cat"), dan = otherUser("Dan"), eli = otherUser("Eli");
        // Mia receives requests from Bob and Cat and sends them to Dan, Eli and Gus, giving two
        // received and three sent rows.
        sendRequest(bob, me);
        sendRequest(cat, me);
        sendRequest(me, dan);
        sendRequest(me, eli);
        sendRequest(me, otherUser("Gus"));

        Home home = signInToHome(me);
        Fragment requestsPage = openPage(home, 4, PendingRequestFragment.class);
        FragmentManager screens = home.getSupportFragmentManager();
        ((TabLayout) requestsPage.getView().findViewById(R.id.tabs)).getTabAt(1).select();
        // After the second tab is selected, child fragment 0 is read as the sent list and 1 as the
        // received list.
        List<Fragment> tabs = requestsPage.getChildFragmentManager().getFragments();
        ListView sent = tabs.get(0).getView().findViewById(R.id.lv_chat);
        ListView received = tabs.get(1).getView().findViewById(R.id.lv_chat);
        waitFor(() -> received.getAdapter().getCount() == 2 && sent.getAdapter().getCount() == 3);

        View sentRow = row(sent, "Dan");
        // A sent row offers delete but no accept button.
        assertEquals(View.VISIBLE, sentRow.findViewById(R.id.iv_delete).getVisibility());
        assertEquals(View.GONE, sentRow.findViewById(R.id.bt_accept).getVisibility());

        // Tapping the row content opens that user's profile in frame_container.
        row(received, "Bob").findViewById(R.id.ll_content).performClick();
        waitFor(() -> screens.findFragmentById(R.id.frame_container) instanceof UserProfileFragment);

        // Accepting Bob drops the received count from 2 to 1 and adds Bob to Mia's server friends.
        // It pushes a friend response carrying the accept code and Mia's id to Bob's token. It
        // also marks Bob's side accepted and removes Mia's side.
        row(received, "Bob").findViewById(R.id.bt_accept).performClick();
        waitFor(() -> received.getAdapter().getCount() == 1);
        JSONObject friends = callServer("GET", "friends/" + me, null);
        assertEquals(bob, friends.getJSONArray("data").getJSONObject(0).getString("facebook_id"));
        JSONObject push = new JSONObject(server.takeMessages(bob + "-token").get(0).getString("subtitle"));
        assertEquals(AppUtils.typeFriendResponse, push.getInt("Type"));
        assertEquals(AppUtils.acceptRequestCode, push.getInt(AppUtils.friendRequestKey));
        assertEquals(me, push.getString(AppUtils.deviceIdKey));
        assertEquals(AppUtils.acceptedStatus, read(root.child(AppUtils.friendRequestKey).child(bob).child(me).child(AppUtils.statusKey)));
        assertEquals("none", read(root.child(AppUtils.friendRequestKey).child(me).child(bob)));

        // Two sent requests are withdrawn, the second before the first one's reply is shown; Gus's stays.
        View withdrawDan = row(sent, "Dan").findViewById(R.id.iv_delete), withdrawEli = row(sent, "Eli").findViewById(R.id.iv_delete);
        // Both delete icons were taken before this click. The loop polls views/<me> every 10 ms,
        // for at most about 10 seconds, until it no longer lists three entries; then the second
        // withdrawal goes.
        withdrawDan.performClick();
        for (int i = 0; i < 1000 && callServer("GET", "views/" + me, null).getJSONArray("data").length() == 3; i++) Thread.sleep(10);
        withdrawEli.performClick();
        // Only Gus's sent request remains.
        waitFor(() -> sent.getAdapter().getCount() == 1);

        // The user leaves Home before the replies to a reject and a withdrawal come back.
        row(received, "Cat").findViewById(R.id.bt_reject).performClick();
        row(sent, "Gus").findViewById(R.id.iv_delete).performClick();
        // Leaving Home right after the reject and the withdrawal means their replies arrive with
        // Home gone. Both lists still end empty, and the server answers 404 for Mia's requests and
        // views.
        leaveHome();
        waitFor(() -> received.getAdapter().getCount() == 0 && sent.getAdapter().getCount() == 0);
        assertEquals(404, callServer("GET", "requests/" + me, null).getInt("statusCode"));
        assertEquals(404, callServer("GET", "views/" + me, null).getInt("statusCode"));
    }

    @Test
    public void friendsAreListedWithDistanceOpenedAndUnfriended() throws Exception {
        String me = createAccount("Eve", "secret1");
        String ann = otherUser("Ann"), ben = otherUser("Ben"), cy = otherUser("Cy");
        GeoFire geoFire = new GeoFire(root.child(AppUtils.geoFireName));
        // Each friend sends a request that the server then accepts, making three friends; only Ann
        // and Ben get a GeoFire location.
        for (String friend : new String[]{ann, ben, cy}) {
            sendRequest(friend, me);
            callServer("POST", "requests/accept", new JSONObject().put("request_by_id", friend).put("request_to_id", me));
            if (friend != cy) geoFire.setLocation(friend, new GeoLocation(12.9850, 77.5900), (key, error) -> { }); // Cy shared none
        }
        SessionPrefs session = new SessionPrefs(RuntimeEnvironment.getApplication());
        // Mia's stored position has the same longitude as Ann and Ben and a latitude 0.0135
        // degrees south of theirs, which both cards show as 1.494km.
        session.setLat(12.9715);
        session.setLong(77.5900);

        Home home = signInToHome(me);
        RecyclerView list = openPage(home, 3, FriendListFragment.class).getView().findViewById(R.id.recycler_view);
        waitFor(() -> card(list, "Ann") != null && card(list, "Ben") != null && card(list, "Cy") != null
                && ((TextView) card(list, "Ann").findViewById(R.id.tv_distance)).getText().toString().equals("1.494km"));
        assertEquals("1.494km", ((TextView) card(list, "Ben").findViewById(R.id.tv_distance)).getText().toString());
        // Cy, who has no location, is still listed, giving three cards.
        assertEquals(3, list.getChildCount());
        FragmentManager screens = home.getSupportFragmentManager();

        ConnectivityManager connectivity = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, the message icon only shows the check_internet_connection
        // snackbar and opens nothing. The saved network is restored afterwards.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        card(list, "Ann").findViewById(R.id.iv_message).performClick();
        waitFor(() -> home.getString(R.string.check_internet_connection).equals(snackbarText(home)));
        assertNull(screens.findFragmentById(R.id.frame_container));
        shadowOf(connectivity).setActiveNetworkInfo(network);

        card(list, "Ann").findViewById(R.id.iv_message).performClick();
        waitFor(() -> screens.findFragmentById(R.id.frame_container) instanceof ChatMessagesFragment);
        // The message icon opens a chat, while a tap elsewhere on the card opens the profile.
        card(list, "Ann").performClick();
        waitFor(() -> screens.findFragmentById(R.id.frame_container) instanceof UserProfileFragment);

        // Ann's unfriend is cancelled with the negative button and Ben's is confirmed with the
        // positive one, so only Ben's card goes.
        card(list, "Ann").findViewById(R.id.iv_unfriend).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        card(list, "Ben").findViewById(R.id.iv_unfriend).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> card(list, "Ben") == null);
        assertEquals(2, list.getChildCount());
        // The server keeps two friends, with Ann first.
        JSONArray friends = callServer("GET", "friends/" + me, null).getJSONArray("data");
        assertEquals(2, friends.length());
        assertEquals(ann, friends.getJSONObject(0).getString("facebook_id"));
    }
}
