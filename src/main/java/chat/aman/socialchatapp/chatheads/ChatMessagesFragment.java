/*
 * Shows one conversation with a single partner profile and keeps it in step with a local message
 * store, Firebase Realtime Database nodes and local broadcasts. The partner arrives through
 * setUser or the fragment arguments. onCreateView builds everything in a fixed order: open the
 * store, build the list and adapter, wire the send button, build the receiver, then fill the
 * header, which also loads stored messages and attaches the typing, online and last-seen
 * listeners. The shared messages list is the adapter's data, so every change to it is followed by
 * a notify call. onResume and onPause register and unregister the receiver, and onDestroyView
 * detaches the database listeners.
 */
package chat.aman.socialchatapp.chatheads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import chat.aman.socialchatapp.Common.ActivityHelper;
import chat.aman.socialchatapp.Common.AppUtils;
import chat.aman.socialchatapp.Common.Callbacks;
import chat.aman.socialchatapp.Common.GridSpacingDecoration;
import chat.aman.socialchatapp.Common.SessionPrefs;
import chat.aman.socialchatapp.adapter.ChatAdapter;
import chat.aman.socialchatapp.app.AppConstants;
import chat.aman.socialchatapp.profile.UserProfileFragment;
import chat.aman.socialchatapp.database.ChatDatabase;
import chat.aman.socialchatapp.model.MessageInfo;
import chat.aman.socialchatapp.model.UserProfile;
import chat.aman.socialchatapp.notification.NotificationHelper;
import chat.aman.superstud.R;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatMessagesFragment extends Fragment {
    /**
     * Built in loadChat from both user ids, so it is null until setupHeader has run; it keys local
     * store queries and is copied onto each new message through setImageUrl.
     */
    private String chatId;
    private RecyclerView recyclerView;

    private ChatAdapter messageAdapter;
    private EditText messageInput;
    private ImageView sendButton;
    private ImageView attachButton;
    private ImageView backButton;
    private TextView typingText;
    private TextView statusText;
    private TextView seenTimeText;

    /**
     * The same list instance is handed to ChatAdapter, so it is only ever changed in place, never
     * replaced, and each change needs a matching notify call on messageAdapter.
     */
    private List<MessageInfo> messages;
    private GridLayoutManager layoutManager;
    private Context context;
    private BroadcastReceiver receiver;
    private SessionPrefs userSession;
    private DatabaseReference databaseRef;
    private ChatDatabase localDb;
    /**
     * Shared by decorateWithDates and dateChanged as the last date label that got a visible header
     * during the current pass.
     */
    private String lastDateShown = "";
    /**
     * These four listener fields are kept so that onDestroyView can detach each one from the same
     * database path it was added to.
     */
    private ValueEventListener typingListener;
    private ValueEventListener onlineListener;
    private ValueEventListener loginStateListener;
    private ValueEventListener lastSeenListener;
    private OnChatStateListener listener;
    private ActivityHelper dateFormats;
    /**
     * Set by setUser or restored from the arguments in onCreate; setupHeader copies it into
     * chatPartner, which the rest of the code reads.
     */
    private UserProfile user;
    private Callbacks.ItemResultCallback chatListener;
    /**
     * Number of stored messages at the last load; onResume compares it with the store to decide
     * whether to rebuild the list.
     */
    private int messageCount;
    private String param1;
    private String param2;
    private View rootView;
    private UserProfile chatPartner;


    /**
     * Scales by the display density and rounds, so 10 dp is 20 px at density 2.0 and 15 px at
     * density 1.5.
     */
    private int dpToPx(int dp) {
        Resources r = getResources();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
    }

    /**
     * Expects epoch milliseconds as a decimal string: null gives null, and a non-numeric string
     * throws NumberFormatException. A time from today is shown as a clock time; any other is shown
     * with the day-and-date format.
     */
    private String formatTimestamp(String timestamp) {
        if (timestamp == null) {
            return null;
        }

        long time = Long.parseLong(timestamp);
        Date messageTime = new Date(time);

        return DateUtils.isToday(time) ? ActivityHelper.timeFormat.format(messageTime) : ActivityHelper
                .dayDateFormat.format(messageTime);
    }

    /**
     * Labels every message in list order and mutates the list in place, returning that same list.
     * The reset comes first so that headers start fresh for each load instead of carrying over the
     * last label of an earlier pass.
     */
    private List<MessageInfo> decorateWithDates(List<MessageInfo> messages) {
        lastDateShown = "";
        for (int i = 0; i < messages.size(); i++) {
            setDateLabel(messages.get(i), i, messages);
        }
        return messages;
    }

    private void init() {
    }

    // Marks the message as seen locally and sends a seen receipt to the partner.
    private void sendReadReceipt(final MessageInfo message) {

        // The receipt's send time is taken from this calendar as epoch milliseconds.
        Calendar cal = Calendar.getInstance();
        TimeZone tz = TimeZone.getTimeZone("IST");
        cal.setTimeZone(tz);

        // The payload carries the seen type and the id of the message being acknowledged, which is
        // held in its audioUrl field.
        JSONObject readStatus = null;
        try {
            readStatus = new JSONObject();
            readStatus.put("Type", AppUtils.seenStatus);
            readStatus.put(AppUtils.messageIdKey, message.getAudioUrl());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The receipt uses the same field layout as an outgoing chat message: the JSON payload
        // goes in senderId, the partner's push token in receiverId and the time in text.
        MessageInfo mf = new MessageInfo();
        mf.setCount(AppUtils.typeChatMessage);
        mf.setSenderId(readStatus.toString());
        mf.setReceiverId(chatPartner.getFcmToken());
        mf.setText(String.valueOf(cal.getTime().getTime()));

        // The message is marked seen and synced locally, and persisted, before the receipt is
        // sent, so the local state does not depend on whether delivery succeeds.
        message.setDuration(AppUtils.seenStatus);
        message.setUnread(AppUtils.syncedState);

        localDb.updateDeliveryStatus(message.getAudioUrl(), AppUtils.seenStatus);

        // Lets the optional chat listener know the message is now seen.
        notifyListener(message);

        // Neither result branch acts, so the message stays marked seen locally whatever the
        // outcome of the send.
        AppUtils.sendMessage(mf, new Callbacks.IntObjectCallback() {
            @Override
            public void onObjectResult(int status, Object result) {
                if (status == AppUtils.resultSuccess) {

                } else if (status == AppUtils.resultFailure) {

                }
            }
        });
    }

    /**
     * Reads the message's text field as epoch milliseconds, stores the day label through
     * setFileName, and sets header visibility through viewType. Only messages whose viewType is 1
     * are changed. Since View.VISIBLE is 0 and View.GONE is 8, a later pass over the same object
     * leaves its header as it is.
     */
    private void setDateLabel(MessageInfo message, int position, List<MessageInfo> messages) {
        String timestamp = message.getText();
        long time = Long.parseLong(timestamp);
        Date messageTime = new Date(time);

        // Uses the context field, so onCreateView must set it before anything loads messages.
        String today = context.getString(R.string.today);
        String formattedTime = DateUtils.isToday(time) ? today
                : ActivityHelper.dayDateFormat.format(messageTime);

        messages.get(position).setFileName(formattedTime);

        if (message.getViewType() == 1) {
            if (dateChanged(position, formattedTime)) {
                messages.get(position).setViewType(View.VISIBLE);
            } else {
                messages.get(position).setViewType(View.GONE);
            }
        }
    }

    /**
     * The position is not used. A header is shown whenever the label differs from the last one
     * recorded, and each pass of decorateWithDates starts a new record. For example, labels Mon,
     * Mon, Today give visible, gone, visible.
     */
    private boolean dateChanged(int position, String currentLabel) {

        if (lastDateShown.compareTo(currentLabel) == 0) {
            return false;
        }
        lastDateShown = currentLabel;
        return true;
    }

    /**
     * Popping the back stack returns to whatever screen was shown before the transaction that
     * added this fragment.
     */
    private void setupBackButton() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }

    /**
     * The chat listener is optional; nothing happens when it is not set.
     */
    private void notifyListener(MessageInfo message) {
        if (chatListener != null) {
            chatListener.onItemResult(AppConstants.OPTION_MESSAGE_SEEN, message);
        }
    }

    /**
     * Must run after setupRecyclerView and after the store is opened, because it fills the
     * adapter's list and reads localDb. It also needs the host listener set in onAttach.
     */
    private void loadChat(UserProfile profile) {

        String sender = userSession.getUid();
        String recipient = profile.getId();

        // Both ids in lexicographic order, so either side derives the same chat id.
        if (sender.compareTo(recipient) < 0) {
            // For example, ids "a1" and "b2" give "a1b2" on both devices, because "a1" sorts
            // first.
            chatId = new StringBuilder().append(sender).append(recipient).toString();
        } else {
            chatId = new StringBuilder().append(recipient).append(sender).toString();
        }

        // The count is recorded even when it is zero, and the list is only touched when there is
        // something to show; the view then scrolls to the newest message.
        List<MessageInfo> savedMessages = localDb.getMessages(chatId);
        messageCount = savedMessages.size();
        if (savedMessages.size() > 0) {
            messages.addAll(decorateWithDates(savedMessages));
            recyclerView.scrollToPosition(messages.size() - 1);
            messageAdapter.notifyDataSetChanged();
        }


        // The timestamp field holds the sender's id. Every stored message that is not yet seen and
        // was not sent by this user gets a receipt on its own thread, so three such messages start
        // three threads.
        for (int i = 0; i < savedMessages.size(); i++) {
            final MessageInfo message = savedMessages.get(i);
            if (message.getDuration() != AppUtils.seenStatus && !message.getTimestamp().equalsIgnoreCase(userSession.getUid())) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        sendReadReceipt(message);
                    }
                }).start();
            }
        }

        // Tells the host activity that the stored conversation has been shown.
        listener.onChatStateChanged(AppConstants.OPTION_CHAT_LOADED);
    }


    /**
     * Order matters here. The store is opened and the list created before setupRecyclerView hands
     * that list to the adapter. databaseRef is set before the login-state listener uses it.
     * setupHeader comes last, because it needs the adapter, the input field and the open store.
     */
    private void initViews() {
        backButton = (ImageView) rootView.findViewById(R.id.iv_back);

        localDb = new ChatDatabase(getActivity());
        dateFormats = new ActivityHelper(getActivity());
        userSession = new SessionPrefs(getContext());
        localDb.open();
        databaseRef = FirebaseDatabase.getInstance().getReference();

        messages = new ArrayList<>();
        messageInput = (EditText) rootView.findViewById(R.id.et_chat);
        sendButton = (ImageView) rootView.findViewById(R.id.imgSendMsg);
        attachButton = (ImageView) rootView.findViewById(R.id.iv_attach);
        typingText = (TextView) rootView.findViewById(R.id.tv_typing_status);

        setupLoginStateListener();
        setupRecyclerView();


        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // messageId is the current epoch milliseconds concatenated with the user id as a
                // string, so 12345 and uid "u9" give "12345u9".
                final JSONObject message = new JSONObject();
                String text = messageInput.getText().toString();
                Calendar cal = Calendar.getInstance();
                TimeZone tz = TimeZone.getTimeZone("IST");
                cal.setTimeZone(tz);
                long now = cal.getTimeInMillis();
                String messageId = String.valueOf(now + userSession.getUid());

                // Whitespace-only input is ignored, but non-empty text is sent as typed, without
                // trimming.
                if (text.trim().length() > 0) {
                    // These are the same message, device id, date and message id keys that the
                    // pushNotification branch of the receiver reads on the other side.
                    try {
                        message.put(AppUtils.messageKey, text);
                        message.put(AppUtils.deviceIdKey, userSession.getUid());
                        message.put(AppUtils.userNameKey, userSession.getUserName());
                        message.put(AppUtils.userTokenKey, userSession.getFcmToken());
                        message.put(AppUtils.dateKey, String.valueOf(cal.getTime().getTime()));
                        message.put("Type", AppUtils.typeChatMessage);
                        message.put(AppUtils.messageIdKey, messageId);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Outgoing messages store the payload in senderId, the sender id in timestamp,
                    // the body in status, the send time in text, the chat id in imageUrl and the
                    // message id in audioUrl. viewType GONE means no date header.
                    final MessageInfo mf = new MessageInfo();
                    mf.setCount(AppUtils.typeChatMessage);
                    mf.setSenderId(message.toString());
                    mf.setTimestamp(userSession.getUid());
                    mf.setReceiverId(chatPartner.getFcmToken());
                    mf.setStatus(text);
                    mf.setText(String.valueOf(cal.getTime().getTime()));
                    mf.setImageUrl(chatId);
                    mf.setAudioUrl(messageId);
                    mf.setViewType(View.GONE);
                    mf.setUnread(AppUtils.pendingState);

                    // The message is shown before it is sent; its index is captured so the send
                    // callback can update that row.
                    messages.add(mf);
                    final int position = messages.size() - 1;
                    messageAdapter.notifyItemInserted(messages.size() - 1);
                    recyclerView.scrollToPosition(messages.size() - 1);
                    messageInput.setText("");

                    // The recipient's level picks the path: push delivery through
                    // AppUtils.sendMessage, or a direct write to the database.
                    if (user.getLevel() == AppUtils.pushLoginType) {
                        AppUtils.sendMessage(mf, new Callbacks.IntObjectCallback() {
                            @Override
                            public void onObjectResult(int status, Object result) {
                                // A successful call returns JSON with a failure count. Any failure
                                // leaves the message sent but pending; zero failures mark it
                                // server-accepted and synced. Either way the row is refreshed and
                                // the message saved.
                                if (status == AppUtils.resultSuccess) {
                                    try {
                                        JSONObject resultObject = (JSONObject) result;
                                        int failureCount = resultObject.getInt(AppUtils.failureStatus);
                                        if (failureCount > 0) {
                                            mf.setDuration(AppUtils.sentStatus);
                                            mf.setUnread(AppUtils.pendingState);
                                        } else {
                                            mf.setUnread(AppUtils.syncedState);
                                            mf.setDuration(AppUtils.serverAcceptedStatus);
                                        }
                                        messages.set(position, mf);
                                        messageAdapter.notifyItemChanged(position);
                                        localDb.saveMessage(mf);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else if (status == AppUtils.resultFailure) {
                                    mf.setUnread(AppUtils.pendingState);
                                    messages.set(position, mf);
                                    messageAdapter.notifyItemChanged(position);
                                    localDb.saveMessage(mf);
                                    Toast.makeText(getActivity(),
                                            "Server issue",
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    } else {
                        // push() creates a unique child key under the recipient's chat node, and
                        // the message is written there. It is saved locally with its pending state
                        // unchanged.
                        String messageKey = databaseRef
                                .child(AppUtils.chatsKey)
                                .child(user.getId()).push()
                                .getKey();
                        assert messageKey != null;
                        databaseRef
                                .child(AppUtils.chatsKey)
                                .child(user.getId())
                                .child(messageKey)
                                .setValue(mf);

                        localDb.saveMessage(mf);
                    }

                }
            }
        });

        // createReceiver only builds the receiver; onResume registers it. setupHeader must follow
        // the adapter setup above.
        createReceiver();
        setupHeader();

        attachButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        // Opens the partner's profile in the shared container and adds the transaction to the back
        // stack, so back returns to this chat.
        LinearLayout profileLayout = (LinearLayout) rootView.findViewById(R.id.ll_profile);
        profileLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                UserProfileFragment profileFragment = new UserProfileFragment();
                profileFragment.setUser(chatPartner);
                fragmentTransaction.replace(R.id.frame_container, profileFragment, "user_profile");
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();

            }
        });
    }

    /**
     * A single-column grid with 10 dp spacing. Change animations are turned off so that status
     * updates through notifyItemChanged redraw the row without a cross-fade.
     */
    private void setupRecyclerView() {

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);

        layoutManager = new GridLayoutManager(getActivity(), 1) {
            @Override
            public boolean supportsPredictiveItemAnimations() {
                return true;
            }
        };

        recyclerView.setLayoutManager(layoutManager);

        recyclerView.addItemDecoration(new GridSpacingDecoration(1, dpToPx(10), true));
        recyclerView.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
        ((SimpleItemAnimator) recyclerView
                .getItemAnimator()).setSupportsChangeAnimations(false);

        messageAdapter = new ChatAdapter(getActivity(), messages, userSession.getUid());
        recyclerView.setAdapter(messageAdapter);
    }

    /**
     * Watches the login flag under the user's profile node and stores each value through
     * setFriendCount. It is only attached when a user is set, which is also what onDestroyView
     * relies on when it detaches it.
     */
    private void setupLoginStateListener() {
        loginStateListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Integer current = dataSnapshot.getValue(Integer.class);
                user.setFriendCount(current);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };

        if (user != null) {
            databaseRef
                    .child("Profile")
                    .child(user.getId())
                    .child(AppUtils.isLoginKey)
                    .addValueEventListener(loginStateListener);
        }

    }

    /**
     * One receiver handles four actions, matched by string. For both the seen and delivered
     * actions, every row whose message id matches the broadcast id is updated, so duplicate ids
     * are all changed.
     */
    private void createReceiver() {

        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                if (intent.getAction().equals("registrationComplete")) {
                    // A registration broadcast subscribes this device to the "global" messaging
                    // topic.
                    com.google.firebase.messaging.FirebaseMessaging.getInstance().subscribeToTopic("global");
                } else if (intent.getAction().equals("pushNotification")) {
                    // The payload must carry the message, device id, date and message id keys. If
                    // any is missing, a JSONException drops the message, and it is only logged. A
                    // message from anyone but the chat partner belongs to another conversation.
                    String message = intent.getStringExtra("message");
                    try {
                        JSONObject object = new JSONObject(message);
                        if (!object.getString(AppUtils.deviceIdKey).equals(chatPartner.getId())) return;
                        final MessageInfo mf = new MessageInfo();
                        mf.setCount(AppUtils.typeChatMessage);
                        mf.setStatus(object.getString(AppUtils.messageKey));
                        mf.setTimestamp(object.getString(AppUtils.deviceIdKey));
                        mf.setText(object.getString(AppUtils.dateKey));
                        mf.setImageUrl(chatId);
                        mf.setAudioUrl(object.getString(AppUtils.messageIdKey));
                        mf.setViewType(View.GONE);

                        // Incoming messages are appended without a date pass; their viewType is
                        // GONE, so they get no header.
                        messages.add(mf);
                        messageAdapter.notifyItemInserted(messages.size() - 1);
                        recyclerView.scrollToPosition(messages.size() - 1);
                        if (mf.getDuration() != AppUtils.seenStatus) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    sendReadReceipt(mf);
                                }
                            }).start();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    // Only the status field changes here; it is not written back to the local
                    // store in this branch.
                    if (intent.getAction().equals(AppConstants.MESSAGE_SEEN)) {
                        String messageId = intent.getStringExtra(AppUtils.messageIdKey);
                        for (int pos = 0; pos < messages.size(); pos++) {
                            if (messages.get(pos).getAudioUrl().compareTo(messageId) == 0) {
                                messages.get(pos).setDuration(AppUtils.seenStatus);
                                messageAdapter.notifyItemChanged(pos);
                            }
                        }

                    } else if (intent.getAction().equals(AppConstants.MESSAGE_DELIVERED)) {
                        String messageId = intent.getStringExtra(AppUtils.messageIdKey);
                        for (int pos = 0; pos < messages.size(); pos++) {
                            if (messages.get(pos).getAudioUrl().compareTo(messageId) == 0) {
                                messages.get(pos).setDuration(AppUtils.typeDelivered);
                                messageAdapter.notifyItemChanged(pos);
                            }
                        }
                    }
                }
            }
        };
    }

    /**
     * Must run before any code that reads chatPartner, because that field is only assigned here.
     * The status listeners, adapter setup, chat load and typing listener follow in that order.
     */
    private void setupHeader() {
        this.chatPartner = user;
        CircleImageView imageView = (CircleImageView) rootView.findViewById(R.id.iv_image);
        TextView nameText = (TextView) rootView.findViewById(R.id.tv_name);
        statusText = (TextView) rootView.findViewById(R.id.tv_status);
        seenTimeText = (TextView) rootView.findViewById(R.id.tv_seen_time);

        nameText.setText(chatPartner.getFirstName() + " " + chatPartner.getLastName());

        AppUtils.loadProfileImage(chatPartner, imageView, com.facebook.FacebookSdk.getApplicationContext(), AppConstants.PHOTO_SIZE_LARGE);

        setupStatusListeners();
        messageAdapter.setCurrentUser(chatPartner);
        messageAdapter.setDatabase(localDb);
        loadChat(chatPartner);
        setupTypingListener();
    }

    /**
     * Writes this user's state under typing/ownId/partnerId and reads the partner's state under
     * the mirrored path partnerId/ownId. Every text change writes: non-blank text writes the
     * typing value, and blank text writes not-typing. A null snapshot leaves the label as it is.
     */
    private void setupTypingListener() {

        messageInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().trim().length() > 0) {
                    databaseRef.child(AppUtils.typingStatus)
                            .child(userSession.getUid())
                            .child(chatPartner.getId())
                            .setValue(AppUtils.typingStatus);
                } else {
                    databaseRef.child(AppUtils.typingStatus)
                            .child(userSession.getUid())
                            .child(chatPartner.getId())
                            .setValue(AppUtils.notTypingStatus);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        typingListener = databaseRef.child(AppUtils.typingStatus)
                .child(chatPartner.getId())
                .child(userSession.getUid())
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        String typingStatus = dataSnapshot.getValue(String.class);

                        if (typingStatus != null) {
                            if (typingStatus.equalsIgnoreCase(AppUtils.typingStatus)) {
                                typingText.setText(context.getString(R.string.typing));
                            } else {
                                typingText.setText("");
                            }
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });

    }

    /**
     * The online flag is read as a Boolean: a missing or false value shows offline. The getContext
     * check stops label updates once the fragment is detached. The last-seen value goes through
     * formatTimestamp, so a missing value clears the label.
     */
    private void setupStatusListeners() {

        onlineListener = databaseRef
                .child("Profile")
                .child(chatPartner.getId())
                .child(AppUtils.activeStatus)
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        if (databaseRef == null) {
                            databaseRef.removeEventListener(loginStateListener);
                            return;
                        }

                        if (getContext() == null) {
                            return;
                        }

                        Boolean status = dataSnapshot.getValue(Boolean.class);
                        String online = context.getString(R.string.offline);
                        if (status != null && status == true) {
                            online = context.getString(R.string.online);
                        }

                        statusText.setText(online);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });

        lastSeenListener = databaseRef
                .child("Profile")
                .child(chatPartner.getId())
                .child(AppUtils.lastSeenKey)
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        String lastSeen = dataSnapshot.getValue(String.class);

                        String time = formatTimestamp(lastSeen);
                        seenTimeText.setText(time);

                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
    }

    /**
     * Optional listener that is told when a message is marked seen.
     */
    public void setChatListener(Callbacks.ItemResultCallback listener) {
        chatListener = listener;
    }

    /** Kept in the arguments too: a fragment the system rebuilds gets its partner back in onCreate. */
    public void setUser(UserProfile user) {
        this.user = user;
        setArguments(AppUtils.userArguments(user));
    }

    /**
     * The host activity must implement OnChatStateListener; otherwise attaching throws a
     * RuntimeException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnChatStateListener) {
            listener = (OnChatStateListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Restores the partner profile from the arguments written by setUser.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            param1 = getArguments().getString("param1");
            param2 = getArguments().getString("param2");
            user = (UserProfile) getArguments().getSerializable(AppUtils.userArgumentKey);
        }
    }

    /**
     * The context is stored before initViews, because loading messages and the listeners read it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_chat_messages, container, false);
        context = getContext();
        initViews();
        init();
        setupBackButton();
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Unregistering removes the receiver from all four filters at once. Writing not-typing stops
     * the partner from seeing a stale typing label after this screen leaves.
     */
    @Override
    public void onPause() {
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);

        databaseRef.child(AppUtils.typingStatus)
                .child(userSession.getUid())
                .child(chatPartner.getId())
                .setValue(AppUtils.notTypingStatus);

        super.onPause();
    }

    /**
     * The same receiver is registered once per action, and onPause undoes all four. The list is
     * rebuilt only when the store is non-empty and its size differs from the last load: a count of
     * 5 against 7 stored rebuilds the list with 7 rows and fresh date headers.
     */
    @Override
    public void onResume() {
        super.onResume();

        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver,
                new IntentFilter("registrationComplete"));
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver,
                new IntentFilter("pushNotification"));
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver,
                new IntentFilter(AppConstants.MESSAGE_SEEN));
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver,
                new IntentFilter(AppConstants.MESSAGE_DELIVERED));

        NotificationHelper.clearNotifications(com.facebook.FacebookSdk.getApplicationContext());

        List<MessageInfo> savedMessages = localDb.getMessages(chatId);

        if (savedMessages.size() > 0 && messageCount != savedMessages.size()) {
            messageCount = savedMessages.size();
            messages.clear();
            messages.addAll(decorateWithDates(savedMessages));
            messageAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * The listeners are added when the view is created, so they are removed with the view and keep
     * working while the screen is only paused.
     */
    @Override
    public void onDestroyView() {
        // Each listener is detached from the same path it was added to, so chatPartner and user
        // must still be set at this point.
        if (typingListener != null) {
            databaseRef.child(AppUtils.typingStatus).child(chatPartner.getId()).child(userSession.getUid())
                    .removeEventListener(typingListener);
        }

        if (onlineListener != null) {
            databaseRef.child("Profile").child(chatPartner.getId()).child(AppUtils.activeStatus).removeEventListener(onlineListener);
        }

        if (loginStateListener != null) {
            databaseRef.child("Profile").child(user.getId()).child(AppUtils.isLoginKey).removeEventListener(loginStateListener);
        }

        if (lastSeenListener != null) {
            databaseRef.child("Profile").child(chatPartner.getId()).child(AppUtils.lastSeenKey).removeEventListener(lastSeenListener);
        }
        super.onDestroyView();
    }

    /**
     * Implemented by the host activity; it receives OPTION_CHAT_LOADED after the stored
     * conversation is shown.
     */
    public interface OnChatStateListener {

        void onChatStateChanged(int status);
    }
}
