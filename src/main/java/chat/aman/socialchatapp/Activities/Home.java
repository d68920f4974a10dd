/*
 * Runs the signed-in user's main screen. It shows five swipeable pages with previous/next arrows,
 * a title and a horizontal icon menu, and it keeps the user's presence, last-seen time, push
 * token, location and address in the Firebase realtime database. onCreate finds the views, then
 * initFirebase sets the prefs, database, geoFire and requestService fields that the receiver,
 * menu, pager and location setup in initAll all read. Each location fix goes from the fused
 * provider callback into prefs, a REST call, GeoFire, a geocoded address under the profile and a
 * local broadcast. Menu badges come from a REST count of pending requests and a local ChatDatabase
 * count. Local broadcasts, fragment callbacks and back presses refresh those badges.
 */
package chat.aman.socialchatapp.Activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import chat.aman.socialchatapp.Common.ActivityHelper;
import chat.aman.socialchatapp.Common.AppUtils;
import chat.aman.socialchatapp.Common.Callbacks;
import chat.aman.socialchatapp.Common.SessionPrefs;
import chat.aman.socialchatapp.Common.UniformSpacingDecoration;
import chat.aman.socialchatapp.adapter.IconPickerAdapter;
import chat.aman.socialchatapp.app.ApiEndpoints;
import chat.aman.socialchatapp.app.AppConstants;
import chat.aman.socialchatapp.app.MyApplication;
import chat.aman.socialchatapp.chatheads.ChatHeadsFragment;
import chat.aman.socialchatapp.chatheads.ChatMessagesFragment;
import chat.aman.socialchatapp.chatheads.FriendListFragment;
import chat.aman.socialchatapp.chatheads.PendingRequestFragment;
import chat.aman.socialchatapp.chatheads.SearchFriendsFragment;
import chat.aman.socialchatapp.profile2.ProfileFragment;
import chat.aman.socialchatapp.database.ChatDatabase;
import chat.aman.socialchatapp.model.Badge;
import chat.aman.socialchatapp.model.ProfileDetails;
import chat.aman.socialchatapp.service.JsonRequester;
import chat.aman.superstud.R;

import com.facebook.login.LoginManager;
import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for its fragments' chat-state, profile and search callbacks. The GoogleApiClient
 * connection callbacks it implements have empty bodies.
 */
