package chat.aman.socialchatapp.model;

import com.google.firebase.database.IgnoreExtraProperties;
import com.google.firebase.database.PropertyName;

import java.io.Serializable;

@IgnoreExtraProperties
public class RoomCollection implements Serializable{
    /**
     * Rooms missing from the record stay null. Stored as the large, normal and small pictures.
     */
    private ChatRoom primary,secondary,archived;

    @PropertyName("large")
    public ChatRoom getPrimary() {
        return primary;
    }

    @PropertyName("large")
    public void setPrimary(ChatRoom primary) {
        this.primary = primary;
    }

    @PropertyName("normal")
    public ChatRoom getSecondary() {
        return secondary;
    }

    @PropertyName("normal")
    public void setSecondary(ChatRoom secondary) {
        this.secondary = secondary;
    }

    @PropertyName("small")
    public ChatRoom getArchived() {
        return archived;
    }

    @PropertyName("small")
    public void setArchived(ChatRoom archived) {
        this.archived = archived;
    }
}
