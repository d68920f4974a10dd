/*
 * Per-activity helper for snackbars, one reused progress dialog, hiding the soft keyboard,
 * connectivity and device id checks, and name and e-mail checks, plus static date formats. Every
 * method that reaches the system goes through the Activity given to the one-argument constructor,
 * so an instance built with the empty constructor can only use the validators and logMessage.
 * showProgress and hideProgress share one ProgressDialog field, created on the first show and
 * reused after that.
 */
package chat.aman.socialchatapp.Common;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import androidx.core.app.ActivityCompat;

import com.google.android.material.snackbar.Snackbar;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ActivityHelper {
    private Activity activity;
    private ProgressDialog progressDialog;

    /**
     * Shared by all instances; each pattern uses a 12-hour clock with an AM/PM marker and English
     * day and month names, whatever the device locale.
     */
    public static SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss aa", Locale.ENGLISH);
    public static SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm aa", Locale.ENGLISH);
    public static SimpleDateFormat dayDateFormat = new SimpleDateFormat("EEEE, dd MMMM", Locale.ENGLISH);

    public void showSnackbar(String message) {
        // Anchors the snackbar to the activity's content root, so it needs the Activity
        // constructor.
        Snackbar.make(activity
                .findViewById(android.R.id.content),
                message, Snackbar.LENGTH_LONG).show();
    }


    public ActivityHelper(){

    }

    public ActivityHelper(Activity activity){
        this.activity = activity;
    }


    /**
     * True only for a connected Wi-Fi or mobile network; no active network, or any other connected
     * type, gives false.
     */
    public boolean isNetworkAvailable(){
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork =cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI){
                return true;
            } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE){
                return true;
            }

        }
        return false;
    }

    public void showProgress(){
        try {
            // Created once on the first call and kept, so later shows and hideProgress act on the
            // same dialog.
            if (progressDialog == null){
                progressDialog = new ProgressDialog(activity);
            }
            // Skipping show while the dialog is already visible means repeated calls leave one
            // dialog on screen.
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Matches nameRegex against the whole string: one or more characters, none of them a digit or
     * whitespace. "Ann-Marie" passes, while "Ann Marie", "R2" and "" fail.
     */
    public boolean isValidName(String name){
        if (!name.matches(nameRegex))
        {
            return false;
        }
        return true;
    }

    public void hideKeyboard(){
        InputMethodManager im = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // With no focused view there is no window token to use, so the call is skipped.
        if (im != null && activity.getCurrentFocus() != null)
            im.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
    }



    final String nameRegex = "^[^\\d\\s]+$";
    public final Pattern emailPattern = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE);
    public String dateFormatPattern = "yyyy-M-dd";
    /** The birth date as sign-up shows and stores it: day/month/year. */
    public String birthDatePattern = "d/M/yyyy";
    public boolean isValidEmail(String email){
        Matcher matcher = emailPattern.matcher(email);
        return matcher.find();
    }

    public void hideProgress(){
        // Only dismissed, never cleared, so the next showProgress reuses the same dialog.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public void logMessage(String message){
        Log.d("MeSSAGE", message);
    }

    public String getDeviceIdFromPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // Returns null instead of calling getDeviceId when READ_PHONE_STATE has not been granted.
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED){
            return null;
        }
        return telephonyManager.getDeviceId();
    }

}
