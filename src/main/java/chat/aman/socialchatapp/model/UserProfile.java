/*
 * Represents a user's profile: an id, first, last and display names, email, city and address
 * strings, country, level, friend count, points, rating, bio, a login flag, nested ProfileDetails,
 * the last MessageInfo and a RoomCollection of groups. Firebase and Gson both map it. id,
 * firstName, email and name are public fields, reachable directly as well as through accessors.
 * country has a getter but no setter.
 */
package chat.aman.socialchatapp.model;

import com.google.firebase.database.IgnoreExtraProperties;
import com.google.firebase.database.PropertyName;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Used with both Firebase and Gson. The SerializedName keys apply only to Gson JSON; Firebase uses
 * the bean property names, or the PropertyName given where the profile's node names a child
 * differently.
 */
@IgnoreExtraProperties
public class UserProfile implements Serializable{
    /**
     * id is a public field and also has a getter and setter, so callers can use either way to
     * reach the same value.
     */
    @SerializedName("id")
    public String id;

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    @SerializedName("first_name")
    public String firstName;

    @SerializedName("last_name")
    private String lastName;
    @SerializedName("email")
    public String email;
    @SerializedName("name")
    public String name;

    /** Gson reads the Facebook /me "birthday" into city and "gender" into address. */
    @SerializedName("birthday")
    private String city;
    @SerializedName("gender")
    private String address;
    private String country;
    private int level;
    private int friendCount;
    @Expose
    private ProfileDetails profileDetails;
    /**
     * Gson reads and writes this as "Fcm_token", Firebase as "fcm_token".
     */
    @Expose
    @SerializedName("Fcm_token")
    private String fcmToken;
    private String bio;
    /**
     * rating and points are plain primitives and read as 0 when never set.
     */
    private float rating;
    private int points;
    private MessageInfo lastMessage;
    private RoomCollection groups;
    /**
     * Treated as an int, not a boolean; 0 until set. Firebase stores it under "is_login" through
     * the annotated accessors below.
     */
    private int isLogin;

    public void setRating(float rating) {
        this.rating = rating;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    public void setLastMessage(MessageInfo lastMessage) {
        this.lastMessage = lastMessage;
    }

    /**
     * The getter and setter both carry "profile_url", so Firebase reads and writes the groups
     * RoomCollection under that child name rather than "groups".
     */
    @PropertyName("profile_url")
    public void setGroups(RoomCollection groups) {
        this.groups = groups;
    }

    /**
     * The setter carries the same name as getFcmToken, so Firebase uses one child name for both
     * reading and writing.
     */
    @PropertyName("fcm_token")
    public void setFcmToken(String fcmToken) {
        this.fcmToken = fcmToken;
    }

    public void setFriendCount(int friendCount) {
        this.friendCount = friendCount;
    }
    public String getEmail() {
        return email;
    }


    public String getName() {
        return name;
    }
    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }

    @PropertyName("fcm_token")
    public String getFcmToken() {
        return fcmToken;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public int getPoints() {
        return points;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public float getRating() {
        return rating;
    }

    public int getFriendCount() {
        return friendCount;
    }

    /**
     * The "Address" child holds this nested ProfileDetails object; the separate address string
     * keeps its bean name, "address".
     */
    @PropertyName("Address")
    public ProfileDetails getProfileDetails() {
        return profileDetails;
    }

    @PropertyName("Address")
    public void setProfileDetails(ProfileDetails profileDetails) {
        this.profileDetails = profileDetails;
    }

    @PropertyName("is_login")
    public int getIsLogin() {
        return isLogin;
    }

    @PropertyName("is_login")
    public void setIsLogin(int isLogin) {
        this.isLogin = isLogin;
    }

    public String getBio() {
        return bio;
    }

    public String getAddress() {
        return address;
    }

    public String getCity() {
        return city;
    }

    public int getLevel() {
        return level;
    }

    /**
     * Nothing in this class assigns country, so it is null on objects built through these methods.
     */
    public String getCountry() {
        return country;
    }

    public MessageInfo getLastMessage() {
        return lastMessage;
    }

    @PropertyName("profile_url")
    public RoomCollection getGroups() {
        return groups;
    }
}
