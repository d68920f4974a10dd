/*
 * Builds a two-column grid of a user's photos and shows a tapped one in the enclosing profile's
 * cover image. onCreateView gets the session and storage, creates the photo list and starts a
 * one-time Firebase read. It then finds the views, adds the Facebook entry and attaches an
 * AlbumAdapter over that same list. Photos that arrive from the database are appended to the
 * shared list, and the adapter is told of each one. The fragment must be a child of a fragment
 * whose view holds iv_cover, as the profile pager makes it.
 */
package chat.aman.socialchatapp.profile;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import chat.aman.socialchatapp.Common.AppUtils;
import chat.aman.socialchatapp.Common.Callbacks;
import chat.aman.socialchatapp.Common.GridSpacingDecoration;
import chat.aman.socialchatapp.Common.ImageSourceChooser;
import chat.aman.socialchatapp.Common.SessionPrefs;
import chat.aman.socialchatapp.adapter.AlbumAdapter;
import chat.aman.socialchatapp.app.AppConstants;
import chat.aman.socialchatapp.app.MyApplication;
import chat.aman.socialchatapp.model.ChatRoom;
import chat.aman.socialchatapp.model.UserProfile;
import chat.aman.superstud.R;

import com.facebook.FacebookSdk;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.StorageReference;

import java.util.ArrayList;
import java.util.List;

/**
 * Two-column grid of a user's photos: a Facebook picture for users who are not level 1, plus the
 * uploads stored for that user under AppUtils.profileImagesKey.
 */
public class ProfileImageFragment extends Fragment {
    /**
     * Backing list shared by reference with photoAdapter; each loadPhotosFromDatabase call creates
     * it anew.
     */
    private List<ChatRoom> photos;
    private String argument1;
    private String argument2;
    private RecyclerView recyclerView;
    private ImageView imageView;
    private AlbumAdapter photoAdapter;
    private ImageSourceChooser imageChooser;
    private TextView photosCountView;
    private View rootView;
    private StorageReference storageRef;
    private SessionPrefs session;
    private UserProfile userModel;
    private DatabaseReference databaseRef;

    public ProfileImageFragment() {
    }

    @SuppressLint("ValidFragment")
    public ProfileImageFragment(UserProfile userModel) {
        this.userModel = userModel;
        // Kept in the arguments too: a fragment the system rebuilds gets it back in onCreate.
        setArguments(AppUtils.userArguments(userModel));
    }

    private void setupListeners() {
    }

    /**
     * The room id is the image address: the download URL of a stored upload, or the Facebook
     * picture address.
     */
    private void loadPhoto(ChatRoom photo) {
        // Glide is bound to the application context, so the load is not tied to this fragment's
        // lifecycle.
        String photoUrl = photo.getUrl();
        com.bumptech.glide.Glide.with(FacebookSdk.getApplicationContext()).load(photoUrl).into(imageView);
    }

    private void initDependencies() {

        if (session == null) {
            session = MyApplication.getSessionPrefs();
        }
        if (storageRef == null) {
            storageRef = MyApplication.getStorageReference();
        }
    }

    /**
     * Must run before populatePhotos, which adds to the list created here. It reads
     * profileImagesKey/userId/UPLOADED_STATUS once; no listener stays attached, so later changes
     * under that path do not reach the grid.
     */
    private void loadPhotosFromDatabase() {

        photos = new ArrayList<>();
        databaseRef = FirebaseDatabase.getInstance().getReference();
        databaseRef.child(AppUtils.profileImagesKey)
                .child(userModel.getId()).child(AppConstants.UPLOADED_STATUS).addListenerForSingleValueEvent(new ValueEventListener() {
            // photoAdapter is assigned by populatePhotos in the same onCreateView pass, so it
            // exists by the time this callback delivers data.
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // A missing node adds nothing and leaves the grid with only the Facebook entry, if
                // there is one; a cancelled read below is ignored the same way.
                if (dataSnapshot.getValue() != null) {

                    for (DataSnapshot ds : dataSnapshot.getChildren()) {

                        // Each child is mapped onto ChatRoom fields by the Firebase data mapper.
                        ChatRoom photo = ds.getValue(ChatRoom.class);
                        // The same tag the own profile's grid gives its uploads.
                        photo.setMemberCount(2);
                        photo.setTitle("database");
                        // Appends to the very list the adapter holds. For a level-1 user, who gets
                        // no Facebook entry, the first stored photo lands at index 0.
                        photos.add(photo);
                        // Passes the index just appended. With a Facebook entry at 0, the first
                        // stored photo is 1.
                        photoAdapter.notifyItemChanged(photos.size() - 1);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    private void findViews() {
        // The photos count view is looked up in the activity layout, not in this fragment's view.
        photosCountView = getActivity().findViewById(R.id.tv_photos);
        // A tapped photo is shown in the cover image of the profile that holds this tab.
        imageView = getParentFragment().getView().findViewById(R.id.iv_cover);

    }

    /**
     * Runs after loadPhotosFromDatabase, so photos already exists. Any Facebook entry is added
     * here before database results arrive, so it sits at index 0.
     */
    private void populatePhotos() {

        // The picture address is built from the user id, so only users who are not level 1 (email)
        // have one.
        if (userModel.getLevel() != 1)
            photos.add(new ChatRoom("http://graph.facebook.com/" + userModel.getId() + "/picture?type=large", "facebook", 2));
        // The recycler must be found before the adapter is attached below.
        setupRecycler();
        photoAdapter = new AlbumAdapter(getActivity(), photos, new Callbacks.ItemChangeListener() {
            @Override
            public void onItemAdded(int position) {
                // Opens the system gallery picker; the chosen image comes back to onActivityResult
                // with request code 200.
                imageChooser = new ImageSourceChooser(getActivity());
                Intent intent = new Intent(
                        Intent.ACTION_PICK,
                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, 200);
            }

            @Override
            public void onItemChanged(int position) {

            }

            @Override
            public void onItemSelected(int position) {
                // position indexes the shared list, so the adapter and photos must stay in step.
                loadPhoto(photos.get(position));
            }
        });

        recyclerView.setAdapter(photoAdapter);
    }

    public void setupRecycler() {
        recyclerView = rootView.findViewById(R.id.recycler_view);
        // Two columns, with predictive item animations turned on so DefaultItemAnimator can
        // animate items moving in and out.
        GridLayoutManager mLayoutManager = new GridLayoutManager(getActivity(), 2) {
            @Override
            public boolean supportsPredictiveItemAnimations() {
                return true;
            }
        };
        recyclerView.setLayoutManager(mLayoutManager);
        int spanCount = 2;
        int spacing = AppUtils.dpToPx(0, getActivity());
        boolean includeEdge = true;
        recyclerView.addItemDecoration(new GridSpacingDecoration(spanCount, spacing, includeEdge));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            argument1 = getArguments().getString("param1");
            argument2 = getArguments().getString("param2");
            // Restores the user after the system rebuilds the fragment; without arguments
            // userModel stays null, and onCreateView cannot use it.
            userModel = (UserProfile) getArguments().getSerializable(AppUtils.userArgumentKey);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The order is services, then list and read, then views, then the adapter that the read
        // callback notifies.
        rootView = inflater.inflate(R.layout.fragment_profile_image, container, false);
        initDependencies();
        loadPhotosFromDatabase();
        findViews();
        populatePhotos();
        setupListeners();
        return rootView;
    }
}
