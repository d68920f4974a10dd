/*
 * Drives the email sign-in screen under Robolectric against the test backend from AppTestBase.
 * Each test creates accounts, launches the login activity, fills its fields and clicks. It then
 * polls with waitFor until a snackbar text, a dialog or a started activity shows the outcome.
 * Started intents are checked with peekNextStartedActivity while waiting, because
 * getNextStartedActivity removes the intent it returns. Successful sign-ins are also checked
 * through SessionPrefs and the login_status node in the Firebase database.
 */
package chat.aman.socialchatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import chat.aman.socialchatapp.Activities.Home;
import chat.aman.socialchatapp.Activities.SignUpActivity;
import chat.aman.socialchatapp.Common.SessionPrefs;
import chat.aman.superstud.R;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class EmailLoginTest extends AppTestBase {

    @Test
    @SuppressWarnings("unchecked")
    public void verifiedAccountLogsInToHomeAndShortPasswordIsRefused() throws Exception {
        // createAccount returns the new uid and also sets the base class's email field, which the
        // steps below type into the form.
        String uid = createAccount("Ann", "secret1");
        grantPhoneState();
        Activity login = launch().get();

        ((EditText) login.findViewById(R.id.et_email)).setText(email.toUpperCase());
        ((EditText) login.findViewById(R.id.et_password)).setText("short");
        // The first attempt uses a five-letter password, which the screen refuses with the
        // password_length message before starting anything. The second attempt below reaches Home
        // with the address still upper-cased.
        login.findViewById(R.id.bt_login).performClick();
        waitFor(() -> login.getString(R.string.password_length).equals(snackbarText(login)));
        letSnackbarGo();
        // Null here, because the refused attempt started no activity.
        assertNull(shadowOf(login).getNextStartedActivity());

        ((EditText) login.findViewById(R.id.et_password)).setText("secret1");
        login.findViewById(R.id.bt_login).performClick();
        // Peek leaves the intent queued so that the get on the next line can read and consume it.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);

        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(Home.class.getName(), next.getComponent().getClassName());
        SessionPrefs session = new SessionPrefs(login);
        assertEquals(uid, session.getUid());
        // Email sign-in is recorded as login type 1; the Facebook tests expect 2.
        assertEquals(1, session.getLoginType());
        // The login_status node is read once through a listener. The map stays empty until the
        // callback fills it, so waitFor polls for a non-empty map.
        Map<String, Object> status = new HashMap<>();
        FirebaseDatabase.getInstance().getReference().child("login_status").child(uid)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        status.putAll((Map<String, Object>) snapshot.getValue());
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                    }
                });
        waitFor(() -> !status.isEmpty());
        assertEquals("device-1", status.get("key"));
    }

    @Test
    public void wrongPasswordUnverifiedAccountAndOtherDevice() throws Exception {
        createAccount("Dee", "secret1");
        // Saved now because each later createAccount call overwrites email.
        String deeEmail = email;
        grantPhoneState();
        Activity login = launch().get();
        EditText emailField = login.findViewById(R.id.et_email);
        EditText passwordField = login.findViewById(R.id.et_password);

        emailField.setText(deeEmail);
        passwordField.setText("wrong-password");
        login.findViewById(R.id.bt_login).performClick();
        waitFor(() -> "Authentication failed.".equals(snackbarText(login)));
        letSnackbarGo();

        String other = createAccount("Eve", "secret1");
        // Eve's login_status key holds another device's value before she signs in, which makes the
        // screen show a dialog. Confirming it with ok yields the forced-logout message.
        FirebaseDatabase.getInstance().getReference().child("login_status").child(other).child("key").setValue("device-2");
        emailField.setText(email);
        passwordField.setText("secret1");
        login.findViewById(R.id.bt_login).performClick();
        waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null);
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        waitFor(() -> "Forefully logged out now you can sign in".equals(snackbarText(login)));
        letSnackbarGo();

        // The third argument false creates Fay unverified. The password field still holds secret1
        // from Eve's attempt.
        createAccount("Fay", "secret1", false);
        emailField.setText(email);
        login.findViewById(R.id.bt_login).performClick();
        // The unverified branch shows its message, then the one for the verification email sent.
        waitFor(() -> ("Verification email sent to " + email).equals(snackbarText(login))
                || "Please Verify Your email".equals(snackbarText(login)));
        // An unverified account must not leave the login screen.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void rememberedSessionGoesStraightToHomeUnlessSignedInElsewhere() throws Exception {
        String uid = createAccount("Bea", "secret1");
        grantPhoneState();
        SessionPrefs session = new SessionPrefs(org.robolectric.RuntimeEnvironment.getApplication());
        // With a uid and login type 1 already stored, launching skips the form and goes to Home.
        session.setUid(uid);
        session.setLoginType(1);

        Activity login = launch().get();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);

        assertEquals(Home.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        // The account then signs in on another device: the next start shows the login form.
        FirebaseDatabase.getInstance().getReference().child("login_status").child(uid).child("key").setValue("device-2");
        Activity again = launch().get();
        // A hidden splash view and no queued intent show that the form stays on screen.
        waitFor(() -> again.findViewById(R.id.rl_splash).getVisibility() == View.GONE);
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void forgotPasswordAndSignUpLink() throws Exception {
        createAccount("Cid", "secret1");
        grantPhoneState();
        Activity login = launch().get();

        // The email field is still empty, so forgot-password only shows the invalid-email message.
        login.findViewById(R.id.tv_forgot_password).performClick();
        waitFor(() -> "Please enter valid email".equals(snackbarText(login)));
        letSnackbarGo();
        ((EditText) login.findViewById(R.id.et_email)).setText(email);
        login.findViewById(R.id.tv_forgot_password).performClick();
        waitFor(() -> "Verification link sent to reset password".equals(snackbarText(login)));

        // The sign-up button starts SignUpActivity at once, so no wait is needed.
        login.findViewById(R.id.bt_signup).performClick();
        assertEquals(SignUpActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }
}
