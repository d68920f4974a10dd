/*
 * Runs registration from the launcher's login screen under Robolectric. signUpWithPicture opens
 * the sign-up activity from login, makes a gallery resolvable and grants storage and camera
 * permissions. It answers the chooser and then the uCrop intent with an 800 by 400 PNG, and waits
 * until the activity has built its scaled bitmaps. One test checks that a password mismatch
 * registers nothing, then follows a full registration through to the stored profile, its three
 * picture widths and the server's note built from the birth date. The other registers without a
 * date, and both end by logging in to Home.
 */
package chat.aman.socialchatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import chat.aman.socialchatapp.Activities.Home;
import chat.aman.socialchatapp.Activities.LoginActivity;
import chat.aman.socialchatapp.Activities.SignUpActivity;
import chat.aman.socialchatapp.model.ChatRoom;
import chat.aman.socialchatapp.model.UserProfile;
import chat.aman.superstud.R;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Native graphics mode encodes and decodes real pixels, which the picked picture, the scaled
 * copies and decodeWidth all need.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignUpTest extends AppTestBase {

    /** From the launcher to the sign-up screen, with a picture picked from the device's gallery. */
    private Activity signUpWithPicture() throws Exception {
        grantPhoneState();
        Activity login = launch().get();
        login.findViewById(R.id.bt_signup).performClick();
        // The sign-up activity is built from the intent login started, so it receives whatever
        // extras login put on it.
        Activity signUp = Robolectric.buildActivity(SignUpActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();

        // The device has a gallery app; the user allows storage and camera and picks a picture.
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "com.example.gallery";
        gallery.activityInfo.name = "com.example.gallery.Pick";
        shadowOf(signUp.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), gallery);
        shadowOf(signUp.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        signUp.findViewById(R.id.iv_profile_pic_select).performClick();
        waitFor(() -> shadowOf(signUp).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(signUp).getNextStartedActivity();
        // The pick comes wrapped in a chooser intent, so the answer is given to the chooser.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        File picture = new File(signUp.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // An 800 by 400 picture. Since the crop answer points back to this same file, the
            // stored large, normal and small pictures are scaled from these pixels.
            Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(signUp).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Intent crop = shadowOf(signUp).getNextStartedActivity();
        // The crop step must be started with the picked file as its input URI, and its answer
        // returns the same file as output.
        assertEquals(Uri.fromFile(picture), crop.getParcelableExtra(UCrop.EXTRA_INPUT_URI));
        shadowOf(signUp).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, Uri.fromFile(picture)));
        ImageView profileImage = signUp.findViewById(R.id.iv_profile_pic);
        // normalBitmap and smallBitmap are private fields read by reflection. Waiting for both
        // means the scaled copies exist before the form is submitted.
        waitFor(() -> profileImage.getDrawable() != null && ReflectionHelpers.getField(signUp, "normalBitmap") != null
                && ReflectionHelpers.getField(signUp, "smallBitmap") != null);
        return signUp;
    }

    /** The text fields of the sign-up form; the date is left to the test. */
    private static void fill(Activity signUp, String first, String last, String mail, String confirmPassword) {
        ((EditText) signUp.findViewById(R.id.et_first_name)).setText(first);
        ((EditText) signUp.findViewById(R.id.et_last_name)).setText(last);
        ((EditText) signUp.findViewById(R.id.et_email)).setText(mail);
        ((EditText) signUp.findViewById(R.id.et_password_1)).setText("secret1");
        ((EditText) signUp.findViewById(R.id.et_password_2)).setText(confirmPassword);
        ((EditText) signUp.findViewById(R.id.et_city)).setText("Springfield");
    }

    /** Logs in from the launcher as a user who has verified the email, and checks that Home opens. */
    private void logInReachesHome(String mail) throws Exception {
        // Signing out first ends the session that sign-up left open, so this is a fresh login. The
        // mail is then marked verified before the login form is used.
        FirebaseAuth.getInstance().signOut();
        FirebaseAuth.getInstance().verifyEmailForTest(mail);
        Activity again = launch().get();
        ((EditText) again.findViewById(R.id.et_email)).setText(mail);
        ((EditText) again.findViewById(R.id.et_password)).setText("secret1");
        again.findViewById(R.id.bt_login).performClick();
        waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
        // Success means the login screen started Home.
        assertEquals(Home.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void registersWithPictureAndMismatchRegistersNothing() throws Exception {
        Activity signUp = signUpWithPicture();
        signUp.findViewById(R.id.tv_date_of_birth).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month is zero-based, so updateDate(1990, 4, 25) shows as 25/5/1990, day first.
        picker.updateDate(1990, 4, 25);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the picker's callback that writes the field.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("25/5/1990", ((TextView) signUp.findViewById(R.id.tv_date_of_birth)).getText().toString());

        String mail = "Gil.Moss" + System.nanoTime() + "@Example.com"; // stored lowercased, as login looks it up
        fill(signUp, "Gil", "Moss", mail, "secret2");
        signUp.findViewById(R.id.bt_register).performClick();
        // With confirmation secret2 against secret1, the form shows the mismatch snackbar and
        // creates no account, so there is no current user.
        waitFor(() -> signUp.getString(R.string.password_does_not_match).equals(snackbarText(signUp)));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // Dismissing the snackbar keeps the next wait from reading this old message.
        letSnackbarGo();

        ((EditText) signUp.findViewById(R.id.et_password_2)).setText("secret1");
        signUp.findViewById(R.id.bt_register).performClick();
        waitFor(() -> ("Verification email sent to " + mail.toLowerCase()).equals(snackbarText(signUp)));
        // Advancing the clock two seconds lets the delayed move back to login happen; by then the
        // activity has started LoginActivity and is finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(LoginActivity.class.getName(), shadowOf(signUp).getNextStartedActivity().getComponent().getClassName());
        assertTrue(signUp.isFinishing());

        // Sign-up leaves the new user signed in, so its uid can be read here.
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        AtomicReference<DataSnapshot> node = new AtomicReference<>();
        FirebaseDatabase.getInstance().getReference().child("Profile").child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                node.set(snapshot);
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        waitFor(() -> node.get() != null);
        UserProfile profile = node.get().getValue(UserProfile.class);
        assertEquals("Gil Moss", profile.getName());
        // The name is first and last joined by a space, and the birth date string is kept in the
        // profile's city field.
        assertEquals("25/5/1990", profile.getCity());
        assertEquals(1, profile.getLevel());
        ChatRoom[] stored = {profile.getGroups().getLarge(), profile.getGroups().getNormal(), profile.getGroups().getSmall()};
        for (int i = 0; i < 3; i++) {
            // Large, normal and small are checked in that order: i = 0, 1, 2 expects widths 400,
            // 300 and 200, each decoded from the file behind the stored URL.
            assertEquals(400 - 100 * i, decodeWidth(stored[i].getUrl()));
        }
        // The server post happens in the background, so the user list for the lowercased last name
        // moss is polled until it holds the uid.
        waitFor(() -> callServer("GET", "users/moss/nobody", null).toString().contains(uid));
        // Example: 25/5/1990 gives day 25, month 5 and year 1990, joined year first as 1990-5-25
        // with no zero padding.
        assertEquals("1990-5-25", serverUser("moss").getString("note")); // read as day/month/year

        logInReachesHome(mail);
        assertEquals("1990-5-25", serverUser("moss").getString("note")); // the login's post keeps it
    }

    @Test
    public void registersWithoutDateAndLogsIn() throws Exception {
        Activity signUp = signUpWithPicture();
        String mail = "ivy.reed" + System.nanoTime() + "@example.com";
        fill(signUp, "Ivy", "Reed", mail, "secret1");
        signUp.findViewById(R.id.bt_register).performClick();
        waitFor(() -> ("Verification email sent to " + mail).equals(snackbarText(signUp)));
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        waitFor(() -> callServer("GET", "users/reed/nobody", null).toString().contains(uid));
        // With no date picked, the server note is the empty string.
        assertEquals("", serverUser("reed").getString("note"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        shadowOf(signUp).getNextStartedActivity(); // back to login, as after any sign-up

        logInReachesHome(mail);
    }

    private static int decodeWidth(String url) throws IOException {
        // The stored URL is parsed as a URI whose path names a local file, and only the decoded
        // width is returned.
        byte[] bytes = Files.readAllBytes(new File(Uri.parse(url).getPath()).toPath());
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length).getWidth();
    }
}
