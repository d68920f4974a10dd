/*
 * Backs an autocomplete dropdown of Contact search results fetched from a JSON web service, and
 * draws each row with the contact's email, phone and a small picture. Filtering sends the typed
 * text to ApiEndpoints.USERS_URL through JsonRequester. The response callback replaces the users
 * list with the parsed contacts, or with an empty list on failure, and calls notifyDataSetChanged
 * itself. The filter's own results report the list as it stands right after the request is sent.
 * Each row picks its picture source from the contact's age field.
 */
package chat.aman.socialchatapp.adapter;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import chat.aman.socialchatapp.Common.AppUtils;
import chat.aman.socialchatapp.Common.Callbacks;
import chat.aman.socialchatapp.app.ApiEndpoints;
import chat.aman.socialchatapp.app.AppConstants;
import chat.aman.socialchatapp.model.Contact;
import chat.aman.socialchatapp.model.UserProfile;
import chat.aman.socialchatapp.service.JsonRequester;
import chat.aman.superstud.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UserSearchAdapter extends ArrayAdapter  implements Filterable {

    private List<Contact> users;
    private DatabaseReference dbReference;

    private JsonRequester userService;
    private String searchSuffix;

    public UserSearchAdapter(Context context, int resource, String searchSuffix, DatabaseReference dbReference) {
        super(context, resource);
        this.searchSuffix=searchSuffix;
        users = new ArrayList<Contact>();
        this.dbReference = dbReference;
        // The field is always null in a new instance, so every adapter creates its own
        // JsonRequester.
        if (userService == null) {
            userService = new JsonRequester();
        }
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside the current list, and a search reply
     * can replace that list at any time.
     */
    public Contact getUser(int position) {
        return users.get(position);
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                // A null constraint sends no request. It returns empty results, so publishResults
                // invalidates the list.
                if (constraint != null ) {
                    try {
                        // Uri.encode percent-encodes the text, including any slash, so it fits in
                        // one path segment. For example, "ann lee" with suffix s gives USERS_URL
                        // followed by "ann%20lee/s".
                        String apiUrl = Uri.encode(constraint.toString())+"/"+ searchSuffix;
                        userService.getJson(ApiEndpoints.USERS_URL + apiUrl, new Callbacks.OnObjectFoundListener() {
                            @Override
                            public void onObjectFound(Object response) {
                                if (response == null) {
                                    users= new ArrayList<Contact>();
                                    notifyDataSetChanged();
                                    return;
                                }
                                // Expects a JSON object whose "users" field holds an array of
                                // Contact. On a JSONException the list is cleared, as for null.
                                try {
                                    // The response is cast to String before parsing, so the
                                    // callback expects the raw body text.
                                    JSONObject json= new JSONObject((String) response);
                                    String usersJson=json.getString("users");
                                    Type listType = new TypeToken<List<Contact>>(){}.getType();
                                    users = new Gson().fromJson(usersJson,listType);
                                    notifyDataSetChanged();

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    users= new ArrayList<Contact>();
                                    notifyDataSetChanged();
                                }

                            }
                        });

                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.d("HUS", "EXCEPTION " + e);
                    }

                    // The reply comes later on the main thread, which then refreshes the list.
                    results.values = users;
                    results.count = users.size();
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The count reflects the list right after the request was sent. An empty list
                // therefore invalidates the dropdown, and when the reply fills the list later, the
                // callback's notifyDataSetChanged refreshes it.
                if (results != null && results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }

    @Override
    public Object getItem(int position) {
        return getUser(position);
    }

    @Override
    public View getView(int pos, View view, ViewGroup parent) {
        // A new row is inflated on every call, and the view passed in is never reused.
        view = LayoutInflater.from(getContext()).inflate(R.layout.user_row_item, parent, false);
        final Contact contact = users.get(pos);
        TextView textView = (TextView) view.findViewById(R.id.name);
        final ImageView imageView = (ImageView) view.findViewById(R.id.thumbnail);
        // String concatenation shows a null email or phone as the word null.
        textView.setText(contact.getEmail() + " " + contact.getPhone());
        // The contact's age is used as a level that picks the picture source: 2 uses a web URL, 1
        // a database lookup, and any other value leaves the image as inflated.
        int level =contact.getAge();
        final UserProfile profile =new UserProfile();
        profile.setLevel(level);
        // getName serves as the id for both picture lookups.
        profile.setId(contact.getName());
        if (level==2) {

            // Builds a Facebook Graph picture URL for that id at small size, and Glide crops it to
            // a circle.
            String url = "http://graph.facebook.com/" + profile.getId() + "/picture?type=small";
            Glide.with(getContext()).load(url).apply(RequestOptions.circleCropTransform()).into(imageView);


        } else if (level == 1){
            // Reads the small profile picture URL once from Profile/<name>/ under the keys from
            // AppUtils and AppConstants, then loads it circle-cropped into this row's image when
            // it arrives. Because rows are never reused, a late reply cannot land on another
            // contact's row.
            dbReference.child("Profile").child(contact.getName()).child(AppUtils.profileUrlKey).child(AppConstants.SIZE_SMALL_NAME)
                    .child(AppConstants.URL_KEY)
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            String url= dataSnapshot.getValue(String.class);
                            Glide.with(getContext()).load(url).apply(RequestOptions.circleCropTransform()).into(imageView);
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });


        }
        return view;
    }


}
