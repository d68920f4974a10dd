/*
 * Drives the signed-in user's own profile page in Home under Robolectric, using seeded data and
 * the inherited account, server and wait helpers. The first test seeds one picture and two viewers
 * who view and like. It then adds two photos by gallery picks and checks the counts, the cover
 * swap, the views page and the settings form: edit mode, refused saves, date picking, saving and
 * reopening. The second test makes storage refuse an upload and checks that the failure is still
 * reported after Home is left. Helpers reach pages through the Home menu, answer the gallery pick
 * intent with a PNG file and read the settings node once.
 */
package chat.aman.socialchatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import chat.aman.socialchatapp.Activities.Home;
import chat.aman.socialchatapp.app.AppConstants;
import chat.aman.socialchatapp.model.Address2;
import chat.aman.socialchatapp.model.ChatRoom;
import chat.aman.socialchatapp.profile2.ProfileFragment;
import chat.aman.socialchatapp.profile2.ProfileSettingsFragment;
import chat.aman.socialchatapp.profile2.ProfileViewsFragment;
import chat.aman.superstud.R;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The tall screen gives the photo grid room. The waits below count laid-out children with
 * getChildCount and look tiles up by adapter position, which yields null for a tile that is not
 * laid out.
 */
@Config(qualifiers = "h1000dp")
public class OwnProfileTest extends AppTestBase {

