/*
 * Carries a friend request between two users: the sender and receiver ids, a status, the sender's
 * FCM token, a message, a timestamp and an attached UserProfile. Under Gson, the four annotated
 * fields map to snake_case JSON keys. Firebase maps by bean property names and ignores extra
 * children.
 */
package chat.aman.socialchatapp.model;

import com.google.firebase.database.IgnoreExtraProperties;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

@IgnoreExtraProperties
public class FriendRequest implements Serializable{
    @Expose
    @SerializedName("requested_by_fcm")
    private String requestedByFcm;
    @Expose
    @SerializedName("status")
    private String status;
    @Expose
    @SerializedName("request_by_id")
    private String requestById;
    @Expose
    @SerializedName("request_to_id")
    private String requestToId;
    /**
     * message, timestamp and requestedByFcm have setters but no getters.
     */
    private String message;
    /**
     * Kept as a string, so no parsing or format check happens here.
     */
    private String timestamp;

    /**
     * Not annotated, so an expose-only Gson skips it; callers attach the profile with setUser.
     */
    private UserProfile user;

    public String getRequestById() {
        return requestById;
    }

    public void setUser(UserProfile user) {
        this.user = user;
    }

    public void setRequestById(String requestById) {
        this.requestById = requestById;
    }

    public String getRequestToId() {
        return requestToId;
    }

    public void setRequestedByFcm(String requestedByFcm) {
        this.requestedByFcm = requestedByFcm;
    }

    public String getStatus() {
        return status;
    }

    public void setRequestToId(String requestToId) {
        this.requestToId = requestToId;
    }

    public UserProfile getUser() {
        return user;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
}
