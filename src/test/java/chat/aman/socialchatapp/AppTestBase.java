package chat.aman.socialchatapp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import chat.aman.socialchatapp.Activities.Home;
import chat.aman.socialchatapp.Common.AppUtils;
import chat.aman.socialchatapp.Common.SessionPrefs;
import chat.aman.socialchatapp.model.UserProfile;

import backend.BackendServer;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the app under Robolectric against the stand-in server, started once on a free port before
 * the app reads its address.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static final BackendServer server = BackendServer.start(0);

    static {
        System.setProperty("api.base.url", server.baseUrl());
    }

    private static int accounts;
    private ActivityController<Home> home;
    /** The email of the account createAccount made last. */
    protected String email;

    @Before
    public void clearDatabase() {
        FirebaseDatabase.getInstance().getReference().removeValue();
        FirebaseAuth.getInstance().signOut();
        AppUtils.getUserList().clear(); // the nearby page's static list would carry one test's users into the next
    }

    /**
     * Lets the test's snackbars time out (Material's snackbar queue outlives the test and would hold
     * the next test's back) and ends the Home the test started, so its receivers and listeners don't
     * outlive the test.
     */
    @After
    public void endTest() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
        if (home != null && !home.get().isDestroyed()) {
            home.pause().stop().destroy();
        }
    }

    /** Leaves the Home that signInToHome opened, as Back from its first page does. */
    protected void leaveHome() {
        home.pause().stop().destroy();
    }

    /** Turns the device: the Home that signInToHome opened is made again from its saved state. */
    protected Home turnHome() {
        return home.recreate().get();
    }

    /** What the device gives the app: READ_PHONE_STATE granted and a device id to read. */
    protected void grantPhoneState() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("device-1");
    }

    /**
     * An email account as sign-up leaves it: verified through the Auth stand-in's test call, with a
     * level 1 profile (gender in address, birthday in city, hometown in bio). Returns its uid.
     */
    protected String createAccount(String firstName, String password) {
        return createAccount(firstName, password, true);
    }

    protected String createAccount(String firstName, String password, boolean verified) {
        email = firstName.toLowerCase() + ++accounts + "@example.com";
        FirebaseAuth auth = FirebaseAuth.getInstance();
        String uid = auth.createUserWithEmailAndPassword(email, password).getResult().getUser().getUid();
        if (verified) {
            auth.verifyEmailForTest(email);
        }
        auth.signOut();
        UserProfile profile = new UserProfile();
        profile.setId(uid);
        profile.setEmail(email);
        profile.setFirstName(firstName);
        profile.setLastName("Test");
        profile.setName(firstName + " Test");
        profile.setAddress("female");
        profile.setCity("5/6/1990");
        profile.setBio("Springfield");
        profile.setLevel(1);
        FirebaseDatabase.getInstance().getReference().child("Profile").child(uid).setValue(profile);
        return uid;
    }

    /** Starts the activity that the manifest names as the launcher. */
    protected ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, intent).setup();
    }

    /**
     * Starts the app from the launcher with the user's session remembered, as a second start after
     * an email login, and returns the Home that it opens.
     */
    protected Home signInToHome(String uid) throws ClassNotFoundException {
        grantPhoneState();
        // Home asks for location through Dexter; a request left open keeps later Dexter checks from answering.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SessionPrefs session = new SessionPrefs(RuntimeEnvironment.getApplication());
        session.setUid(uid);
        session.setUserName(uid);
        session.setLoginType(1);
        Activity login = launch().get();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        home = Robolectric.buildActivity(Home.class, shadowOf(login).getNextStartedActivity()).setup();
        return home.get();
    }

    /** The Home signInToHome started leaves the screen and comes back. */
    protected void pauseAndResumeHome() {
        home.pause().resume();
    }

    /** Calls the stand-in server as another device would; returns the reply body. */
    protected static JSONObject callServer(String method, String path, JSONObject body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
            connection.setRequestMethod(method);
            if (body != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            try (InputStream in = connection.getInputStream()) {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (IOException | org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** The first user the server's user search finds for the text, as the app posted it. */
    protected static JSONObject serverUser(String text) throws org.json.JSONException {
        return callServer("GET", "users/" + text + "/nobody", null).getJSONObject("data").getJSONArray("users").getJSONObject(0);
    }

    /**
     * Lets the snackbar on screen time out. Material queues a second snackbar only weakly, so a
     * test that shows one after another waits the first out.
     */
    protected static void letSnackbarGo() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
    }

    /** The text of the snackbar the activity shows last, or null. */
    protected static String snackbarText(Activity activity) {
        return lastText(activity.getWindow().getDecorView(), com.google.android.material.R.id.snackbar_text);
    }

    private static String lastText(View view, int id) {
        String found = view.getId() == id ? ((TextView) view).getText().toString() : null;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String inner = lastText(group.getChildAt(i), id);
                found = inner != null ? inner : found;
            }
        }
        return found;
    }

    /** Runs the main looper until the condition holds; the server answers on other threads. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
