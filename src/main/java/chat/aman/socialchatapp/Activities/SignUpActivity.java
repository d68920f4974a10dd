/*
 * Runs the sign-up screen. It collects name, email, password, city and birth date, lets the user
 * pick and crop a profile photo, and registers the account. A register tap validates the form,
 * then chains these steps: Firebase account creation, a verification email, three sized JPEG
 * uploads to Firebase Storage, and writes of the profile to Firebase Database and to the app's own
 * server. The login screen opens at the end. The photo is held in three bitmaps that Glide fills
 * after cropping, and the validated UserProfile stays in a field so later callbacks can add the
 * Firebase uid. City entry uses Google Places autocomplete, driven by a GoogleApiClient whose
 * connection callbacks hand the client to the adapter.
 */
package chat.aman.socialchatapp.Activities;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import chat.aman.socialchatapp.Common.ActivityHelper;
import chat.aman.socialchatapp.Common.AppUtils;
import chat.aman.socialchatapp.Common.Callbacks;
import chat.aman.socialchatapp.Common.ImageSourceChooser;
import chat.aman.socialchatapp.Common.SessionPrefs;
import chat.aman.socialchatapp.adapter.PlacesAutocompleteAdapter;
import chat.aman.socialchatapp.app.AppConstants;
import chat.aman.socialchatapp.app.ApiEndpoints;
import chat.aman.socialchatapp.app.MyApplication;
import chat.aman.socialchatapp.model.ChatRoom;
import chat.aman.socialchatapp.model.Contact;
import chat.aman.socialchatapp.model.UserProfile;
import chat.aman.socialchatapp.service.JsonRequester;
import chat.aman.superstud.R;

import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.storage.UploadTask;
import com.google.firebase.storage.StorageReference;
import com.yalantis.ucrop.UCrop;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for the register button, login link, photo button and birth-date
 * field, and as the connection callback target of the Places GoogleApiClient.
 */
public class SignUpActivity extends AppCompatActivity implements View.OnClickListener , GoogleApiClient.ConnectionCallbacks , GoogleApiClient.OnConnectionFailedListener {
    /**
     * Two corners, southwest first and then northeast as LatLngBounds requires, passed to
     * PlacesAutocompleteAdapter as its search bounds.
     */
    private static final LatLngBounds searchBounds = new LatLngBounds(
        new LatLng(37.398160, -122.180831),
        new LatLng(37.430610, -121.972090));


