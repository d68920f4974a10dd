/*
 * Builds the signed-in user's profile screen: onCreateView inflates the layout, then loadProfile
 * finds the views, sets up the three-page ViewPager, loads the cover image and schedules a stats
 * read, and setTabClickListeners ties each tab container to a page. containerId, iconId and
 * iconControls are parallel arrays indexed by page position, so index i in each names the same tab
 * as page i of ProfilePagerAdapter. Image-pick results reaching onActivityResult are forwarded to
 * the ProfileImageFragment that the adapter last stored in AppUtils.profileCache. The host context
 * must implement OnProfileInteractionListener, or onAttach throws.
 */
package chat.aman.socialchatapp.profile2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import chat.aman.socialchatapp.Common.AppUtils;
import chat.aman.socialchatapp.Common.SessionPrefs;
import chat.aman.socialchatapp.app.AppConstants;
import chat.aman.socialchatapp.model.ChatRoom;
import chat.aman.socialchatapp.model.RoomCollection;
import chat.aman.socialchatapp.model.ItemList;
import chat.aman.socialchatapp.model.SettingItem;
import chat.aman.socialchatapp.model.UserProfile;
import chat.aman.superstud.R;

import com.facebook.FacebookSdk;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

public class ProfileFragment extends Fragment {

    /**
     * Set in onAttach and cleared in onDetach, so it is non-null only while the fragment is
     * attached.
     */
    private OnProfileInteractionListener listener;
    private String mParam1;
    private String mParam2;
    private View rootView;
    private ViewPager pager;
    private ImageView coverImage;
    private ProfilePagerAdapter adapter;
    private List<SettingItem> settingList;
    private List<SettingItem> cardItems;
    /**
     * Order matters: position 0 is images, 1 views, 2 settings, matching the cases in
     * ProfilePagerAdapter.getItem and the entries of iconId.
     */
    private int[] containerId = new int[]{R.id.ll_images, R.id.ll_views, R.id.ll_settings};
    private int[] iconId = new int[]{R.id.iv_photos, R.id.iv_views, R.id.iv_settings};
    /**
     * Sized from containerId and filled at the end of loadProfile, so containerId and iconId must
     * stay the same length.
     */
    private ImageView[] iconControls = new ImageView[containerId.length];
    private TextView viewsText;
    private DatabaseReference databaseRef;
    private SessionPrefs currentUser;
    private ImageView likedIcon;

