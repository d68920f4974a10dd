/*
 * Every server address is one constant string built by appending a path to BASE_URL. The strings
 * are fixed when the class is first loaded, so the "api.base.url" property must be set before any
 * of them is first read. AppTestBase sets it in a static block for that reason.
 */
package chat.aman.socialchatapp.app;

/** Server addresses, all under BASE_URL, which the system property "api.base.url" sets. */
public class ApiEndpoints {

    /**
     * Falls back to a local port when the property is unset; the value must end in "/" because
     * each path below is appended with no separator.
     */
    public static final String BASE_URL = System.getProperty("api.base.url", "http://localhost:8080/");

    public static final String CREATE_USER_URL = BASE_URL + "users";
    /**
     * Same path as the create address plus a slash; serverUser in the tests queries it as
     * "users/<text>/nobody".
     */
    public static final String USERS_URL = BASE_URL + "users/";
    public static final String SEARCH_URL = BASE_URL + "nearby";
    public static final String LOCATION_URL = BASE_URL + "location/";
    public static final String NOTIFICATIONS_URL = BASE_URL + "request-count";
    public static final String FRIEND_REQUEST_URL = BASE_URL + "requests";
    public static final String ADD_FRIEND_URL = BASE_URL + "requests/accept";
    public static final String REJECT_REQUEST_URL = BASE_URL + "requests/reject";
    public static final String SEND_REQUEST_URL = BASE_URL + "requests/";
    public static final String SEND_VIEWS_URL = BASE_URL + "views/";
    public static final String FRIEND_LIST_URL = BASE_URL + "friends";
    public static final String REMOVE_FRIEND_URL = BASE_URL + "unfriend";
    public static final String BLOCK_URL = BASE_URL + "block/";
    public static final String UNBLOCK_URL = BASE_URL + "unblock/";
    public static final String LIKE_URL = BASE_URL + "like/";
    public static final String BLOCKED_URL = BASE_URL + "stats/";
    /**
     * The relay address; ChatsTest's push helper posts a JSON body with "to" and "data" here.
     */
    public static final String FCM_SEND_URL = BASE_URL + "fcm/send";
    public static final String SEND_MESSAGE_URL = BASE_URL + "send_message";
}
