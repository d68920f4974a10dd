/*
 * Shows the friend requests other users have sent to the current user and lets the user accept
 * one, reject one or open the sender's profile. onCreateView runs bindViews, initServices and
 * setupAdapter in that order, because the adapter needs the session from bindViews and the list
 * made by initServices. Requests fetched from the server join the shared list only once each
 * sender's Firebase profile has arrived. Accept and reject remove a request from that same list
 * only after the server confirms. Accepting has two stages: a server call, then acceptRequest
 * sends a notification and updates Firebase.
 */
package chat.aman.socialchatapp.pendingrequests;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import chat.aman.socialchatapp.Common.ActivityHelper;
import chat.aman.socialchatapp.Common.AppUtils;
import chat.aman.socialchatapp.Common.Callbacks;
import chat.aman.socialchatapp.Common.SessionPrefs;
import chat.aman.socialchatapp.Common.UserProfileLoader;
import chat.aman.socialchatapp.adapter.FriendRequestAdapter;
import chat.aman.socialchatapp.app.AppConstants;
import chat.aman.socialchatapp.app.ApiEndpoints;
import chat.aman.socialchatapp.app.MyApplication;
import chat.aman.socialchatapp.profile.UserProfileFragment;
import chat.aman.socialchatapp.model.FriendRequest;
import chat.aman.socialchatapp.model.MessageInfo;
import chat.aman.socialchatapp.model.UserEntry;
import chat.aman.socialchatapp.model.UserProfile;
import chat.aman.socialchatapp.service.JsonRequester;
import chat.aman.superstud.R;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PendingRequestFragment extends Fragment{
    private View view;
    private ListView listView;
    private SessionPrefs currentUser;
    private FriendRequestAdapter adapter;
    private UserProfileLoader profileLoader;
    private JsonRequester apiService;
    private ActivityHelper toaster;
    /**
     * Row data for the adapter; every add or remove is followed by notifyDataSetChanged so the
     * ListView stays in step. initServices replaces it with a new empty list on each onCreateView.
     */
    private List<FriendRequest> requests;
    private DatabaseReference databaseRef;
    private String selectedId;
    private TextView emptyView;

    /**
     * Host callback, set in onAttach and cleared in onDetach.
     */
    private Callbacks.EmptyCallback listener;


    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public PendingRequestFragment() {
    }



    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement EmptyCallback, otherwise attaching throws, so this
        // fragment can only live in such an activity.
        if (context instanceof Callbacks.EmptyCallback) {
            listener = (Callbacks.EmptyCallback) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_pending_request_list, container, false);
        bindViews();
        initServices();
        setupAdapter();
        return view;
    }

    private  void setupAdapter(){
        // The adapter gets the same list object this fragment fills and empties, together with the
        // current uid and the receiver role.
        adapter = new FriendRequestAdapter(getActivity(),requests,currentUser.getUid(), AppConstants.ROLE_RECEIVER);
        adapter.setListener(new  Callbacks.IntPairCallback() {
            // Swaps the profile screen into frame_container and adds it to the back stack, so Back
            // returns to this list; the loaded value must be a UserProfile or the cast throws.
            private void openUserProfile(Object user) {
                FragmentTransaction transaction =  getActivity().getSupportFragmentManager().beginTransaction();
                UserProfileFragment fragment  = new UserProfileFragment();
                fragment.setUser((UserProfile) user);
                transaction.replace(R.id.frame_container,fragment,"user_profile");
                transaction.addToBackStack(null);
                transaction.commit();
            }

            @Override
            public void onIntPairResult(int requestCode, int position) {
                try{
                    UserEntry entry = new UserEntry();
                    final  FriendRequest chatRequest  = requests.get(position);
                    // The sender's id; it keys the profile lookup and the UserEntry.
                    final  String key = chatRequest.getRequestById();
                    entry.setKey(  key);
                    Calendar calendar = Calendar.getInstance();
                    // Setting a time zone changes only the calendar's field values, not
                    // getTimeInMillis, which stays epoch milliseconds.
                    calendar.setTimeZone(TimeZone.getTimeZone("IST"));
                    entry.setTimestamp(calendar.getTimeInMillis());
                    if(requestCode == AppUtils.acceptRequestCode){
                        // Gson serializes the whole FriendRequest, including the profile attached
                        // during loading, and it is rebuilt as a JSONObject because postJson takes
                        // one.
                        final String json  = new com.google.gson.Gson().toJson(chatRequest);
                        final  JSONObject object  = new JSONObject(json);
                        apiService.postJson( object, ApiEndpoints.ADD_FRIEND_URL, new Callbacks.OnObjectFoundListener() {
                            @Override
                            public void onObjectFound(Object result) {
                                // A null reply does nothing: no snackbar, and the request stays
                                // listed.
                                if( result != null) {
                                    try{
                                        JSONObject object = ((JSONObject)result);
                                        // getInt throws if statusCode is missing or not numeric;
                                        // the catch below only prints it.
                                        int status = object.getInt("statusCode");
                                        if(status == AppConstants.STATUS_SUCCESS){
                                            acceptRequest(chatRequest,AppUtils.acceptRequestCode);
                                        }
                                        else{
                                            toaster.showSnackbar(view.getContext().getString(R.string.unable_to_process_request));
                                        }
                                    }
                                    catch (Exception ex){
                                        ex.printStackTrace();
                                    }


                                }


                            }
                        });
                    }

                    else if (requestCode == AppUtils.rejectRequestCode) {
                        String url = ApiEndpoints.REJECT_REQUEST_URL;
                        JSONObject object = new JSONObject();
                        // The reject payload pairs the current uid with the sender's id.
                        object.put("my_facebook_id", currentUser.getUid());
                        object.put("other_facebook_id", chatRequest.getRequestById());
                        apiService.postJson(  object, url, new  Callbacks.OnObjectFoundListener() {
                            @Override
                            public void onObjectFound(Object result) {
                                if(result != null){
                                    try {
                                        JSONObject object = ((JSONObject)result);
                                        int status = object.getInt("statusCode");
                                        if(status==AppConstants.STATUS_SUCCESS){
                                            // Removes the object captured at click time, so the
                                            // right row goes even if positions shifted while the
                                            // call was pending.
                                            requests.remove(chatRequest);
                                            adapter.notifyDataSetChanged();
                                            toaster.showSnackbar(view.getContext().getString(R.string.friend_request_rejected));
                                        }
                                        else{
                                            toaster.showSnackbar(view.getContext().getString(R.string.unable_to_process_request));
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });

                    }
                    else if(requestCode == AppUtils.viewProfileCode){
                        // Loads the sender's profile asynchronously and opens it when the loader
                        // calls back.
                        profileLoader.loadUserById(key, user -> openUserProfile(user));
                    }
                }
                catch(Exception ex ){
                    ex.toString();
                }
            }
        });
        listView.setAdapter(adapter);

        // initServices has just made a new empty list, so each onCreateView starts a fresh load of
        // page 1.
        if(requests.size() == 0){
            loadPendingRequests(1);
        }
    }

    private void loadPendingRequests(int pageNumber){

        // The list comes from SEND_REQUEST_URL with the current uid appended.
        apiService.getJson(ApiEndpoints.SEND_REQUEST_URL+currentUser.getUid(), new  Callbacks.OnObjectFoundListener() {
            @Override
            public void onObjectFound(Object result) {
                try {
                    // Only a null reply shows the empty text; a reply of "[]" hides it and adds no
                    // rows.
                    if(result == null){
                        emptyView.setVisibility(View.VISIBLE);
                    }
                    else{
                        emptyView.setVisibility(View.GONE);
                        // The reply must be a JSON array string; anything else throws
                        // JSONException, caught below. The TypeToken keeps the element type
                        // FriendRequest for Gson's generic list.
                        JSONArray array = new JSONArray((String) result);
                        Type listType = new com.google.gson.reflect.TypeToken<ArrayList<FriendRequest>>() {
                        }.getType();
                        List<FriendRequest> items = new com.google.gson.Gson().fromJson(array.toString(), listType);
                        for(int i = 0 ; i < items.size(); i++){
                            final FriendRequest request = items.get(i);
                            // Each request waits for a one-time read of Profile/<sender id>; rows
                            // are appended in the order the reads finish, not the server's order,
                            // and a cancelled read leaves that request out.
                            databaseRef.child("Profile").child(request.getRequestById()).addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(com.google.firebase.database.DataSnapshot cacheSnapshot) {
                                    // For a node with no data, Firebase returns null here and that
                                    // null becomes the request's user.
                                    UserProfile profile =  cacheSnapshot.getValue(UserProfile.class);
                                    request.setUser(profile);
                                    requests.add(request);
                                    adapter.notifyDataSetChanged();


                                }

                                @Override
                                public void onCancelled(com.google.firebase.database.DatabaseError firebaseError) {

                                }
                            });
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

    }

    /**
     * Sends a notification message to the FCM token of the request's attached profile. The content
     * JSON date and the message timestamp come from the same instant, both as strings of epoch
     * milliseconds.
     */
    private  void acceptRequest(final FriendRequest request,final int  option){
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("IST"));
        JSONObject jsonObject = null;
        try{
            jsonObject = new JSONObject();
            // Payload for the receiving device: the current uid and name, the send time, the
            // friend-response type, and the option code (the accept code from the caller).
            jsonObject.put( AppUtils.deviceIdKey,currentUser.getUid());
            jsonObject.put(AppUtils.userNameKey,currentUser.getUserName());
            jsonObject.put(AppUtils.dateKey,String.valueOf(calendar.getTime().getTime()));
            jsonObject.put("Type",AppUtils.typeFriendResponse);
            jsonObject.put(AppUtils.friendRequestKey,option);
        }
        catch (JSONException e1) {
            // jsonObject already exists when a put fails, so the message below still goes out with
            // whatever fields were written.
            e1.printStackTrace();
        }

        MessageInfo messageInfo = new MessageInfo();
        messageInfo.setCount(AppUtils.notificationMessageType);
        messageInfo.setSenderId(jsonObject.toString());
        messageInfo.setTimestamp(currentUser.getUid());
        // The token comes from the profile attached in loadPendingRequests.
        messageInfo.setReceiverId(request.getUser().getFcmToken());
        messageInfo.setText(String.valueOf(calendar.getTime().getTime()));
        AppUtils.sendMessage(messageInfo, new  Callbacks.IntObjectCallback() {
            @Override
            public void onObjectResult(int resultCode, Object result) {
                if( resultCode == AppUtils.resultSuccess){
                    // Marks friendRequest/<sender>/<receiver>/status as accepted and deletes
                    // friendRequest/<current uid>/<sender>; neither write is awaited before the
                    // row is removed.
                    databaseRef.child(AppUtils.friendRequestKey).child(request.getRequestById()).child(request.getRequestToId()).child(AppUtils.statusKey).setValue(AppUtils.acceptedStatus);
                    databaseRef.child(AppUtils.friendRequestKey).child(currentUser.getUid()).child(request.getRequestById()).removeValue();
                    toaster.showSnackbar("request accepted");
                    requests.remove(request);
                    adapter.notifyDataSetChanged();
                }
                else if(resultCode == AppUtils.resultFailure){
                    toaster.showSnackbar("server issue");
                }
            }
        });



    }


    /**
     * The null checks fetch the shared services from MyApplication once per fragment instance and
     * keep them across view recreation, while the request list and selectedId are reset each time.
     */
    private void initServices()
    {
        if(databaseRef == null){
            databaseRef = MyApplication.getDatabaseReference();
        }

        if(toaster == null){
            toaster = new ActivityHelper(getActivity());
        }

        if(apiService == null){
            apiService = MyApplication.getJsonRequester();
        }
        if(profileLoader == null){
            profileLoader = MyApplication.getUserProfileLoader();
        }

        selectedId = null;
        requests = new ArrayList<FriendRequest>();
    }

    private  void bindViews(){
        listView = (ListView) view.findViewById(R.id.lv_chat);
        emptyView = (TextView) view.findViewById(R.id.tv_no_content);
        // The session must be set here, before setupAdapter reads its uid.
        currentUser = MyApplication.getSessionPrefs();
    }


    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }





}
