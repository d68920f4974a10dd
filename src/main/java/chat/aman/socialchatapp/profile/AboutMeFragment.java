/*
 * Shows the about tab of a user profile, filling five text views from the profile passed in and
 * from two lookups through the shared profile loader. The user arrives through the one-argument
 * constructor or the saved arguments and is restored in onCreate. onCreateView then gets the
 * session and loader, finds the views and binds them. The host context must implement
 * Callbacks.EmptyCallback, and it is held from attach to detach.
 */
package chat.aman.socialchatapp.profile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import chat.aman.socialchatapp.Common.AppUtils;
import chat.aman.socialchatapp.Common.Callbacks;
import chat.aman.socialchatapp.Common.SessionPrefs;
import chat.aman.socialchatapp.Common.UserProfileLoader;
import chat.aman.socialchatapp.app.MyApplication;
import chat.aman.socialchatapp.model.Address2;
import chat.aman.socialchatapp.model.UserProfile;
import chat.aman.superstud.R;

public class AboutMeFragment extends Fragment {
    /**
     * Set in onAttach from the host context and cleared in onDetach.
     */
    private Callbacks.EmptyCallback fragmentListener;
    private String argument1;
    private String argument2;
    private TextView heightView, genderView, birthdayView, hometownView, aboutView;
    private SessionPrefs session;
    private UserProfileLoader userRepository;
    private View rootView;
    private UserProfile userModel;

    public AboutMeFragment() {
    }

    /**
     * userModel is set here and kept in the arguments, from which onCreate reads it back when the
     * system rebuilds the fragment with the empty constructor. bindUserDetails reads it.
     */
    @SuppressLint("ValidFragment")
    public AboutMeFragment(UserProfile userModel) {
        this.userModel = userModel;
        setArguments(AppUtils.userArguments(userModel));
    }

    /**
     * Takes the shared session and loader from the application once; later calls keep the
     * instances already held.
     */
    private void initDependencies() {

        if (session == null) {
            session = MyApplication.getSessionPrefs();
        }

        if (userRepository == null) {
            userRepository = MyApplication.getUserProfileLoader();
        }
    }

    private void loadData() {
        bindUserDetails();
    }

    /**
     * Needs userModel set, with an id, before it runs. It fills address, bio and city at once. It
     * then asks the loader for an Address2 by the user's id and, when one is found, loads the user
     * again to choose which views get the address parts.
     */
    private void bindUserDetails() {
        userRepository.loadProfileByKey(new Callbacks.OnObjectFoundListener() {
            @Override
            public void onObjectFound(Object object) {

                final Address2 address = (Address2) object;
                if (address != null) {
                    // For example, city Austin and state TX give the text Austin TX.
                    final String cityAndState = address.getCity() + " " + address.getState();
                    userRepository.loadUserById(userModel.getId(), new Callbacks.OnObjectFoundListener() {
                        @Override
                        public void onObjectFound(Object object) {
                            UserProfile profile = (UserProfile) object;
                            if (profile != null) {
                                // The level of the freshly loaded profile, not the level of
                                // userModel, picks the layout; only level 1 also shows the zip.
                                if (profile.getLevel() == 1) {
                                    aboutView.setText(address.getStreet());
                                    // For level 1 this write and the city write below both target
                                    // birthdayView, so whichever runs last is what shows.
                                    birthdayView.setText(address.getZip());
                                    heightView.setText(cityAndState);
                                } else {
                                    heightView.setText(cityAndState);
                                    aboutView.setText(address.getStreet());
                                }

                            }

                        }
                    });

                }

            }
        }, userModel.getId());
        // Both branches write the same fields with the same values.
        if (userModel.getLevel() == 1) {
            genderView.setText(AppUtils.capitalizeWords(userModel.getAddress()));
            hometownView.setText(AppUtils.capitalizeWords(userModel.getBio()));

        } else {
            genderView.setText(AppUtils.capitalizeWords(userModel.getAddress()));
            // Facebook login keeps the hometown's name as bio; nothing fills profileDetails.
            hometownView.setText(AppUtils.capitalizeWords(userModel.getBio()));

        }
        birthdayView.setText(AppUtils.capitalizeWords(userModel.getCity()));

    }

    private void bindViews() {
        genderView = rootView.findViewById(R.id.tv_gender);
        birthdayView = rootView.findViewById(R.id.tv_birthday);
        hometownView = rootView.findViewById(R.id.tv_hometown);
        aboutView = rootView.findViewById(R.id.tv_about);
        heightView = rootView.findViewById(R.id.tv_height);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement Callbacks.EmptyCallback makes attaching throw, so the
        // fragment cannot be shown there.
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
        // Without arguments, as after the empty constructor, userModel stays null, and
        // bindUserDetails needs it.
        if (getArguments() != null) {
            argument1 = getArguments().getString("param1");
            argument2 = getArguments().getString("param2");
            userModel = (UserProfile) getArguments().getSerializable(AppUtils.userArgumentKey);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The loader and the views must exist before loadData binds them, so these three calls
        // keep this order.
        rootView = inflater.inflate(R.layout.fragment_about_me, container, false);
        initDependencies();
        bindViews();
        loadData();
        return rootView;
    }


    @Override
    public void onDetach() {
        super.onDetach();
        fragmentListener = null;
    }


}
