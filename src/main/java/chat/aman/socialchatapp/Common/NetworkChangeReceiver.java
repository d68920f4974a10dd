/*
 * On each broadcast it receives, calls getConnectionMessage; an empty message means Wi-Fi or
 * mobile data is connected, and it then opens a ChatDatabase and uploads pending chats. When
 * offline it does nothing.
 */
package chat.aman.socialchatapp.Common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import chat.aman.socialchatapp.database.ChatDatabase;

public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        String msg = AppUtils.getConnectionMessage(context);
        if (msg.isEmpty()) {
            ChatDatabase database = new ChatDatabase(context);
            database.uploadPendingChats();
        }
    }
}
