/*
 * Shows another user's profile: a cover image, counts of blocks, views and likes, and a two-tab
 * pager holding AboutMeFragment and ProfileImageFragment as child fragments. onCreateView gets the
 * shared services, finds the views, loads the cover and pager, fetches the stats and wires the
 * icon taps. Each icon's selected state records whether the session user has done that action to
 * this profile. A stats response or a like, block or unblock reply sets that state, and the next
 * tap reads it to choose the request. Every request URL joins the session user id and this
 * profile's id, and userModel must be set through setUser or restored arguments before
 * onCreateView.
 */
package chat.aman.socialchatapp.profile;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import chat.aman.socialchatapp.Common.ActivityHelper;
import chat.aman.socialchatapp.Common.AppUtils;
import chat.aman.socialchatapp.Common.Callbacks;
import chat.aman.socialchatapp.Common.SessionPrefs;
import chat.aman.socialchatapp.app.ApiEndpoints;
import chat.aman.socialchatapp.app.AppConstants;
import chat.aman.socialchatapp.app.MyApplication;
import chat.aman.socialchatapp.model.UserProfile;
import chat.aman.socialchatapp.service.JsonRequester;
import chat.aman.superstud.R;

import com.facebook.FacebookSdk;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.DatabaseReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserProfileFragment extends Fragment {

    private ImageView coverImage, likeIcon, viewsIcon, blockIcon;
    /**
     * Tint for icons in the selected state; initServices reads it from R.color.header.
     */
    int headerColor;
    private TextView viewsCountView, likesCountView, blockedCountView;
    private TabLayout tabLayout;
    private String argument1;
    private String argument2;
    private Callbacks.EmptyCallback fragmentListener;
    private ViewPager viewPager;
    private ProfilePagerAdapter pagerAdapter;
    private SessionPrefs session;
    private View rootView;
    private DatabaseReference database;
    private UserProfile userModel;
    private JsonRequester apiService;
    private ActivityHelper messageHelper;

    public UserProfileFragment() {
        // Required empty public constructor
    }

    /**
     * Needs findViews to have run; each tap goes to the handler below.
     */
    private void setClickListeners() {
        viewsIcon.setOnClickListener(view -> onViewsClick(view));
        likeIcon.setOnClickListener(view -> onLikeClick(view));
        blockIcon.setOnClickListener(view -> onBlockClick(view));
    }

    /**
     * A selected block icon means the session user has already blocked this profile, so the tap
     * offers to undo it.
     */
    private void onBlockClick(View view) {
        if (blockIcon.isSelected()) {
            showUnblockDialog();
        } else {
            showBlockDialog();
        }
    }

    /**
     * Runs on each like or unlike reply. The icon is tinted only when the reply says userLiked and
     * the request was a like; any other reply clears it. For example, an unlike whose reply still
     * has userLiked true clears the icon. A null reply shows an error snackbar. Unparseable JSON
     * or a missing userLiked leaves the icon as it was. The likes count is not touched here.
     */
    private void handleLikeResponse(String likeAction, Object object) {
        if (object == null) {
            messageHelper.showSnackbar(rootView.getContext().getString(R.string.unable_to_process_request));
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject((String) object);
            if (jsonObject.getBoolean("userLiked") && likeAction.equalsIgnoreCase("like")) {
                likeIcon.setColorFilter(headerColor, android.graphics.PorterDuff.Mode.SRC_ATOP);
                likeIcon.setSelected(true);
            } else {
                likeIcon.setColorFilter(null);
                likeIcon.setSelected(false);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Scans each array for an entry whose by-id field equals the session uid, ignoring case, and a
     * match selects and tints that icon. Icons are only set here, never cleared. A JSONException,
     * such as an entry without its id field, ends the scan, so any later arrays are not checked.
     */
    private void updateStatusIcons(JSONArray blockArray, JSONArray viewArray, JSONArray likeArray) {
        try {
            final String myId = session.getUid();
            if (blockArray != null) {
                for (int i = 0; i < blockArray.length(); i++) {
                    JSONObject blockedUser = blockArray.getJSONObject(i);
                    String blocked = blockedUser.getString("blocked_by_id");
                    if (blocked.equalsIgnoreCase(myId)) {
                        blockIcon.setColorFilter(headerColor, android.graphics.PorterDuff.Mode.SRC_ATOP);
                        blockIcon.setSelected(true);
                    }
                }
            }
            if (viewArray != null) {
                for (int i = 0; i < viewArray.length(); i++) {
                    JSONObject viewedUser = viewArray.getJSONObject(i);
                    String viewed = viewedUser.getString("viewed_by_id");
                    if (viewed.equalsIgnoreCase(myId)) {
                        viewsIcon.setColorFilter(headerColor, android.graphics.PorterDuff.Mode.SRC_ATOP);
                        viewsIcon.setSelected(true);
                    }
                }
            }
            if (likeArray != null) {
                for (int i = 0; i < likeArray.length(); i++) {
                    JSONObject likedUser = likeArray.getJSONObject(i);
                    String liked = likedUser.getString("liked_by_id");
                    if (liked.equalsIgnoreCase(myId)) {
                        likeIcon.setColorFilter(headerColor, android.graphics.PorterDuff.Mode.SRC_ATOP);
                        likeIcon.setSelected(true);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showUnblockDialog() {
        AlertDialog.Builder builder;
        // The Material alert theme exists from API 21; older devices get the default dialog theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(getContext(), android.R.style.Theme_Material_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(getContext());
        }
        builder.setTitle(R.string.alert).setMessage(R.string.unlock_user).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // A reply with unBlocked true clears the icon; false changes nothing, and the
                // blocked count stays as shown.
                apiService.getJson(ApiEndpoints.UNBLOCK_URL + session.getUid() + "/" + userModel.getId(), new Callbacks.OnObjectFoundListener() {
                    @Override
                    public void onObjectFound(Object object) {
                        if (object == null) {
                            messageHelper.showSnackbar(rootView.getContext().getString(R.string.unable_to_process_request));
                            return;
                        }
                        try {
                            JSONObject jsonObject = new JSONObject((String) object);
                            if (jsonObject.getBoolean("unBlocked")) {
                                messageHelper.showSnackbar(rootView.getContext().getString(R.string.user_unblocked));
                                blockIcon.setSelected(false);
                                blockIcon.setColorFilter(null);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });


            }
        }).
                setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {


                    // The no button does nothing beyond the dialog closing.
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert).show();
    }

    /**
     * Sends the action opposite to the icon's state: unselected sends like and selected sends
     * unlike, e.g. LIKE_URL followed by myId/userId/like.
     */
    private void onLikeClick(View view) {
        String like = "unlike";
        if (!likeIcon.isSelected()) {
            like = "like";
        }
        // A final copy is needed because the lambda cannot capture like, which is reassigned
        // above.
        final String likeAction = like;
        apiService.getJson(ApiEndpoints.LIKE_URL + session.getUid() + "/" + userModel.getId() + "/" + like, object -> handleLikeResponse(likeAction, object));


    }

    /**
     * Same dialog flow as showUnblockDialog, but creating a block.
     */
    private void showBlockDialog() {
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(getContext(), android.R.style.Theme_Material_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(getContext());
        }
        builder.setTitle(R.string.alert).setMessage(R.string.block).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                apiService.getJson(ApiEndpoints.BLOCK_URL + session.getUid() + "/" + userModel.getId(), new Callbacks.OnObjectFoundListener() {
                    @Override
                    public void onObjectFound(Object object) {
                        if (object == null) {
                            messageHelper.showSnackbar(rootView.getContext().getString(R.string.unable_to_process_request));
                            return;
                        }
                        try {
                            JSONObject jsonObject = new JSONObject((String) object);
                            // recordCreated false is read as an existing block, and the icon is
                            // left as it was.
                            if (jsonObject.getBoolean("recordCreated")) {
                                messageHelper.showSnackbar(rootView.getContext().getString(R.string.user_blocked));
                                blockIcon.setColorFilter(headerColor, android.graphics.PorterDuff.Mode.SRC_ATOP);
                                blockIcon.setSelected(true);
                            } else {
                                messageHelper.showSnackbar(rootView.getContext().getString(R.string.user_aleady_blocked));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });


            }
        }).
                setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {


                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert).show();

    }

    /**
     * Tapping the views icon has no effect.
     */
    private static void onViewsClick(View view) {
    }

    private void setupTabs() {
        // The cover comes from userModel at the small photo size.
        AppUtils.loadProfileImage(userModel, coverImage, FacebookSdk.getApplicationContext(), AppConstants.PHOTO_SIZE_SMALL);
        // Create an adapter that knows which fragment should be shown on each page
        pagerAdapter = new ProfilePagerAdapter(getChildFragmentManager());

        // Set the adapter onto the view pager
        viewPager.setAdapter(pagerAdapter);

        // Give the TabLayout the ViewPager
        tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
        // Tabs and pages stay in step both ways: a tab tap moves the pager, and a swipe moves the
        // selected tab.
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout) {

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
            }
        });
        // Stats load once per onCreateView, after the pager is set up.
        loadProfileStats();
    }

    /**
     * Pages are added through getChildFragmentManager, which lets ProfileImageFragment reach this
     * fragment's cover image through getParentFragment.
     */
    public class ProfilePagerAdapter extends FragmentPagerAdapter {
        public ProfilePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            switch (i) {
                case 0:
                    return new AboutMeFragment(userModel);
                case 1:
                    return new ProfileImageFragment(userModel);
                // Any other position yields null, so getCount must not report more than the two cases
                // above.
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            // Must equal the number of cases handled in getItem.
            return 2;
        }
    }

    /**
     * Posts a view of this profile by the session user. The reply is read as a JSONObject, unlike
     * the string replies of getJson. When data.alreadyExists is false the shown count goes up by
     * one, e.g. 4 becomes 5; a repeat view leaves it. The count text must already be a number,
     * which loadProfileStats sets before calling this.
     */
    private void recordProfileView() throws JSONException {
        JSONObject jsonParam = new JSONObject();
        jsonParam.put("my_id", session.getUid());
        jsonParam.put("viewd_id", userModel.getId());
        messageHelper.logMessage(jsonParam.toString());
        apiService.postJson(jsonParam, ApiEndpoints.SEND_VIEWS_URL,
                new Callbacks.OnObjectFoundListener() {
                    @Override
                    public void onObjectFound(Object object) {
                        if (object == null) {
                            return;
                        }
                        try {

                            JSONObject result = ((JSONObject) object).getJSONObject("data");
                            boolean alreadyExists = result.getBoolean("alreadyExists");
                            if (!alreadyExists) {
                                int currentViews = Integer.parseInt(viewsCountView.getText().toString()) + 1;
                                viewsCountView.setText(currentViews + "");
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Each service is taken only once, while headerColor is read again on every call.
     * messageHelper keeps the activity current at its first creation.
     */
    private void initServices() {
        if (database == null) {
            database = MyApplication.getDatabaseReference();
        }
        if (session == null) {
            session = MyApplication.getSessionPrefs();
        }

        if (apiService == null) {
            apiService = MyApplication.getJsonRequester();
        }
        if (messageHelper == null) {
            messageHelper = new ActivityHelper(getActivity());
        }
        headerColor = getResources().getColor(R.color.header);
    }

    /**
     * All lookups are in this fragment's layout; they must run before setupTabs and
     * setClickListeners use the views.
     */
    private void findViews() {
        viewPager = (ViewPager) rootView.findViewById(R.id.container);
        viewsCountView = rootView.findViewById(R.id.tv_views);
        likesCountView = rootView.findViewById(R.id.tv_likes);
        blockedCountView = rootView.findViewById(R.id.tv_blocked);
        likeIcon = rootView.findViewById(R.id.iv_liked);
        viewsIcon = rootView.findViewById(R.id.iv_views);
        blockIcon = rootView.findViewById(R.id.iv_blocked);
        coverImage = rootView.findViewById(R.id.iv_cover);

    }

    /**
     * Reads the block, view and like lists for this profile from one reply, updates icons and
     * counts, then posts this visit 300 ms later. getJSONArray throws when a key is missing, and
     * the broad catch then skips everything after it, including the view record. For example,
     * three entries in like_id show 3 likes.
     */
    private void loadProfileStats() {
        final String userId = userModel.getId();
        apiService.getJson(ApiEndpoints.BLOCKED_URL + userId, new Callbacks.OnObjectFoundListener() {
            @Override
            public void onObjectFound(Object object) {
                if (object != null) {
                    try {
                        JSONObject response = new JSONObject((String) object);
                        final JSONArray blockArray = response.getJSONArray("block_id");
                        JSONArray viewArray = response.getJSONArray("view_id");
                        JSONArray likeArray = response.getJSONArray("like_id");
                        updateStatusIcons(blockArray, viewArray, likeArray);
                        if (blockArray != null) {
                            blockedCountView.setText(blockArray.length() + "");
                        }
                        if (viewArray != null) {
                            viewsCountView.setText(viewArray.length() + "");
                        }
                        if (likeArray != null) {
                            likesCountView.setText(likeArray.length() + "");
                        }
                        // Handler() binds to the Looper of the thread running this callback, and
                        // recordProfileView runs there after 300 ms.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    recordProfileView();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, 300);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Sets userModel and keeps it in the arguments, from which onCreate reads it back when the
     * system rebuilds the fragment. Call it before the fragment is added, since onCreateView uses
     * it at once.
     */
    public void setUser(UserProfile userModel) {
        this.userModel = userModel;
        setArguments(AppUtils.userArguments(userModel));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement Callbacks.EmptyCallback, or attaching throws.
        if (context instanceof Callbacks.EmptyCallback) {
            fragmentListener = (Callbacks.EmptyCallback) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the user after the system rebuilds the fragment; setUser stores the same value
        // in the arguments, so both paths agree.
        if (getArguments() != null) {
            argument1 = getArguments().getString("param1");
            argument2 = getArguments().getString("param2");
            userModel = (UserProfile) getArguments().getSerializable(AppUtils.userArgumentKey);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Services come before views, views before setupTabs (which loads the cover and starts the
        // stats request), and click listeners last.
        rootView = inflater.inflate(R.layout.fragment_user_profile, container, false);
        initServices();
        findViews();
        setupTabs();
        setClickListeners();
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the detached fragment keeps no reference to the host.
        fragmentListener = null;
    }
}