    /**
     * Needs rootView already inflated, which onCreateView does first. It sets databaseRef and
     * currentUser before starting any read, because the callbacks and the delayed loadStats use
     * both.
     */
    private void loadProfile() {
        databaseRef = FirebaseDatabase.getInstance().getReference();
        currentUser = new SessionPrefs(getContext());
        likedIcon = (ImageView) rootView.findViewById(R.id.iv_liked);
        viewsText = (TextView) rootView.findViewById(R.id.tv_views);
        coverImage = (ImageView) rootView.findViewById(R.id.iv_cover);
        setupViewPager();
        databaseRef.child("Profile").child(currentUser.getUid())
                .child(AppUtils.settingsPolicyKey).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The result is not used
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        // cardItems starts as a copy of the items from buildSettingItems, which is a single
        // message-send-by entry.
        cardItems = new ArrayList<>();
        settingList = buildSettingItems();
        cardItems.addAll(settingList);
        // Level holds the login type and id holds the uid; p is final so the login-type-1 callback
        // below can attach the picture before loading.
        final UserProfile p = new UserProfile();
        p.setLevel(currentUser.getLoginType());
        p.setId(currentUser.getUid());

        // Login type 1 reads the large profile URL from the database and wraps it as the url of
        // the large ChatRoom before loading. Other login types load with only the level and id
        // set.
        if (currentUser.getLoginType() == 1) {
            databaseRef.child("Profile")
                    .child(currentUser.getUid())
                    .child(AppUtils.profileUrlKey)
                    .child(AppConstants.SIZE_LARGE_NAME)
                    .child(AppUtils.urlKey).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // If the url node is missing, url is null and the large ChatRoom is still
                    // built and loaded with a null url.
                    String url = dataSnapshot.getValue(String.class);
                    ChatRoom largePicture = new ChatRoom();
                    RoomCollection pictures = new RoomCollection();
                    largePicture.setUrl(url);
                    pictures.setLarge(largePicture);
                    p.setGroups(pictures);
                    AppUtils.loadProfileImage(p, coverImage, FacebookSdk.getApplicationContext(), AppConstants.PHOTO_SIZE_SMALL);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }
        else {
            AppUtils.loadProfileImage(p, coverImage,  FacebookSdk.getApplicationContext(), AppConstants.PHOTO_SIZE_SMALL);
        }


        // The Handler is created on the thread running onCreateView, so loadStats runs on that
        // thread 300 ms later, when databaseRef and currentUser are already set.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadStats();
            }
        }, 300);

        // This lookup still runs inside onCreateView, before the pager can report a scroll or a
        // tab can be clicked, and selectTab reads every entry of iconControls.
        for (int i = 0; i < iconControls.length; i++) {
            iconControls[i] = (ImageView) rootView.findViewById(iconId[i]);
        }
    }

    /**
     * Every onPageScrolled callback passes the page at the left edge to selectTab, so the
     * highlighted icon follows the swipe as it happens. onPageSelected and
     * onPageScrollStateChanged do nothing.
     */
    private void setupViewPager() {
        pager = (ViewPager) rootView.findViewById(R.id.container);
        adapter = new ProfilePagerAdapter(getChildFragmentManager());
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int i) {

            }

            @Override
            public void onPageScrolled(int i, float v, int i1) {
                selectTab(i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    private ItemList profileObject;
    /**
     * Reads the history node for the uid once. The views text becomes the size of items, or 0 when
     * items is null; when the whole node is absent, itemList is null and the text stays as it was.
     */
    private void loadStats() {
        databaseRef.child(AppUtils.profileHistoryKey).child(currentUser.getUid())
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        ItemList itemList = dataSnapshot.getValue(ItemList.class);
                        // Holds the latest snapshot, which may be null.
                        profileObject = itemList;
                        if (itemList != null) {
                            int viewsCount = 0;
                            int likesCount = 0;
                            if (itemList.getItems() != null)
                                viewsCount = itemList.getItems().size();
                            if (itemList.getEntries() != null)
                                likesCount = itemList.getEntries().size();
                            viewsText.setText(String.valueOf(viewsCount));
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
    }

    /**
     * Builds one item, the message-send-by setting, with two choices in the order anyone, then
     * only friend, and tags it with the MESSAGE_SEND_BY kind value.
     */
    private List<SettingItem> buildSettingItems() {
        List<SettingItem> list = new ArrayList<>();
        List<String> choices = new ArrayList<>();
        choices.add(getString(R.string.anyone));
        choices.add(getString(R.string.only_friend));
        list.add(new SettingItem(getString(R.string.message_send_by),
                choices, AppConstants.ItemKind.MESSAGE_SEND_BY.value));
        return list;
    }

    /**
     * Each container's listener works out its position by scanning containerId. For example, a
     * click on R.id.ll_settings gives index 2, so the pager moves to the settings page and the
     * third icon is highlighted.
     */
    private void setTabClickListeners() {
        for (final int aContainerId : containerId) {
            LinearLayout iconLayout = (LinearLayout) rootView.findViewById(aContainerId);
            iconLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stays -1 only for an id missing from containerId; listeners are attached
                    // only to ids taken from that array.
                    int index = -1;
                    for (int pos = 0; pos < containerId.length; pos++) {
                        if (aContainerId == containerId[pos])
                            index = pos;
                    }
                    pager.setCurrentItem(index);
                    selectTab(index);
                }
            });
        }
    }

    /**
     * Removes the tint and selected flag from whichever icons are selected, then tints the icon at
     * position with the header color. SRC_ATOP keeps the icon's shape and replaces its color.
     * position must be between 0 and 2.
     */
    public void selectTab(int position) {
        int selectedColor = getResources().getColor(R.color.header);
        for (int i = 0; i < iconControls.length; i++) {
            if (iconControls[i].isSelected()) {
                iconControls[i].setColorFilter(null);
                iconControls[i].setSelected(false);
            }
        }
        iconControls[position].setColorFilter(selectedColor, PorterDuff.Mode.SRC_ATOP);
        iconControls[position].setSelected(true);
    }

    @Override
    public void onActivityResult(int requestCode, int result, Intent intent) {
        // Only RESULT_OK results are forwarded, with the request code passed through unchanged.
        if (result == Activity.RESULT_OK) {
            AppUtils.profileCache.handleImagePick(requestCode, result, intent);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any context that does not implement the interface makes attaching fail with a
        // RuntimeException.
        if (context instanceof OnProfileInteractionListener) {
            listener = (OnProfileInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are optional; without them both params stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString("param1");
            mParam2 = getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_profile, container, false);
        loadProfile();
        setTabClickListeners();
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public interface OnProfileInteractionListener {
    }

    /**
     * FragmentPagerAdapter calls getItem only when it creates the page for a position, so a new
     * page 0 replaces AppUtils.profileCache and onActivityResult reaches the newest image
     * fragment.
     */
    public class ProfilePagerAdapter extends FragmentPagerAdapter {

        public ProfilePagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int i) {
            switch (i) {
                case 0:
                    AppUtils.profileCache = new ProfileImageFragment();
                    return AppUtils.profileCache;

                case 1:
                    return new ProfileViewsFragment();

                case 2:
                    return new ProfileSettingsFragment();

            }
            // Positions outside 0 to 2 get null; getCount keeps the pager to three pages.
            return null;
        }

        @Override
        public int getCount() {
            return 3;
        }
    }
}