    private GoogleApiClient googleApiClient;
    private FloatingActionButton profilePicButton;
    private PlacesAutocompleteAdapter placesAdapter;
    private ImageView profileImage;
    /**
     * Full-size cropped photo, also shown in profileImage. A register tap is refused while it is
     * null, and it is uploaded as the large image.
     */
    private Bitmap profileBitmap;
    /**
     * Scaled copies filled asynchronously by loadScaledBitmap (300x150 and 200x100 targets) and
     * uploaded as the normal and small images. uploadImage compresses them at once, so they must
     * be set before registration reaches uploadProfileImages.
     */
    private Bitmap smallBitmap;
    private Bitmap normalBitmap;
    /**
     * Profile built by validateAndCreateUser. It stays in this field while the Firebase calls run,
     * so onVerificationEmailSent can give it the new uid.
     */
    private UserProfile user;
    private JsonRequester apiService;
    private FirebaseAuth firebaseAuth;
    private EditText firstName,lastName,email,password,confirmPassword;
    private AutoCompleteTextView city;
    private TextView registerButton,loginLink,dateOfBirth;
    private ActivityHelper helper;
    private RadioButton maleButton;
    private ImageSourceChooser imagePicker;
    /**
     * Camera output file, read back when a result arrives with cameraRequestCode.
     */
    private File tempImageFile;
    private DatabaseReference database;
    private int cameraRequestCode = 1;
    private   Calendar calendar;
    private SessionPrefs appPreferences;
    /**
     * Starting date of the birth-date picker, taken from the current date in initServices; month
     * is zero-based as Calendar gives it.
     */
    private  int year,month,day;
    private String logTag = "signup";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        firebaseAuth = FirebaseAuth.getInstance();
        setupToolbar();
        // Views are looked up before the other setup steps because initPlacesClient, initServices
        // and setupPasswordEditor all attach adapters or listeners to them.
        bindViews();
        initHelpers();
        initPlacesClient();
        initServices();
        setupPasswordEditor();
    }

    /**
     * Stores some values in fields named for other data: the city string goes into bio, the gender
     * into address and the birth-date text into city. registerUser reads them back through the
     * same getters, so both methods must change together. The email is lower-cased only here, and
     * the display name is first and last name joined by one space.
     */
    private UserProfile createUser(String firstName, String lastName, String email, String city, String gender, String dateOfBirth)
    {
        UserProfile user = new UserProfile();
        user.setFirstName(firstName);
        user.setLastName(lastName);
        user.setEmail(email.toLowerCase());
        user.setBio(city);
        user.setAddress(gender);
        user.setCity(dateOfBirth);
        user.setLevel(1);
        user.setName(firstName + " " + lastName);
        return  user;
    }

    /**
     * Checks the fields in order and stops at the first failure, showing that failure's message as
     * a snackbar and returning null; on success it also stores the result in the user field. Names
     * are trimmed first, and a name of 20 characters or more fails, so 19 is the longest accepted.
     * The password passes only if its trimmed length is at least 6, yet the untrimmed text is what
     * gets compared with the confirmation. City and birth date are not checked and may be empty.
     */
    private UserProfile validateAndCreateUser(String firsatName, String lastName, String email, String password, String confirmPassword, String city, String dateOfBirth)
    {
        firsatName = firsatName.trim();
        lastName = lastName.trim();
        if(firsatName.trim().length()>=20 || !helper.isValidName(firsatName)){
            helper.showSnackbar(getString(R.string.enter_valid_first_name));
        }
        else if(lastName.trim().length() >=20 || !helper.isValidName(lastName))
        {
            helper.showSnackbar(getString(R.string.enter_valid_last_name));
        }
        else if(email.trim().length() <=0 || !helper.isValidEmail(email)) {
            helper.showSnackbar(getString(R.string.enter_valid_email));
        }
        else if(password.trim().length()<=5)
        {
            helper.showSnackbar(getString(R.string.password_length));
        }
        else if(!password.equals(confirmPassword)){
            helper.showSnackbar(getString(R.string.password_does_not_match));
        }
        else {
            // Gender is Female whenever the male button is not checked, including when neither
            // option was chosen.
            String gender = "Female";
            if(maleButton.isChecked())
            gender = "Male";
            user =  createUser(firsatName,lastName,email,city,gender,dateOfBirth);
            return user;
        }
        return null;
    }
    /**
     * Starts one Storage upload of the bitmap, encoded as JPEG at quality 100, under fullPath and
     * returns that upload task at once. When the upload finishes, a chained task fetches its
     * download URL. The URL and the time of this call are then saved as a ChatRoom under
     * Profile/<userId>/<profileUrlKey>/<large|normal|small>, with the last key chosen by size. The
     * bitmap must be non-null because it is compressed immediately.
     */
    private UploadTask uploadImage(final Bitmap bitmap, StorageReference storageReference, String fullPath, final int size, final String userId)
    {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
        byte[] data = byteArrayOutputStream.toByteArray();
        final Date date = new Date();
        final StorageReference profileImageRef = storageReference.child(fullPath);


        UploadTask uploadTask = profileImageRef.putBytes(data);

        uploadTask.continueWithTask(new Continuation<UploadTask.TaskSnapshot, com.google.android.gms.tasks.Task<Uri>>() {
            @Override
            public com.google.android.gms.tasks.Task<Uri> then(com.google.android.gms.tasks.Task<UploadTask.TaskSnapshot> task) throws Exception {
                // Rethrowing makes the chained task fail, which sends control to the else branch
                // of the listener below instead of fetching a URL.
                if (!task.isSuccessful()) {
                    Toast.makeText(SignUpActivity.this,"unable to upload",Toast.LENGTH_SHORT).show();
                    throw task.getException();
                }
                // Continue with the task to get the download URL
                return profileImageRef.getDownloadUrl();
            }
        }).addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<Uri>() {
            @Override
            public void onComplete(com.google.android.gms.tasks.Task<Uri> task) {
                if (task.isSuccessful()) {
                    Uri downloadUri = task.getResult();

                    String url = downloadUri.toString();

                    ChatRoom chatRoom = new ChatRoom();
                    chatRoom.setUrl(url);
                    // lastActive records when uploadImage was called, not when the upload
                    // completed.
                    chatRoom.setLastActive(date.getTime());

                    String imageSizeKey  = "";
                    if(size==AppConstants.PHOTO_SIZE_LARGE)
                        imageSizeKey = "large";
                    else if (size==AppConstants.PHOTO_SIZE_NORMAL)
                        imageSizeKey = "normal";
                    else if(size==AppConstants.PHOTO_SIZE_SMALL)
                        imageSizeKey = "small";

                    database.child("Profile").child(userId).child(AppUtils.profileUrlKey).child(imageSizeKey).setValue(chatRoom);

                } else {
                    Toast.makeText(SignUpActivity.this,"unable to upload",Toast.LENGTH_SHORT).show();
                }
            }
        });
      // Callers get the put task, not the URL task, so its completion does not tell whether the
      // database write has happened.
      return  uploadTask;
    }

    /**
     * Returning false from the listener lets the Done action keep its default handling after the
     * keyboard is hidden.
     */
    private void setupPasswordEditor() {
        confirmPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    helper.hideKeyboard();
                }

                return false;
            }
        });
    }

    /**
     * The picker reports months from 0, so one is added before formatting; the third month arrives
     * as 2 and is shown as 3.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            updateDateText(year,month+1,day);
        }
    };
    private void updateDateText(int year , int month , int dayOfMonth)
    {
        // Parts are not zero-padded, so day 5 of month 3 becomes "5/3/" followed by the year.
        // registerUser parses this text with helper.birthDatePattern, so the two formats must
        // agree.
        dateOfBirth.setText(dayOfMonth +"/" + (month ) + "/" + year);
    }
    /**
     * Asks Glide to decode the image resized to width x height and, when it is ready, stores it in
     * normalBitmap or smallBitmap according to size; any other size value is dropped. Delivery is
     * asynchronous, so the target field stays null until Glide finishes.
     */
    private void loadScaledBitmap(Uri inImage,final int size,int width,int height)
    {
        com.bumptech.glide.Glide.with(getApplicationContext()).asBitmap().load(inImage)
                .apply(new RequestOptions().override(width,height)).into(new com.bumptech.glide.request.target.SimpleTarget<Bitmap>(){
            @Override
            public void onResourceReady(Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                if(size==AppConstants.PHOTO_SIZE_NORMAL)
                    normalBitmap = resource;
                else if(size==AppConstants.PHOTO_SIZE_SMALL)
                    smallBitmap = resource;
            }

        });
    }

    /**
     * Sends the profile to the app server as a Contact and to Firebase Database. Once the database
     * write completes, it subscribes to the three upload tasks, only to log them. City, gender and
     * birth date are read back out of bio, address and city, matching createUser. Progress is
     * hidden and the login screen opens after 1000 ms, without waiting for either write or for the
     * uploads.
     */
    private void registerUser(UserProfile user, final UploadTask largeImageUpload, final UploadTask normalImageUpload, final UploadTask smallImageUpload)
    {
        user.setLevel(1);
        Contact contact = new Contact(user.getId(),user.getName(),user.getFirstName());
        contact.setAge(1);
        contact.setAddress(user.getBio());
        contact.setNickname(user.getAddress());

        // Dates are shown as day/month/year, so they are read in that order and reformatted with
        // helper.dateFormat before they are sent. No date picked sends an empty note.
        Date dob = new SimpleDateFormat(helper.birthDatePattern).parse(user.getCity(), new ParsePosition(0));
        String strDob = dob == null ? "" : new SimpleDateFormat(helper.dateFormatPattern).format(dob);

        contact.setNote(strDob);


        saveUserToServer(contact);

        // setValue writes the whole profile object at Profile/<id>, the node under which
        // uploadImage also stores the image URLs. The listener runs whether or not the write
        // succeeded.
        database.child("Profile").child(user.getId()).setValue(user).addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<Void>() {

            @Override
            public void onComplete(com.google.android.gms.tasks.Task<Void> task) {
                // The observable emits the three task objects as soon as it is subscribed, without
                // waiting for them to finish. Adding the observer to disposables lets onDestroy
                // dispose it.
                disposables.add(createRegistrationObservable(largeImageUpload,normalImageUpload,smallImageUpload)
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribeWith(new io.reactivex.observers.DisposableObserver<com.google.android.gms.tasks.Task>() {
                            @Override
                            public void onNext( com.google.android.gms.tasks.Task uploadTask) {
                                Log.d(logTag, "onNext(" + uploadTask + ")");
                            }

                            @Override
                            public void onError(Throwable e) {
                                Log.e(logTag, "onError()", e);
                            }

                            @Override
                            public void onComplete() {
                                Log.d(logTag, "onComplete()");
                            }
                        }));
            }
        });
        helper.hideProgress();
        helper.showSnackbar("Verification email sent to " + user.getEmail());
        // The one-second delay keeps the snackbar visible before finish() closes this screen,
        // which in turn runs onDestroy and clears the upload-logging subscription.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(SignUpActivity.this,LoginActivity.class);
                startActivity(intent);
                finish();
            }
        },1000);
    }

    /**
     * Serialises the Contact with Gson and re-parses the result into a JSONObject for
     * JsonRequester.postJson, which is called with CREATE_USER_URL and null as its third argument.
     * A parse failure only prints a stack trace, and nothing is sent.
     */
    private void saveUserToServer(Contact contact)
    {
        com.google.gson.Gson gson = new com.google.gson.Gson();
        String json = gson.toJson(contact);

        try {
            JSONObject jsonObject = new JSONObject(json);
            apiService.postJson(jsonObject, ApiEndpoints.CREATE_USER_URL,null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * When Firebase reports no current user, the registration chain stops here. The completion
     * listener is bound to this activity, so the Task API removes it if the activity stops first.
     */
    private void sendVerificationEmail() {
        FirebaseUser user = firebaseAuth.getCurrentUser();
        if (user != null) {
            user.sendEmailVerification()
                    .addOnCompleteListener(this, task -> onVerificationEmailSent(task));
        }
    }

    /**
     * On success, gives the stored profile the Firebase uid, which the upload paths and database
     * keys depend on, and continues to uploadProfileImages. On failure it only logs and shows a
     * snackbar, so no profile is written.
     */
    private void onVerificationEmailSent( com.google.android.gms.tasks.Task<Void> task)
    {
        if (task.isSuccessful()) {
            FirebaseUser user = firebaseAuth.getCurrentUser();
            String uId = user.getUid();
            this.user.setId(uId);
            uploadProfileImages(this.user);
        } else {
            Log.e("","sendEmailVerification", task.getException());
            helper.showSnackbar("Failed to send verification email.");
        }
    }

    /**
     * Clears the toolbar title so the collapsing layout shows none, and makes the scrim appear
     * once the visible height drops below half of shrine_tall_toolbar_height.
     */
    private void setupToolbar() {
        final Toolbar toolbar = (Toolbar) findViewById(R.id.Appbar);
        final ImageView imageView = (ImageView) findViewById(R.id.iv_profile_pic);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        collapsingToolbarLayout.setTitle(toolbar.getTitle());
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        imageView.setX(imageView.getX());
        collapsingToolbarLayout.setScrimVisibleHeightTrigger((int) getResources().getDimension(R.dimen.shrine_tall_toolbar_height) / 2);
    }


    /**
     * Loads the cropped file three times through Glide: at 400x200 into the on-screen preview and
     * profileBitmap, and at 300x150 and 200x100 into the normal and small bitmaps. The three loads
     * finish asynchronously and in no fixed order.
     */
    private void handleCroppedImage(android.net.Uri inImage) {

        com.bumptech.glide.Glide.with(getApplicationContext()).asBitmap().load(inImage)
                .apply(new RequestOptions().override(400,200)).into(new com.bumptech.glide.request.target.BitmapImageViewTarget(profileImage) {


                    @Override
                    protected void setResource(Bitmap result) {
                        profileImage.setImageBitmap(result);
                        profileBitmap  = result;
                    }
                });
        loadScaledBitmap(inImage,AppConstants.PHOTO_SIZE_NORMAL,300,150);
        loadScaledBitmap(inImage,AppConstants.PHOTO_SIZE_SMALL,200,100);
    }

    /**
     * Must run after bindViews because it attaches click listeners to the views found there.
     * helper is also created here, and the focus listener set in bindViews relies on it.
     */
    private void initServices(){
       appPreferences = MyApplication.getSessionPrefs();
        calendar = Calendar.getInstance();
        helper = new ActivityHelper(this);
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);

        if (apiService == null) {
            apiService = MyApplication.getJsonRequester();
        }
        registerButton.setOnClickListener(this);
        loginLink.setOnClickListener(this);
        profilePicButton.setOnClickListener(this);
        dateOfBirth.setOnClickListener(this);
        database = FirebaseDatabase.getInstance().getReference();
    }

    private void initHelpers(){
        imagePicker = new ImageSourceChooser(this);
        // File that the camera branch of onActivityResult reads back as the profile photo.
        tempImageFile = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
    }

    private void bindViews(){
        profileImage = findViewById(R.id.iv_profile_pic);
        profilePicButton = findViewById(R.id.iv_profile_pic_select);
        loginLink = findViewById(R.id.tv_already_have_an_account);
        maleButton = findViewById(R.id.bt_male);
        firstName =  findViewById(R.id.et_first_name);
        lastName =  findViewById(R.id.et_last_name);
        email = findViewById(R.id.et_email);
        password =  findViewById(R.id.et_password_1);
        confirmPassword = findViewById(R.id.et_password_2);
        city = findViewById(R.id.et_city);
        registerButton = findViewById(R.id.bt_register);
        dateOfBirth = findViewById(R.id.tv_date_of_birth);
        // Focus, not only a click, opens the date picker, and the keyboard is hidden first.
        dateOfBirth.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    helper.hideKeyboard();
                    setDate(v);
                }
            }
        });
    }

    /**
     * The help item is consumed without any action. Every other item returns false and is not
     * passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.tb_help) {
            return true;
        }
        return false;
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // clear() disposes the upload-logging subscription but leaves the container usable.
        disposables.clear();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.shrine_toolbar_menu, menu);
        return true;
    }

    /**
     * enableAutoManage ties the client to this activity's lifecycle: it connects and disconnects
     * the client itself and sends failures to onConnectionFailed. Suggestions start after three
     * typed characters, are filtered to cities, and use searchBounds through the adapter.
     */
    private void initPlacesClient(){
        googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Places.GEO_DATA_API)
                .enableAutoManage(this, 0 /* clientId */, this)
                .addConnectionCallbacks(this)
                .build();

        city.setThreshold(3);
        city.setOnItemClickListener(itemClickListener);
        AutocompleteFilter typeFilter = new AutocompleteFilter.Builder()
                .setTypeFilter(AutocompleteFilter.TYPE_FILTER_CITIES)
                .build();

        placesAdapter = new PlacesAutocompleteAdapter(this, android.R.layout.simple_list_item_1,
                searchBounds, typeFilter);
        city.setAdapter(placesAdapter);
    }

    /**
     * Request code 200 is the value onActivityResult checks before starting a crop.
     */
    private void openImagePicker()
    {
        Intent chooseImageIntent = imagePicker.createImageChooserIntent();
        startActivityForResult(chooseImageIntent, 200);
    }

    /**
     * Returns null when the image cannot be read, because every exception is swallowed.
     */
    Bitmap loadBitmap(android.net.Uri imageUri) {
        Bitmap image = null;
        try {
            image = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
        } catch (Exception e) {

        }
        return image;
    }

    private final io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
    /**
     * defer builds the just() source again for each subscriber. It emits the large, normal and
     * small tasks in that order and then completes.
     */
    io.reactivex.Observable<UploadTask> createRegistrationObservable(final UploadTask largeUpload, final UploadTask normalUpload,final UploadTask smallUpload)
    {
        com.google.firebase.storage.FirebaseStorage.getInstance().getReference();
       return io.reactivex.Observable.defer(() -> {
            return io.reactivex.Observable.just(largeUpload,normalUpload,smallUpload);
        });
    }
    /**
     * Any result other than RESULT_OK is ignored. A picker result (code 200) starts a 16:9 UCrop
     * session capped at 400x200, and the crop result (UCrop.REQUEST_CROP) then goes to
     * handleCroppedImage. A camera result (cameraRequestCode) instead reads tempImageFile straight
     * into profileBitmap, without making normal or small copies.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_OK) {
            return;
        }

        if (imagePicker.getPickedImageUri(data) != null && requestCode == 200) {
            try {
                Uri selectedImageUri = data.getData();

                // Building the name from the current time gives each crop its own destination file
                // under /sdcard.
                String name = "/sdcard/" + Calendar.getInstance().getTime().toString() + "sample.jpg";
                Uri destinationUri = android.net.Uri.fromFile(new File(name));
                UCrop.of(selectedImageUri, destinationUri)
                        .withAspectRatio(16, 9)
                        .withMaxResultSize(400, 200)
                        .start(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (requestCode == cameraRequestCode) {
            if (data != null) {
                Bitmap cameraBitmap = loadBitmap(Uri.fromFile(tempImageFile));
                profileBitmap = cameraBitmap;
                profileImage.setImageBitmap(cameraBitmap);
            }
        }
        if (resultCode == RESULT_OK && requestCode == UCrop.REQUEST_CROP) {
            final Uri resultUri = UCrop.getOutput(data);
            handleCroppedImage(resultUri);
        } else if (resultCode == UCrop.RESULT_ERROR) {
            final Throwable cropError = UCrop.getError(data);
        }

    }


    /**
     * Register first requires a network connection and a chosen photo, then reads the form.
     * Progress is shown before validation and hidden again if validation fails; after a pass, the
     * callbacks that follow createAccount handle hiding it.
     */
    @Override
    public void onClick(View view) {
        switch(view.getId()){
             case R.id.bt_register :
                 helper.hideKeyboard();
                 if(!helper.isNetworkAvailable())
                 {
                     helper.showSnackbar(getString(R.string.check_internet_connection));
                 }
                 else {
                     if (profileBitmap != null) {
                         helper.showProgress();
                         String firstName = this.firstName.getText().toString();
                         String lastName = this.lastName.getText().toString();
                         String email = this.email.getText().toString();
                         String password = this.password.getText().toString();
                         String confirmPassword = this.confirmPassword.getText().toString();
                         String cityValue = city.getText().toString();
                         String dateOfBirth = this.dateOfBirth.getText().toString();
                         if (validateAndCreateUser(firstName, lastName, email, password, confirmPassword, cityValue, dateOfBirth) != null) {
                             createAccount(email, password);
                         } else {
                             helper.hideProgress();
                         }
                     } else {
                         helper.showSnackbar("Please Select Image");
                     }
                 }
                 break;

            case R.id.tv_already_have_an_account :
                finish();
                break;

            case R.id.iv_profile_pic_select :
                AppUtils.requestStoragePermissions(this, new Callbacks.VoidCallback() {
                    @Override
                    public void onDone() {
                        openImagePicker();
                    }
                });
                break;

            case R.id.tv_date_of_birth:
                helper.hideProgress();
                setDate(view);
                break;
        }
    }
    /**
     * showDialog(999) builds the dialog through onCreateDialog on first use and reuses it
     * afterwards, so it starts at the date captured in initServices.
     */
    public void setDate(View view) {
        showDialog(999);
    }
    @Override
    protected Dialog onCreateDialog(int id) {
     if(id==999){
         return new DatePickerDialog(this,dateSetListener,year,month,day);
     }

      return null;
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // The adapter holds the client only between this call and onConnectionSuspended, which
        // sets it back to null.
        placesAdapter.setGoogleApiClient(googleApiClient);
        Log.i("MainActivity", "Google Places API connected.");
    }

    /**
     * All three paths share one timestamp under the user's id; for example, id u1 at time 1700
     * gives u1/1700large.jpeg, u1/1700notmal.jpeg and u1/1700small.jpeg. The uploads start in
     * parallel, and registerUser is called right away with their tasks rather than after they
     * finish. Nothing happens when profileBitmap is null.
     */
    void uploadProfileImages(UserProfile user){
        prepareUpload();
        if(profileBitmap  !=null) {
            StorageReference storageReference = com.google.firebase.storage.FirebaseStorage.getInstance().getReference();

            final Date date = new Date();
            String fullLargeImagePath = user.getId() + "/" + date.getTime() + "large.jpeg";
            String fullNormalImagePath = user.getId() + "/" + date.getTime() + "notmal.jpeg";
            String fullSmallImagePath = user.getId() + "/" + date.getTime() + "small.jpeg";

            UploadTask largeImageUpload = uploadImage(profileBitmap, storageReference, fullLargeImagePath, AppConstants.PHOTO_SIZE_LARGE, user.getId());
            UploadTask normalImageUpload = uploadImage(normalBitmap, storageReference, fullNormalImagePath, AppConstants.PHOTO_SIZE_NORMAL, user.getId());
            UploadTask smallImageUpload = uploadImage(smallBitmap, storageReference, fullSmallImagePath, AppConstants.PHOTO_SIZE_SMALL, user.getId());

            registerUser(this.user, largeImageUpload, normalImageUpload, smallImageUpload);
        }
    }

    void prepareUpload(){

    }
    @Override
    public void onConnectionSuspended(int i) {
        placesAdapter.setGoogleApiClient(null);
        Log.e("MainActivity", "Google Places API connection suspended.");
    }
    /**
     * Reports the error code both in the log and in a long toast; no reconnection is attempted
     * here.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.e("MainActivity", "Google Places API connection failed with error code: "
                + connectionResult.getErrorCode());

        Toast.makeText(this,
                "Google Places API connection failed with error code:" +
                        connectionResult.getErrorCode(),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Every failure of account creation is reported with the already_exists message, whatever its
     * cause. On success the flow moves on to the verification email with the progress indicator
     * still showing.
     */
    void createAccount(final String email, String password) {
    firebaseAuth.createUserWithEmailAndPassword(email, password)
            .addOnCompleteListener(this, new com.google.android.gms.tasks.OnCompleteListener<AuthResult>() {
                @Override
                public void onComplete(com.google.android.gms.tasks.Task<AuthResult> task) {
                    if(!task.isSuccessful())
                    {
                        helper.showSnackbar(getString(R.string.already_exists));
                        helper.hideProgress();
                    }
                    else
                    sendVerificationEmail();
                }
            });
}


    /**
     * Looks up the chosen suggestion's place id and requests its details; the outcome is handled
     * only in placeDetailsCallback.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            final PlacesAutocompleteAdapter.PlaceItem item = placesAdapter.getPlace(position);
            final String placeId = String.valueOf(item.placeId);
            Log.i("MainActivity", "Selected: " + item.description);
            Places.GeoDataApi.getPlaceById(googleApiClient, placeId).setResultCallback(placeDetailsCallback);
            Log.i("MainActivity", "Fetching details for ID: " + item.placeId);

        }
    };

    /**
     * Only logs a failed query and reads no place data. The PlaceBuffer is released on both paths,
     * as a Places data buffer must be.
     */
    private ResultCallback<PlaceBuffer> placeDetailsCallback
            = new ResultCallback<PlaceBuffer>() {
        @Override
        public void onResult(PlaceBuffer places) {
            if (!places.getStatus().isSuccess()) {

                Log.e("MainActivity", "Place query did not complete. Error: " +
                        places.getStatus().toString());
            }
            places.release();
        }
    };


}
