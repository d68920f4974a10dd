/*
 * Shows the signed-in user's friends in a single-column list and lets each row unfriend, open a
 * chat or open a profile. The friend IDs come from a JSON array fetched over HTTP, and each
 * friend's profile is then read from Firebase. onCreateView runs setup in a fixed order: bind the
 * views, get the services, build the list, then create the adapter, which starts the load.
 * friendList is the one list the adapter reads; asynchronous callbacks append to it or remove from
 * it and then notify the adapter.
 */
package chat.aman.socialchatapp.chatheads;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import chat.aman.socialchatapp.Activities.Home;
import chat.aman.socialchatapp.Common.ActivityHelper;
import chat.aman.socialchatapp.Common.AppUtils;
import chat.aman.socialchatapp.Common.Callbacks;
import chat.aman.socialchatapp.Common.GridSpacingDecoration;
import chat.aman.socialchatapp.Common.SessionPrefs;
import chat.aman.socialchatapp.adapter.NearbyFriendAdapter;
import chat.aman.socialchatapp.app.ApiEndpoints;
import chat.aman.socialchatapp.app.MyApplication;
import chat.aman.socialchatapp.profile.UserProfileFragment;
import chat.aman.socialchatapp.model.UserEntry;
import chat.aman.socialchatapp.model.UserProfile;
import chat.aman.socialchatapp.service.JsonRequester;
import chat.aman.superstud.R;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendListFragment extends Fragment {

    private static final String TAG = Home.class.getSimpleName();

    /**
     * Host callback taken from the context in onAttach and cleared in onDetach.
     */
    private Callbacks.EmptyCallback listener;
    private String mParam1;
    private String mParam2;
    /**
     * First visible position seen by the previous scroll event, so each event can be compared with
     * the one before it.
     */
    int previousFirstVisible = 0;
    private RecyclerView recyclerView;
    private GridLayoutManager mGridLayoutManager;
    private List<UserEntry> friendList;
    private NearbyFriendAdapter friendAdapter;
    private View rootView;
    /**
     * Updated on every scroll event from the layout manager; visibleThreshold is how many rows
     * from the end count as near the end.
     */
    private int totalItemCount = 0, lastVisibleItem, visibleThreshold;
    /**
     * Set to true when the scroll listener is installed and again when a scroll reaches within
     * visibleThreshold of the end.
     */
    private boolean loading = false;
    private JsonRequester dataService;
    private DatabaseReference firebaseDatabase;
    private TextView emptyView;
    private SessionPrefs userSession;
    private ActivityHelper networkHelper;

    /**
     * The result scales with screen density; at density 2.0, 10 dp gives 20 px, and at 1.5 it
     * gives 15 px.
     */
    private int dpToPx(int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, this.getResources().getDisplayMetrics()));
    }

    /**
     * Must run before setupRecyclerView, because loadFriends uses dataService, userSession and
     * firebaseDatabase. The requester and session are fetched only when null, so a second
     * onCreateView keeps the existing instances; the helper and database reference are created
     * again on each call.
     */
    private void initServices() {
        if(dataService == null) {
            dataService = MyApplication.getJsonRequester();
        }

        if(userSession == null) {
            userSession = MyApplication.getSessionPrefs();
        }

        networkHelper = new ActivityHelper(getActivity());

        firebaseDatabase = FirebaseDatabase.getInstance().getReference();
    }

    private void setupScrollListener(final NearbyFriendAdapter mAdapter) {
        this.loading = true;
        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // The counts are read on every scroll event, so they follow items added by the
                // asynchronous profile reads.
                totalItemCount = mGridLayoutManager.getItemCount();
                lastVisibleItem = mGridLayoutManager.findLastVisibleItemPosition();
                // With 10 items, last visible position 9 and a threshold of 2, 10 <= 11 holds, so
                // loading becomes true; nothing else happens here.
                if(!loading && totalItemCount <= lastVisibleItem + visibleThreshold) {
                    loading = true;
                }

                // The first visible position is compared with the value from the previous scroll
                // callback and then stored, so each event compares against the one before it.
                int firstVisibleItem = mGridLayoutManager.findFirstVisibleItemPosition();
                if(firstVisibleItem == totalItemCount) {
                    showSnackbar("New Caller are added weekly");
                }

                // Your code to determine scroll direction
                if (firstVisibleItem <= previousFirstVisible) {
                    Log.i("RecyclerView scrolled: ", "scroll down!");
                }
                previousFirstVisible = firstVisibleItem;
            }
        });
    }

    /**
     * Shows a long snackbar anchored on rootView, so it must be called after onCreateView has
     * inflated the layout.
     */
    private void showSnackbar(String text) {
        final Snackbar snackbar = Snackbar.make(rootView, text, Snackbar.LENGTH_LONG);
        snackbar.setAction(null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        }).show();
    }

    /**
     * Asks for confirmation before calling the remove endpoint. The row is dropped only after the
     * server answers with "deleted" set to true. position is captured when the dialog opens and is
     * used as the index into friendList.
     */
    private void showRemoveFriendDialog(final String friendId, final int position) {
        AlertDialog.Builder alertDialog;
        // Lollipop and later use the framework material alert theme, and older versions use the
        // default dialog theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            alertDialog = new AlertDialog.Builder(getContext(), android.R.style.Theme_Material_Dialog_Alert);
        } else {
            alertDialog = new AlertDialog.Builder(getContext());
        }
        alertDialog.setTitle(R.string.alert).setMessage(R.string.remove_friend)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // remove the selected entity from the collection
                        String url = ApiEndpoints.REMOVE_FRIEND_URL + "/" + userSession.getUid() + "/"
                                + friendId;
                        dataService.getJson(url, new Callbacks.OnObjectFoundListener() {
                            @Override
                            public void onObjectFound(Object response) {
                                try {
                                    // The response is cast to String and parsed. Non-JSON text or
                                    // a missing "deleted" key throws JSONException, which is
                                    // caught and printed, so the list stays unchanged; "deleted"
                                    // false also leaves it unchanged.
                                    JSONObject responseJson = new JSONObject((String)response);
                                    if(responseJson.getBoolean("deleted")) {
                                        networkHelper.showSnackbar(getString(R.string.remove_friend));
                                        // The entry is removed from the shared list before
                                        // notifying, so the adapter redraws without that row.
                                        friendList.remove(position);
                                        friendAdapter.notifyDataSetChanged();
                                    }

                                } catch (JSONException exception) {
                                    exception.printStackTrace();
                                }
                            }
                        });

                    }

                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Needs rootView to be inflated first, which onCreateView does before calling this.
     */
    private void findViews() {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        emptyView = (TextView) rootView.findViewById(R.id.tv_content);
    }

    /**
     * Fetches the friend array for the session uid and starts one Firebase read per entry. A null
     * response shows the empty text and adds nothing. An empty array hides the empty text and also
     * adds nothing.
     */
    private void loadFriends(int page ) {
        String loadFriendsUrl = ApiEndpoints.FRIEND_LIST_URL + "/" + userSession.getUid();
        dataService.getJson(loadFriendsUrl, new Callbacks.OnObjectFoundListener() {
            @Override
            public void onObjectFound(Object response) {
                try {
                    if(response == null) {
                        emptyView.setVisibility(View.VISIBLE);
                        return;
                    }

                    emptyView.setVisibility(View.GONE);

                    // Each array element must be an object with a "facebook_id" string, which
                    // becomes both the entry key and the Profile child path.
                    JSONArray friends = new JSONArray((String) response);
                    for(int i = 0; i < friends.length(); i++) {
                        // iterate by facebook_id
                        String fbUserId = friends.getJSONObject(i).getString("facebook_id");
                        final UserEntry user = new UserEntry();
                        user.setKey(fbUserId);

                        // Each read completes separately and appends its own entry, so rows appear
                        // in the order the reads finish, which need not match the array order.
                        firebaseDatabase.child("Profile").child(fbUserId).addListenerForSingleValueEvent(new ValueEventListener(){

                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                // The snapshot is mapped onto UserProfile and stored on the entry
                                // created for this ID before it is added.
                                UserProfile entity = dataSnapshot.getValue(UserProfile.class);
                                user.setUser(entity);
                                friendList.add(user);
                                friendAdapter.notifyDataSetChanged();
                            }

                            // A cancelled read adds no row for that friend.
                            @Override
                            public void onCancelled(DatabaseError error) {

                            }
                        });
                    }

                }catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        });
    }

    private void setupRecyclerView() {
        // A grid with span count 1 gives one item per row.
        mGridLayoutManager = new GridLayoutManager(getActivity(), 1) {
            @Override
            public boolean supportsPredictiveItemAnimations() {
                return true;
            }
        };
        recyclerView.setLayoutManager(mGridLayoutManager);

        // Adds 10 dp of spacing around the single column, converted with dpToPx.
        recyclerView.addItemDecoration(new GridSpacingDecoration(1, this.dpToPx(10), true));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        // The layout manager and decorations are set before the adapter, and the adapter setup
        // then triggers the first load.
        setupAdapter();
    }

    /**
     * Creates the list shared with the adapter, then attaches the adapter and the scroll listener,
     * then loads. The list must exist before any callback adds to it.
     */
    private void setupAdapter() {
        this.friendList = new ArrayList();
        this.friendAdapter = new NearbyFriendAdapter(this.getActivity(), this.friendList,
                new NearbyFriendAdapter.NearbyItemListener() {
                    @Override
                    public void onItemAction(int position, int actionType, Object data) {
                        // Every row action is blocked without a network connection, so no dialog
                        // or navigation starts offline.
                        if(!networkHelper.isNetworkAvailable()) {
                            networkHelper.showSnackbar(getString(R.string.check_internet_connection));
                            return;
                        }

                        // position indexes friendList directly, so it must match the adapter's
                        // current rows.
                        UserEntry friend = friendList.get(position);

                        FragmentTransaction fragmentTransaction;
                        if(actionType == AppUtils.actionUnfriend) {
                            // The friend's profile ID, not the entry key, is sent to the remove
                            // endpoint.
                            showRemoveFriendDialog(friend.getUser().getId(), position);
                        }

                        else if(actionType == AppUtils.actionMessage) {
                            // The chat screen replaces whatever fills frame_container in the
                            // activity's fragment manager. Adding to the back stack lets Back
                            // return to this list.
                            fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                            ChatMessagesFragment chatMessageFragment = new ChatMessagesFragment();
                            chatMessageFragment.setUser(friend.getUser());
                            fragmentTransaction.replace(R.id.frame_container, chatMessageFragment, "chat_message");
                            fragmentTransaction.addToBackStack(null);
                            fragmentTransaction.commit();
                        }

                        else if(actionType == AppUtils.actionOpenProfile) {
                            // Same navigation as the chat action, but opens the friend's profile
                            // under the tag "user_profile".
                            fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                            UserProfileFragment userProfileFragment = new UserProfileFragment();
                            userProfileFragment.setUser(friend.getUser());

                            fragmentTransaction.replace(R.id.frame_container, userProfileFragment, "user_profile");
                            fragmentTransaction.addToBackStack(null);
                            fragmentTransaction.commit();
                        }
                    }
                });
        this.recyclerView.setAdapter(friendAdapter);
        this.setupScrollListener(this.friendAdapter);
        // The page value 10 is passed to loadFriends.
        this.loadFriends(10);
    }

    /**
     * The host activity must implement Callbacks.EmptyCallback; any other host makes attachment
     * fail with a RuntimeException.
     */
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Callbacks.EmptyCallback) {
            this.listener = (Callbacks.EmptyCallback) context;
            return;
        }
        throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
    }

    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments both params stay null.
        if (getArguments() != null) {
            this.mParam1 = getArguments().getString("param1");
            this.mParam2 = getArguments().getString("param2");
        }
    }

    /**
     * The call order matters: findViews needs rootView, and setupRecyclerView needs both the views
     * and the services from initServices.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_friend_list, container, false);
        findViews();
        initServices();
        setupRecyclerView();
       return  rootView;
    }
}