    @Test
    public void photosCountsAndSettingsOfOwnProfile() throws Exception {
        // One picture is stored before sign-in under storage path uid/1large.jpeg, and its
        // download URL is written to the profile's profile_url/large node, so the page opens with
        // one photo.
        String uid = createAccount("Pia", "secret1");
        StorageReference large = FirebaseStorage.getInstance().getReference().child(uid + "/1large.jpeg");
        large.putBytes(png());
        ChatRoom picture = new ChatRoom();
        picture.setUrl(large.getDownloadUrl().getResult().toString());
        DatabaseReference profileNode = FirebaseDatabase.getInstance().getReference().child("Profile").child(uid);
        profileNode.child("profile_url").child("large").setValue(picture);
        // Two viewer ids built from the uid each post a view and call the like endpoint for this
        // user, giving the 2 views and 2 likes the views page shows later.
        for (String other : new String[]{"viewer-a-" + uid, "viewer-b-" + uid}) {
            callServer("POST", "views/", new JSONObject().put("my_id", other).put("viewd_id", uid));
            callServer("GET", "like/" + other + "/" + uid + "/like", null);
        }
        Home home = signInToHome(uid);

        // Menu index 2 opens the own profile page; its first view is kept so the reopened page can
        // be shown to be a new one.
        View first = openPage(home, 2);
        pickImage(home, first);
        pickImage(home, first);
        // The seeded picture plus two picks gives 3.
        assertEquals("3", ((TextView) first.findViewById(R.id.tv_photos)).getText().toString());

        // Leaving for page 0 and coming back rebuilds the page, so the counts and grid below must
        // be loaded again rather than kept from the first view.
        openPage(home, 0);
        View page = openPage(home, 2);
        assertNotSame(first, page);
        RecyclerView grid = page.findViewById(R.id.recycler_view);
        // The four items are the add tile at position 0 and three photos at 1 to 3. Requiring four
        // laid-out children means filled can find each tile's holder.
        waitFor(() -> grid.getAdapter().getItemCount() == 4 && grid.getChildCount() == 4);
        assertEquals("3", ((TextView) page.findViewById(R.id.tv_photos)).getText().toString());
        ImageView cover = page.findViewById(R.id.iv_cover);
        waitFor(() -> cover.getDrawable() != null && filled(grid, 1).getDrawable() != null
                && filled(grid, 2).getDrawable() != null && filled(grid, 3).getDrawable() != null);
        Drawable largeCover = cover.getDrawable();
        // Tapping the last photo must replace the cover. Drawables are compared by identity, so
        // any new drawable passes.
        filled(grid, 3).performClick();
        waitFor(() -> cover.getDrawable() != null && cover.getDrawable() != largeCover);

        ProfileFragment profile = (ProfileFragment) pageFragment(home);
        // The views page is a child fragment of the profile. Its figures come from the two seeded
        // viewers, and nothing was blocked.
        page.findViewById(R.id.ll_views).performClick();
        View views = child(profile, ProfileViewsFragment.class).getView();
        waitFor(() -> "2".equals(((TextView) views.findViewById(R.id.tv_likes)).getText().toString()));
        assertEquals("2", ((TextView) views.findViewById(R.id.tv_views)).getText().toString());
        assertEquals("0", ((TextView) views.findViewById(R.id.tv_blocked)).getText().toString());

        page.findViewById(R.id.ll_settings).performClick();
        View settings = child(profile, ProfileSettingsFragment.class).getView();
        EditText about = settings.findViewById(R.id.et_about);
        EditText age = settings.findViewById(R.id.et_age);
        Button submit = settings.findViewById(R.id.bt_submit);
        // The form opens read-only, and the first submit click only switches it to edit mode,
        // enabling the fields without saving.
        assertFalse(about.isEnabled());
        submit.performClick();
        assertTrue(about.isEnabled() && age.isEnabled());
        // The age field is prefilled with the birth date the account was created with.
        assertEquals("5/6/1990", age.getText().toString());
        ((EditText) settings.findViewById(R.id.et_height_feet)).setText("5");
        ((EditText) settings.findViewById(R.id.et_height_inch)).setText("9");
        DatabaseReference settingsNode = profileNode.child(AppConstants.PROFILE_SETTINGS);
        // With the heights set but the about text still empty the save is refused. With about
        // filled but age cleared it is refused again, and each time the node must stay empty.
        assertNotSaved(home, submit, settingsNode);
        about.setText("Hiking and tea");
        age.setText("");
        assertNotSaved(home, submit, settingsNode);

        age.performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The settings date is written month/day/year with a one-based month. updateDate(1991, 2,
        // 4) takes a zero-based month, so index 2 shows as 3 and the field reads 3/4/1991.
        picker.updateDate(1991, 2, 4);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "3/4/1991".equals(age.getText().toString()));
        submit.performClick();
        // A good save shows the saved toast, turns the button back to Edit and disables the fields
        // again.
        waitFor(() -> home.getString(R.string.settings_saved).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(home.getString(R.string.edit), submit.getText().toString());
        assertFalse(about.isEnabled());
        assertEquals("Hiking and tea", about.getText().toString());
        // Settings are kept in an Address2: the about text in street, height feet in city, inches
        // in state and the date in zip, so the four joined give the expected line.
        Address2 stored = read(settingsNode);
        assertEquals("Hiking and tea 5 9 3/4/1991",
                stored.getStreet() + " " + stored.getCity() + " " + stored.getState() + " " + stored.getZip());

        // Back to the settings from the photos page: the saved date shows, not the sign-up one.
        page.findViewById(R.id.ll_images).performClick();
        // The settings child is looked up again after the tab switch, and its age field must read
        // the stored 3/4/1991.
        page.findViewById(R.id.ll_settings).performClick();
        View again = child(profile, ProfileSettingsFragment.class).getView();
        assertEquals("3/4/1991", ((EditText) again.findViewById(R.id.et_age)).getText().toString());

        // Saved once more, and the user leaves Home before the write's answer comes.
        again.findViewById(R.id.bt_submit).performClick();
        // The first click reopens edit mode and the second saves. The wait for a second toast,
        // after the earlier save's toast, checks that the answer still reaches the user once Home
        // is gone.
        again.findViewById(R.id.bt_submit).performClick();
        leaveHome();
        waitFor(() -> ShadowToast.shownToastCount() == 2);
    }

    @Test
    public void uploadTurnedDownAfterLeavingIsReported() throws Exception {
        String uid = createAccount("Rae", "secret1");
        // A file stands where the user's storage folder goes, so storage turns the upload down.
        File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "firebase-storage/" + uid);
        // The parent folder is made first so createNewFile can succeed. Asserting true means
        // nothing stood at that path before.
        folder.getParentFile().mkdirs();
        assertTrue(folder.createNewFile());
        Home home = signInToHome(uid);
        startPick(home, openPage(home, 2).findViewById(R.id.recycler_view));
        // Home is left right after the pick is answered, so the refusal arrives with no Home; the
        // toast text must still appear.
        leaveHome();
        waitFor(() -> "unable to upload".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Saving with a blank field stores nothing and keeps edit mode. */
    private static void assertNotSaved(Home home, Button submit, DatabaseReference node) {
        // Clicked in edit mode, a refused save keeps the button's Save label. read returns null
        // because nothing was written at the node.
        submit.performClick();
        assertEquals(home.getString(R.string.save), submit.getText().toString());
        assertNull(read(node));
    }

    private static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 4x4 ARGB bitmap encoded as PNG gives small, valid image bytes for storage and for
        // gallery picks; PNG is lossless, so the quality of 100 has no effect.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Taps the Home menu icon at index and returns the view of the page it shows. */
    private static View openPage(Home home, int index) {
        RecyclerView menu = home.findViewById(R.id.horizontal_recycler_view);
        // The holder at index must already be laid out in the horizontal menu, or
        // findViewHolderForAdapterPosition returns null and the click throws.
        menu.findViewHolderForAdapterPosition(index).itemView.findViewById(R.id.iv_icon).performClick();
        // Waits until the page fragment is resumed, visible and has a view, since the click only
        // starts the switch.
        waitFor(() -> pageFragment(home) != null && pageFragment(home).getView() != null);
        return pageFragment(home).getView();
    }

    private static Fragment pageFragment(Home home) {
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            // More than one fragment can sit in the container, so only the one that is resumed and
            // marked visible to the user counts. If none is, null tells openPage's wait to keep
            // going.
            if (f.getId() == R.id.container && f.isResumed() && f.getUserVisibleHint()) return f;
        }
        return null;
    }

    private static ImageView filled(RecyclerView grid, int position) {
        // Positions follow the adapter: position 0 is the add tile and photos start at 1.
        return grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.iv_thumbnail_filled);
    }

