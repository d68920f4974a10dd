/*
 * Reads user data from Firebase with single-value listeners and passes results back through
 * callbacks. findUserByEmail is static and takes its own reference. The instance methods need the
 * two-argument constructor, since they read from profileDatabase and loadOwnProfile also reads
 * under userId. loadOwnProfile keeps its result in cachedProfile, so once a read returns a value,
 * later calls answer at once without touching the database.
 */
package chat.aman.socialchatapp.Common;

import chat.aman.socialchatapp.app.AppConstants;
import chat.aman.socialchatapp.model.Address2;
import chat.aman.socialchatapp.model.ItemList;
import chat.aman.socialchatapp.model.UserProfile;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

public class UserProfileLoader {
    private String userId = null;
    public ItemList cachedProfile;
    private DatabaseReference profileDatabase = null;
    private Callbacks.OnObjectFoundListener profileCallback;

    public UserProfileLoader(){

    }

    public UserProfileLoader(String userId, DatabaseReference profileDatabase){
        this.userId = userId;
        this.profileDatabase = profileDatabase;
    }

    public static void findUserByEmail(String searchString, DatabaseReference usersDbRef, final Callbacks.UserResultCallback callback) {
        // Queries the email child of every Profile entry for an exact match with the search
        // string.
        usersDbRef.child("Profile").orderByChild("email").equalTo(searchString).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                boolean found = false;

                for (DataSnapshot child: dataSnapshot.getChildren()){
                    UserProfile profile = child.getValue(UserProfile.class);
                    // Only level-1 profiles count, and the callback fires once per such match, so
                    // two matches give two true results.
                    if (profile != null && profile.getLevel() == 1){
                        found = true;
                        callback.onUserResult(true, profile);
                    }
                }
                // A single false follows when nothing qualified, including when the query returns
                // no children.
                if (!found){
                    callback.onUserResult(false, null);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                callback.onUserResult(false, null);
            }
        });
    }

    public void loadUserById(String id, final Callbacks.OnObjectFoundListener callback){
        profileDatabase.child("Profile").child(id).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Null when no profile is stored under the id.
                UserProfile profile = dataSnapshot.getValue(UserProfile.class);
                callback.onObjectFound(profile);
            }

            // A cancelled read never calls the callback.
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    public void loadOwnProfile(final Callbacks.OnObjectFoundListener callback){
        profileCallback = callback;
        // A cached value is delivered synchronously, before this method returns.
        if (cachedProfile != null){
            callback.onObjectFound(cachedProfile);
            return;
        }
        profileDatabase.child(AppUtils.profileHistoryKey).child(userId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A missing node caches null, so the next call reads the database again.
                cachedProfile = dataSnapshot.getValue(ItemList.class);
                callback.onObjectFound(cachedProfile);

            }

            // A cancelled read never calls the callback and leaves the cache unchanged.
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    public void loadProfileByKey(final Callbacks.OnObjectFoundListener callback, String userProfileId){
        profileCallback = callback;
        DatabaseReference mDatabase = profileDatabase.child("Profile").child(userProfileId);
        // Reads the PROFILE_SETTINGS child of the profile and maps it to Address2.
        mDatabase.child(AppConstants.PROFILE_SETTINGS).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                callback.onObjectFound(dataSnapshot.getValue(Address2.class));
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A cancelled read also delivers null, so callers cannot tell it apart from a
                // missing node.
                callback.onObjectFound(null);
            }
        });
    }
}
