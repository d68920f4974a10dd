/*
 * Lists nearby users in a RecyclerView as cards showing name, address, photo and distance, and
 * forwards taps to an OnNearbyActionListener with an AppUtils action code. The distance shown is
 * the profile's rating, read as kilometres. The viewer's point is fixed in the constructor from
 * the latitude and longitude saved in SessionPrefs. When a profile's rating is exactly 0, binding
 * starts a thread that asks GeoFire for that user's stored location, measures the distance from
 * the saved point, writes it into the rating and calls notifyItemChanged. The next bind therefore
 * shows the distance and does not look it up again.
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
import chat.aman.socialchatapp.model.UserProfile;
import chat.aman.superstud.R;

import com.firebase.geofire.GeoFire;
import com.firebase.geofire.GeoLocation;
import com.firebase.geofire.LocationCallback;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.List;

public class NearbyAdapter extends RecyclerView.Adapter {

    private Context context;
    private Activity activity;
    private List<UserProfile> items;

    private OnNearbyActionListener listener;
    private final Location userLocation;
    private final GeoFire geoFire;

    public NearbyAdapter(Activity activity, List<UserProfile> items,
                        OnNearbyActionListener listener) {
        this.listener = listener;
        this.activity = activity;
        this.context = activity.getApplicationContext();
        this.items = items;
        SessionPrefs sessionPrefs = new SessionPrefs(activity);
        DatabaseReference dbReference= FirebaseDatabase.getInstance()
                .getReference(AppUtils.geoFireName);
        geoFire =new GeoFire(dbReference);
        // The point is read once at construction, so a location saved later is not picked up. With
        // nothing saved, it is 0, 0.
        userLocation=new Location("point A");
        userLocation.setLatitude(sessionPrefs.getLat());
        userLocation.setLongitude(sessionPrefs.getLong());

    }

    /**
     * Formats to two decimals in the default locale, then appends the km string resource. For
     * example, 2.5 becomes "2.50" followed by that string, and in some locales the decimal mark is
     * a comma.
     */
    private String formatDistance(float distance) {
        return String.format("%.2f", distance) + context.getString(R.string.km);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return buildViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindNearby((NearbyViewHolder) holder, position);
    }

    /**
     * index is captured by all three listeners and the distance callback, so each of them reports
     * the position as it was when bound.
     */
    public void bindNearby(NearbyViewHolder holder, final int index) {

      final   UserProfile profile = items.get(index);
        holder.centerText.setText(AppUtils.capitalizeWords(profile.getName()));
        // If there is no body, the address view keeps whatever text a recycled holder last showed.
        if (profile.getProfileDetails() !=null && profile.getProfileDetails().getBody()!=null) {
            holder.addressText.setText(profile.getProfileDetails().getBody());
        }

        AppUtils.loadProfileImage(profile,
                holder.thumbnail, context, AppConstants.PHOTO_SIZE_SMALL);
        String distance = formatDistance(profile.getRating());
        holder.distanceText.setText(distance);

        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                listener.onAction(index, AppUtils.actionCardClick, null);
            }
        });
        holder.addFriendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAction(index, AppUtils.friendRequestCode, null);
            }
        });
        holder.messageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAction(index, AppUtils.actionMessage, null);
            }
        });
        // Only a rating of exactly 0 starts a lookup. Until a result is written, each bind of the
        // same profile starts another thread and another query.
        if (profile.getRating()==0){
            // The thread only starts the GeoFire query; the result arrives later through
            // LocationCallback.
            Thread thread=new Thread(new Runnable() {
                @Override
                public void run() {
                    // Profiles without an id are skipped and keep a rating of 0.
                    if (profile.getId()!=null){
                        geoFire.getLocation(profile.getId(), new LocationCallback() {
                            @Override
                            public void onLocationResult(String key, GeoLocation location) {
                                // no location is stored for this user
                                if (location == null) {
                                    return;
                                }
                                Location profileLocation=new Location("point B");
                                profileLocation.setLatitude(location.latitude);
                                profileLocation.setLongitude(location.longitude);
                                // distanceTo returns metres. For example, 2500 m is stored as 2.5
                                // and shown as "2.50" km.
                                float distance= userLocation.distanceTo(profileLocation);
                                // A zero distance becomes 0.01 m, so the stored rating of 0.00001
                                // is non-zero and a user at the same spot is not looked up on
                                // every bind. It still displays as 0.00.
                                if (distance==0){
                                    distance=.01f;
                                }
                                // Stored in kilometres, as the server's distances are.
                                profile.setRating(distance / 1000);
                                notifyItemChanged(index);

                            }

                            // A cancelled query leaves the rating at 0, so the next bind of this
                            // profile tries again.
                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });
                    }
                }
            });
            thread.start();
        }
    }

    public NearbyViewHolder buildViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.album_card, parent, false);
        return new NearbyViewHolder(view);
    }

    class NearbyViewHolder extends RecyclerView.ViewHolder {

        ImageView thumbnail;
        TextView centerText;
        CardView cardView;
        private final TextView addFriendButton;
        private final TextView messageButton;
        private final TextView distanceText;
        private final TextView addressText;


        NearbyViewHolder(View itemView) {
            super(itemView);
            thumbnail = (ImageView) itemView.findViewById(R.id.iv_thumbnail_image);
            centerText = (TextView) itemView.findViewById(R.id.tv_center_text);
            cardView = (CardView) itemView.findViewById(R.id.card_view);
            addFriendButton = (TextView) itemView.findViewById(R.id.iv_add_friend);
            messageButton = (TextView) itemView.findViewById(R.id.iv_message);
            distanceText = (TextView) itemView.findViewById(R.id.tv_distance);
            addressText =(TextView) itemView.findViewById(R.id.tv_address);
        }
    }

    /**
     * The actionCode is an AppUtils action code. This adapter always passes null as the object.
     */
    public interface OnNearbyActionListener{
        void onAction(int userPosition, int actionCode, Object object);
    }
}
