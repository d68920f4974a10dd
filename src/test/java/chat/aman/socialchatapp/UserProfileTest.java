/*
 * Opens another user's profile from Home's nearby list under Robolectric and checks what it shows
 * and records. Setup seeds a second user with three profile pictures, settings, two uploaded
 * photos, a server record, a nearby location and one earlier view by a fan. It also seeds a third
 * user with level 2 and a bio, and sets the session location to the same spot. The test then
 * checks the About tab, the photo tab and its cover swap, view recording, like, block and unblock
 * against the server's stats. It also checks restoring after the device turns, a block reply
 * arriving after leaving, and the third user's hometown. Helpers open cards, wait for child
 * fragments with views and query the server.
 */
package chat.aman.socialchatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import chat.aman.socialchatapp.Activities.Home;
import chat.aman.socialchatapp.Common.AppUtils;
import chat.aman.socialchatapp.Common.SessionPrefs;
import chat.aman.socialchatapp.app.AppConstants;
import chat.aman.socialchatapp.chatheads.SearchFriendsFragment;
import chat.aman.socialchatapp.model.Address2;
import chat.aman.socialchatapp.model.ChatRoom;
import chat.aman.socialchatapp.profile.AboutMeFragment;
import chat.aman.socialchatapp.profile.ProfileImageFragment;
import chat.aman.socialchatapp.profile.UserProfileFragment;
import chat.aman.superstud.R;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The tall, narrow screen gives the nearby list and the photo grid room to lay out the cards and
 * tiles the test looks up by position.
 */
@Config(qualifiers = "w400dp-h1600dp")
public class UserProfileTest extends AppTestBase {

    // A spot no other test uses: the server keeps its users between tests.
    private static final double LAT = -33.9, LNG = 18.4;

