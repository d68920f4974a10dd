/*
 * On each broadcast it receives, reads an int extra under a fixed key and discards it, with no
 * other effect.
 */
package chat.aman.socialchatapp.Common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MyBroadcastReceiver extends BroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent) {
        intent.getExtras().getInt("com.my.app.notificationId");
    }
}
