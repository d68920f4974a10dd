/*
 * Shows the user's profile photos in a two-column grid and uploads newly picked images.
 * onCreateView resolves the session and storage, starts two one-time database reads, finds the
 * count and cover views in the host activity, then fills imageList with its first entries and
 * attaches the adapter; the reads append to that same list when their results arrive. Tapping a
 * tile loads its url into the cover image. The add callback opens the system image picker with
 * request code 200; the result comes back through ProfileFragment.onActivityResult into
 * handleImagePick and then uploadImage. uploadImage stores the image, saves its download URL in
 * the database and appends it to the list.
 */
package chat.aman.socialchatapp.profile2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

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
import chat.aman.superstud.R;

import com.bumptech.glide.RequestManager;
import com.facebook.FacebookSdk;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ProfileImageFragment extends Fragment {
    private String mParam1;
    private String mParam2;
    private View rootView;
    private TextView countText;
    private AlbumAdapter imageAdapter;
    private List<ChatRoom> imageList;
    private SessionPrefs currentUser;
    private FirebaseStorage storage;
    private DatabaseReference databaseRef;
    private RecyclerView recyclerView;
    private ImageSourceChooser imagePicker;
    private ImageView coverImage;

    /**
     * Subtracts one for the entry setupGallery puts at position 0 with status 1 and no url. For
     * example, that entry plus the Facebook picture gives a size of 2 and a displayed count of 1.
     */
    private void setImageCount(int size) {
        countText.setText(String.valueOf(size - 1));
    }

    /**
     * Both branches build the same Glide request. coverImage is found in the activity under the
     * same id ProfileFragment uses for its cover, so a selection replaces that cover.
     */
    private void loadImage(ChatRoom item) {

        RequestManager requestManager;
        if (item.getTitle().equalsIgnoreCase("database")) {
            requestManager = com.bumptech.glide.Glide.with(FacebookSdk.getApplicationContext());
        }
        else {
            requestManager = com.bumptech.glide.Glide.with(FacebookSdk.getApplicationContext());
        }
        // The item's url is used as the image path.
        String path = item.getUrl();

        requestManager.load(path).into(coverImage);

    }

    /**
     * Each service is resolved only when still null, so a fragment whose view is created again
     * keeps the instances it already has.
     */
    private void initServices() {
        if (currentUser == null) {
            currentUser = MyApplication.getSessionPrefs();
        }
        if (storage == null) {
            storage = MyApplication.getStorage();
        }
    }

    private void setupEmptyState() {

    }

    /**
     * Starts two independent one-time reads: the large profile picture node and the
     * uploaded-images node for the uid. Each item found is given memberCount 2, title database and
     * status 2, the same values uploadImage uses. It is then appended and the count refreshed. The
     * order in which the two reads arrive is not fixed.
     */
    private void loadImageList() {
        imageList = new ArrayList<>();
        databaseRef = FirebaseDatabase.getInstance().getReference();

         /*
        Load profile url
         */
        databaseRef.child("Profile").child(currentUser.getUid())
                .child(AppUtils.profileUrlKey).child(AppConstants.SIZE_LARGE_NAME).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                ChatRoom item = dataSnapshot.getValue(ChatRoom.class);
                if (item != null) {
                    item.setMemberCount(2);
                    item.setTitle("database");
                    item.setStatus(2);
                    imageList.add(item);
                    setImageCount(imageList.size());
                    // The appended item is the last index, so only that position is refreshed.
                    imageAdapter.notifyItemChanged(imageList.size() - 1);
                }
            }
        });
        databaseRef.child(AppUtils.profileImagesKey).child(currentUser.getUid())
                .child(AppConstants.UPLOADED_STATUS).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Iterable<DataSnapshot> iterable = dataSnapshot.getChildren();
                // A null value means the node is missing; then no children are processed and the
                // list keeps its current entries.
                if (dataSnapshot.getValue() != null) {
                    for (DataSnapshot child : iterable) {
                        ChatRoom item = child.getValue(ChatRoom.class);
                        if (item != null) {
                            item.setMemberCount(2);
                            item.setTitle("database");
                            item.setStatus(2);
                            imageList.add(item);
                            setImageCount(imageList.size());
                            imageAdapter.notifyItemChanged(imageList.size() - 1);
                        }
                    }
                }
            }
        });
    }

    /**
     * These ids are looked up in the host activity's view tree rather than rootView.
     */
    private void findViews() {
        countText = (TextView) getActivity().findViewById(R.id.tv_photos);
        coverImage = (ImageView) getActivity().findViewById(R.id.iv_cover);
    }

    /**
     * Needs imageList from loadImageList; the read callbacks append after these seeded entries.
     * Login types other than 1 get a second entry built from the uid as a Facebook large-picture
     * URL, giving [placeholder, Facebook picture] and a displayed count of 1.
     */
    private void setupGallery() {
        imageList.add(new ChatRoom(null, null, 1));
        if (currentUser.getLoginType() != 1) {
            imageList.add(new ChatRoom("http://graph.facebook.com/" + currentUser.getUid() + "/picture?type=large", "facebook", 2));
        }
        setImageCount(imageList.size());
        setupRecyclerView();
        imageAdapter = new AlbumAdapter(getActivity(),imageList, new Callbacks.ItemChangeListener() {
            @Override
            public void onItemAdded(int pos) {
                // imagePicker is created on this tap and read later by handleImagePick to check
                // the picked URI.
                imagePicker = new ImageSourceChooser(getActivity());
                Intent pickedImage = new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // Request code 200 goes to the host activity and comes back through
                // ProfileFragment.onActivityResult, which forwards it here.
                startActivityForResult(pickedImage, 200);
            }

            @Override
            public void onItemSelected(int pos) {
                loadImage(imageList.get(pos));
            }

            @Override
            public void onItemChanged(int pos) {

            }
        });
        recyclerView.setAdapter(imageAdapter);
    }

    public void setupRecyclerView() {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        // Two columns, with predictive item animations turned on for the default animator set
        // below.
        GridLayoutManager manager = new GridLayoutManager(getActivity(), 2) {
            @Override
            public boolean supportsPredictiveItemAnimations() {
                return true;
            }
        };
        recyclerView.setLayoutManager(manager);
        recyclerView.addItemDecoration(new GridSpacingDecoration(2, AppUtils.dpToPx(0, getActivity()), true));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
    }

    /**
     * Called from ProfileFragment with results that were already RESULT_OK. The bitmap is read
     * from the intent's data URI, and any failure while reading or uploading is only printed.
     */
    public void handleImagePick(int requestCode, int result, Intent intent) {
        if (result == Activity.RESULT_OK) {
            if (imagePicker.getPickedImageUri(intent) != null) {
                try {
                    Uri mImageCaptureUri = intent.getData();
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), mImageCaptureUri);
                    uploadImage(bitmap);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Compresses the bitmap to JPEG at quality 100 in memory and uploads the bytes. When the
     * upload fails, a toast is shown. continueWithTask then asks storage for the download URL, and
     * on success the URL is recorded.
     */
    void uploadImage(Bitmap bitmap) {

        FirebaseStorage fbStorage = FirebaseStorage.getInstance();
        Date date = new Date();

        // Storage path is uid/millis.jpeg, for example "u1/1700000000000.jpeg" for uid "u1".
        final String path = currentUser.getUid() + "/" + date.getTime() + ".jpeg";
        StorageReference storageReference = fbStorage.getReference().child(path);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

        UploadTask uploadTask = storageReference.putBytes(baos.toByteArray());
        uploadTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception exception) {
                Toast.makeText(MyApplication.getInstance(), "unable to upload", Toast.LENGTH_SHORT).show();
                exception.printStackTrace();
            }
        }).continueWithTask(task -> storageReference.getDownloadUrl()).addOnSuccessListener(new OnSuccessListener<Uri>() {
            @Override
            public void onSuccess(Uri downloadUri) {
                // The list entry uses the upload's download URL as its url, and the same entry
                // is added under the database node that loadImageList reads back.
                final String url = downloadUri.toString();
                // Title database and status 2 match the items loadImageList builds, so a new
                // upload looks the same as one loaded from the database later.
                ChatRoom item = new ChatRoom(url, "database", 2);
                databaseRef.child(AppUtils.profileImagesKey)
                        .child(currentUser.getUid()).child(AppConstants.UPLOADED_STATUS).push().setValue(item);
                imageList.add(item);
                setImageCount(imageList.size());
                // A full refresh is used here, unlike the single-position refresh in
                // loadImageList.
                imageAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString("param1");
            mParam2 = getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // initServices must come before loadImageList, which reads currentUser.getUid().
        rootView = inflater.inflate(R.layout.fragment_profile_image, container, false);
        initServices();
        loadImageList();
        findViews();
        setupGallery();
        setupEmptyState();
        return rootView;
    }
}