    @Test
    public void otherUsersProfileTabsViewsLikeAndBlock() throws Exception {
        String me = createAccount("Uma", "secret1");
        String other = createAccount("Vera", "secret1");
        DatabaseReference root = FirebaseDatabase.getInstance().getReference();
        DatabaseReference profile = root.child("Profile").child(other);
        profile.child("fcm_token").setValue("token-" + other);
        for (String size : new String[]{"large", "normal", "small"}) {
            // Each size gets its own uploaded picture, with the download URL stored under
            // profile_url, then the size, then url.
            profile.child("profile_url").child(size).child("url").setValue(upload(other + "/" + size, 0xff0000ff));
        }
        // Settings use Address2 fields: about text in street, height feet in city, inches in state
        // and the birth date in zip. The About tab shows them as "5 7" and 5/6/1990.
        Address2 settings = new Address2();
        settings.setStreet("Sailing and tea");
        settings.setCity("5");
        settings.setState("7");
        settings.setZip("5/6/1990");
        profile.child(AppConstants.PROFILE_SETTINGS).setValue(settings);
        for (int i = 0; i < 2; i++) {
            // Two photos are pushed as ChatRoom entries under the user's uploaded list, and the
            // photo tab shows them at positions 0 and 1.
            root.child(AppUtils.profileImagesKey).child(other).child(AppConstants.UPLOADED_STATUS).push()
                    .setValue(new ChatRoom(upload(other + "/photo" + i, 0xff00ff00), "database", 2));
        }
        // The nickname carries the gender, and the About tab shows female as Female.
        callServer("POST", "users", new JSONObject().put("name", other).put("email", "Vera").put("phone", "Test")
                .put("age", 1).put("nickname", "female"));
        // The location calls place the second user 0.002 and the third 0.004 degrees north of the
        // session spot; the test opens the second as card 0 and the third as card 1.
        callServer("GET", "location/" + other + "/" + (LAT + 0.002) + "/" + LNG, null);
        // The fan's view is the one earlier view, so after this test's visit the count is 2.
        callServer("POST", "views/", new JSONObject().put("my_id", "fan-" + other).put("viewd_id", other));
        String facebookUser = createAccount("Walt", "secret1");
        root.child("Profile").child(facebookUser).child("level").setValue(2); // as Facebook login leaves it
        root.child("Profile").child(facebookUser).child("bio").setValue("Durban");
        callServer("POST", "users", new JSONObject().put("name", facebookUser).put("email", "Walt").put("phone", "Test")
                .put("age", 1).put("nickname", "male"));
        callServer("GET", "location/" + facebookUser + "/" + (LAT + 0.004) + "/" + LNG, null);
        // The session's coordinates are set to the spot the two users were placed near, before
        // sign-in.
        SessionPrefs prefs = new SessionPrefs(RuntimeEnvironment.getApplication());
        prefs.setLat(LAT);
        prefs.setLong(LNG);

        Home home = signInToHome(me);
        View page = openProfile(home, 0);
        assertEquals("Female", text(page, R.id.tv_gender));
        assertEquals("Springfield", text(page, R.id.tv_hometown));
        waitFor(() -> "Sailing and tea".equals(text(page, R.id.tv_about)));
        assertEquals("5 7", text(page, R.id.tv_height));
        assertEquals("5/6/1990", text(page, R.id.tv_birthday));

        ((TabLayout) page.findViewById(R.id.tabs)).getTabAt(1).select();
        // Selecting the second tab must move the view pager to item 1.
        assertEquals(1, ((ViewPager) page.findViewById(R.id.container)).getCurrentItem());
        UserProfileFragment shown = (UserProfileFragment) home.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        View photos = child(shown, ProfileImageFragment.class).getView();
        RecyclerView grid = photos.findViewById(R.id.recycler_view);
        ImageView cover = page.findViewById(R.id.iv_cover);
        // Both photos and the cover must be loaded before the cover is swapped by tapping the
        // second photo.
        waitFor(() -> grid.getChildCount() == 2 && cover.getDrawable() != null
                && filled(grid, 0).getDrawable() != null && filled(grid, 1).getDrawable() != null);
        Drawable before = cover.getDrawable();
        filled(grid, 1).performClick();
        waitFor(() -> cover.getDrawable() != before);

        // The view is recorded 300 ms after the counts are shown (one earlier view by a fan), and counted once.
        waitFor(() -> {
            // Each poll moves the clock 100 ms, so the 300 ms delay before the view is recorded
            // passes after a few polls; the fan's view plus this one makes 2.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return "2".equals(text(page, R.id.tv_views));
        });
        // Popping the back stack returns to the nearby list. Opening the same card again must show
        // the view as already given (icon selected) and still count 2.
        home.getSupportFragmentManager().popBackStack();
        View again = openProfile(home, 0);
        waitFor(() -> again.findViewById(R.id.iv_views).isSelected() && "2".equals(text(again, R.id.tv_views)));
        // Running past another 300 ms lets any delayed recording for this second visit run; the
        // counts checked later stay at 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        again.findViewById(R.id.iv_liked).performClick();
        waitFor(() -> again.findViewById(R.id.iv_liked).isSelected());
        // The server's like list names the viewer as liked_by_id.
        assertEquals(me, stats(other, "like_id").getJSONObject(0).getString("liked_by_id"));

        View block = again.findViewById(R.id.iv_blocked);
        // The negative button cancels the block confirmation: the icon stays unselected and the
        // server's block list stays empty.
        block.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> true);
        assertFalse(block.isSelected());
        assertEquals(0, stats(other, "block_id").length());
        block.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming blocks the user: the blocked snackbar shows, the icon is selected and the
        // server names the viewer as blocked_by_id.
        waitFor(() -> home.getString(R.string.user_blocked).equals(snackbarText(home)));
        assertTrue(block.isSelected());
        assertEquals(me, stats(other, "block_id").getJSONObject(0).getString("blocked_by_id"));
        letSnackbarGo();
        // With the user already blocked, the same confirmation unblocks, emptying the server list
        // again.
        block.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> home.getString(R.string.user_unblocked).equals(snackbarText(home)));
        assertFalse(block.isSelected());
        assertEquals(0, stats(other, "block_id").length());
        assertEquals("2", text(again, R.id.tv_views));
        // Liking and blocking added no views: the screen and the server's view list both still
        // hold 2.
        assertEquals(2, stats(other, "view_id").length());

        // The device turns: the profile and its tabs are made again from the saved state.
        Home turned = turnHome();
        Fragment restored = turned.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        // The About child's parent is the restored profile fragment, whose view holds the header
        // counts and the About fields.
        View view = child(restored, AboutMeFragment.class).getParentFragment().getView();
        waitFor(() -> "Sailing and tea".equals(text(view, R.id.tv_about)) && "2".equals(text(view, R.id.tv_views)));
        assertEquals("Female", text(view, R.id.tv_gender));
        // The photo tab must also be restored with a view.
        child(restored, ProfileImageFragment.class);

        // The user blocks, then leaves the profile before the reply comes back.
        letSnackbarGo();
        // The previous snackbar was dismissed just before, so the wait below matches the new block
        // message.
        view.findViewById(R.id.iv_blocked).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Popping immediately leaves the profile before the server answers; the blocked snackbar
        // must still appear on the activity.
        turned.getSupportFragmentManager().popBackStackImmediate();
        waitFor(() -> turned.getString(R.string.user_blocked).equals(snackbarText(turned)));

        // A Facebook user's About tab shows the hometown Facebook login kept as bio.
        assertEquals("Durban", text(openProfile(turned, 1), R.id.tv_hometown));
    }

    /** Taps a card on the nearby page and returns the profile's view once its About tab is shown. */
    private static View openProfile(Home home, int card) {
        // Waits until the list has more children than the card index, so getChildAt(card) returns
        // a laid-out card.
        waitFor(() -> nearbyList(home) != null && nearbyList(home).getChildCount() > card);
        nearbyList(home).getChildAt(card).findViewById(R.id.card_view).performClick();
        waitFor(() -> home.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof UserProfileFragment);
        Fragment shown = home.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        // Also waits for the About child to have a view before handing back the profile's view.
        child(shown, AboutMeFragment.class);
        return shown.getView();
    }

    private static RecyclerView nearbyList(Home home) {
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            // Only a search fragment that has a view counts; null makes openProfile's wait keep
            // polling.
            if (fragment instanceof SearchFriendsFragment && fragment.getView() != null) {
                return fragment.getView().findViewById(R.id.recycler_view);
            }
        }
        return null;
    }

    private static Fragment child(Fragment parent, Class<?> type) {
        Fragment[] found = new Fragment[1];
        waitFor(() -> {
            for (Fragment f : parent.getChildFragmentManager().getFragments()) {
                // The loop does not stop at a match, so the last child of the type with a view
                // wins; the wait repeats until one exists.
                if (type.isInstance(f) && f.getView() != null) found[0] = f;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static ImageView filled(RecyclerView grid, int position) {
        // In another user's grid, position 0 is already the first photo.
        return grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.iv_thumbnail_filled);
    }

    private static JSONArray stats(String uid, String list) throws Exception {
        // Returns the named list, such as like_id, block_id or view_id, from the data object of
        // the server's stats for the user.
        return callServer("GET", "stats/" + uid, null).getJSONObject("data").getJSONArray(list);
    }

    /** Stores a small picture in Storage and returns its download URL. */
    private static String upload(String path, int color) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // Each upload is filled with the caller's color, so the pictures stored for different
        // paths differ in content.
        bitmap.eraseColor(color);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        StorageReference ref = FirebaseStorage.getInstance().getReference().child(path);
        ref.putBytes(out.toByteArray());
        return ref.getDownloadUrl().getResult().toString();
    }
}
