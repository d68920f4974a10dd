package chat.aman.socialchatapp.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import chat.aman.socialchatapp.Common.AppUtils;
import chat.aman.socialchatapp.Common.Callbacks;
import chat.aman.socialchatapp.Common.SessionPrefs;
import chat.aman.socialchatapp.model.MessageInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The device's store of chat messages, one row per message. A MessageInfo is kept as the chat
 * screens read it: text is the time in epoch milliseconds, status the message, timestamp the
 * sender id, imageUrl the chat key, audioUrl the message id, count the type, duration the delivery
 * status, unread the send state, senderId the push payload and receiverId the receiver's token.
 */
public class ChatDatabase extends SQLiteOpenHelper {

    private static final String TABLE = "messages";
    private static final String COLUMNS = "time, body, sender, chat_key, message_id, type, status, send_state, payload, receiver";
    private final Context context;

    public ChatDatabase(Context context) {
        super(context, "chats.db", null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, time TEXT, body TEXT,"
                + " sender TEXT, chat_key TEXT, message_id TEXT UNIQUE, type INTEGER, status INTEGER,"
                + " send_state INTEGER, payload TEXT, receiver TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void open() {
        getWritableDatabase();
    }

    /**
     * Stores the message; a message with the same id replaces the stored one.
     */
    public void saveMessage(MessageInfo message) {
        ContentValues values = new ContentValues();
        values.put("time", message.getText());
        values.put("body", message.getStatus());
        values.put("sender", message.getTimestamp());
        values.put("chat_key", message.getImageUrl());
        values.put("message_id", message.getAudioUrl());
        values.put("type", message.getCount());
        values.put("status", message.getDuration());
        values.put("send_state", message.getUnread());
        values.put("payload", message.getSenderId());
        values.put("receiver", message.getReceiverId());
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The conversation's messages, oldest first.
     */
    public List<MessageInfo> getMessages(String chatKey) {
        return query("chat_key = ?", new String[]{chatKey});
    }

    /**
     * The conversation's newest message as the chat list shows it (text is the message, timestamp
     * its time), or null when there is none.
     */
    public MessageInfo getLatestMessage(String chatKey) {
        List<MessageInfo> messages = getMessages(chatKey);
        if (messages.isEmpty()) {
            return null;
        }
        MessageInfo latest = messages.get(messages.size() - 1);
        MessageInfo shown = new MessageInfo();
        shown.setText(latest.getStatus());
        shown.setTimestamp(latest.getText());
        return shown;
    }

    /**
     * How many others sent messages that have this status, in the conversations whose key holds
     * userId: the signed-in user's own id counts every conversation, another user's id counts that
     * user's one.
     */
    public int countDistinctSenders(String userId, int status) {
        String me = new SessionPrefs(context).getUid();
        Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(DISTINCT sender) FROM " + TABLE
                + " WHERE status = ? AND sender <> ? AND chat_key LIKE ?",
                new String[]{String.valueOf(status), String.valueOf(me), "%" + userId + "%"});
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * The ids of everyone the user has a conversation with, the latest conversation first. Chat
     * keys are the two ids joined, so the other id is what remains of the key without the user's.
     */
    public List<String> getDistinctContacts(String userId) {
        List<String> contacts = new ArrayList<>();
        Cursor cursor = getReadableDatabase().rawQuery("SELECT chat_key FROM " + TABLE + " WHERE chat_key LIKE ?"
                + " GROUP BY chat_key ORDER BY MAX(CAST(time AS INTEGER)) DESC", new String[]{"%" + userId + "%"});
        try {
            while (cursor.moveToNext()) {
                String key = cursor.getString(0);
                contacts.add(key.startsWith(userId) ? key.substring(userId.length())
                        : key.substring(0, key.length() - userId.length()));
            }
        } finally {
            cursor.close();
        }
        return contacts;
    }

    public int deleteByChatKey(String chatKey) {
        return getWritableDatabase().delete(TABLE, "chat_key = ?", new String[]{chatKey});
    }

    public void updateDeliveryStatus(String messageId, int status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        getWritableDatabase().update(TABLE, values, "message_id = ?", new String[]{messageId});
    }

    /**
     * Sends again, through AppUtils.sendMessage, each message of this user still pending, and
     * marks it synced once the relay has taken it.
     */
    public void uploadPendingChats() {
        String me = new SessionPrefs(context).getUid();
        for (final MessageInfo message : query("send_state = ? AND sender = ?",
                new String[]{String.valueOf(AppUtils.pendingState), String.valueOf(me)})) {
            AppUtils.sendMessage(message, new Callbacks.IntObjectCallback() {
                @Override
                public void onObjectResult(int code, Object result) {
                    if (code == AppUtils.resultSuccess && ((JSONObject) result).optInt(AppUtils.failureStatus, 1) == 0) {
                        ContentValues values = new ContentValues();
                        values.put("send_state", AppUtils.syncedState);
                        getWritableDatabase().update(TABLE, values, "message_id = ?", new String[]{message.getAudioUrl()});
                    }
                }
            });
        }
    }

    private List<MessageInfo> query(String where, String[] args) {
        List<MessageInfo> messages = new ArrayList<>();
        Cursor cursor = getReadableDatabase().rawQuery("SELECT " + COLUMNS + " FROM " + TABLE + " WHERE " + where
                + " ORDER BY CAST(time AS INTEGER), id", args);
        try {
            while (cursor.moveToNext()) {
                MessageInfo message = new MessageInfo();
                message.setText(cursor.getString(0));
                message.setStatus(cursor.getString(1));
                message.setTimestamp(cursor.getString(2));
                message.setImageUrl(cursor.getString(3));
                message.setAudioUrl(cursor.getString(4));
                message.setCount(cursor.getInt(5));
                message.setDuration(cursor.getInt(6));
                message.setUnread(cursor.getInt(7));
                message.setSenderId(cursor.getString(8));
                message.setReceiverId(cursor.getString(9));
                messages.add(message);
            }
        } finally {
            cursor.close();
        }
        return messages;
    }
}
