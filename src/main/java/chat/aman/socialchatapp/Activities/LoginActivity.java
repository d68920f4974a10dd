/*
 * Runs sign-in for the app, either through a Facebook account or through an email and password
 * checked by Firebase Authentication. On creation it binds the views and reads the saved login
 * type and uid from SessionPrefs. When a session is saved, it checks the account's per-device
 * login status and opens Home directly if the callback reports no other device. The Facebook path
 * fetches the Graph /me profile, posts a Contact to the create-user endpoint, moves pending chats
 * into the local ChatDatabase, and writes the profile and login status to Firebase before opening
 * Home. The email path looks the user up by email, checks the other-device status, can force a
 * logout, requires a verified email, and posts the Contact before saving the session.
 * checkLoginState creates databaseRef, sessionManager, dialogHelper and userSession, which the
 * later callbacks share, so it has to run before setupListeners.
 */
package chat.aman.socialchatapp.Activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import chat.aman.socialchatapp.Common.ActivityHelper;
import chat.aman.socialchatapp.Common.AppUtils;
import chat.aman.socialchatapp.Common.Callbacks;
import chat.aman.socialchatapp.Common.SessionPrefs;
import chat.aman.socialchatapp.Common.UserProfileLoader;
import chat.aman.socialchatapp.app.ApiEndpoints;
import chat.aman.socialchatapp.app.AppConstants;
import chat.aman.socialchatapp.app.MyApplication;
import chat.aman.socialchatapp.database.ChatDatabase;
import chat.aman.socialchatapp.model.KeyValuePair;
import chat.aman.socialchatapp.model.ItemList;
import chat.aman.socialchatapp.model.Contact;
import chat.aman.socialchatapp.model.MessageInfo;
import chat.aman.socialchatapp.model.UserProfile;
import chat.aman.socialchatapp.service.JsonRequester;
import chat.aman.superstud.R;