    private static Fragment child(ProfileFragment profile, Class<?> type) {
        // An always-true wait is passed once so waitFor's own processing runs before the fragment
        // list is read. A missing child then fails at once with AssertionError instead of being
        // polled for.
        waitFor(() -> true);
        for (Fragment f : profile.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f;
        }
        throw new AssertionError(type + " not shown");
    }

    /** Picks a picture through the add tile and waits for its upload to join the grid. */
    private static void pickImage(Home home, View page) throws Exception {
        RecyclerView grid = page.findViewById(R.id.recycler_view);
        // The count before the pick lets the wait tell the upload has joined the grid when exactly
        // one more item shows.
        int before = grid.getAdapter().getItemCount();
        startPick(home, grid);
        waitFor(() -> grid.getAdapter().getItemCount() == before + 1);
    }

    /** The add tile starts the gallery pick; the gallery answers with a PNG file. */
    private static void startPick(Home home, RecyclerView grid) throws Exception {
        // Position 0 holds the empty add tile. Its click must start an ACTION_PICK activity for
        // result, which the shadow hands back here.
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_thumbnail_empty).performClick();
        Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The file is named after the current item count, so successive picks in one test write to
        // different files.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pick" + grid.getAdapter().getItemCount() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(png());
        }
        // Answering with RESULT_OK and a file URI delivers the result to Home as if the gallery
        // had returned this file.
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private static Address2 read(DatabaseReference node) {
        // One-element arrays hold the result and a done flag, since the anonymous listener can
        // only capture effectively final variables.
        Address2[] found = new Address2[1];
        boolean[] done = {false};
        node.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // getValue yields null when nothing is stored at the node, which is what
                // assertNotSaved checks for.
                found[0] = snapshot.getValue(Address2.class);
                done[0] = true;
            }

            // A cancelled read leaves done false, so the wait below cannot end through this path.
            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        waitFor(() -> done[0]);
        return found[0];
    }
}
