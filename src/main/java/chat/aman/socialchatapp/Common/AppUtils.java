/*
 * Static helpers that the whole app shares: string keys and integer codes that screens, adapters
 * and Firebase paths agree on, connectivity and device checks, small string and unit helpers, a
 * confirm dialog, a permission prompt, profile image loading and two network sends. Both sends
 * build the same JSON body with buildNotification, queue it on the application's Volley queue, and
 * report through IntObjectCallback. sendMessage calls back on both success and error, while
 * sendPushNotification calls back only on success. checkLoginStatus reads one Firebase node once
 * and answers through BooleanMessageCallback. Every field is public, static and non-final, so a
 * value set anywhere is seen everywhere.
 */
package chat.aman.socialchatapp.Common;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;

import chat.aman.socialchatapp.app.ApiEndpoints;
import chat.aman.socialchatapp.app.AppConstants;
import chat.aman.socialchatapp.app.MyApplication;
import chat.aman.socialchatapp.model.CardContent;
import chat.aman.socialchatapp.model.ChatRoom;
import chat.aman.socialchatapp.model.KeyValuePair;
import chat.aman.socialchatapp.model.MessageInfo;
import chat.aman.socialchatapp.model.UserProfile;
import chat.aman.socialchatapp.profile2.ProfileImageFragment;
import chat.aman.superstud.R;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * app utilities and functions class
 */

public class AppUtils {
    /**
     * One process-wide slot for a ProfileImageFragment; nothing in this class sets or clears it.
     */
    public static ProfileImageFragment profileCache;

    /**
     * Keys used as Firebase child names and map or argument keys; loginStatusKey and
     * profileHistoryKey, for example, are path segments read by checkLoginStatus and
     * UserProfileLoader.loadOwnProfile. Their spelling must match the data already stored.
     */
    public static String chatKey = "chat_key";
    public static String friendRequestKey = "Friend_Request";
    public static String pendingStatus = "Pending";
    public static String friendListKey = "Friend_List";
    public static String acceptedStatus = "Accepted";

    public static String notificationImageKey = "notification_image";
    public static String isLoginKey = "is_login";
    public static String loginStatusKey = "login_status";
    public static String deviceStatusKey = "device_status";
    public static String activeStatus = "Active";
    public static String lastSeenKey = "last_seen";
    public static String userArgumentKey = "user";
    public static String dateKey = "date";
    public static String addressKey = "Address";
    public static String cityKey = "City";
    public static String typingStatus = "Typing";
    public static String chatsKey = "Chats";
    public static String notTypingStatus = "NotTyping";
    public static String messageIdKey = "message_id";
    public static String statusKey = "status";
    public static String messageSeenKey = "message_seen";
    public static String profileImagesKey = "prfile_images";
    public static String profileUrlKey = "profile_url";
    public static String urlKey = "url";
    public static String failureStatus = "failure";
    public static String fcmTokenKey = "fcm_token";
    /**
     * Copied from ApiEndpoints when the class loads; sendMessage reads this field on every call,
     * so reassigning it changes where messages go.
     */
    public static String sendMessageUrl = ApiEndpoints.SEND_MESSAGE_URL;
    public static String titleKey = "title";
    public static String messageKey = "message";
    public static String pushTypeKey = "push_type";
    public static String profileHistoryKey = "Profile_History";
    public static String deviceIdKey = "device_id";
    public static String userNameKey = "user_name";
    public static String userTokenKey = "user_token";
    public static String settingsPolicyKey = "settings_policy";
    public static String viewsIdKey = "views_id";
    public static String likeByKey = "like_by";
    public static String blockIdsKey = "block_ids";
    public static String blockByIdsKey = "block_by_ids";
    public static String chatToKey = "chat_to";
    public static String geoFireName = "GeoFire";
    public static String systemSenderId = "system";
    public static String defaultReceiverId = "none";
    public static String pushSenderId = "push";
    /**
     * Shared list, created lazily by getUserList and handed to every caller as the same instance.
     */
    public static List<UserProfile> userList;

    public static int viewsRequestCode = 69;

