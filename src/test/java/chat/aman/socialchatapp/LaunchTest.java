/*
 * Checks that the launcher opens LoginActivity and that its email and password fields, login,
 * sign-up, forgot-password and Facebook buttons are all on screen.
 */
package chat.aman.socialchatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import chat.aman.socialchatapp.Activities.LoginActivity;
import chat.aman.superstud.R;

import org.junit.Test;

public class LaunchTest extends AppTestBase {

    @Test
    public void launcherShowsTheLoginForm() throws Exception {
        Activity activity = launch().get();

        assertEquals(LoginActivity.class, activity.getClass());
        for (int id : new int[]{R.id.et_email, R.id.et_password, R.id.bt_login, R.id.bt_signup,
                R.id.tv_forgot_password, R.id.bt_facebook_login}) {
            // isShown requires the view and all its ancestors to be visible.
            View view = activity.findViewById(id);
            assertTrue(view.isShown());
        }
        assertTrue(activity.findViewById(R.id.et_email) instanceof EditText);
    }
}
