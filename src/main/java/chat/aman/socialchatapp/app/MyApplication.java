/*
 * The Application subclass, created once per process before any activity. onCreate stores the
 * instance in a static field and builds one Volley queue, one SessionPrefs and one JsonRequester.
 * The static getters hand these out. Those getters, addToRequestQueue and showToast reach the
 * instance, so they work only after onCreate has run. The Firebase getters don't go through the
 * instance and return the default app's database or storage each time they are called.
 */
package chat.aman.socialchatapp.app;

import android.app.Application;
import android.util.Log;
import android.widget.Toast;

import chat.aman.socialchatapp.Common.SessionPrefs;
import chat.aman.socialchatapp.Common.UserProfileLoader;
import chat.aman.socialchatapp.service.JsonRequester;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

/**
 * The application: owns the Volley request queue and the shared helpers its static getters hand out.
 */
public class MyApplication extends Application {

    private static final String TAG = "MyApplication";
    /**
     * Set in onCreate; static getters that read it fail with a NullPointerException if called
     * earlier.
     */
    private static MyApplication instance;
    private RequestQueue requestQueue;
    private SessionPrefs sessionPrefs;
    private JsonRequester jsonRequester;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        requestQueue = Volley.newRequestQueue(this);
        sessionPrefs = new SessionPrefs(this);
        jsonRequester = new JsonRequester();
    }

    public static MyApplication getInstance() {
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        // Every request carries the same tag, so one RequestQueue.cancelAll(TAG) call could cancel
        // them all at once.
        request.setTag(TAG);
        requestQueue.add(request);
    }

    public static DatabaseReference getDatabaseReference() {
        // The database root, fetched again on each call; callers add child names to reach their
        // data.
        return FirebaseDatabase.getInstance().getReference();
    }

    public static SessionPrefs getSessionPrefs() {
        return instance.sessionPrefs;
    }

    public static JsonRequester getJsonRequester() {
        return instance.jsonRequester;
    }

    /**
     * A loader for the signed-in user: built on each call, as the user changes with login and logout.
     */
    public static UserProfileLoader getUserProfileLoader() {
        // Reads the uid at call time; after a logout it may be null, and the loader gets whatever
        // value is stored then.
        return new UserProfileLoader(getSessionPrefs().getUid(), getDatabaseReference());
    }

    public static StorageReference getStorageReference() {
        return FirebaseStorage.getInstance().getReference();
    }

    public static FirebaseStorage getStorage() {
        return FirebaseStorage.getInstance();
    }

    public static void showToast(int messageId) {
        // Uses the application context, so it can be called from code that holds no activity; as
        // with any Toast, it must be called on a thread that has a Looper.
        Toast.makeText(instance, messageId, Toast.LENGTH_SHORT).show();
    }

    public static void logDebug(String message) {
        Log.d(TAG, message);
    }
}
