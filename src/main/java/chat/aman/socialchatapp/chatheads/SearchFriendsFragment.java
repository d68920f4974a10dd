/*
 * Shows a one-column list of nearby users that is fetched page by page from a search endpoint. It
 * lets the user filter by gender, radius and a searched city, find a user by typing, and send
 * friend requests or open chat and profile screens. onCreateView wires things up in a set order:
 * views, then the database, prefs and list adapter, then the API and Places clients, then the
 * search box, which also fetches the first page. Paging state is shared by the scroll listener,
 * the response callback and the filter dialog: lastOrderId is the cursor and isLoading blocks
 * overlapping requests. Location broadcasts, registered only between onResume and onPause, trigger
 * a reload at the new coordinates.
 */
package chat.aman.socialchatapp.chatheads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import chat.aman.socialchatapp.Activities.Home;
import chat.aman.socialchatapp.Common.ActivityHelper;
import chat.aman.socialchatapp.Common.AppUtils;
import chat.aman.socialchatapp.Common.Callbacks;
import chat.aman.socialchatapp.Common.GridSpacingDecoration;
import chat.aman.socialchatapp.Common.SessionPrefs;
import chat.aman.socialchatapp.Common.UserProfileLoader;
import chat.aman.socialchatapp.adapter.NearbyAdapter;
import chat.aman.socialchatapp.adapter.PlacesAutocompleteAdapter;
import chat.aman.socialchatapp.adapter.UserSearchAdapter;
import chat.aman.socialchatapp.app.ApiEndpoints;
import chat.aman.socialchatapp.app.AppConstants;
import chat.aman.socialchatapp.app.MyApplication;
import chat.aman.socialchatapp.profile.UserProfileFragment;
import chat.aman.socialchatapp.model.Contact;
import chat.aman.socialchatapp.model.FriendRequest;
import chat.aman.socialchatapp.model.MessageInfo;
import chat.aman.socialchatapp.model.UserProfile;
import chat.aman.socialchatapp.service.JsonRequester;
import chat.aman.superstud.R;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the GoogleApiClient callbacks so that the Places client's connection state is passed
 * on to the places autocomplete adapter.
 */