    /**
     * Codes returned by getConnectionType; connectionNone has no initializer and so holds 0.
     */
    public static int connectionNone;
    public static int connectionWifi = 1;
    public static int connectionMobile = 2;
    public static int wifiType = 1;
    /**
     * Fields without an initializer hold 0, and many codes in this block share a value (1, 2 and 3
     * recur), so a receiver cannot tell them apart by value alone.
     */
    public static int requestCodeW;
    public static int requestCodeS = 1;
    public static int requestCodeD = 3;
    public static int requestCodeO = 25;
    public static int requestCodeZ = 31;
    public static int requestCodeR = 2;
    public static int requestCodeV = 1;
    public static int requestCodeP = 11;
    public static int requestCodeN = 10;
    public static int requestCodeH = 6;
    public static int requestCodeI = 7;
    public static int requestCodeE = 5;
    public static int requestCodeB= 1;
    public static int requestCodeAd= 7;
    public static int requestCodeU= 2;
    public static int requestCodeLower;
    public static int requestCodeAf= 1;
    public static int requestCodeO2= 1;
    public static int requestCodeP2= 2;
    public static int requestCodeQ= 3;
    /**
     * Result code for IntObjectCallback; the failure value is resultFailure, 0.
     */
    public static int resultSuccess= 1;
    public static int requestCodeS2;
    public static int requestCodeV2= 1;
    public static int requestCodeW2= 2;
    public static int requestCodeLowerC= 2;
    public static int requestCodeM= 2;
    public static int requestCodeY= 5;
    public static int requestCodeAh= 1;
    public static int requestCodeAr= 3;
    public static int requestCodeC= 2;

    /**
     * Home's menu items; the search item is 1. The chat and pending items show a count.
     */
    public static int requestCodeChat = 2;
    public static int requestCodeProfile = 3;
    public static int requestCodeFriends = 4;
    public static int requestCodePending = 5;
    public static int requestCodeLogout = 6;

    /**
     * Values of Profile/<id>/is_login.
     */
    public static int loggedInValue = 1;
    public static int loggedOutValue = 0;

    /**
     * Push "Type" values, one per kind of payload; 92 logs the receiving device out. typeDelivered
     * and seenStatus are also the delivery status stored with a message, and a received message
     * stays unread while its status is typeDelivered.
     */
    public static int typeChatMessage = 1;
    public static int typeDelivered = 2;
    public static int seenStatus = 3;
    public static int friendRequestCode = 4;
    public static int typeFriendResponse = 5;
    public static int messageTypeHideLeft = 9;
    public static int notificationMessageType = 10;
    public static int sentStatus = 6;
    public static int serverAcceptedStatus = 7;
    public static int statusRetry = 8;

    /**
     * Send state of a stored message: pending until the relay has taken it.
     */
    public static int pendingState = 1;
    public static int syncedState = 2;
    public static int statusFailed = 3;

    /**
     * Login type (profile level) of the users that messages reach by push.
     */
    public static int pushLoginType = 1;

    /**
     * Result given by sendMessage when the request fails; success is resultSuccess.
     */
    public static int resultFailure = 0;

    /**
     * Action codes that the adapters report to their fragments. acceptRequestCode is also the
     * friend request answer carried in the push.
     */
    public static int acceptRequestCode = 1;
    public static int rejectRequestCode = 2;
    public static int viewProfileCode = 3;
    public static int actionCardClick = 1;
    public static int actionMessage = 2;
    public static int actionOpenProfile = 3;
    public static int actionUnfriend = 4;
    public static int actionOpenChat = 1;
    public static int actionChatLongPress = 2;

