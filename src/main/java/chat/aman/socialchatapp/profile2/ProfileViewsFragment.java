/*
 * Shows the signed-in user's counts of blocked, viewed and liked users. onCreateView finds the
 * three text views, then initServices starts an own-profile load whose result is kept in history
 * and resolves the session and JSON requester. After that, loadStats requests the blocked endpoint
 * for the uid. The response string is parsed as JSON, and the lengths of its block_id, view_id and
 * like_id arrays fill the three texts.
 */
package chat.aman.socialchatapp.profile2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import chat.aman.socialchatapp.Common.Callbacks;
import chat.aman.socialchatapp.Common.SessionPrefs;
import chat.aman.socialchatapp.Common.UserProfileLoader;
import chat.aman.socialchatapp.app.ApiEndpoints;
import chat.aman.socialchatapp.app.MyApplication;
import chat.aman.socialchatapp.model.ItemList;
import chat.aman.socialchatapp.service.JsonRequester;
import chat.aman.superstud.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileViewsFragment extends Fragment {

    private String mParam1;
    private String mParam2;
    private View rootView;
    private ItemList history;
    private TextView likesText;
    private TextView blockedText;
    private TextView viewsText;
    private SessionPrefs currentUser;
    private JsonRequester statsService;
    private UserProfileLoader dataFetcher;

    private void loadStats() {
        fetchCounts();
    }

    /**
     * The loader's result is cast to ItemList; a result of any other type throws
     * ClassCastException.
     */
    private void setHistory(Object object) {
        history = (ItemList) object;
        MyApplication.logDebug("found");
    }

    /**
     * The request URL is BLOCKED_URL followed by the uid. A null response is ignored. getJSONArray
     * throws when a key is missing, and all three arrays are read before any text is set, so a
     * response lacking any one key updates none of the counts.
     */
    private void fetchCounts() {
        final String uid = currentUser.getUid();
        statsService.getJson(ApiEndpoints.BLOCKED_URL + uid, new Callbacks.OnObjectFoundListener() {
            @Override
            public void onObjectFound(Object object) {
                if (object != null) {
                    try {
                        JSONObject jsonObject = new JSONObject((String) object);
                        JSONArray jsonArray = jsonObject.getJSONArray("block_id");
                        JSONArray viewArray = jsonObject.getJSONArray("view_id");
                        JSONArray likeArray = jsonObject.getJSONArray("like_id");
                        if (jsonArray != null) {
                            blockedText.setText(jsonArray.length() + "");
                        }
                        if (viewArray != null) {
                            viewsText.setText(viewArray.length() + "");
                        }
                        if (likeArray != null) {
                            likesText.setText(likeArray.length() + "");
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Must run before loadStats, since fetchCounts uses currentUser and statsService. Each is
     * resolved only when still null.
     */
    private void initServices() {
        dataFetcher = MyApplication.getUserProfileLoader();
        dataFetcher.loadOwnProfile(object -> setHistory(object));
        if (currentUser == null) {
            currentUser = MyApplication.getSessionPrefs();
        }
        if (statsService == null) {
            statsService = MyApplication.getJsonRequester();
        }
    }

    private void findViews() {
        likesText = (TextView) rootView.findViewById(R.id.tv_likes);
        viewsText = (TextView) rootView.findViewById(R.id.tv_views);
        blockedText = (TextView) rootView.findViewById(R.id.tv_blocked);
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
        rootView = inflater.inflate(R.layout.fragment_profile_views, container, false);
        findViews();
        initServices();
        loadStats();
        return rootView;
    }
}
