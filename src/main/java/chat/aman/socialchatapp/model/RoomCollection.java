package chat.aman.socialchatapp.model;

import com.google.firebase.database.IgnoreExtraProperties;

import java.io.Serializable;

@IgnoreExtraProperties
public class RoomCollection implements Serializable{
    /**
     * Rooms missing from the record stay null. Only primary has a setter; secondary and archived
     * are read-only here.
     */
    private ChatRoom primary,secondary,archived;

    public ChatRoom getPrimary() {
        return primary;
    }

    public void setPrimary(ChatRoom primary) {
        this.primary = primary;
    }

    public ChatRoom getSecondary() {
        return secondary;
    }

    public ChatRoom getArchived() {
        return archived;
    }
}
