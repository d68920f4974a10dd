/*
 * Posts this app's chat notifications and offers related helpers. showNotification ignores empty
 * text, wraps the tap Intent and a delete broadcast to MyBroadcastReceiver in PendingIntents, and
 * then chooses a notification style. A valid web-URL image is loaded with Glide and shown in a
 * big-picture notification; otherwise an inbox-style text notification is posted. Both builders
 * take their time from parseTimestamp and attach the raw "notification" sound. Static helpers
 * report whether the app is in the background and cancel every notification it has posted.
 */
package chat.aman.socialchatapp.notification;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.util.Patterns;

import androidx.core.app.NotificationCompat;

import chat.aman.socialchatapp.Common.MyBroadcastReceiver;
import chat.aman.superstud.R;

import com.bumptech.glide.Glide;
import com.facebook.FacebookSdk;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class NotificationHelper {
    private static String channelId = "a";
    /**
     * Used for system services, resources, the package name and PendingIntent creation, so it must
     * stay valid for this helper's lifetime.
     */
    private Context context;

    /** The form of the timestamps that notifications are given, as MessageHandler writes them. */
    public static final String TIMESTAMP_PATTERN = "yyyy-MM-dd HH:mm:ss";

    public NotificationHelper(Context context) {
        this.context = context;
    }

    /**
     * Parses a TIMESTAMP_PATTERN string in the device's default time zone and locale into epoch
     * milliseconds. On a ParseException it prints the trace and returns 0.
     */
    public static long parseTimestamp(String stringDate) {
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe; this
        // lets the static method be called from any thread.
        SimpleDateFormat yyyyMMddHHmm = new SimpleDateFormat(TIMESTAMP_PATTERN);

        long millis = 0;

        try {
            Date date = yyyyMMddHHmm.parse(stringDate);
            millis = date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return millis;
    }

    /**
     * Builds the expanded big-picture notification, with the title as its expanded title and the
     * text as its summary, then posts it under id 101.
     */
    private void showPictureNotification(Bitmap bitmap, NotificationCompat.Builder notificationBuilder, int notificationIcon, String title, String text, String timestamp, PendingIntent pendingIntent, Uri uri, PendingIntent deletePendingIntent) {
        NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
        style.setBigContentTitle(title);
        // Html.fromHtml reads markup and toString drops the styling, so a text of "<b>Hi</b>"
        // gives the summary "Hi".
        style.setSummaryText(Html.fromHtml(text).toString());
        style.bigPicture(bitmap);
        // Later builder calls replace earlier ones. The time ends up as the parsed timestamp and
        // the small icon as the launcher icon, while notificationIcon is still decoded for the
        // large icon. Auto-cancel removes the notification when it is tapped.
        Notification notification = notificationBuilder
                .setSmallIcon(notificationIcon)
                .setTicker(title)
                .setWhen(0L)
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentIntent(pendingIntent)
                .setSound(uri)
                .setStyle(style)
                .setWhen(parseTimestamp(timestamp))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), notificationIcon))
                .setContentText(text)
                .setDeleteIntent(deletePendingIntent)
                .build();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting again under id 101 replaces the previous picture notification. The text id is
        // different, so one notification of each kind can be shown at the same time.
        notificationManager.notify(101, notification);
    }

    /**
     * Posts the text as the single line of an InboxStyle notification under id 100, with the same
     * builder settings as the picture variant.
     */
    private void showTextNotification(NotificationCompat.Builder notificationBuilder, int notificationIcon, String title, String text, String timestamp, PendingIntent pendingIntent, Uri uri, PendingIntent deletePendingIntent) {
        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
        style.addLine(text);
        Notification notification = notificationBuilder
                .setSmallIcon(notificationIcon)
                .setTicker(title)
                .setWhen(0L)
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentIntent(pendingIntent)
                .setSound(uri)
                .setStyle(style)
                .setWhen(parseTimestamp(timestamp))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), notificationIcon))
                .setContentText(text)
                .setDeleteIntent(deletePendingIntent)
                .build();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(100, notification);
    }

    /**
     * Starts from true and switches to false only when a foreground process, or on older releases
     * the top task, belongs to this app's package.
     */
    public static boolean isAppInBackground(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        boolean inBackground = true;

        // Above KITKAT_WATCH (API 20), getRunningTasks is deprecated and limited, so the
        // running-process list is checked instead.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            for (ActivityManager.RunningAppProcessInfo process : manager.getRunningAppProcesses()) {
                if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    // pkgList holds every package loaded in the process. A match on any of them
                    // marks the app as foreground; later entries can't turn the result back to
                    // true.
                    for (String packageName : process.pkgList) {

                        if (packageName.equals(context.getPackageName())) {
                            inBackground =  false;

                        }
                    }
                }
            }
        } else {
            // On older releases only the topmost task is fetched, and its top activity's package
            // is compared with this app's.
            List<ActivityManager.RunningTaskInfo> taskInfo = manager.getRunningTasks(1);
            ComponentName componentInfo = taskInfo.get(0).topActivity;
            if (componentInfo.getPackageName().equals(context.getPackageName())) {
                inBackground =  false;

            }
        }
        return inBackground;
    }

    /**
     * Removes every notification this app has posted, including both the text id 100 and the
     * picture id 101.
     */
    public static void clearNotifications(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }
    /**
     * Plays the raw "notification" resource as a Ringtone. Any exception, including from a null
     * ringtone, is printed and ignored, so a sound failure never reaches the caller.
     */
    public  void playSound() {
        try {
            String path = "android.resource://"+ context.getPackageName()+ "/raw/notification";

            Ringtone ringtone = RingtoneManager.getRingtone(context, Uri.parse(path));
            ringtone.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Passes a null image, so this overload always takes the text-notification path.
     */
    public void showNotification(String title, String text, String timestamp, final Intent intent) {
        showNotification(title, text, timestamp, intent, null);
    }

    public void showNotification(String title, String text, String timestamp, final Intent intent, String image) {
        // Null or empty text returns at once: nothing is built, posted or played.
        if (TextUtils.isEmpty(text)) return;

        // If the target activity is already in the task, the activities above it are closed and
        // the existing instance gets the intent through onNewIntent, instead of a new instance
        // being created.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier PendingIntent for a matching
        // intent under that code and creates a new one, so a tap delivers this call's extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        // The delete intent is broadcast to MyBroadcastReceiver when the user dismisses the
        // notification, because both show methods pass it to setDeleteIntent.
        Intent deleteIntent = new Intent(context, MyBroadcastReceiver.class);
        deleteIntent.putExtra("com.my.app.notificationId", "`132");
        PendingIntent deletePendingIntent = PendingIntent.getBroadcast(context, 0, deleteIntent, 0);

        // One builder is made per call and handed to whichever show method runs.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);

        // Uses the same raw resource as playSound and is attached to the notification through
        // setSound.
        final Uri uri = Uri.parse("android.resource://"+ context.getPackageName()+ "/raw/notification");



        if (!TextUtils.isEmpty(image)) {
            // An image of four characters or fewer, such as "ab.c", or one that fails
            // Patterns.WEB_URL posts nothing at all, neither picture nor text.
            if (image != null && image.length() > 4 && Patterns.WEB_URL.matcher(image).matches()) {
                Bitmap bitmap = null;
                // Glide's get() blocks the calling thread until the image is ready, and Glide does
                // not allow it on the main thread. The bitmap is requested at 100 by 100 pixels.
                try {
                    // If loading throws, the error is printed and bitmap stays null, so, as for a
                    // null result, a text notification is posted instead.
                    bitmap = Glide.with(FacebookSdk.getApplicationContext()).asBitmap().load(image).submit(100, 100).get();
                } catch (final InterruptedException e) {
                    e.printStackTrace();
                    // Restores the interrupt flag that the exception cleared, so code higher on
                    // this thread can still see the interruption.
                    Thread.currentThread().interrupt();
                } catch (final ExecutionException e) {
                    e.printStackTrace();
                }
                // The picture path and its text fallback rely only on the builder's setSound and
                // do not call playSound.
                if (bitmap != null) {
                    showPictureNotification(bitmap, notificationBuilder, R.mipmap.ic_launcher, title, text, timestamp, pendingIntent, uri, deletePendingIntent);
                } else {
                    showTextNotification(notificationBuilder, R.mipmap.ic_launcher, title, text, timestamp, pendingIntent, uri, deletePendingIntent);
                }
            }
        } else {
            showTextNotification(notificationBuilder, R.mipmap.ic_launcher, title, text, timestamp, pendingIntent, uri, deletePendingIntent);
                // Only the no-image text path calls playSound, which plays the sound directly in
                // addition to the sound set on the notification.
                playSound();

        }
    }
}
