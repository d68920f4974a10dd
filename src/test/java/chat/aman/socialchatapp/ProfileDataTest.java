/*
 * Checks profile loading against the database. A profile and its large picture stored under
 * Profile/u1 must be found by email through UserProfileLoader, with the picture in its groups. A
 * live listener on the active-status child must report first the absent value and then a later
 * write.
 */
package chat.aman.socialchatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import chat.aman.socialchatapp.Common.AppUtils;
import chat.aman.socialchatapp.Common.UserProfileLoader;
import chat.aman.socialchatapp.model.ChatRoom;
import chat.aman.socialchatapp.model.UserProfile;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The profile data the login and the screens rest on, through the database stand-in. */
public class ProfileDataTest extends AppTestBase {

    @Test
    public void storedProfileIsFoundByEmailWithItsPicturesAndLiveState() {
        DatabaseReference root = FirebaseDatabase.getInstance().getReference();
        UserProfile stored = new UserProfile();
        stored.setId("u1");
        stored.setEmail("ann@example.com");
        stored.setLevel(1);
        root.child("Profile").child("u1").setValue(stored);
        ChatRoom large = new ChatRoom();
        large.setUrl("file:///large.jpeg");
        // The picture is written as a separate child under profileUrlKey after the profile itself,
        // so the found profile's groups must be read from that child.
        root.child("Profile").child("u1").child(AppUtils.profileUrlKey).child("large").setValue(large);

        List<UserProfile> found = new ArrayList<>();
        UserProfileLoader.findUserByEmail("ann@example.com", root, (result, profile) -> found.add(profile));
        final List<Boolean> online = new ArrayList<>();
        root.child("Profile").child("u1").child(AppUtils.activeStatus).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                online.add(snapshot.getValue(Boolean.class));
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // Both first callbacks are awaited before writing, so online's first entry is the state
        // before any write and its second is the true set just after.
        waitFor(() -> found.size() == 1 && online.size() == 1);
        root.child("Profile").child("u1").child(AppUtils.activeStatus).setValue(true);
        waitFor(() -> online.size() == 2);

        assertEquals("u1", found.get(0).getId());
        assertEquals("file:///large.jpeg", found.get(0).getGroups().getLarge().getUrl());
        // Nothing was ever stored at the active-status child, so the first snapshot converts to
        // null.
        assertEquals(null, online.get(0));
        assertTrue(online.get(1));
    }
}
