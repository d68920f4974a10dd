/*
 * Lets the user view and edit profile settings: an about text, height in feet and inches, and age,
 * with gender shown as a hint. onCreateView finds the views and starts in view mode with the
 * fields disabled, attaches listeners, resolves the database and session, then validateFields
 * loads the saved values. The submit button toggles modes: the first tap enables the fields and
 * shows Save; the next tap, with all four values non-blank, writes an Address2 under the uid's
 * PROFILE_SETTINGS node. ageInput is static so the nested static DatePickerFragment can write the
 * chosen date into it, and it refers to the view found most recently.
 */
package chat.aman.socialchatapp.profile2;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import chat.aman.socialchatapp.Common.SessionPrefs;
import chat.aman.socialchatapp.app.AppConstants;
import chat.aman.socialchatapp.app.MyApplication;
import chat.aman.socialchatapp.model.Address2;
import chat.aman.socialchatapp.model.UserProfile;
import chat.aman.superstud.R;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

import java.util.Calendar;

public class ProfileSettingsFragment extends Fragment implements View.OnClickListener {

    private String mParam1;
    private String mParam2;
    private View rootView;
    private DatabaseReference databaseRef;
    private SessionPrefs currentUser;
    private EditText aboutInput;
    private EditText heightFeetInput;
    private EditText heightInchInput;
    private Button submitButton;
    private EditText genderInput;
    private EditText displayHeightInput;

    /**
     * genderInput is not included, so it stays in whatever enabled state the layout gives it.
     */
    private void setFieldsEnabled(boolean enable) {
        aboutInput.setEnabled(enable);
        heightFeetInput.setEnabled(enable);
        heightInchInput.setEnabled(enable);
        displayHeightInput.setEnabled(enable);
        ageInput.setEnabled(enable);
    }

    /**
     * Loads saved data when age, feet or inches is empty. On a freshly inflated form with empty
     * fields, this is what fills it.
     */
    private void validateFields() {
        if (ageInput.getText().toString().length() == 0 ||
                heightFeetInput.getText().toString().length() == 0 ||
                heightInchInput.getText().toString().length() == 0 ||
                ageInput.getText().toString().length() == 0) {
            loadProfileData();
        }
    }

    /**
     * Address2 fields hold the form: street is about, city is height in feet, state is height in
     * inches, zip is age. The second lookup writes the profile's birthday into ageInput only while
     * that is empty, so an age saved in the settings is kept whichever callback arrives last.
     */
    private void loadProfileData() {
        databaseRef.child("Profile").child(currentUser.getUid()).child(AppConstants.PROFILE_SETTINGS)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }

                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        Address2 address = dataSnapshot.getValue(Address2.class);
                        if (address != null) {
                            aboutInput.setText(address.getStreet());
                            heightFeetInput.setText(address.getCity());
                            heightInchInput.setText(address.getState());
                            ageInput.setText(address.getZip());
                        }
                    }
                });
        databaseRef.child("Profile").child(currentUser.getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                UserProfile p = dataSnapshot.getValue(UserProfile.class);
                if (p != null) {
                   // Gender comes from the profile's address field and birthday from its city
                   // field. Gender is set only as a hint, so it is never part of what gets saved.
                   String gender = p.getAddress();
                    String birthday = p.getCity();
                    genderInput.setHint(gender);
                    if (ageInput.getText().length() == 0)
                        ageInput.setText(birthday);
                }
            }
        });
    }

    /**
     * Must run before validateFields, since loadProfileData reads both. The listeners attached
     * earlier use them only on a click.
     */
    private void initServices() {
        databaseRef = MyApplication.getDatabaseReference();
        currentUser = MyApplication.getSessionPrefs();
    }

    private void findViews() {
        aboutInput = (EditText) rootView.findViewById(R.id.et_about);
        heightFeetInput = (EditText) rootView.findViewById(R.id.et_height_feet);
        heightInchInput = (EditText) rootView.findViewById(R.id.et_height_inch);
        ageInput = (EditText) rootView.findViewById(R.id.et_age);
        submitButton = (Button) rootView.findViewById(R.id.bt_submit);
        genderInput = (EditText) rootView.findViewById(R.id.et_gender);
        displayHeightInput = (EditText) rootView.findViewById(R.id.et_display_height);
        // The unselected state is view mode, labelled Edit, with the fields disabled.
        submitButton.setSelected(false);
        submitButton.setText(getString(R.string.edit));
        setFieldsEnabled(false);
    }

    private void setupListeners() {
        // A disabled view does not deliver clicks, so the date picker opens only in edit mode.
        ageInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment datePicker = new DatePickerFragment();
                datePicker.show(getChildFragmentManager(), "DatePicker");
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's selected flag is the mode: false is view, true is edit.
                if (!submitButton.isSelected()) {
                    submitButton.setSelected(true);
                    setFieldsEnabled(true);
                    submitButton.setText(getText(R.string.save));
                }
                else {
                    String about = aboutInput.getText().toString();
                    String height_feet = heightFeetInput.getText().toString();
                    String height_inch = heightInchInput.getText().toString();
                    String age = ageInput.getText().toString();
                    // About, feet, inches and age must be non-blank.
                    if (about.trim().length() > 0 && height_feet.trim().length() > 0 &&
                            height_inch.trim().length() > 0 && age.trim().length() > 0) {
                        // Uses the same field mapping loadProfileData reads back: street is about,
                        // zip is age, city is feet, state is inches.
                        final Address2 address = new Address2();
                        address.setStreet(about);
                        address.setZip(age);
                        address.setCity(height_feet);
                        address.setState(height_inch);
                        databaseRef.child("Profile")
                                .child(currentUser.getUid())
                                .child(AppConstants.PROFILE_SETTINGS).setValue(address).addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                // A failed write keeps edit mode and says so; a saved one goes
                                // back to view mode.
                                if (!task.isSuccessful()) {
                                    MyApplication.showToast(R.string.unable_to_process_request);
                                    return;
                                }
                                submitButton.setSelected(false);
                                submitButton.setText(R.string.edit);
                                setFieldsEnabled(false);
                                MyApplication.showToast(R.string.settings_saved);
                            }
                        });
                    }
                }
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
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_profile_settings, container, false);
        findViews();
        setupListeners();
        initServices();
        validateFields();
        return rootView;
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Opens a DatePickerDialog set to the current date.
     */
    public static class DatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        /**
         * Writes month/day/year with the month as received. onDateSet has already turned the
         * picker's zero-based month into a calendar month.
         */
        public void setDateText(int year, int month, int day) {
            ageInput.setText(String.valueOf(month) + "/" + String.valueOf(day) + "/" + String.valueOf(year));
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // DatePicker months start at 0, so a picked January arrives as 0 and is written as 1.
            setDateText(year, month + 1, day);
        }
    }

    /**
     * Static so the static DatePickerFragment can reach it; it is reassigned each time findViews
     * runs.
     */
    private static EditText ageInput;
}