import com.crashlytics.android.Crashlytics;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import io.fabric.sdk.android.Fabric;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    private EditText emailField, passwordField;
    private AccessToken accessToken;
    private LoginButton facebookLoginButton;
    private RelativeLayout splashLayout;
    /**
     * Created only on the Facebook-facing branches of checkLoginState. It stays null after a saved
     * email session, a saved Facebook uid, or a missing device id.
     */
    private CallbackManager callbackManager;
    private Button loginButton, signUpButton;
    private TextView forgotPasswordView;
    private ActivityHelper dialogHelper;
    private SessionPrefs sessionManager;
    /**
     * Pairs this device's id with "inactive" or "active". finishSignIn stores it under
     * loginStatusKey for the user. If no device id was found, it is left without a key.
     */
    private KeyValuePair userSession;

    private FirebaseAuth firebaseAuth;
    private DatabaseReference databaseRef;
    /**
     * Taken from MyApplication only when not already set. postUserData uses it to send the Contact
     * JSON.
     */
    private JsonRequester chatService;
    /**
     * Local store that receives the chats moved off the server after a Facebook sign-in.
     */
    private ChatDatabase messageStore;

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The guard is needed because callbackManager is null on every checkLoginState path that
        // does not register the Facebook callback. In those cases Facebook results are not
        // forwarded.
        if (callbackManager == null) {
            return;
        }
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        Crashlytics.log(Log.VERBOSE, "Login", "onCreate");
        Fabric.with(this, new Crashlytics());
        // bindViews must come first, because checkLoginState sets permissions on
        // facebookLoginButton and shows splashLayout. setupListeners needs the sessionManager and
        // dialogHelper that checkLoginState creates.
        bindViews();
        checkLoginState();
        setupListeners();
    }

    /**
     * Creates the shared services, then routes by the saved login type. A saved uid of either type
     * shows the splash and asks checkLoginStatus whether the account is signed in elsewhere. A
     * Facebook type without a uid sends the profile request again with the current token. Any
     * other type only prepares the Facebook callback.
     */
    private void checkLoginState() {
        firebaseAuth = FirebaseAuth.getInstance();
        databaseRef = FirebaseDatabase.getInstance().getReference();
        messageStore = new ChatDatabase(this);
        // These read permissions apply when the Facebook button starts a login. They bound which
        // of the /me fields requested in handleFacebookToken can come back.
        facebookLoginButton.setReadPermissions(
                Arrays.asList(
                        "public_profile",
                        "email",
                        "user_birthday",
                        "user_gender",
                        "user_hometown"));
        sessionManager = new SessionPrefs(this);
        dialogHelper = new ActivityHelper(this);
        if (chatService == null) {
            chatService = MyApplication.getJsonRequester();
        }
        FacebookSdk.sdkInitialize(getApplicationContext());
        accessToken = AccessToken.getCurrentAccessToken();

        // With no device id, the method stops before any branch runs. The form stays visible and
        // no callback manager is created.
        String id = AppUtils.getDeviceId(this);
        userSession = new KeyValuePair();
        if (id == null) {
            dialogHelper.showSnackbar("Please give permission");
            return;
        }
        // finishSignIn later switches this value to "active" when it saves it.
        userSession.setKey(id);
        userSession.setValue("inactive");
        sessionManager.getLoginType();
        sessionManager.getUid();
        // Login type 2 is Facebook, 1 is email
        if (sessionManager.getLoginType() == 2) {
            if (sessionManager.getUid() != null) {
                // The splash covers the form while the asynchronous status check runs.
                splashLayout.setVisibility(View.VISIBLE);
                // A false result opens Home. On true (signed in on another device) the splash is
                // hidden, so the form shows.
                AppUtils.checkLoginStatus(databaseRef, sessionManager.getUid(), userSession, new Callbacks.BooleanMessageCallback() {
                    @Override
                    public void onResult(boolean loggedInElsewhere, String message) {
                        if (!loggedInElsewhere) {
                            startActivity(new Intent(LoginActivity.this, Home.class));
                            finish();

                        } else {
                            splashLayout.setVisibility(View.GONE);
                        }
                    }
                });

                return;
            }

            // A Facebook type is saved but no uid: the callback is registered, and the profile
            // request is retried with whatever token the SDK currently holds.
            callbackManager = CallbackManager.Factory.create();
            registerFacebookCallback();
            sessionManager.getAccessToken();
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            handleFacebookToken(accessToken);
        } else if (sessionManager.getLoginType() == 1) {
            // An email login type without a saved uid leaves the form showing and creates no
            // callback manager.
            if (sessionManager.getUid() == null) {
                return;
            }
            splashLayout.setVisibility(View.VISIBLE);
            AppUtils.checkLoginStatus(databaseRef, sessionManager.getUid(), userSession, new Callbacks.BooleanMessageCallback() {
                @Override
                public void onResult(boolean loggedInElsewhere, String message) {
                    if (!loggedInElsewhere) {
                        startActivity(new Intent(LoginActivity.this, Home.class));
                        finish();

                    } else {
                        splashLayout.setVisibility(View.GONE);
                    }
                }
            });


        } else {
            // No known login type: the splash is never shown, so the form stays visible and the
            // Facebook button can start a fresh login.
            callbackManager = CallbackManager.Factory.create();
            registerFacebookCallback();
        }
    }

    /**
     * Wires the three controls and prefills the email. A login click first hides the keyboard and
     * requires network. attemptLogin then runs only from the permission-granted callback, so
     * denying READ_PHONE_STATE does nothing visible.
     */
    private void setupListeners() {
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogHelper.hideKeyboard();
                if (!dialogHelper.isNetworkAvailable()) {
                    dialogHelper.showSnackbar(getString(R.string.check_internet_connection));
                    return;
                }
                requestPhonePermission(LoginActivity.this, new Callbacks.VoidCallback() {
                    @Override
                    public void onDone() {
                        attemptLogin();
                    }
                });

            }

        });
        // completeLogin stores this email after each successful email login, so the last one used
        // is filled in.
        String savedEmail = sessionManager.getEmail();
        if (savedEmail != null) {
            emailField.setText(savedEmail);
        }
        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(LoginActivity.this, SignUpActivity.class));
            }
        });
        forgotPasswordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String email = emailField.getText().toString();
                // A reset email is sent only for text that passes isValidEmail. Otherwise a
                // snackbar asks for a valid email.
                if (dialogHelper.isValidEmail(email)) {
                    sendPasswordReset(email);
                } else {
                    dialogHelper.showSnackbar("Please enter valid email");
                }

            }
        });
    }

    private void bindViews() {
        emailField = (EditText) findViewById(R.id.et_email);
        passwordField = (EditText) findViewById(R.id.et_password);
        facebookLoginButton = (LoginButton) findViewById(R.id.bt_facebook_login);
        splashLayout = (RelativeLayout) findViewById(R.id.rl_splash);
        loginButton = (Button) findViewById(R.id.bt_login);
        signUpButton = (Button) findViewById(R.id.bt_signup);
        forgotPasswordView = (TextView) findViewById(R.id.tv_forgot_password);
    }

    /**
     * On success, the fresh current token is read, progress is shown and the Graph profile request
     * starts. Cancel is ignored and errors are only printed, so the form stays as it was.
     */
    private void registerFacebookCallback() {
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException error) {
                error.printStackTrace();
            }

            @Override
            public void onSuccess(LoginResult loginResult) {
                accessToken = AccessToken.getCurrentAccessToken();

                dialogHelper.showProgress();
                handleFacebookToken(accessToken);
            }
        });
        facebookLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
    }

    /**
     * Requests the listed /me fields. The profile is built only when response.getError() is null; the
     * response is logged either way.
     */
    public void handleFacebookToken(AccessToken token) {
        GraphRequest request = GraphRequest.newMeRequest(token, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                if (response.getError() == null) {
                    String me = object.toString();
                    UserProfile user;
                    // Hometown stays empty when the /me object has no hometown object. The
                    // JSONException from that lookup is printed and the profile is still built.
                    String hometown = "";
                    dialogHelper.logMessage(me);
                    String json = object.toString();
                    JsonElement elem = new JsonParser().parse(json);
                    Gson gson = new Gson();
                    try {
                        hometown = new JSONObject(elem.toString()).getJSONObject("hometown").getString("name");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Gson maps the /me fields onto UserProfile. The hometown name is stored as
                    // bio, and level is set to 2, the same number registerUser saves as the login
                    // type.
                    user = gson.fromJson(elem, UserProfile.class);
                    user.setBio(hometown);
                    user.setLevel(2);

                    registerUser(user);
                }
                dialogHelper.logMessage(response.toString());

            }
        });
        Bundle bundle = new Bundle();
        // Graph returns only the fields named here.
        bundle.putString("fields", "id,name,link,location,locale,email,first_name,last_name,picture,about,address,age_range,birthday,education,gender,hometown,interested_in,languages,relationship_status,website,work,cover");
        request.setParameters(bundle);
        request.executeAsync();
    }

    /**
     * Builds the Contact for the create-user endpoint from the Facebook profile: age 2, bio as
     * address, getAddress as nickname. Nothing is saved until the post calls back. Then the
     * profile-history record is ensured, uid, name and login type 2 are saved, and pending chats
     * are moved before syncProfile continues.
     */
    private void registerUser(final UserProfile user) {
        Contact contact;
        String date;
        contact = new Contact(user.getId(), user.getFirstName(), user.getLastName());
        contact.setAge(2);
        // The date from getCity() is formatted with dialogHelper.dateFormatPattern and stored as
        // the contact note. Without a full birthday (its permission declined, or the year or day
        // hidden) the note is empty.
        Date facebookDate = user.getCity() == null ? null : new SimpleDateFormat("MM/dd/yyyy").parse(user.getCity(), new ParsePosition(0));
        // Parsing with a ParsePosition returns null instead of throwing when the text does not
        // match MM/dd/yyyy, which is what gives the empty note. sdf is replaced with a new
        // dateFormatPattern formatter on each call.
        sdf = new SimpleDateFormat(dialogHelper.dateFormatPattern);
        date = facebookDate == null ? "" : sdf.format(facebookDate);
        contact.setAddress(user.getBio());
        contact.setNote(date);
        contact.setNickname(user.getAddress());
        new Gson();

        postUserData(contact, new Callbacks.OnObjectFoundListener() {
            @Override
            public void onObjectFound(Object object) {
                ensureUserRecord(user);
                // syncProfile reads this uid back from the session, so it must be saved before the
                // chat move starts.
                sessionManager.setUid(user.getId());
                sessionManager.setUserName(user.getName());
                sessionManager.setLoginType(2);
                new Thread(new Runnable() {
                    public void run() {
                        // Moves pending chats into the local store and removes them from the server
                        databaseRef.child(AppUtils.chatsKey).child(user.getId()).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                Log.d("", "");
                                // Each chat is saved locally before its server copy is removed, so
                                // a message is deleted only after saveMessage has returned.
                                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {

                                    MessageInfo message = snapshot.getValue(MessageInfo.class);
                                    String key = snapshot.getKey();
                                    messageStore.saveMessage(message);
                                    databaseRef.child(AppUtils.chatsKey).child(user.getId()).child(key).removeValue();
                                }
                                // This runs after the loop even when no chats were pending. If the
                                // read is cancelled, it is never reached and sign-in does not
                                // finish.
                                syncProfile(user);
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });
                    }
                }).start();

            }
        });
    }

    /**
     * Writes an ItemList(0) only when nothing is stored under profileHistoryKey for the user, so
     * an existing history is never overwritten. The read is asynchronous and the caller does not
     * wait for it.
     */
    private void ensureUserRecord(UserProfile user) {
        databaseRef.child(AppUtils.profileHistoryKey).child(user.getId()).addListenerForSingleValueEvent(new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                ItemList itemList = dataSnapshot.getValue(ItemList.class);

                if (itemList == null) {
                    itemList = new ItemList(0);
                    databaseRef.child(AppUtils.profileHistoryKey).child(user.getId()).setValue(itemList);
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Marks the profile logged in, then asks checkLoginStatus about the session uid that
     * registerUser just saved. finishSignIn completes the login on both outcomes. When the account
     * is active elsewhere, the other device is notified first.
     */
    private void syncProfile(final UserProfile user) {
        user.setIsLogin(AppUtils.loggedInValue);
        AppUtils.checkLoginStatus(databaseRef, sessionManager.getUid(), userSession, new Callbacks.BooleanMessageCallback() {
            @Override
            public void onResult(boolean loggedInElsewhere, String message) {
                if (loggedInElsewhere) {
                    // Logged in elsewhere: notify the other device through its stored token
                    databaseRef.child("Profile").child(user.getId()).child(AppUtils.fcmTokenKey).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            String token = dataSnapshot.getValue(String.class);
                            // The other device's token is kept only long enough for
                            // sendLoginNotification to address it. finishSignIn then overwrites
                            // fcmToken with this device's token before saving.
                            user.setFcmToken(token);
                            sendLoginNotification(user);
                            finishSignIn(user);
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
                } else {
                    finishSignIn(user);
                }
            }
        });
    }

    /**
     * Writes the signed-in state: the isLogin flag, the email under EMAIL_KEY, this device's
     * status under loginStatusKey, and the full profile. push creates a new child key each time,
     * so every sign-in adds another email entry.
     */
    private void finishSignIn(final UserProfile user) {
        // The saved profile carries this device's FCM token from the session.
        user.setFcmToken(sessionManager.getFcmToken());
        // Switching userSession to active before it is written marks this device as the signed-in
        // one under loginStatusKey.
        userSession.setValue("active");
        databaseRef
                .child("Profile")
                .child(user.getId())
                .child(AppUtils.isLoginKey)
                .setValue(AppUtils.loggedInValue);
        databaseRef.child(AppConstants.EMAIL_KEY).push().setValue(user.getEmail());
        databaseRef.child(AppUtils.loginStatusKey).child(user.getId()).setValue(userSession);
        // setValue replaces the whole Profile/uid node, including the isLogin child written just
        // above. That value survives only because syncProfile already set it on the user. Only
        // this write's completion opens Home.
        databaseRef.child("Profile").child(user.getId()).setValue(user).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                // The UI calls are posted to the main thread, whatever thread the completion
                // arrives on.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialogHelper.hideProgress();
                        startActivity(new Intent(LoginActivity.this, Home.class));
                        finish();
                    }
                });

            }
        });


    }

    /**
     * Builds a JSON payload with the message text, the user's id, the current time in epoch
     * milliseconds as a string, and Type 92. The MessageInfo is addressed to the fcmToken that
     * syncProfile just read.
     */
    private void sendLoginNotification(UserProfile user) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("IST"));

        JSONObject object = null;
        try {
            object = new JSONObject();
            object.put(AppUtils.messageKey, "heelo");
            object.put(AppUtils.deviceIdKey, user.getId());
            object.put(AppUtils.dateKey, String.valueOf(cal.getTime().getTime()));
            object.put("Type", 92);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        MessageInfo model = new MessageInfo();
        model.setSenderId(AppUtils.systemSenderId);
        model.setSenderId(object.toString());
        model.setTimestamp(user.getId());
        model.setReceiverId(user.getFcmToken());
        model.setText(String.valueOf(cal.getTime().getTime()));
        AppUtils.sendPushNotification(model, new Callbacks.IntObjectCallback() {
            @Override
            public void onObjectResult(int code, Object result) {
                // The result code only chooses a snackbar. Codes other than success and failure
                // show nothing.
                if (code == AppUtils.resultSuccess) {
                    dialogHelper.showSnackbar("logout from other device");
                } else if (code == AppUtils.resultFailure) {
                    dialogHelper.showSnackbar("server issue");
                }
            }
        });

    }

    /**
     * Failure logs the exception and tells the user. Success shows the address the verification
     * email went to.
     */
    private void onVerificationEmailSent(FirebaseUser user, Task<Void> task) {


        if (!task.isSuccessful()) {
            Log.e("", "sendEmailVerification", task.getException());
            dialogHelper.showSnackbar("Failed to send verification email.");
            return;
        }

        firebaseAuth.getCurrentUser();
        dialogHelper.showSnackbar("Verification email sent to " + user.getEmail());

    }

    /**
     * Checks the form, then the account. The user is looked up by email in the database before
     * Firebase Auth is called, so an unknown email stops with a message. checkLoginStatus then
     * decides between offering a forced logout and a normal sign-in.
     */
    private void attemptLogin() {
        // The email is lower-cased for both the database lookup and the Firebase sign-in.
        String email = emailField.getText().toString().toLowerCase();
        final String password = passwordField.getText().toString();
        final KeyValuePair keyValue = new KeyValuePair();
        // keyValue, like userSession, pairs the phone's device id with a status. It is written for
        // the user by forceLogout and completeLogin.
        if ((dialogHelper.getDeviceIdFromPhone() == null)) {
            dialogHelper.showSnackbar("Please give permission");
            return;
        }
        keyValue.setKey(dialogHelper.getDeviceIdFromPhone());
        keyValue.setValue("inactive");
        if (!dialogHelper.isValidEmail(email)) {
            dialogHelper.showSnackbar(getString(R.string.please_enter_valid_email));
            return;
        }
        // The password needs at least six characters. For example, "abcde" (length 5) is rejected
        // and "abcdef" passes.
        if (password.length() <= 5) {
            dialogHelper.showSnackbar(getString(R.string.password_length));
            return;
        }
        {
            UserProfileLoader.findUserByEmail(email, databaseRef, new Callbacks.UserResultCallback() {
                @Override
                public void onUserResult(boolean exists, final UserProfile user) {
                    if (!exists) {
                        dialogHelper.showSnackbar("Unable To Find Data Please check your credentials");
                        return;
                    }
                    AppUtils.checkLoginStatus(databaseRef, user.getId(), keyValue, new Callbacks.BooleanMessageCallback() {
                        @Override
                        public void onResult(boolean loggedInElsewhere, String message) {
                            if (loggedInElsewhere == true) {
                                // forceLogout runs from the confirmation dialog's callback.
                                AppUtils.showConfirmDialog(LoginActivity.this, new Callbacks.BooleanCallback() {
                                    @Override
                                    public void onResult(boolean result) {
                                        forceLogout(email, password, user, keyValue);
                                    }
                                });
                            } else {
                                signInWithEmail(email, password, user, keyValue);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Proves the password by signing in. It then replaces the user's stored login status with this
     * device's id marked inactive, and signs out again so the user has to press login once more. A
     * failed sign-in leaves the status untouched.
     */
    private void forceLogout(String email, String password, final UserProfile user, final KeyValuePair keyValue) {
        dialogHelper.showProgress();
        firebaseAuth.signInWithEmailAndPassword(email, password)
                .addOnCompleteListener(this, task -> {
                    dialogHelper.hideProgress();
                    if (!task.isSuccessful()) {
                        dialogHelper.showSnackbar("Authentication failed.");
                        return;
                    }
                    keyValue.setValue("inactive");
                    databaseRef.child(AppUtils.loginStatusKey).child(user.getId()).setValue(keyValue);
                    FirebaseAuth.getInstance().signOut();
                    dialogHelper.showSnackbar("Forefully logged out now you can sign in");
                });
    }

    /**
     * The listener is bound to this activity, so Play services removes it when the activity stops.
     */
    private void signInWithEmail(String email, String password, final UserProfile user, final KeyValuePair keyValue) {
        dialogHelper.showProgress();
        firebaseAuth.signInWithEmailAndPassword(email, password)
                .addOnCompleteListener(this, task -> handleSignInResult(user, keyValue, task));

    }

    /**
     * A successful Firebase sign-in is not enough on its own. Verified users continue to
     * completeLogin. Otherwise a verification email is requested and the user stays on the form.
     */
    private void handleSignInResult(UserProfile user, KeyValuePair keyValue, Task<AuthResult> task) {
        dialogHelper.hideProgress();
        if (task.isSuccessful()) {

            FirebaseUser firebaseUser = firebaseAuth.getCurrentUser();
            if (firebaseUser == null || !firebaseUser.isEmailVerified()) {
                sendVerificationEmail(firebaseUser);
                dialogHelper.showSnackbar("Please Verify Your email");
            } else {
                completeLogin(user, keyValue);
            }
            return;
        }
        dialogHelper.showSnackbar("Please check email of password");
        dialogHelper.showSnackbar("Authentication failed.");

    }

    /**
     * The email counterpart of registerUser. It posts a Contact with age 1, and only after the
     * post calls back does it save email, uid and login type 1, write keyValue as active under
     * loginStatusKey and open Home. Unlike the Facebook path, it writes no Profile node and moves
     * no chats.
     */
    void completeLogin(final UserProfile user, final KeyValuePair keyValue) {
        Contact contact = new Contact(user.getId(), user.getFirstName(), user.getLastName());
        contact.setAddress(user.getBio());
        contact.setNickname(user.getAddress());
        contact.setAge(1);
        // The stored date is the sign-up text, day/month/year, or empty when none was picked.
        Date birthDate = new SimpleDateFormat(dialogHelper.birthDatePattern).parse(user.getCity(), new ParsePosition(0));
        sdf = new SimpleDateFormat(dialogHelper.dateFormatPattern);
        // Parsing with a ParsePosition returns null instead of throwing when the text does not
        // match birthDatePattern, which leads to the empty note.
        contact.setNote(birthDate == null ? "" : sdf.format(birthDate));
        postUserData(contact, new Callbacks.OnObjectFoundListener() {
            @Override
            public void onObjectFound(Object object) {
                sessionManager.setEmail(user.getEmail());
                sessionManager.setUid(user.getId());
                sessionManager.setLoginType(1);
                keyValue.setValue("active");
                databaseRef.child(AppUtils.loginStatusKey).child(user.getId()).setValue(keyValue);
                dialogHelper.showSnackbar("Login complete");
                startActivity(new Intent(LoginActivity.this, Home.class));
                finish();
            }
        });
    }

    /**
     * Formatter for the contact note. registerUser and completeLogin each assign a new
     * dateFormatPattern instance right before formatting.
     */
    private SimpleDateFormat sdf;

    /**
     * Serialises the Contact with Gson, rebuilds it as a JSONObject and posts it to
     * CREATE_USER_URL. The session saves and navigation in both login paths happen only when
     * chatService calls back. If the JSONObject cannot be built, the exception is printed and the
     * listener never runs.
     */
    private void postUserData(final Contact contact, final Callbacks.OnObjectFoundListener listener) {
        Gson gson = new Gson();
        String jsonInString = gson.toJson(contact);

        try {
            chatService.postJson(new JSONObject(jsonInString), ApiEndpoints.CREATE_USER_URL, new Callbacks.OnObjectFoundListener() {
                @Override
                public void onObjectFound(Object object) {
                    listener.onObjectFound(object);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * The outcome is reported by onVerificationEmailSent. The listener is bound to this activity.
     */
    void sendVerificationEmail(final FirebaseUser user) {
        user.sendEmailVerification()
                .addOnCompleteListener(this, task -> onVerificationEmailSent(user, task));

    }

    /**
     * Only a successful send shows a message. A failed request shows nothing.
     */
    void sendPasswordReset(String email) {
        firebaseAuth.sendPasswordResetEmail(email)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (task.isSuccessful()) {
                            dialogHelper.showSnackbar("Verification link sent to reset password");

                        }

                    }
                });
    }

    @Override
    protected void onResume() {
        // Each resume asks Play services to make itself available, which may show its own
        // resolution UI, and then starts another token fetch.
        com.google.android.gms.common.GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(this);
        fetchFcmToken();
        checkPlayServices();
        super.onResume();
    }

    /**
     * The suppression covers the anonymous AsyncTask, which holds a reference to this activity.
     * getToken is called repeatedly off the main thread, and the token is not stored here.
     */
    @SuppressLint("StaticFieldLeak")
    private void fetchFcmToken() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Polls until the instance token is available
                String refreshedToken;
                do {
                    refreshedToken = FirebaseInstanceId.getInstance().getToken();
                } while (refreshedToken == null);
                if (refreshedToken != null) {
                    Log.d("", "");
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {

            }
        }.execute();
    }

    public void checkPlayServices() {
        com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        dialogHelper.logMessage("");
    }

    /**
     * Requests READ_PHONE_STATE through Dexter. The callback runs only when the permission is
     * granted, and a denial is silent. When a rationale is due, the request continues without
     * showing one.
     */
    public void requestPhonePermission(Activity activity, final Callbacks.VoidCallback callback) {

        Dexter.withActivity(activity)
                .withPermission(Manifest.permission.READ_PHONE_STATE)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        callback.onDone();
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {}

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        token.continuePermissionRequest();

                    }
                }).check();
    }


}
