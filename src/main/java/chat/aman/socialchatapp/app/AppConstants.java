/*
 * Fixed values that several screens share: Intent action strings, option, photo size and role
 * codes, database child names and keys, and the server's status key and success code. None of them
 * holds state or does any work. ItemKind pairs a name with the int that SettingItem stores as its
 * kind.
 */
package chat.aman.socialchatapp.app;

/**
 * Constants shared across screens: broadcast actions, database child names, server keys and codes.
 */
public class AppConstants {

    public static final String ACTION_LOGOUT = "chat.aman.socialchatapp.ACTION_LOGOUT";
    public static final String KEY_LAT_LONG = "chat.aman.socialchatapp.KEY_LAT_LONG";
    /**
     * Intent actions; ChatsTest sends MESSAGE_SEEN through LocalBroadcastManager with the seen
     * message's id as an extra, and the chat's row for that id then shows the eye icon.
     */
    public static final String MESSAGE_DELIVERED = "chat.aman.socialchatapp.MESSAGE_DELIVERED";
    public static final String MESSAGE_SEEN = "chat.aman.socialchatapp.MESSAGE_SEEN";

    public static final int OPTION_CHAT_LOADED = 1;
    public static final int OPTION_MESSAGE_SEEN = 2;

    public static final int PHOTO_SIZE_LARGE = 1;
    public static final int PHOTO_SIZE_NORMAL = 2;
    public static final int PHOTO_SIZE_SMALL = 3;

    public static final int ROLE_SENDER = 1;
    public static final int ROLE_RECEIVER = 2;

    public static final String EMAIL_KEY = "Emails";
    public static final String PROFILE_SETTINGS = "Settings";
    public static final String UPLOADED_STATUS = "uploaded";
    public static final String SIZE_LARGE_NAME = "large";
    public static final String SIZE_SMALL_NAME = "small";
    public static final String URL_KEY = "url";
    public static final String FILTER_BOTH = "both";

    public static final String STATUS_CODE_KEY = "statusCode";
    /**
     * The HTTP OK code, compared against the value read under STATUS_CODE_KEY.
     */
    public static final int STATUS_SUCCESS = 200;
    public static final String MAPS_API_KEY = "";

    /**
     * Wraps an int so the value can be stored in places that hold plain ints, such as
     * SettingItem's kind.
     */
    public enum ItemKind {
        MESSAGE_SEND_BY(1);

        public final int value;

        ItemKind(int value) {
            this.value = value;
        }
    }
}
