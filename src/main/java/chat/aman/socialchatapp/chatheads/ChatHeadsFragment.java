/*
 * Shows the user's conversations as a single-column list of chat heads. Each head pairs a Firebase
 * profile with the latest locally stored message and a count from the local chat store.
 * onCreateView finds the list and sets up dependencies. It then builds the adapter and requests
 * one profile per contact id read from the local store, and heads are appended as the Firebase
 * responses arrive. Tapping a head opens a ChatMessagesFragment whose seen callback refreshes that
 * head, and a long press offers deleting the conversation. While the fragment is resumed, a local
 * broadcast receiver turns push notifications into a new head or an update of an existing one.
 */
package chat.aman.socialchatapp.chatheads;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import chat.aman.socialchatapp.Common.AppUtils;
import chat.aman.socialchatapp.Common.ActivityHelper;
import chat.aman.socialchatapp.Common.Callbacks;
import chat.aman.socialchatapp.Common.GridSpacingDecoration;
import chat.aman.socialchatapp.Common.SessionPrefs;
import chat.aman.socialchatapp.adapter.ChatHeadAdapter;
import chat.aman.socialchatapp.app.AppConstants;
import chat.aman.socialchatapp.app.MyApplication;
import chat.aman.socialchatapp.database.ChatDatabase;
import chat.aman.socialchatapp.model.FriendRequest;
import chat.aman.socialchatapp.model.MessageInfo;
import chat.aman.socialchatapp.model.UserProfile;
import chat.aman.superstud.R;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatHeadsFragment extends Fragment {

    private String firstArg;
    private String secondArg;
    private RecyclerView recyclerView;
    private Callbacks.EmptyCallback interactionListener;
    private ChatHeadAdapter adapter;
    /**
     * Backing list shared with the adapter, so indexes here are adapter positions; every add,
     * change or removal is followed by a matching notify call.
     */
    private List<UserProfile> chatHeads;
    private List<FriendRequest> chatSummaries;
    private DatabaseReference database;
    private ActivityHelper contextHelper;
    private ChatDatabase chatStore;
    private SessionPrefs userSession;
    private View rootView;
    /**
     * Built during list setup, registered in onResume and unregistered in onPause, so it only
     * receives broadcasts while the fragment is resumed.
     */
    private BroadcastReceiver pushReceiver;


    public ChatHeadsFragment() {

    }

    /**
     * Converts density-independent pixels to whole pixels for the current display and rounds to
     * nearest, e.g. 10 dp at a density of 2.0 gives 20 px.
     */
    private int dpToPx(int dp) {
        Resources resources = getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics));
    }

    private void initialize() {
        setupRecyclerView();

    }



    /**
     * Refreshes the latest message and count of heads already in the list. Both values come from
     * the local store, not from Firebase. Each notify call is posted through runOnUiThread so the
     * adapter is told on the main thread.
     */
    private void updateChatHead(String userId) {

        MessageInfo messageInfo = buildChatRecord(userId);
        // The number of distinct senders with the delivered type becomes the head's points, the
        // same value loadChatHead sets for a new head.
        int messageCount = chatStore.countDistinctSenders(userId, AppUtils.typeDelivered);
        // The loop does not stop at the first match, so every head whose id equals userId
        // ignoring case is updated.
        for (int i = 0; i < chatHeads.size(); i++) {
            if (chatHeads.get(i).getId().equalsIgnoreCase(userId)) {
                chatHeads.get(i).setLastMessage(messageInfo);
                chatHeads.get(i).setPoints(messageCount);
                final int pos = i;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyItemChanged(pos);
                    }
                });

            }
        }
    }


    private MessageInfo buildChatRecord(String userId) {
        String myUid = userSession.getUid();
        String chatThread = "";
        // Both user ids are joined in lexical order so either side of a conversation derives the
        // same thread key, e.g. "abc" and "xyz" give "abcxyz" whichever one is ours.
        if (myUid.compareTo(userId) < 0) {
            chatThread = myUid + userId;
        } else {
            chatThread = userId + myUid;

        }
        return chatStore.getLatestMessage(chatThread);
    }


    /**
     * Each dependency is created only while still null, so repeated calls reuse the same
     * instances; chatSummaries alone is replaced with a fresh empty list on every call.
     */
    private void initDependencies() {
        if (database == null) {
            database = MyApplication.getDatabaseReference();
        }
        if (contextHelper == null) {
            contextHelper = new ActivityHelper(getActivity());
        }
        if (chatStore == null) {
            chatStore = new ChatDatabase(getContext());
        }
        if (userSession == null) {
            userSession = MyApplication.getSessionPrefs();
        }
        chatSummaries = new ArrayList<>();
    }

    private void findViews() {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
    }

    /**
     * The message and count are read from the local store right away, before the request, so a new
     * head shows the values from the moment of the request. The profile is read once from
     * Profile/<deviceId>. onCancelled does nothing, so a failed read adds no head.
     */
    private void loadChatHead(String deviceId) {
        MessageInfo messageInfo = buildChatRecord(deviceId);
        int messageCount = chatStore.countDistinctSenders(deviceId, AppUtils.typeDelivered);
        database.child("Profile").child(deviceId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                UserProfile userProfile = dataSnapshot.getValue(UserProfile.class);
                // A missing profile adds no head. Heads are appended in the order responses
                // arrive, which need not match the order of contactIds.
                if (userProfile != null) {
                    userProfile.setLastMessage(messageInfo);
                    userProfile.setPoints(messageCount);
                    chatHeads.add(userProfile);
                    adapter.notifyItemInserted(chatHeads.size() - 1);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * Needs recyclerView, chatStore and userSession already set, which is why onCreateView calls
     * findViews and initDependencies first. chatHeads is replaced with a new empty list before the
     * adapter gets it.
     */
    private void setupRecyclerView() {
        chatHeads = new ArrayList<>();
        // With one span the grid acts as a plain vertical list.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 1) {

            @Override
            public boolean supportsPredictiveItemAnimations() {
                return true;
            }
        };
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setItemAnimator(null);
        recyclerView.addItemDecoration(new GridSpacingDecoration(1, dpToPx(10), true));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The adapter holds this same list instance, so later changes to chatHeads appear after a
        // notify call.
        adapter = new ChatHeadAdapter(getActivity(), chatHeads, userSession.getUid());
        adapter.setHasStableIds(true);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        adapter.setListener(new Callbacks.IntPairCallback() {
            @Override
            public void onIntPairResult(int action, int position) {
                if (action == AppUtils.actionOpenChat) {
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    ChatMessagesFragment fragment = new ChatMessagesFragment();
                    fragment.setChatListener(new Callbacks.ItemResultCallback() {
                        @Override
                        public void onItemResult(int option, MessageInfo messageInfo) {
                            if (option == AppConstants.OPTION_MESSAGE_SEEN) {
                                // The seen callback passes the message's timestamp field as the id
                                // of the head to refresh.
                                updateChatHead(messageInfo.getTimestamp());
                            }
                        }
                    });
                    // The head at the tapped position goes to the chat fragment. The transaction
                    // is added to the back stack so Back returns to this list.
                    fragment.setUser(chatHeads.get(position));
                    fragmentTransaction.replace(R.id.frame_container, fragment, "chat_message");
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                } else if (action == AppUtils.actionChatLongPress) {
                    // Only a delete option is offered; the dialog acts on the long-pressed
                    // position whichever row is clicked.
                    List<String> options = new ArrayList<>();
                    options.add(getString(R.string.delete));
                    showOptionsDialog(options, position);
                }
            }
        });
        recyclerView.setAdapter(adapter);
        // Distinct contacts from the local store for the signed-in user, one profile request each.
        contactIds = chatStore.getDistinctContacts(userSession.getUid());
        for (int i = 0; i < contactIds.size(); i++) {
            // Only indexes beyond what chatHeads already holds are requested; with the list just
            // created empty, every contact id gets a loadChatHead call.
            if (i >= chatHeads.size()) {
                loadChatHead(contactIds.get(i));
            }
        }
        createPushReceiver();
    }

    private List<String> contactIds;

    private void createPushReceiver() {
        // Broadcast receiver to listen to fcm events
        pushReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The filter registered in onResume holds only "pushNotification", so the other
                // actions tested here reach this receiver only if added to that filter.
                if (intent.getAction().equals("registrationComplete")) {
                    FirebaseMessaging.getInstance().subscribeToTopic("global");
                }
                else if (intent.getAction().equals("pushNotification")) {
                    // The "message" extra must be a JSON object string. A missing key makes
                    // getString throw JSONException before the list is touched, so the stack trace
                    // is printed and nothing changes.
                    String message = intent.getStringExtra("message");
                    try {
                        JSONObject messageObj = new JSONObject(message);
                        MessageInfo messageInfo = new MessageInfo();
                        messageInfo.setSenderId(AppUtils.pushSenderId);
                        messageInfo.setStatus(messageObj.getString(AppUtils.messageKey));
                        // The timestamp is filled from the device id key, so getTimestamp() later
                        // returns the same string as deviceId.
                        messageInfo.setTimestamp(messageObj.getString(AppUtils.deviceIdKey));
                        String deviceId = messageObj.getString(AppUtils.deviceIdKey);
                        messageInfo.setText(messageObj.getString(AppUtils.dateKey));
                        messageInfo.setImageUrl(AppUtils.concatSorted(messageInfo.getTimestamp(), userSession.getUid()));
                        messageInfo.setAudioUrl(messageObj.getString(AppUtils.messageIdKey));
                        messageInfo.setViewType(View.GONE);
                        boolean contains = false;
                        // Case-insensitive match over every head, the same comparison
                        // updateChatHead uses. An unknown sender gets a new head fetched from
                        // Firebase; a known one is refreshed from the local store.
                        for (int i = 0; i < chatHeads.size(); i++) {
                            if (deviceId.equalsIgnoreCase(chatHeads.get(i).getId())) {
                                contains = true;
                            }
                        }
                        if (!contains) {
                            loadChatHead(deviceId);
                        } else {
                            updateChatHead(messageInfo.getTimestamp());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (intent.getAction().equals(AppConstants.ACTION_LOGOUT)) {
                }
            }
        };
    }

    /**
     * The dialog cannot be cancelled, so it closes only after a row is clicked. A click highlights
     * that row, and 500 ms later the conversation rows for the head at position are deleted and
     * the head is removed.
     */
    public void showOptionsDialog(List<String> names, final int position) {
        LayoutInflater inflater = getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.dialog_call_end, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(false);
        final ListView listView = (ListView) dialogView.findViewById(R.id.lstDemo);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getContext(), R.layout.support_simple_spinner_dropdown_item, names);
        // set the adapter
        listView.setAdapter(arrayAdapter);
        final AlertDialog shareDialog = dialogBuilder.create();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(final AdapterView parent, View view, final int clickedPosition, long id) {
                TextView textView = (TextView) view;

                // getChildAt only reaches rows currently laid out, so null children are skipped
                // while every visible row is reset to black.
                for (int i = 0; i < listView.getCount(); i++) {
                    TextView tv = (TextView) listView.getChildAt(i);
                    if (tv != null) {
                        tv.setTextColor(Color.BLACK);
                    }
                }
                listView.invalidate();

                //Change text color of clicked view
                if (textView != null) {
                    textView.setTextColor(Color.BLUE);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The local key is built from the head's id and our uid through
                            // concatSorted, then all rows stored under it are deleted.
                            String chatThread = AppUtils.concatSorted(chatHeads.get(position).getId(), userSession.getUid());
                            chatStore.deleteByChatKey(chatThread);
                            // Position was captured when the dialog opened; after removal the
                            // whole list is redrawn with notifyDataSetChanged.
                            chatHeads.remove(position);
                            adapter.notifyDataSetChanged();
                            shareDialog.dismiss();
                        }
                    }, 500);
                }
            }
        });
        shareDialog.show();
    }

    /**
     * Throws RuntimeException unless the host context implements Callbacks.EmptyCallback; the
     * listener is cleared again in onDetach.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Callbacks.EmptyCallback) {
            interactionListener = (Callbacks.EmptyCallback) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Values under "param1" and "param2" are copied only when arguments exist; otherwise both
        // fields stay null.
        if (getArguments() != null) {
            firstArg = getArguments().getString("param1");
            secondArg = getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // findViews, then initDependencies, then initialize: setup reads the recycler view, the
        // local store and the session, so this order must hold.
        rootView = inflater.inflate(R.layout.fragment_chat_heads, container, false);
        findViews();
        initDependencies();
        initialize();
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        interactionListener = null;
    }

    @Override
    public void onPause() {
        // Pairs with the registration in onResume, so the receiver never stays registered while
        // the fragment is paused.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(pushReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        // Only "pushNotification" broadcasts are delivered to the receiver while resumed.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(pushReceiver,
                new IntentFilter("pushNotification"));
        super.onResume();
    }


}
