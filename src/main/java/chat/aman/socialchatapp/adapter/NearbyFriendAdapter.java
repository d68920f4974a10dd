/*
 * Lists friends with their name, avatar and distance from the current user. The distance in metres
 * is stored in each UserProfile's rating, where 0 means not yet known. When a bound row has 0,
 * bindNearby asks GeoFire for the friend's location, measures the distance from the position read
 * out of SessionPrefs at construction, writes it into the rating and calls notifyItemChanged so
 * the rebind shows it. Taps on the card, the unfriend icon and the message icon go to
 * NearbyItemListener with the position and an action code.
 */
package chat.aman.socialchatapp.adapter;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import chat.aman.socialchatapp.Common.AppUtils;
import chat.aman.socialchatapp.Common.SessionPrefs;
import chat.aman.socialchatapp.app.AppConstants;
import chat.aman.socialchatapp.model.UserEntry;
import chat.aman.socialchatapp.model.UserProfile;
import chat.aman.superstud.R;

import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.firebase.geofire.LocationCallback;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.List;

public class NearbyFriendAdapter extends RecyclerView.Adapter {

    private NearbyItemListener listener;
    private Activity activity;
    private Context context;
    private List<UserEntry> items;
    private final GeoFire geoFire;
    /**
     * Fixed at construction from SessionPrefs, so later updates to the stored position are not
     * seen by this adapter.
     */
    private final Location userLocation;

    public NearbyFriendAdapter(Activity activity, List<UserEntry> items,
                               NearbyItemListener actionListener) {
        this.listener = actionListener;
        this.activity = activity;
        context = activity.getApplicationContext();
        this.items = items;

        SessionPrefs sessionPrefs = new SessionPrefs(activity);
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference(AppUtils.geoFireName);
        geoFire = new GeoFire(ref);
        // The provider string is only a label and is not used for the distance calculation.
        userLocation = new Location("point A");
        userLocation.setLatitude(sessionPrefs.getLat());
        userLocation.setLongitude(sessionPrefs.getLong());
    }

    /**
     * Converts metres to kilometres with three decimals in the default locale and appends the km
     * string resource. For example, 2500 becomes "2.500" followed by that string, and an unknown 0
     * shows "0.000".
     */
    private String formatDistance(float distanceValue) {
        float kilometersValue = distanceValue / 1000;
        return String.format("%.3f", kilometersValue) + context.getString(R.string.km);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createNearbyViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindNearby((NearbyViewHolder) holder, position);
    }

    public void bindNearby(NearbyViewHolder holder, final int position) {
        final UserProfile userProfile = items.get(position).getUser();
        holder.nameView.setText(AppUtils.capitalizeWords(userProfile.getName()));


        // Exceptions from loading the image are printed, and the bind continues.
        try {

            AppUtils.loadProfileImage(userProfile, holder.thumbnailView, context, AppConstants.PHOTO_SIZE_NORMAL);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        String distanceString = formatDistance(userProfile.getRating());
        holder.distanceView.setText(distanceString);
        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each action passes null as the object argument.
                listener.onItemAction(position, AppUtils.actionOpenProfile, null);
            }
        });

        holder.unfriendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemAction(position, AppUtils.actionUnfriend, null);
            }
        });

        holder.messageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemAction(position, AppUtils.actionMessage, null);
            }
        });

        // Distance not known yet: look up the user's location and refresh the row
        if (userProfile.getRating() == 0) {
            // The thread only issues the GeoFire request. The result arrives later through
            // LocationCallback.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    geoFire.getLocation(userProfile.getId(), new LocationCallback() {
                        @Override
                        public void onLocationResult(String key, GeoLocation location) {
                            // no location is stored for this friend
                            if (location == null) {
                                // The rating stays 0, so every later bind of this row repeats the
                                // lookup.
                                return;
                            }
                            Location destLocation = new Location("point B");
                            destLocation.setLatitude(location.latitude);
                            destLocation.setLongitude(location.longitude);
                            // distanceTo returns metres, the unit formatDistance expects.
                            float distance = userLocation.distanceTo(destLocation);
                            // Written into the shared UserProfile, so the rebind triggered below
                            // finds a non-zero rating and starts no new lookup.
                            userProfile.setRating(distance);
                            // Uses the position captured at bind time.
                            notifyItemChanged(position);

                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
                }
            });
            thread.start();

        }
    }

    /**
     * The layout must provide the six views the holder looks up.
     */
    public NearbyViewHolder createNearbyViewHolder(final ViewGroup parent, int viewType) {
        final View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.friend_list_layout, parent, false);
        NearbyViewHolder viewHolder = new NearbyViewHolder(itemView);
        return viewHolder;
    }

    /**
     * The object argument is null in every call made here.
     */
    public interface NearbyItemListener {
        void onItemAction(int position, int code, Object object);
    }

    class NearbyViewHolder extends RecyclerView.ViewHolder {

        CardView cardView;
        TextView nameView;
        ImageView thumbnailView;
        private final ImageView unfriendButton;
        private final ImageView messageButton;
        private final TextView distanceView;


        NearbyViewHolder(View itemView) {
            super(itemView);
            thumbnailView = itemView.findViewById(R.id.iv_thumbnail_image);
            nameView = itemView.findViewById(R.id.tv_center_text);
            cardView = itemView.findViewById(R.id.card_view);
            unfriendButton = itemView.findViewById(R.id.iv_unfriend);
            messageButton = itemView.findViewById(R.id.iv_message);
            distanceView = itemView.findViewById(R.id.tv_distance);
        }

    }
}