public class Home extends AppCompatActivity implements Callbacks.EmptyCallback,
        ChatMessagesFragment.OnChatStateListener, ProfileFragment.OnProfileInteractionListener,
        SearchFriendsFragment.OnFragmentInteractionListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "Home";
    private SessionPrefs prefs;
    /**
     * Time of day of the latest fix, formatted with the default locale's time format. It is
     * restored from saved state under "last_updated_on".
     */
    private String lastUpdated;
    private Location lastLocation;
    private GeoFire geoFire;
    /**
     * A boxed Boolean that onPause and onResume unbox, so it must be set before they run.
     * setupLocation sets it to false during onCreate, and it becomes true only once the location
     * permission is granted.
     */
    private Boolean requestingUpdates;
    /**
     * Coordinates of the previous fix, 0.0 until the first one arrives. The location callback
     * reads them into pointA before overwriting them with the new fix.
     */
    public double latitude;
    private double longitude;
    private LocationCallback locationCallback;
    private FusedLocationProviderClient locationClient;
    private SettingsClient settingsClient;
    private LocationRequest locationRequest;
    private LocationSettingsRequest settingsRequest;
    private List<Badge> menuItems;
    private IconPickerAdapter menuAdapter;
    private DatabaseReference database;
    private ActivityHelper helper;
    private TextView titleText, previousText, nextText;
    private RecyclerView recyclerView;
    private ViewPager viewPager;
    private LinearLayout previousLayout, nextLayout;
    private HomePagerAdapter pagerAdapter;
    /**
     * Starts at -1 so the first scroll report, for page 0, differs from it and fills in the arrows
     * and title.
     */
    private int currentPage = -1;
    private BroadcastReceiver receiver;

    private JsonRequester requestService;

    /**
     * Indexed by pager position in updateNavigation and by menu index in the menu listener. Its
     * order must match the pager and the menu items.
     */
    int[] tabTitles = new int[]{
            R.string.search,
            R.string.my_chat,
            R.string.profile,
            R.string.friends,
            R.string.pending_request,
            R.string.log_out
    };

    /**
     * Each value is read only if its key is present, so a missing key leaves the field as it was.
     * onCreate calls this last, so a restored requestingUpdates replaces the false set by
     * setupLocation.
     */
    private void restoreValuesFromBundle(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("is_requesting_updates")) {
                requestingUpdates = savedInstanceState.getBoolean("is_requesting_updates");
            }

            if (savedInstanceState.containsKey("last_known_location")) {
                lastLocation = savedInstanceState.getParcelable("last_known_location");
            }

            if (savedInstanceState.containsKey("last_updated_on")) {
                lastUpdated = savedInstanceState.getString("last_updated_on");
            }
        }
    }

    /**
     * Sets the count on the first menu item whose type is requestCodePending, refreshes the whole
     * adapter and stops. If no item matches, nothing changes. menuItems and menuAdapter must
     * already exist, so this may only run after setupMenu.
     */
    private void updateRequestBadge(int count) {
        for (int i = 0; i < menuItems.size(); i++) {
            if (menuItems.get(i).getType() == AppUtils.requestCodePending) {
                menuItems.get(i).setCount(count);
                menuAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Maps positions to fragments in the same order as menuItems and tabTitles, so menu index i
     * and page i refer to the same screen.
     */
    public class HomePagerAdapter extends FragmentPagerAdapter {

        public HomePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns a new fragment each call. FragmentPagerAdapter asks for one only when the
            // fragment manager holds none for that position, and keeps it afterwards.
            switch (position) {
                case 0:
                    return new SearchFriendsFragment();
                case 1:
                    return new ChatHeadsFragment();
                case 2:
                    return new ProfileFragment();
                case 3:
                    return new FriendListFragment();
                case 4:
                    return new PendingRequestFragment();
                case 5:
                    return new ChatMessagesFragment();
            }
            return null;
        }

        @Override
        public int getCount() {
            // This count also bounds updateNavigation's last-page check and its next-label lookup.
            return 5;
        }
    }

    /**
     * Adds the step to the current page. For example, page 2 with -1 gives 1. The arrow for a step
     * past either end is hidden, and ViewPager clamps out-of-range indices in any case.
     */
    private int getRelativePage(int direction) {
        return viewPager.getCurrentItem() + direction;
    }

    private void setClickListeners() {
        previousLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewPager.setCurrentItem(getRelativePage(-1), true);
            }
        });

        nextLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewPager.setCurrentItem(getRelativePage(1), true);
            }
        });
    }

    /**
     * Shows or hides the arrows and sets their labels for the page at position. View.INVISIBLE
     * keeps the arrow's space in the layout.
     */
    private void updateNavigation(int position) {
        if (position == 0) {
            if (previousLayout.getVisibility() != View.INVISIBLE)
                previousLayout.setVisibility(View.INVISIBLE);
            nextLayout.setVisibility(View.VISIBLE);
        } else if (position == pagerAdapter.getCount() - 1) {
            if (nextLayout.getVisibility() != View.INVISIBLE)
                nextLayout.setVisibility(View.INVISIBLE);
            previousLayout.setVisibility(View.VISIBLE);
        } else {
            if (nextLayout.getVisibility() == View.INVISIBLE)
                nextLayout.setVisibility(View.VISIBLE);
            if (previousLayout.getVisibility() == View.INVISIBLE)
                previousLayout.setVisibility(View.VISIBLE);
        }

        // For example, at position 2 the previous label becomes tabTitles[1] and the next label
        // tabTitles[3]. At either end the label for the hidden side is left unchanged.
        int previousIndex = position - 1;
        if (previousIndex >= 0)
            previousText.setText(tabTitles[previousIndex]);
        int nextIndex = position + 1;
        if (nextIndex < pagerAdapter.getCount())
            nextText.setText(tabTitles[nextIndex]);
        titleText.setText(tabTitles[position]);
        // Keeps the highlighted menu icon matched to the page reached by swiping or by the arrows.
        menuAdapter.selectIcon(position);
    }

    /**
     * The menu is built before the pager because scroll reports call updateNavigation, which uses
     * menuAdapter. Location setup runs last and asks for permission.
     */
    private void initAll() {
        registerReceivers();
        setupMenu();
        setupViewPager();
        setupLocation();
        // Delays the pending-count request by 500 ms on the main thread's Handler.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                fetchRequestCount();
            }
        }, 500);

    }

    /**
     * Requests NOTIFICATIONS_URL/uid and reads the first element of the "request_count" array. For
     * example, {"request_count":[3]} sets the pending badge to 3. A null response is ignored, and
     * malformed JSON is printed while the badge keeps its old value.
     */
    private void fetchRequestCount() {
        String url = ApiEndpoints.NOTIFICATIONS_URL + "/" + prefs.getUid();
        requestService.getJson(url, new Callbacks.OnObjectFoundListener() {
            @Override
            public void onObjectFound(Object response) {
                if (response == null) return;
                // The result is treated as a String, and only JSONException is caught below.
                String result = (String) response;
                try {
                    JSONObject object = new JSONObject(result);
                    JSONArray array = object.getJSONArray("request_count");
                    int count = array.getInt(0);
                    updateRequestBadge(count);
                    Log.d("Count", "count");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Must run before initAll: the menu, the location callback and fetchRequestCount use prefs,
     * database, geoFire and requestService set here. Assumes a logged-in user, since getUid()
     * is used as a path key.
     */
    private void initFirebase() {
        // The null checks keep values already in these fields and fill only the missing ones from
        // MyApplication.
        if (database == null) database = MyApplication.getDatabaseReference();
        helper = new ActivityHelper(this);
        if (prefs == null) prefs = MyApplication.getSessionPrefs();
        // titleText is looked up here rather than in findViews. The menu listener and
        // updateNavigation both need it.
        titleText = (TextView) findViewById(R.id.tv_title);
        // GeoFire entries live under the geoFireName child, keyed by uid in the location callback.
        geoFire = new GeoFire(database.child(AppUtils.geoFireName));
        if (requestService == null) requestService = MyApplication.getJsonRequester();

        // Marks the profile as logged in each time the screen is created. logout writes
        // loggedOutValue to the same key.
        database.child("Profile").child(prefs.getUid()).child(AppUtils.isLoginKey).setValue(AppUtils.loggedInValue);

        // Reads the stored city once into prefs. If no value is stored, getValue returns null and
        // that null reaches setCity. onCancelled is empty, so a failed read leaves the city in
        // prefs unchanged.
        database.child("Profile").child(prefs.getUid()).child(AppUtils.cityKey)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        String city = dataSnapshot.getValue(String.class);
                        prefs.setCity(city);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
    }

    /**
     * Must run before initAll and setClickListeners, which attach adapters and listeners to these
     * views.
     */
    private void findViews() {
        viewPager = (ViewPager) findViewById(R.id.container);
        previousText = (TextView) findViewById(R.id.tv_previous);
        nextText = (TextView) findViewById(R.id.tv_next);
        previousLayout = (LinearLayout) findViewById(R.id.ll_previous);
        nextLayout = (LinearLayout) findViewById(R.id.ll_next);
    }

    private void setupViewPager() {
        pagerAdapter = new HomePagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // ViewPager reports scrolling repeatedly during a drag, passing the leftmost visible page
        // as position. The currentPage check redraws the arrows and title only when that index
        // changes. During a drag back from page 2, position is already 1, so the labels switch as
        // the drag starts.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
                if (position != currentPage) {
                    currentPage = position;
                    updateNavigation(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

        });
        // The false argument keeps the normal drawing order of pages.
        viewPager.setPageTransformer(false, new ViewPager.PageTransformer() {
            @Override
            public void transformPage(View view, float position) {
                // Shrink pages towards half size as they move away from the centre
                float scale = Math.abs(Math.abs(position) - 1) / 2 + .5f;
                // Worked values: position 0 gives 1.0, ±0.5 gives 0.75, and ±1 gives 0.5.
                view.setScaleX(scale);
                view.setScaleY(scale);
            }
        });
    }


    /**
     * Builds six menu entries in the same order as tabTitles, and the first five match the pager
     * pages. Each entry's type decides what a tap does. Taps call the listener below, and the chat
     * badge is counted once the list exists.
     */
    private void setupMenu() {
        menuItems = new ArrayList<>();
        menuItems.add(new Badge(getString(R.string.search), R.mipmap.ic_search_50, false, 1));
        menuItems.add(new Badge(getString(R.string.my_chat), R.mipmap.ic_chat_icon, false, AppUtils.requestCodeChat));
        menuItems.add(new Badge(getString(R.string.settings), R.mipmap.ic_profile, false, AppUtils.requestCodeProfile));
        menuItems.add(new Badge(getString(R.string.friends), R.mipmap.ic_multiple_user, false, AppUtils.requestCodeFriends));
        menuItems.add(new Badge(getString(R.string.pending_request), R.mipmap.ic_contacts, false, AppUtils.requestCodePending));
        menuItems.add(new Badge(getString(R.string.log_out), R.mipmap.ic_logout, false, AppUtils.requestCodeLogout));
        menuAdapter = new IconPickerAdapter(Home.this, menuItems, new IconPickerAdapter.IconSelectListener() {
            @Override
            public void onIconSelected(int index) {
                int value = menuItems.get(index).getType();

                // Logout opens the confirmation dialog and returns before the pager moves.
                if (menuItems.get(index).getType() == AppUtils.requestCodeLogout) {
                    showLogoutDialog();
                    return;
                }

                if (value == AppUtils.requestCodePending)
                    updateRequestBadge(0);
                viewPager.setCurrentItem(index);
                // Sets the title at once. The scroll reports from setCurrentItem also set it
                // through updateNavigation.
                titleText.setText(tabTitles[index]);
            }
        });
        recyclerView = (RecyclerView) findViewById(R.id.horizontal_recycler_view);
        LinearLayoutManager horizontalLayoutManagaer
                = new LinearLayoutManager(Home.this, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(horizontalLayoutManagaer);
        UniformSpacingDecoration itemDecoration = new UniformSpacingDecoration(Home.this, R.dimen._1sdp);
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setAdapter(menuAdapter);
        updateChatBadge();

    }

    /**
     * Counts, through a new ChatDatabase on the calling thread, the distinct senders for this uid
     * with typeDelivered. It writes that count to the first item whose type is requestCodeChat. It
     * runs from setupMenu, the "pushNotification" broadcast, OPTION_CHAT_LOADED and back presses
     * with a non-empty back stack.
     */
    private void updateChatBadge() {
        ChatDatabase db = new ChatDatabase(this);
        int count = db.countDistinctSenders(prefs.getUid(), AppUtils.typeDelivered);
        for (int i = 0; i < menuItems.size(); i++) {
            if (menuItems.get(i).getType() == AppUtils.requestCodeChat) {
                menuItems.get(i).setCount(count);
                menuAdapter.notifyDataSetChanged();
                break;
            }
        }
        Log.d("Count", "count");
    }


    /**
     * Register all local receiver here
     */
    private void registerReceivers() {
        // One receiver serves both actions and branches on the intent's action.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Logout broadcast path: it clears the session through a new SessionPrefs on the
                // application context, clears the shared user list, logs out of the Facebook SDK,
                // opens LoginActivity and finishes. Unlike logout(), it writes nothing to the
                // database.
                if (intent.getAction().equals(AppConstants.ACTION_LOGOUT)) {
                    SessionPrefs prefs = new SessionPrefs(getApplicationContext());
                    prefs.setUid(null);
                    prefs.setLoginType(0);
                    prefs.setUserName(null);
                    prefs.setUserType(null);
                    prefs.setFcmToken(null);
                    prefs.setUserType(null);
                    AppUtils.getUserList().clear();
                    LoginManager.getInstance().logOut();
                    startActivity(new Intent(Home.this, LoginActivity.class));
                    finish();
                }

                if (intent.getAction().equals("pushNotification")) {
                    updateChatBadge();
                }
            }
        };
        // Both registrations share the receiver object, so the single unregisterReceiver call in
        // onDestroy removes both filters.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
                new IntentFilter(AppConstants.ACTION_LOGOUT));
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
                new IntentFilter("pushNotification"));
    }

    /**
     * The dialog can't be cancelled, so only Yes or No closes it. Yes runs logout, and No only
     * dismisses.
     */
    private void showLogoutDialog() {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_logout, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.warning));
        builder.setView(dialogView);
        builder.setCancelable(false);
        ((TextView) dialogView.findViewById(R.id.tv_info)).setText(getString(R.string.log_out_message));
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                logout();
            }
        });
        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        builder.create().show();
    }


    /**
     * Creates the location clients, the fix callback and the request, then asks for permission.
     * Updates begin only after permission is granted, through startLocationUpdates.
     */
    private void setupLocation() {

        locationClient = LocationServices.getFusedLocationProviderClient(this);
        settingsClient = LocationServices.getSettingsClient(this);

        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                // Each fix becomes lastLocation and sets lastUpdated before the coordinates are
                // copied.
                lastLocation = locationResult.getLastLocation();
                lastUpdated = DateFormat.getTimeInstance().format(new Date());

                Location pointA = new Location("point A");
                pointA.setLatitude(latitude);
                pointA.setLongitude(longitude);

                Location pointB = new Location("point B");
                pointB.setLatitude(lastLocation.getLatitude());
                pointB.setLongitude(lastLocation.getLongitude());

                // The fields are overwritten only after their old values went into pointA. prefs,
                // the REST call, saveAddress and the broadcast all read these new values.
                latitude = lastLocation.getLatitude();
                longitude = lastLocation.getLongitude();
                prefs.setLat(latitude);
                prefs.setLong(longitude);

                // No separator is added between LOCATION_URL and the uid. For uid "u1" at 12.5,
                // 77.25 the URL ends in "u1/12.5/77.25". The response is ignored.
                String url = ApiEndpoints.LOCATION_URL + prefs.getUid() + "/" + latitude + "/" + longitude;
                requestService.getJson(url, object -> {
                });


                // Stores the fix in GeoFire under the user's uid. A write error is only printed.
                geoFire.setLocation(prefs.getUid(), new GeoLocation(lastLocation.getLatitude(), lastLocation.getLongitude()), new GeoFire.CompletionListener() {
                    @Override
                    public void onComplete(String key, DatabaseError error) {
                        if (error != null) {
                            error.toException().printStackTrace();
                        }
                    }
                });


                // Reverse-geocodes the latitude and longitude fields, so it must run after they
                // are updated.
                saveAddress();
                // Publishes the fix as local broadcast action KEY_LAT_LONG, with "lat" and "long"
                // extras as doubles.
                Intent location = new Intent(AppConstants.KEY_LAT_LONG);
                location.putExtra("lat", latitude);
                location.putExtra("long", longitude);
                LocalBroadcastManager.getInstance(Home.this).sendBroadcast(location);

            }
        };

        // Stays false until the permission grant sets it true, so onPause and onResume don't start
        // or stop updates before then.
        requestingUpdates = false;
        locationRequest = new LocationRequest();
        // Asks for a fix every 10 s and accepts one as often as every 5 s.
        locationRequest.setInterval(10000L);
        locationRequest.setFastestInterval(5000L);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        // The settings request wraps the same locationRequest, so checkLocationSettings tests what
        // high-accuracy updates need.
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);
        settingsRequest = builder.build();
        requestLocationPermission();
    }

    /**
     * Checks fine location only. onResume uses this so updates restart only while the permission
     * is still granted.
     */
    private boolean hasLocationPermission() {
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }


    /**
     * Asks the Geocoder for at most one address and uses its first entry. It saves the address
     * lines, locality, admin area, country, postal code and feature name as ProfileDetails under
     * Profile/uid/addressKey. An empty result or a geocoder error lands in the catch, so nothing
     * is written.
     */
    private void saveAddress() {
        try {
            Geocoder gCoder = new Geocoder(Home.this, Locale.getDefault());
            ProfileDetails details = new ProfileDetails();
            List<Address> addresses = gCoder.getFromLocation(latitude, longitude, 1);
            details.setBody(addresses.get(0).getAddressLine(0));
            details.setLocality(addresses.get(0).getLocality());
            details.setAdminArea(addresses.get(0).getAdminArea());
            details.setCountryName(addresses.get(0).getCountryName());
            details.setPostalCode(addresses.get(0).getPostalCode());
            details.setFeatureName(addresses.get(0).getFeatureName());

            database.child("Profile").child(prefs.getUid()).child(AppUtils.addressKey).setValue(details);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens this app's page in the system settings in a new task. It is used only when the
     * permission is permanently denied.
     */
    private void openAppSettings() {
        Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }


    /**
     * Callers check the permission first: the grant callback and onResume through
     * hasLocationPermission. That is why the lint check is suppressed. The device settings are
     * checked before each request.
     */
    @SuppressLint("MissingPermission")
    private void startLocationUpdates() {
        settingsClient
                .checkLocationSettings(settingsRequest)
                .addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
                    @Override
                    public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                        Log.i(TAG, "All location settings are satisfied.");
                        // Fixes are delivered on the looper of the thread running this success
                        // callback.
                        locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());

                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // Treats the failure as an ApiException to read its status code. Codes
                        // other than the two below are ignored.
                        int statusCode = ((ApiException) e).getStatusCode();
                        switch (statusCode) {
                            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                Log.i(TAG, "Location settings are not satisfied. Attempting to upgrade location settings ");
                                try {

                                    ResolvableApiException rae = (ResolvableApiException) e;
                                    // Shows the system dialog for changing the settings. Its
                                    // answer arrives in onActivityResult under request code 100.
                                    rae.startResolutionForResult(Home.this, 100);
                                } catch (IntentSender.SendIntentException sie) {
                                    Log.i(TAG, "PendingIntent unable to execute request.");
                                }
                                break;
                            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                String errorMessage = "Location settings are inadequate, and cannot be fixed here. Fix in Settings.";
                                Log.e(TAG, errorMessage);
                                break;
                        }
                    }
                });
    }


    /**
     * The presence writes come first, because their paths need the user type and user id that are
     * cleared afterwards. The session is cleared as soon as the writes are made, so an
     * unacknowledged write (offline) still logs out. The instance id is deleted when the
     * online=false write completes. The login screen opens after 500 ms either way.
     */
    void logout() {
        // Writes "inactive" to status/userType/uid/deviceStatusKey. This path needs the user type,
        // which is cleared below.
        database.child(AppUtils.statusKey).child(prefs.getUserType()).child(prefs.getUid()).child(AppUtils.deviceStatusKey).setValue("inactive");
        database.child("Profile").child(prefs.getUid()).child(AppUtils.isLoginKey).setValue(AppUtils.loggedOutValue);
        // The completion listener runs whether the write succeeds or fails. deleteInstanceId
        // blocks, so it runs on a new thread.
        database.child("Profile").child(prefs.getUid()).child(AppUtils.activeStatus).setValue(false).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            FirebaseInstanceId.getInstance().deleteInstanceId();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });
                thread.start();
            }
        });
        // A cleared uid makes onPause skip its profile writes when the activity finishes.
        prefs.setUid(null);
        prefs.setLoginType(0);
        prefs.setUserType(null);
        prefs.setUserName(null);
        AppUtils.getUserList().clear();
        LoginManager.getInstance().logOut();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(Home.this, LoginActivity.class));
                finish();
            }
        }, 500);
    }

    /**
     * Shows the raw state number as a message. The chat badge is recounted only for OPTION_CHAT_LOADED.
     */
    @Override
    public void onChatStateChanged(int state) {
        helper.showSnackbar(state + "");
        if (state == AppConstants.OPTION_CHAT_LOADED)
            updateChatBadge();
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * Uses Dexter for the fine-location request. A grant sets requestingUpdates and starts
     * updates. An ordinary denial does nothing. A permanent denial opens the app's settings page.
     * When a rationale is due, the request continues without showing one.
     */
    public void requestLocationPermission() {
        Dexter.withActivity(this)
                .withPermission(Manifest.permission.ACCESS_FINE_LOCATION).withListener(new PermissionListener() {
            @Override
            public void onPermissionGranted(PermissionGrantedResponse response) {
                requestingUpdates = true;
                startLocationUpdates();
            }

            @Override
            public void onPermissionDenied(PermissionDeniedResponse response) {
                if (response.isPermanentlyDenied()) {
                    openAppSettings();
                }
            }

            @Override
            public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                token.continuePermissionRequest();
            }
        }).check();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Detaches the shared callback. The completion listener takes no action.
     */
    public void stopLocationUpdates() {
        locationClient.removeLocationUpdates(locationCallback).addOnCompleteListener(this, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
            }
        });
    }

    /**
     * Code 100 is the settings resolution started in startLocationUpdates. On RESULT_OK only a log
     * is written, because returning from the dialog resumes the activity and onResume restarts
     * updates. RESULT_CANCELED sets requestingUpdates to false, so onResume won't retry. Any other
     * code is passed to every fragment in the support fragment manager.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 100:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        Log.e(TAG, "User agreed to make required location settings changes.");
                        break;
                    case Activity.RESULT_CANCELED:
                        Log.e(TAG, "User chose not to make required location settings changes.");
                        requestingUpdates = false;
                        break;
                }
                break;
            default:
                List<Fragment> fragments = getSupportFragmentManager().getFragments();
                for (Fragment fragment : fragments) {
                    fragment.onActivityResult(requestCode, resultCode, data);
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // With fragments on the back stack, recounts the chat badge and pops one entry. Otherwise
        // the default back action runs.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            updateChatBadge();
            getSupportFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters. The layout must be set before findViews, Firebase fields must exist
        // before initAll, and saved values are restored last.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dash_board);
        findViews();
        initFirebase();
        initAll();
        setClickListeners();
        restoreValuesFromBundle(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.account, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The logout menu entry is consumed and does nothing else.
        if (id == R.id.menu_logout) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Stops fix delivery while the screen is not in the foreground. onResume restarts it.
        if (requestingUpdates) {
            stopLocationUpdates();
        }
        // The uid checks let this run after logout has cleared the session. Then it writes the
        // inactive flag and the last-seen time as a string of milliseconds.
        if (database != null && prefs.getUid() != null)
            database.child("Profile").child(prefs.getUid()).child(AppUtils.activeStatus).setValue(false);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("IST"));
        String time = String.valueOf(calendar.getTimeInMillis());
        if (prefs.getUid() != null)
            database.child("Profile").child(prefs.getUid()).child(AppUtils.lastSeenKey).setValue(time);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts updates only if they were requested and the permission is still held.
        if (requestingUpdates && hasLocationPermission()) {
            startLocationUpdates();
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("IST"));
        String time = String.valueOf(calendar.getTimeInMillis());
        // Marks the user active and refreshes last-seen on each resume.
        database.child("Profile").child(prefs.getUid()).child(AppUtils.activeStatus).setValue(true);
        database.child("Profile").child(prefs.getUid()).child(AppUtils.lastSeenKey).setValue(time);
        // Saves the current instance-id token to prefs and then to Profile/uid/fcmTokenKey. The
        // value written is the one read back from prefs.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        prefs.setFcmToken(refreshedToken);
        database.child("Profile").child(prefs.getUid()).child(AppUtils.fcmTokenKey).setValue(prefs.getFcmToken());
    }

    @Override
    protected void onDestroy() {
        // Registered once in onCreate, so released once here.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }
}
