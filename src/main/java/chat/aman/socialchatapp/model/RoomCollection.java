package chat.aman.socialchatapp.model;

import com.google.firebase.database.IgnoreExtraProperties;

import java.io.Serializable;

@IgnoreExtraProperties
public class RoomCollection implements Serializable{
    /**
     * Rooms missing from the record stay null. They hold the large, normal and small pictures.
     */
    private ChatRoom large,normal,small;

    public ChatRoom getLarge() {
        return large;
    }

    public void setLarge(ChatRoom large) {
        this.large = large;
    }

    public ChatRoom getNormal() {
        return normal;
    }

    public void setNormal(ChatRoom normal) {
        this.normal = normal;
    }

    public ChatRoom getSmall() {
        return small;
    }

    public void setSmall(ChatRoom small) {
        this.small = small;
    }
}
