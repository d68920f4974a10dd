/*
 * Lists friend requests from the sender side: each row holds the profile of the request's receiver
 * (getRequestToId), and the user can accept or reject it. onCreateView runs bindViews,
 * initServices and setupAdapter in that order, and setupAdapter starts the load 300 ms later
 * through a Handler. As each receiver profile arrives from Firebase, its request joins the shared
 * list. Accept posts a UserEntry and, on success, acceptRequest notifies the receiver id and
 * updates Firebase. Reject removes the row once the server confirms.
 */
package chat.aman.socialchatapp.pendingrequests;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import chat.aman.socialchatapp.Common.ActivityHelper;
import chat.aman.socialchatapp.Common.AppUtils;
import chat.aman.socialchatapp.Common.Callbacks;
import chat.aman.socialchatapp.Common.SessionPrefs;
import chat.aman.socialchatapp.adapter.FriendRequestAdapter;
import chat.aman.socialchatapp.app.AppConstants;
import chat.aman.socialchatapp.app.ApiEndpoints;
import chat.aman.socialchatapp.app.MyApplication;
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

public class PendingRequestListFragment extends Fragment{
    private View view;
    private ListView listView;
    private SessionPrefs currentUser;
    private FriendRequestAdapter adapter;
    private JsonRequester apiService;
    private ActivityHelper toaster;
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
    public PendingRequestListFragment() {
    }



    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement EmptyCallback throws.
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
        // The same list object filled below goes to the adapter with the current uid and the
        // sender role.
        adapter = new FriendRequestAdapter(getActivity(),requests,currentUser.getUid(), AppConstants.ROLE_SENDER);
        adapter.setListener(new  Callbacks.IntPairCallback() {
            @Override
            public void onIntPairResult(int requestCode, int position) {
                UserEntry entry = new UserEntry();
                // Captured at click time, so later callbacks work on this object rather than on a
                // position that may have moved.
                FriendRequest chatRequest  = requests.get(position);
                entry.setKey(  chatRequest.getRequestById());
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeZone(TimeZone.getTimeZone("IST"));
                entry.setTimestamp(calendar.getTimeInMillis());
                if(requestCode == AppUtils.acceptRequestCode){
                    try{
                        // Posts the UserEntry (sender id and timestamp), not the request itself.
                        // acceptRequest runs only when the reply carries statusCode 200.
                        String json  = new com.google.gson.Gson().toJson(entry);
                        final  JSONObject object  = new JSONObject(json);
                        apiService.postJson( object, ApiEndpoints.ADD_FRIEND_URL, new Callbacks.OnObjectFoundListener() {
                            @Override
                            public void onObjectFound(Object result) {
                                // optInt yields 0 when statusCode is missing or not numeric, so
                                // that reply counts as failure; on failure this path shows no
                                // message and keeps the row.
                                if(result != null && ((JSONObject)result).optInt("statusCode") == AppConstants.STATUS_SUCCESS)
                                    acceptRequest(chatRequest,AppUtils.acceptRequestCode);
                            }
                        });
                    }
                    catch(Exception ex ){
                        // A failure converting the entry to JSON drops the accept silently.
                        ex.toString();
                    }
                }

                else if (requestCode == AppUtils.rejectRequestCode) {
                    String url = ApiEndpoints.REJECT_REQUEST_URL;
                    final JSONObject object = new JSONObject();
                    try {
                        object.put("my_facebook_id",currentUser.getUid());
                        // The other party here is the request's receiver.
                        object.put("other_facebook_id",chatRequest.getRequestToId());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // As with accept, the row is removed only on statusCode 200. A null reply or
                    // any other status leaves it in place.
                    apiService.postJson( object, url, new  Callbacks.OnObjectFoundListener() {
                        @Override
                        public void onObjectFound(Object result) {
                            if(result != null){
                                try {
                                    JSONObject object = ((JSONObject)result);
                                    int status = object.getInt("statusCode");
                                    if(status==AppConstants.STATUS_SUCCESS){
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
            }
        });
        listView.setAdapter(adapter);
        if(requests.size() == 0){
            // The no-argument Handler binds to the looper of the thread calling onCreateView, the
            // main thread, so the load runs there 300 ms later.
            Handler  handler  =  new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadPendingRequests(1);
                }
            },300);
        }
    }

    private void loadPendingRequests(int pageNumber){

        // The list comes from SEND_VIEWS_URL with the current uid appended.
        apiService.getJson(ApiEndpoints.SEND_VIEWS_URL+currentUser.getUid(), new  Callbacks.OnObjectFoundListener() {
            @Override
            public void onObjectFound(Object result) {
                try {
                    // Only a null reply shows the empty text; "[]" hides it and adds no rows.
                    if(result == null){
                        emptyView.setVisibility(View.VISIBLE);
                    }
                    else{
                        emptyView.setVisibility(View.GONE);
                        // A reply that is not a JSON array string throws JSONException, caught
                        // below.
                        JSONArray array = new JSONArray((String) result);
                        Type listType = new com.google.gson.reflect.TypeToken<ArrayList<FriendRequest>>() {
                        }.getType();
                        List<FriendRequest> items = new com.google.gson.Gson().fromJson(array.toString(), listType);
                        for(int i = 0 ; i < items.size(); i++){
                            final FriendRequest request = items.get(i);
                            // Reads the receiver's profile once; rows arrive in completion order,
                            // and onCancelled adds nothing, so a cancelled read leaves that
                            // request out.
                            databaseRef.child("Profile").child(request.getRequestToId()).addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(com.google.firebase.database.DataSnapshot cacheSnapshot) {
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
     * Notifies the request's receiver id, which is also the id of its attached profile. The content
     * date and the message timestamp share one instant, as epoch-millisecond strings.
     */
    private  void acceptRequest(final FriendRequest request,final int  option){
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("IST"));
        JSONObject jsonObject = null;
        try{
            jsonObject = new JSONObject();
            // The payload carries the current uid and name, the send time, the friend-response
            // type and the option code passed in.
            jsonObject.put( AppUtils.deviceIdKey,currentUser.getUid());
            jsonObject.put(AppUtils.userNameKey,currentUser.getUserName());
            jsonObject.put(AppUtils.dateKey,String.valueOf(calendar.getTime().getTime()));
            jsonObject.put("Type",AppUtils.typeFriendResponse);
            jsonObject.put(AppUtils.friendRequestKey,option);
        }
        catch (JSONException e1) {
            // jsonObject is created before any put, so a failed put still leaves a non-null object
            // for the message.
            e1.printStackTrace();
        }

        MessageInfo messageInfo = new MessageInfo();
        messageInfo.setCount(AppUtils.notificationMessageType);
        messageInfo.setSenderId(jsonObject.toString());
        messageInfo.setTimestamp(currentUser.getUid());
        messageInfo.setReceiverId(request.getRequestToId());
        messageInfo.setText(String.valueOf(calendar.getTime().getTime()));
        AppUtils.sendMessage(messageInfo, new  Callbacks.IntObjectCallback() {
            @Override
            public void onObjectResult(int resultCode, Object result) {
                if( resultCode == AppUtils.resultSuccess){
                    // Marks friendRequest/<sender>/<receiver>/status as accepted and deletes
                    // friendRequest/<current uid>/<sender>; neither write is awaited before the
                    // row goes.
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
     * Services come from MyApplication once per instance; the request list is rebuilt empty on
     * every call.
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

        selectedId = null;
        requests = new ArrayList<>();
    }

    private  void bindViews(){
        listView = (ListView) view.findViewById(R.id.lv_chat);
        emptyView  = (TextView) view.findViewById(R.id.tv_no_content);
        // The session must be set before setupAdapter reads the uid.
        currentUser = MyApplication.getSessionPrefs();
    }



    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }



}