public class SearchFriendsFragment extends Fragment implements
                                                          GoogleApiClient.ConnectionCallbacks,
                                                          GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = Home.class.getSimpleName();
    /**
     * Bias rectangle given to the places autocomplete adapter; the type filter built in
     * initClients separately limits predictions to cities.
     */
    private static final LatLngBounds BOUNDS = new LatLngBounds(new LatLng(37.39816, -122.180831), new LatLng(37.43061, -121.97209));
    private OnFragmentInteractionListener listener;
    private ActivityHelper toaster;
    private TextView radiusText;
    private AutoCompleteTextView searchInput;
    private ImageView clearButton;
    private List<UserProfile> friends;
    private LinearLayout noContentLayout;
    private GoogleApiClient apiClient;
    private JsonRequester apiService;
    /**
     * Device position, first read from prefs in initClients and replaced by each location
     * broadcast; the filter dialog's Ok reload uses it, while the scroll listener reads prefs
     * instead.
     */
    public double latitude;
    private double longitude;
    private DatabaseReference databaseReference;
    private PlacesAutocompleteAdapter placesAdapter;
    private RecyclerView recyclerView;
    private BroadcastReceiver locationReceiver;
    private SessionPrefs userPrefs;
    private GridLayoutManager layoutManager;
    /**
     * True while the search box holds non-blank text; it decides whether the corner button clears
     * the text or opens the filter dialog, and which icon that button shows.
     */
    private boolean isFiltering = false;
    /**
     * Paging cursor sent as order_id. It rises to the highest row id accepted and goes back to 0
     * only when the filter dialog's Ok is pressed.
     */
    private int lastOrderId = 0;
    private int lastVisiblePosition;
    private int totalItemCount = 0;
    /**
     * Items from the end at which the next page is requested; with 20 items and last visible
     * position 15, 20 <= 15 + 5 triggers a load.
     */
    private int prefetchThreshold = 5;
    /**
     * Set by the scroll listener after it sends a request and cleared by the response callback, so
     * that scrolling can't queue a second request for the same page.
     */
    private boolean isLoading = false;
    private NearbyAdapter friendsAdapter;
    private UserProfileLoader userRepository;
    /**
     * Last seek bar value from the filter dialog; requests read the progress saved in prefs, not
     * this field.
     */
    int radius = 0;


    private String firstParam;
    private String secondParam;
    private View rootView;

    /**
     * Converts density-independent pixels with the display metrics, for example 10 dp at density
     * 2.0 gives 20 px after rounding.
     */
    private int dpToPx(int dp) {
        Resources r = getResources();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
    }

    /**
     * Posts one page request and merges its rows into the list. The radius is 0.5 km per seek bar
     * step: progress 0 sends 0.0 and progress 4 sends 2.0. The body carries the device position,
     * the cursor, the searched place, the uid, the gender and the city from prefs. Rows are not
     * added directly: each one accepted triggers an asynchronous profile read in loadProfile.
     */
    private void loadNearbyFriends(int progress, double lat, double longi) {
        /* Get the current User Latitude and Longitude and distance along with lastkey */
        double searchRadius = 0.0;
        if (progress != 0) {
            searchRadius = 0.5 * progress;
        }

        try {

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("user_lat", lat);
            jsonObject.put("user_long", longi);
            jsonObject.put("order_id", lastOrderId);
            jsonObject.put("lat_searched", userPrefs.getSearchLat());
            jsonObject.put("long_searched", userPrefs.getSearchLong());
            jsonObject.put("radius", searchRadius);
            jsonObject.put("facebook_id", userPrefs.getUid());
            // A gender never chosen in the filter dialog is sent as FILTER_BOTH.
            jsonObject.put("gender",
                           userPrefs.getGender() == null ? AppConstants.FILTER_BOTH : userPrefs.getGender());
            jsonObject.put("city", userPrefs.getCity());

            toaster.logMessage("Server url" + jsonObject.toString());

            apiService.postJson(jsonObject, ApiEndpoints.SEARCH_URL, new
                    Callbacks.OnObjectFoundListener() {
                        @Override
                        public void onObjectFound(Object object) {
                            // A null response returns at once. isLoading is cleared so scrolling
                            // can request the page again; the empty-state view is left as it was.
                            if (object == null) {
                                isLoading = false;
                                return;
                            }

                            JSONObject response = (JSONObject) object;
                            JSONArray array = new JSONArray();
                            try {
                                int statusCode = response.getInt(AppConstants.STATUS_CODE_KEY);

                                // Any non-success status leaves the array empty, so no rows are
                                // added, but the empty-state check below still runs.
                                if (statusCode == AppConstants.STATUS_SUCCESS) {
                                    array = response.getJSONArray("data");
                                }

                                int visibility = noContentLayout.getVisibility();
                                // The empty view is shown only when this page is empty and nothing
                                // is listed yet; a later empty page after earlier results keeps it
                                // hidden. Checking the current visibility first skips redundant
                                // set calls.
                                if (array.length() == 0 && friends.size() == 0) {
                                    if (visibility != View.VISIBLE) {
                                        noContentLayout.setVisibility(View.VISIBLE);
                                    }
                                } else if (visibility != View.INVISIBLE) {
                                    noContentLayout.setVisibility(View.INVISIBLE);
                                }

                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject responseObj = array.getJSONObject(i);
                                    String facebookId = responseObj.getString("facebook_id");
                                    int orderId = Integer.parseInt(responseObj.getString("id"));

                                    float distance = Float.valueOf(responseObj.getString("distance"));

                                    // The cursor moves during the loop, so rows must come in
                                    // ascending id order: with the cursor at 12, ids 13, 14 and 12
                                    // accept 13 and 14, leave the cursor at 14 and skip 12, and
                                    // ids 15 then 14 would drop 14. Ids already listed are skipped
                                    // too.
                                    if (lastOrderId < orderId && !containsFriend(facebookId)) {
                                        lastOrderId = orderId;
                                        // The distance travels with the read and is stored in the
                                        // profile's rating field once the profile arrives.
                                        loadProfile(facebookId, distance, orderId);
                                    }
                                }

                                // Cleared before the profile reads finish, so the next page can be
                                // requested while those rows are still arriving.
                                isLoading = false;
                            } catch (JSONException e) {
                                e.printStackTrace();
                                isLoading = false;
                            }
                        }
                    });
        } catch (JSONException e) {
            // If building the body fails, no request is sent.
            e.printStackTrace();
        }

    }

    /**
     * Looks up the picked suggestion's place id and fetches the full place asynchronously;
     * placeResultCallback handles the result.
     */
    private AdapterView.OnItemClickListener placeClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            final PlacesAutocompleteAdapter.PlaceItem item = placesAdapter.getPlace(position);
            final String placeId = String.valueOf(item.placeId);
            Places.GeoDataApi.getPlaceById(apiClient, placeId).setResultCallback(placeResultCallback);
        }
    };

    /**
     * Saves the chosen city's name and coordinates to prefs. It doesn't reload the list: the next
     * request sends these values as lat_searched and long_searched.
     */
    private ResultCallback<com.google.android.gms.location.places.PlaceBuffer> placeResultCallback = new ResultCallback<com.google.android.gms.location.places.PlaceBuffer>() {
        @Override
        public void onResult(com.google.android.gms.location.places.PlaceBuffer places) {
            // An unsuccessful lookup releases the buffer and returns without touching the saved
            // search place.
            if (!places.getStatus().isSuccess()) {
                places.release();
                return;
            }

            // Get the Place object from the buffer.
            final com.google.android.gms.location.places.Place place = places.get(0);
            // The place name becomes the search name, which the filter dialog puts back in its
            // city field next time it opens.
            String city = place.getName().toString();
            LatLng latLng = place.getLatLng();
            Log.v("Latitude is", "" + latLng.latitude);
            Log.v("Longitude is", "" + latLng.longitude);


            userPrefs.setSearchLat(latLng.latitude);
            userPrefs.setSearchLong(latLng.longitude);
            userPrefs.setSearchName(city);
            // The values are copied into prefs before release because the Place object belongs to
            // the buffer.
            places.release();


        }
    };


    /**
     * Suggestions start after three typed characters; the adapter gets the Places client only once
     * onConnected runs.
     */
    private void setupPlaceSearch(AutoCompleteTextView input) {
        // Set up the adapter that will retrieve suggestions from the Places Geo Data API.
        input.setThreshold(3);
        input.setOnItemClickListener(placeClickListener);

        input.setAdapter(placesAdapter);
    }

    /**
     * Runs only after the server has accepted the friend request. It sends a push to the other
     * user's FCM token and then, if the push succeeds, writes the request record to the database
     * twice, first under the receiver's id and then under the sender's. A single Calendar instant
     * supplies every timestamp, so the push and both records carry the same epoch milliseconds.
     */
    private void sendFriendRequest(UserProfile profile) {
        final Calendar calendar = Calendar.getInstance();
        // The time zone changes only how the calendar's fields read; getTime().getTime() stays
        // epoch milliseconds either way.
        TimeZone tz = TimeZone.getTimeZone("IST");
        calendar.setTimeZone(tz);
        JSONObject sender = null;

        try {
            /**
             * Sender id and name info
             */
            sender = new JSONObject();
            sender.put(AppUtils.deviceIdKey, userPrefs.getUid());
            sender.put(AppUtils.userNameKey, userPrefs.getUserName());
            sender.put(AppUtils.dateKey, String.valueOf(calendar.getTime().getTime()));
            sender.put("Type", AppUtils.friendRequestCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        MessageInfo info = new MessageInfo();
        // The MessageInfo fields hold the notification type, the sender JSON as a string, the uid,
        // the receiver token and the time, each in the setter shown.
        info.setCount(AppUtils.notificationMessageType);
        info.setSenderId(sender.toString());
        info.setTimestamp(userPrefs.getUid());
        info.setReceiverId(profile.getFcmToken());
        info.setText(String.valueOf(calendar.getTime().getTime()));

        AppUtils.sendPushNotification(info, new Callbacks.IntObjectCallback() {
            @Override
            public void onObjectResult(int status, Object object) {
                // A status that is neither success nor failure shows nothing.
                if (status == AppUtils.resultSuccess) {

                    // The same request object is written to both paths, so both copies hold the
                    // same status, ids and timestamp.
                    FriendRequest request = new FriendRequest();
                    request.setStatus(AppUtils.pendingStatus);
                    request.setRequestById("" + userPrefs.getUid());
                    request.setRequestToId("" + profile.getId());
                    request.setRequestedByFcm("" + userPrefs.getFcmToken());
                    request.setTimestamp(String.valueOf(calendar.getTime().getTime()));

                    /**
                     * Add to friend requests at receiver end.
                     */
                    databaseReference.child(AppUtils.friendRequestKey)
                            .child(profile.getId())
                            .child(userPrefs.getUid())
                            .setValue(request).addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<Void>() {
                        // Runs whether or not the receiver-side write succeeded, because the task
                        // result isn't checked before the mirror write starts.
                        @Override
                        public void onComplete(Task<Void> task) {

                            /**
                             * Mirror the request at sender end.
                             */
                            databaseReference.child(AppUtils.friendRequestKey)
                                    .child(userPrefs.getUid())
                                    .child(profile.getId())
                                    .setValue(request).addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(Task<Void> task) {

                                    toaster.showSnackbar(getString(R.string.friend_request_sent));
                                }
                            });

                            // Shown as soon as the mirror write starts; the inner listener shows
                            // the same message again when that write completes.
                            toaster.showSnackbar(getString(R.string.friend_request_sent));
                        }
                    });
                } else if (status == AppUtils.resultFailure) {
                    Toast.makeText(getActivity(), "Server issue", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Reads Profile/userId once. A missing profile is skipped; otherwise the distance goes into
     * the rating field, the profile is appended to AppUtils.userList and the whole adapter is
     * refreshed. The reads finish independently of each other, so rows can appear in a different
     * order from the server's.
     */
    private void loadProfile(String userId, final float distance, final int orderId) {
        databaseReference.child("Profile").child(userId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(com.google.firebase.database.DataSnapshot snapshot) {
                UserProfile current = snapshot.getValue(UserProfile.class);
                if (current != null) {
                    userPrefs.getUid();
                    current.setRating(distance);
                    AppUtils.userList.add(current);
                    friendsAdapter.notifyDataSetChanged();


                }
            }

            // A cancelled read adds nothing, and no message is shown.
            @Override
            public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {

            }
        });
    }

    /**
     * Linear scan comparing ids without regard to case; with n listed users, each incoming row
     * costs up to n comparisons.
     */
    private boolean containsFriend(String fbId) {

        for (int i = 0; i < friends.size(); i++) {
            if (friends.get(i).getId().equalsIgnoreCase(fbId)) return true;
        }

        return false;
    }


    /**
     * One button has two roles, chosen by isFiltering at click time.
     */
    private void setClearButtonListener() {


        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isFiltering) {
                    // Emptying the field fires the text watcher, which sets isFiltering back to
                    // false and restores the filter icon.
                    searchInput.setText(null);
                } else {
                    showFilterDialog();
                }

            }
        });
    }

    /**
     * Creates each client only if it doesn't exist yet. The starting position comes from the
     * location last saved in prefs.
     */
    private void initClients() {
        latitude = userPrefs.getLat();
        longitude = userPrefs.getLong();


        userRepository = MyApplication.getUserProfileLoader();
        if (apiService == null) {
            apiService = MyApplication.getJsonRequester();
        }

        AutocompleteFilter typeFilter = new AutocompleteFilter.Builder().setTypeFilter(AutocompleteFilter.TYPE_FILTER_CITIES).build();
        if (apiClient == null) {
            // enableAutoManage ties the client's connection to the activity lifecycle and sends
            // failures to onConnectionFailed; connection callbacks come to this fragment.
            apiClient = new GoogleApiClient.Builder(getActivity())
                    .addApi(Places.GEO_DATA_API)
                    .enableAutoManage(getActivity(), 0, this)
                    .addConnectionCallbacks(this)
                    .build();
        }

        // The adapter starts without a client; onConnected hands it one and onConnectionSuspended
        // takes it away.
        if (placesAdapter == null) {
            placesAdapter = new PlacesAutocompleteAdapter(getContext(),
                                                          android.R.layout.simple_list_item_1,
                                                          BOUNDS, typeFilter);
        }
    }

    private void setupSearch() {
        // Called before anything else in setup.
        resetState();

        // User suggestions are built from the current uid and the database root.
        final UserSearchAdapter searchAdapter = new UserSearchAdapter(getContext(),
                                                            android.R.layout
                                                                    .simple_dropdown_item_1line,
                                                            userPrefs.getUid(),
                                                            databaseReference);

        searchInput.setAdapter(searchAdapter);

        searchInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final Contact contact = searchAdapter.getUser(position);

                // The field shows the contact's email and phone, and that non-blank text keeps
                // isFiltering true until cleared.
                searchInput.setText(contact.getEmail() + " " + contact.getPhone());

                // The contact's name value is passed as the user id; the loaded profile opens in
                // the profile screen.
                userRepository.loadUserById(contact.getName(), profile -> showUserProfile(profile));
            }

            // Replaces the main container and adds to the back stack, so Back returns to this
            // list.
            private void showUserProfile(Object data) {
                androidx.fragment.app.FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                UserProfileFragment fragment = new UserProfileFragment();
                fragment.setUser((UserProfile) data);
                transaction.replace(R.id.frame_container, fragment, "user_profile");
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Trimming makes spaces-only text count as empty. The early returns mean the icon
                // changes only on empty/non-empty transitions, not on every keystroke.
                if (s.toString().trim().length() > 0) {
                    if (isFiltering) return;

                    clearButton.setImageResource(R.mipmap.ic_close_circular);
                    isFiltering = true;
                } else {
                    if (!isFiltering) return;

                    clearButton.setImageResource(R.mipmap.ic_filter);
                    isFiltering = false;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        // The first page is fetched only when the list from AppUtils.getUserList() is empty; a
        // list that already has entries is shown as it is, without a request.
        if (friends.size() == 0) {
            loadNearbyFriends(
                    userPrefs.getProgress(),
                    userPrefs.getLat(),
                    userPrefs.getLong());
        }

        // Created here so that it exists by the time onResume registers it.
        createLocationReceiver();
    }

    /**
     * On a location broadcast, stores the new coordinates and requests more rows. The cursor is
     * not reset, so only rows with ids above the current cursor can be added.
     */
    private void createLocationReceiver() {
        locationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if (intent.getAction().equals(AppConstants.KEY_LAT_LONG)) {
                    // A missing extra falls back to 0.0.
                    double lat = intent.getDoubleExtra("lat", 0.0);
                    double longi = intent.getDoubleExtra("long", 0.0);

                    latitude = lat;
                    longitude = longi;
                    loadNearbyFriends(userPrefs.getProgress(), latitude, longitude);
                }
            }
        };
    }

    private void bindViews() {

        radiusText = (TextView) rootView.findViewById(R.id.tv_radius);
        searchInput = (AutoCompleteTextView) rootView.findViewById(R.id.ac_searchfriends);
        clearButton = (ImageView) rootView.findViewById(R.id.iv_close);
        noContentLayout = (LinearLayout) rootView.findViewById(R.id.ll_no_content);


        // Starts at one seek bar step, 0.5 km, matching the minimum that the seek bar listener
        // enforces.
        String placeHolder = " 0.5 " + getString(R.string.km);
        radiusText.setText(placeHolder);
    }

    /**
     * Builds the non-cancelable filter dialog. Gender, radius and searched place are saved to
     * prefs as soon as they change, so Cancel doesn't undo them; only Ok clears the list and
     * fetches again from cursor 0.
     */
    private void showFilterDialog() {
        final View dialogView = getActivity().getLayoutInflater().inflate(R.layout
                                                                                  .dialog_filter, null);

        final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.settings));
        builder.setView(dialogView);
        builder.setCancelable(false);

        final TextView tv_distance = (TextView) dialogView.findViewById(R.id.tv_distance);
        RadioGroup gender = (RadioGroup) dialogView.findViewById(R.id.rg_gender);
        RadioButton male = (RadioButton) dialogView.findViewById(R.id.bt_male);
        RadioButton female = (RadioButton) dialogView.findViewById(R.id.bt_female);
        RadioButton both = (RadioButton) dialogView.findViewById(R.id.bt_male_female);
        AutoCompleteTextView placeSearch = (AutoCompleteTextView) dialogView.findViewById(R.id
                                                                                                  .et_city);

        setupPlaceSearch(placeSearch);
        String savedGender = userPrefs.getGender();

        placeSearch.setText(userPrefs.getSearchName());

        // The check ignores case; null or "both" selects both, and any other saved value leaves
        // every button unchecked.
        if (savedGender != null && savedGender.equalsIgnoreCase("male")) {
            male.setChecked(true);
        } else if (savedGender != null && savedGender.equalsIgnoreCase("female")) {
            female.setChecked(true);
        } else if (savedGender == null || savedGender.equalsIgnoreCase("both")) {
            both.setChecked(true);
        }

        // The dialog's label starts from the main radius text, not from the saved progress.
        tv_distance.setText(radiusText.getText().toString());

        final SeekBar locationSeekBar;

        locationSeekBar = (SeekBar) dialogView.findViewById(R.id.sb_location);


        gender.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // find which radio button is selected
                RadioButton selectedButton = (RadioButton) dialogView.findViewById(checkedId);
                // The button's visible label is what gets saved and later sent as gender, and it
                // is what the comparison above reads back.
                String selectedGender = selectedButton.getText().toString();

                userPrefs.setGender(selectedGender);
            }

        });

        locationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean
                    fromUser) {
                // Progress 0 is raised to 1, so the radius never drops below 0.5 km. Progress 7
                // shows "3.5" plus the unit; String.format uses the default locale, so the decimal
                // separator can be a comma.
                if (progress == 0) progress = 1;
                radius = progress;
                userPrefs.setProgress(progress);

                String text = String.format("%.1f", progress * 0.5) + getString(R.string.km);
                tv_distance.setText(text);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Clears both lists, the cursor and the loading flag before the new request, so
                // rows from the old filter can't survive and the first page starts from order_id
                // 0.
                friends.clear();
                lastOrderId = 0;
                AppUtils.userList.clear();
                isLoading = false;
                friendsAdapter.notifyDataSetChanged();

                loadNearbyFriends(
                        userPrefs.getProgress(),
                        latitude,
                        longitude);

                // Copies the dialog's label back to the main screen, because radiusText is the
                // seed for the next dialog.
                radiusText.setText(tv_distance.getText().toString());
            }
        });

        // Closes without reloading; settings already saved to prefs stay saved.
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        final androidx.appcompat.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Must run before initClients and setupSearch, which use userPrefs and databaseReference. It
     * also needs rootView to already be inflated.
     */
    private void initHelpers() {
        databaseReference = FirebaseDatabase.getInstance().getReference();
        toaster = new ActivityHelper(getActivity());
        userPrefs = new SessionPrefs(getActivity());
        setupRecyclerView();
    }

    private void setupRecyclerView() {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        // Span count 1 gives a single column.
        layoutManager = new GridLayoutManager(getActivity(), 1) {
            @Override
            public boolean supportsPredictiveItemAnimations() {
                return true;
            }
        };

        recyclerView.setLayoutManager(layoutManager);


        // Spacing is 10 dp converted to pixels.
        recyclerView.addItemDecoration(new GridSpacingDecoration(1, dpToPx(10), true));
        // Change animations are turned off on the next line, so notifyDataSetChanged refreshes
        // don't animate each item.
        recyclerView.setItemAnimator(new androidx.recyclerview.widget.DefaultItemAnimator());
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        setupFriendsAdapter();
    }

    /**
     * Requests the next page when the last visible item is within prefetchThreshold of the end.
     * This path reads the position from prefs, not from the latitude and longitude fields.
     */
    private void setupScrollListener() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                totalItemCount = layoutManager.getItemCount();
                lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
                if (!isLoading && totalItemCount <= (lastVisiblePosition + prefetchThreshold)) {
                    loadNearbyFriends(userPrefs.getProgress(),
                                      userPrefs.getLat(), userPrefs.getLong());
                    // Set right after the request is queued; the response arrives later through
                    // the callback, which clears it.
                    isLoading = true;
                }
            }
        });
    }

    /**
     * The friends field is assigned inside the constructor call, so the field and the adapter hold
     * the same list reference. The action listener checks the network and then dispatches on
     * actionCode: friend request, message or card click.
     */
    private void setupFriendsAdapter() {
        friendsAdapter = new NearbyAdapter(getActivity(),
                                                            this.friends =
                                                                    AppUtils.getUserList(),
                                                            new NearbyAdapter.OnNearbyActionListener() {
                                                                @Override
                                                                public void onAction(final
                                                                                     int position,
                                                                                     int actionCode,
                                                                                     Object data) {
                                                                    if (!toaster.isNetworkAvailable()) {
                                                                        toaster.showSnackbar
                                                                                (getString(R.string
                                                                                                   .check_internet_connection));
                                                                        return;
                                                                    }

                                                                    // Guards only against an empty list; position is
                                                                    // taken as valid for the list.
                                                                    if (friends.size() == 0)
                                                                        return;
                                                                    final UserProfile profile =
                                                                            friends.get(position);
                                                                    // Posts both ids and both FCM tokens. Status success
                                                                    // continues to sendFriendRequest, 409 shows the
                                                                    // pending message, and any other status shows a
                                                                    // generic failure.
                                                                    if (actionCode == AppUtils.friendRequestCode) {
                                                                        try {
                                                                            final JSONObject jsonObject =
                                                                                    new JSONObject();
                                                                            jsonObject.put(
                                                                                    "from_id",
                                                                                    userPrefs.getUid());
                                                                            jsonObject.put(
                                                                                    "requested_by_fcm",
                                                                                    userPrefs.getFcmToken());
                                                                            jsonObject.put(
                                                                                    "to_id",
                                                                                    profile.getId());
                                                                            jsonObject.put(
                                                                                    "requested_to_fcm",
                                                                                    profile.getFcmToken());

                                                                            apiService.postJson(
                                                                                    jsonObject,
                                                                                    ApiEndpoints.FRIEND_REQUEST_URL,
                                                                                    new Callbacks.OnObjectFoundListener() {
                                                                                        @Override
                                                                                        public void onObjectFound(Object object) {


                                                                                            try {
                                                                                                // A null or malformed response throws here and is
                                                                                                // caught below, and no message is shown.
                                                                                                JSONObject response = (JSONObject) object;
                                                                                                int statusCode = response.getInt("statusCode");

                                                                                                if (statusCode == AppConstants.STATUS_SUCCESS) {
                                                                                                    sendFriendRequest(profile);
                                                                                                } else if (statusCode == 409) {
                                                                                                    toaster.showSnackbar(getString(R.string.request_pending));
                                                                                                } else {
                                                                                                    toaster.showSnackbar(getString(R.string.unable_to_process_request));
                                                                                                }
                                                                                            } catch (Exception e) {
                                                                                                e.printStackTrace();
                                                                                            }
                                                                                        }
                                                                                    });
                                                                        } catch (Exception e) {
                                                                            e.printStackTrace();
                                                                        }


                                                                    } else if (actionCode == AppUtils.actionMessage) {
                                                                        // Opens the chat screen for this user and keeps this
                                                                        // list on the back stack.
                                                                        androidx.fragment.app.FragmentTransaction transaction = getActivity()
                                                                                .getSupportFragmentManager()
                                                                                .beginTransaction();
                                                                        ChatMessagesFragment fragment = new ChatMessagesFragment();
                                                                        fragment.setUser(profile);
                                                                        transaction.replace(R.id.frame_container, fragment, "chat_message");
                                                                        transaction.addToBackStack(null);
                                                                        transaction.commit();
                                                                    } else if (actionCode == AppUtils.actionCardClick) {
                                                                        // Opens the profile screen under the same fragment
                                                                        // tag as the chat screen.
                                                                        androidx.fragment.app.FragmentTransaction transaction =
                                                                                getActivity()
                                                                                        .getSupportFragmentManager()
                                                                                        .beginTransaction();
                                                                        UserProfileFragment userProfile = new UserProfileFragment();
                                                                        userProfile.setUser
                                                                                (profile);
                                                                        transaction.replace(R.id
                                                                                                      .frame_container,
                                                                                              userProfile,
                                                                                              "chat_message");
                                                                        transaction.addToBackStack(null);
                                                                        transaction.commit();
                                                                    }
                                                                }
                                                            }
        );

        recyclerView.setAdapter(friendsAdapter);
        // The scroll listener is attached after the adapter, and it reads layoutManager, which is
        // set up earlier in setupRecyclerView.
        setupScrollListener();
    }

    /**
     * Called at the start of setupSearch.
     */
    void resetState() {

    }

    @Override
    public void onConnected(Bundle bundle) {
        // Autocomplete can query places only from this point on.
        placesAdapter.setGoogleApiClient(apiClient);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Removes the client from the adapter until the connection comes back.
        placesAdapter.setGoogleApiClient(null);
    }

    @Override
    public void onConnectionFailed(com.google.android.gms.common.ConnectionResult connectionResult) {
        // The string concatenation turns a null error message into the text "null" instead of
        // throwing.
        Toast.makeText(getActivity(), "" + connectionResult.getErrorMessage(), Toast.LENGTH_SHORT).show();
    }

    /**
     * The host must implement OnFragmentInteractionListener, or attaching throws; onDetach clears
     * the reference.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                                               + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        // Optional arguments are read into fields when present.
        if (getArguments() != null) {
            firstParam = getArguments().getString("param1");
            secondParam = getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_content_search_friends, container, false);
        setHasOptionsMenu(true);
        bindViews();
        initHelpers();
        initClients();
        setClearButtonListener();
        setupSearch();
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPause() {
        // Paired with the registration in onResume; location broadcasts sent while paused are not
        // received.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(locationReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(locationReceiver,
                   new IntentFilter(AppConstants.KEY_LAT_LONG));
        super.onResume();
    }

    /**
     * Empty interface that the host activity must implement for onAttach to succeed.
     */
    public interface OnFragmentInteractionListener {
    }

}
