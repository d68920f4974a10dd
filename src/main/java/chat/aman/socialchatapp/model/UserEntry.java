/*
 * Pairs a UserProfile with a string key and a long timestamp. Key and timestamp are set-only, so
 * only the profile can be read back.
 */
package chat.aman.socialchatapp.model;

import com.google.firebase.database.IgnoreExtraProperties;

@IgnoreExtraProperties
public class UserEntry {
    private UserProfile user;
    private String key;
    private long timestamp;

    public UserProfile getUser() {
        return user;
    }



    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setUser(UserProfile user) {
        this.user = user;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
