/*
 * Shows ChatRoom cards in a RecyclerView, where a card's member count decides its look: 1 shows an
 * empty slot and 2 shows a filled image loaded with Glide. A bind sets visibility first, loads the
 * image only for filled cards, and then wires click listeners. These listeners report the bound
 * position to the Callbacks.ItemChangeListener passed to the constructor: tapping a filled image
 * is a selection, long-pressing it is a change, and tapping an empty slot is an add. The adapter
 * keeps a reference to the caller's list rather than a copy, so the caller's changes appear after
 * a notify call.
 */
package chat.aman.socialchatapp.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import chat.aman.socialchatapp.Common.Callbacks;
import chat.aman.socialchatapp.model.ChatRoom;
import chat.aman.superstud.R;

import com.bumptech.glide.Glide;
import com.facebook.FacebookSdk;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class AlbumAdapter extends RecyclerView.Adapter {

    private Activity activity;
    private List<ChatRoom> albums;
    private int selectedPosition = -1;
    private boolean selectionMode = false;
    private int selectedCount = 0;
    private int loginBackgroundColor;
    private final Callbacks.ItemChangeListener listener;
    private int transparentColor;
    private List<ImageView> imageViews;
    private final com.google.firebase.storage.FirebaseStorage storageInstance;

    public AlbumAdapter(Activity activity, List<ChatRoom> albums, Callbacks.ItemChangeListener listener) {
        this.listener=listener;
        this.activity = activity;
        this.albums = albums;
        this.loginBackgroundColor = activity.getResources().getColor(R.color.login_background);
        this.transparentColor = activity.getResources().getColor(android.R.color.transparent);
        storageInstance= com.google.firebase.storage.FirebaseStorage.getInstance();
        imageViews=new ArrayList<ImageView>();

    }

    /**
     * A title of "database", matched without regard to case, loads the URL through the Facebook
     * SDK's application context. Any other title loads through the activity's application context
     * and then marks the room muted once the load has been requested. Any exception on that path
     * is printed and swallowed, so binding carries on.
     */
    private void loadImage(final AlbumViewHolder holder, ChatRoom album){
        if (album.getTitle().equalsIgnoreCase("database")){

            Glide.with(FacebookSdk.getApplicationContext()).load(album.getUrl()).into(holder.filledImage);

        } else {
            try {
                String namePath=album.getUrl();
                Context context=activity.getApplicationContext();
                Glide.with(context).load(namePath).into(holder.filledImage);
                album.setMuted(true);

            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Each listener captures pos at bind time. If items are inserted or removed without a rebind,
     * the callbacks still report the old position.
     */
    private void setClickListeners(AlbumViewHolder holder, final int pos){

        holder.filledImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // Clicking a filled image reports a selection for the position captured at bind time.
               listener.onItemSelected(pos);
            }
        });
        // Returning false leaves the long press unconsumed, so releasing it also fires the click
        // above. One long press therefore reports a change and then a selection.
        holder.filledImage.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                listener.onItemChanged(pos);
                return false;
            }
        });
        holder.emptyImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemAdded(pos);

            }
        });
    }
    /**
     * Both handled states make the card background transparent and hide the delete button and the
     * center text. A member count other than 1 or 2 changes nothing here, so such a card keeps
     * whatever the recycled holder last showed.
     */
    private void applyVisibility(AlbumViewHolder holder, ChatRoom album){

        // In the empty state, only the add slot stays visible, and tapping it reports onItemAdded.
        if (album.getMemberCount()==1){
            holder.centerText.setVisibility(View.INVISIBLE);
            holder.topText.setVisibility(View.INVISIBLE);
            holder.cardView.setCardBackgroundColor(transparentColor);
            holder.filledImage.setVisibility(View.INVISIBLE);
            holder.emptyImage.setVisibility(View.VISIBLE);
            holder.deleteButton.setVisibility(View.INVISIBLE);
            holder.cardView.setCardBackgroundColor(transparentColor);

        } else if (album.getMemberCount()==2){
            holder.centerText.setVisibility(View.INVISIBLE);
            holder.topText.setVisibility(View.VISIBLE);
            holder.filledImage.setVisibility(View.VISIBLE);

            holder.emptyImage.setVisibility(View.INVISIBLE);
            holder.cardView.setCardBackgroundColor(transparentColor);
            holder.deleteButton.setVisibility(View.INVISIBLE);

        }

    }

    @Override
    public int getItemCount() {
        return albums.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return buildViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindAlbum((AlbumViewHolder) holder, position);
    }

    /**
     * Visibility is applied before the image load, so a recycled holder switches state before
     * Glide fills it. The image is loaded only for a member count of 2, which is the same test
     * applyVisibility uses for the filled state.
     */
    public void bindAlbum(AlbumViewHolder holder, int pos) {

        final ChatRoom album = albums.get(pos);
        applyVisibility(holder,album);
      if (album.getMemberCount()==2){
        loadImage(holder,album);
      }
        setClickListeners(holder,pos);


    }

    /**
     * attachToRoot is false because RecyclerView attaches the row view itself.
     */
    public AlbumViewHolder buildViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.album_card_image, parent, false);
        return new AlbumViewHolder(view);
    }

    /**
     * Looks up each child view once when the holder is made, so that binding does not repeat
     * findViewById.
     */
    class AlbumViewHolder extends RecyclerView.ViewHolder {

        TextView topText;
        ImageView emptyImage;
        ImageView filledImage;
        RelativeLayout topContent;
        TextView centerText;
        CardView cardView;
        CircleImageView deleteButton;

        AlbumViewHolder(View itemView) {
            super(itemView);
            topText = (TextView) itemView.findViewById(R.id.tv_top_text);
            emptyImage = (ImageView) itemView.findViewById(R.id.iv_thumbnail_empty);
            filledImage = (ImageView) itemView.findViewById(R.id.iv_thumbnail_filled);
            topContent = (RelativeLayout) itemView.findViewById(R.id.ll_top_content);
            centerText = (TextView) itemView.findViewById(R.id.tv_center_text);
            cardView = (CardView) itemView.findViewById(R.id.card_view);
            deleteButton=(CircleImageView) itemView.findViewById(R.id.iv_delete);

        }
    }
}