    /**
     * Wi-Fi maps to connectionWifi and mobile data to connectionMobile; no active network, a
     * network that is not connected, or any other type, such as Ethernet, stays at connectionNone.
     */
    public static int getConnectionType(Context context) {
        int result = connectionNone; // Returns connection type. 0: none; 1: wifi; 2: mobile data
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork =  cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                result = connectionWifi;
            } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                result = connectionMobile;
            }
        }
        return result;
    }

    /**
     * The empty string means "connected"; NetworkChangeReceiver tests for exactly that emptiness
     * before it uploads pending chats.
     */
    public static String getConnectionMessage(Context context){
        int conn = getConnectionType(context);
        if (conn == connectionWifi || conn == connectionMobile){
            return "";
        } else if (conn == connectionNone){
            return "Not connected to Internet";
        }
        // Reached only if the connection fields were reassigned so that none of the comparisons
        // above match.
        return "";
    }

    public static String getDeviceId(Activity activity) {
        TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // Returns null instead of calling getDeviceId when READ_PHONE_STATE has not been granted.
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED){
            return null;
        }
        return telephonyManager.getDeviceId();
    }

    /**
     * Capitalizes each run of letters and lowercases the rest; characters that are not letters
     * split the runs and stay as they are. Example: "hELLO o'neil 42x" becomes "Hello O'Neil 42X".
     * A null input gives null.
     */
    public static String capitalizeWords(String str){
        if(str == null) return null;
        StringBuffer result = new StringBuffer();
        // The replacements contain only letters, so appendReplacement never sees a $ or \ that it
        // would read as a group reference.
        Matcher matcher = Pattern.compile("([a-z])([a-z]*)", Pattern.CASE_INSENSITIVE).matcher(str);
        while (matcher.find()){
            matcher.appendReplacement(result, matcher.group(1).toUpperCase() + matcher.group(2).toLowerCase());
        }
        return matcher.appendTail(result).toString();
    }

    /**
     * Joins the two strings with the lexically smaller one first, so the same pair gives the same
     * result in either order: ("b","a") and ("a","b") both give "ab". Equal strings give
     * str1+str2. Both arguments must be non-null.
     */
    public static String concatSorted(String str1, String str2){
        if (str2.compareTo(str1) < 0){
            return str2 + str1;
        } else{
            return str1 + str2;
        }
    }

    public static List<UserProfile> getUserList(){
        if (userList == null){
            userList = new ArrayList<>();
        }
        return userList;
    }

    /**
     * Shows a dialog with no title bar from the modify_amountdetails_popup layout, which must
     * contain the ok and cancel buttons.
     */
    public static void showConfirmDialog(Activity activity, final Callbacks.BooleanCallback callback) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.modify_amountdetails_popup);
        Button ok = dialog.findViewById(R.id.ok);
        Button cancel = dialog.findViewById(R.id.cancel);

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback only ever receives true; cancelling just closes the dialog and
                // never calls it.
                callback.onResult(true);
                dialog.dismiss();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Asks for storage read, storage write and camera together through Dexter; the callback runs
     * only when all three are granted, and any denial ends silently.
     */
    public static void requestStoragePermissions(final Activity activity, final Callbacks.VoidCallback callback) {
        Dexter.withActivity(activity)
                .withPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA)
                .withListener(new MultiplePermissionsListener() {
                    @Override public void onPermissionsChecked(MultiplePermissionsReport report) {
                        // check if all permissions are granted
                        if (report.areAllPermissionsGranted()) {
                            callback.onDone();
                        }

                        report.isAnyPermissionPermanentlyDenied();
                    }

                    @Override public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions,
                                                                   PermissionToken token) {
                        // Goes on with the system request straight away instead of showing a
                        // rationale first.
                        token.continuePermissionRequest();
                    }
                }).
                onSameThread().
                check();

    }

    /**
     * Posts an FCM message addressed to the receiver id, with the sender id in the data subtitle.
     * The callback gets resultSuccess only when the response's success count is above 0. Failures
     * are only logged.
     */
    public static void sendPushNotification(MessageInfo messageInfo, final Callbacks.IntObjectCallback callback){
        // Built outside the try, so any exception thrown while building the body reaches the
        // caller and is not caught below.
        final JSONObject notification = buildNotification(messageInfo);
        try{
            JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                    ApiEndpoints.FCM_SEND_URL, notification,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                // A response with no "success" field throws here; the exception is
                                // printed and no callback is made.
                                int success = response.getInt("success");
                                // A response with a success count of 0 is only logged, so the
                                // caller gets no callback at all.
                                if (success > 0){
                                    callback.onObjectResult(resultSuccess, response);
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                            Log.d("TAG", response.toString());
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network and parse errors end here, logged only; the callback is never told.
                    Log.e("TAG", error.getMessage(), error);
                }
            }) {

                @Override
                protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                    try {
                        // Decodes the raw body as UTF-8 and parses it into a JSONObject; a bad
                        // encoding or malformed JSON becomes a ParseError, which goes to the error
                        // listener above.
                        String jsonString = new String(response.data,
                                "UTF-8");
                        // Copies the lower-case content-type header under the capitalized key as
                        // well, before the cache headers are parsed from the same map.
                        response.headers.put("Content-Type", response.headers.get("content-type"));

                        // parseCacheHeaders derives the cache entry from the response headers, so
                        // the response can be cached by the queue.
                        return Response.success(new JSONObject(jsonString),
                                HttpHeaderParser.parseCacheHeaders(response));
                    } catch (UnsupportedEncodingException e) {
                        return Response.error(new ParseError(e));
                    }catch (JSONException je){
                        return Response.error(new ParseError(je));
                    }
                }

                /**
                 * Passing some request headers * */
                @Override
                public Map<String, String> getHeaders() {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    // The body is sent as JSON, and the Authorization header carries the constant
                    // with a " key=" prefix.
                    headers.put("Content-Type", "application/json");
                    headers.put("Authorization", " key=" + AppConstants.MAPS_API_KEY);
                    return headers;
                }

            };
            // Queued asynchronously; the method returns before any response arrives.
            MyApplication.getInstance().addToRequestQueue(jsonObjReq);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The body both senders post: the receiver's token as "to", and the payload in the data
     * subtitle.
     */
    private static JSONObject buildNotification(MessageInfo messageInfo) {
        // Title, description and footer are fixed to "none", so only the subtitle, the sender id,
        // carries data.
        CardContent content = new CardContent();
        content.setTitle("none");
        content.setSubtitle(messageInfo.getSenderId());
        content.setDescription("none");
        content.setFooter("none");
        // Serialising with Gson and parsing the result back into a JSONObject nests the payload as
        // a JSON object under "data", not as a quoted string.
        String jsonNotification = new Gson().toJson(content);
        JSONObject notification = new JSONObject();
        try {
            notification.put("to", messageInfo.getReceiverId());
            notification.put("data", new JSONObject(jsonNotification));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return notification;
    }

    /**
     * Posts the message to the relay at sendMessageUrl. The callback gets resultSuccess with the
     * relay's response, whose "failure" count tells whether it went out, or resultFailure with the
     * error when the request fails.
     */
    public static void sendMessage(MessageInfo messageInfo, final Callbacks.IntObjectCallback callback) {
        // Unlike sendPushNotification, there is no custom parsing or headers here: Volley's
        // default JSON request handling applies, and every outcome reaches the callback.
        MyApplication.getInstance().addToRequestQueue(new JsonObjectRequest(Request.Method.POST,
                sendMessageUrl, buildNotification(messageInfo), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                callback.onObjectResult(resultSuccess, response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onObjectResult(resultFailure, error);
            }
        }));
    }

    public static void loadProfileImage(UserProfile profile, ImageView imageView, Context context, int imageSize){
        String url = null;
        // Level-1 profiles take their picture from the profile's groups entry; all other profiles
        // get a picture URL built from their id.
        if (profile.getLevel() == 1){
            ChatRoom pictures;
            // Set first and kept only when imageSize matches none of the three size constants, in
            // which case getCountry's value is handed to Glide as the URL.
            url = profile.getCountry();
            if (imageSize == AppConstants.PHOTO_SIZE_LARGE){
                // Each size constant picks one of the group's three entries, and its getUrl
                // becomes the image source.
                pictures = profile.getGroups().getSmall();
                url = pictures.getUrl();
            } else if (imageSize == AppConstants.PHOTO_SIZE_NORMAL){
                pictures = profile.getGroups().getNormal();
                url = pictures.getUrl();
            } else if (imageSize == AppConstants.PHOTO_SIZE_SMALL){
                pictures = profile.getGroups().getLarge();
                url = pictures.getUrl();
            }
            com.bumptech.glide.Glide.with(context).load(url).into(imageView);
        } else {
            // Starts from the Graph profile path for the id; a matching size appends a picture
            // query with small, normal or large, and an unmatched size loads the bare profile
            // path.
            url = "http://graph.facebook.com/" + profile.getId();
            if (imageSize == AppConstants.PHOTO_SIZE_LARGE){
                url += "/picture?type=small";
            } else if (imageSize == AppConstants.PHOTO_SIZE_NORMAL){
                url += "/picture?type=normal";
            } else if (imageSize == AppConstants.PHOTO_SIZE_SMALL){
                url += "/picture?type=large";
            }

            com.bumptech.glide.Glide.with(context).load(url).into(imageView);
        }
    }

    /**
     * Reads the KeyValuePair at login_status/<loginToken> once and compares its key with
     * keyValue's key, ignoring case.
     */
    public static void checkLoginStatus(DatabaseReference profileDatabase, String loginToken, final KeyValuePair keyValue, final Callbacks.BooleanMessageCallback callback){
        // With no token there is nothing to read, and the callback is never called, so callers
        // must not wait on it in that case.
        if (loginToken == null){
            return;
        }
        profileDatabase.child(AppUtils.loginStatusKey).child(loginToken).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                KeyValuePair current = dataSnapshot.getValue(KeyValuePair.class);
                // False when nothing is stored, the stored key is null, or the keys match. Stored
                // "abc" against "ABC" gives false, while stored "xyz" gives true.
                if (current == null || current.getKey() == null || current.getKey().equalsIgnoreCase(keyValue.getKey())){
                    callback.onResult(false, null);
                } else {
                    callback.onResult(true, null);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A cancelled read reports false, the same answer as a match.
                callback.onResult(false, null);
            }
        });
    }


    /**
     * Converts using the display density and rounds to the nearest pixel: at density 2.0, 8 dp
     * gives 16 px; at 1.5, 5 dp gives 7.5 and rounds to 8.
     */
    public static int dpToPx(int dp, Activity activity) {
        Resources r = activity.getResources();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
    }

    /**
     * Fragment arguments that carry the shown user, so a fragment the system rebuilds with its
     * empty constructor reads the user back in onCreate.
     */
    public static Bundle userArguments(UserProfile user) {
        Bundle arguments = new Bundle();
        // Stored with putSerializable, so UserProfile must be Serializable and the fragment reads
        // it back from the same key, userArgumentKey.
        arguments.putSerializable(userArgumentKey, user);
        return arguments;
    }
}
