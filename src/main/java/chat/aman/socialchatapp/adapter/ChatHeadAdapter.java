/*
 * Shows one conversation row per UserProfile: the name, the last message text, the avatar, the
 * time of the last message, an unread count, and live online and typing indicators.
 * onCreateViewHolder inflates row_chat_head into a ChatHeadViewHolder, and onBindViewHolder hands
 * it to bindChatHead. bindChatHead fills the fixed fields, then attaches two Firebase value
 * listeners, one for active status and one for typing. It keeps their references and listeners on
 * the holder so the next bind of the same holder can remove them. Taps and long presses go to the
 * IntPairCallback with an action code and the row position, so setListener has to run before any
 * row can be touched.
 */
package chat.aman.socialchatapp.adapter;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import chat.aman.socialchatapp.Common.ActivityHelper;
import chat.aman.socialchatapp.Common.AppUtils;
import chat.aman.socialchatapp.Common.Callbacks;
import chat.aman.socialchatapp.app.AppConstants;
import chat.aman.socialchatapp.app.MyApplication;
import chat.aman.socialchatapp.model.UserProfile;
import chat.aman.superstud.R;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Date;
import java.util.List;

public class ChatHeadAdapter extends RecyclerView.Adapter {

    /**
     * The current user's id, used as the last child of the typing path. Each row therefore reads
     * whether that contact is typing to this user.
     */
    private final String userId;
    /**
     * The caller's list is held as is, not copied, and is read by position on every bind.
     */
    List<UserProfile> items;
    private Callbacks.IntPairCallback listener;
    private Activity activity;
    private LayoutInflater inflater;
    /**
     * Used only by loadAvatar for level-1 avatar lookups. The status, last-seen and typing
     * listeners use database instead.
     */
    private final DatabaseReference appRef;

    private Drawable leftBubble;
    private Drawable rightBubble;
    private DatabaseReference database;


    public ChatHeadAdapter(Activity context, List<UserProfile> items, String userId) {
        this.activity = context;
        inflater = LayoutInflater.from(context);
        this.items = items;
        this.userId = userId;
        appRef = MyApplication.getDatabaseReference();
        leftBubble = context.getResources().getDrawable(R.drawable.chat_bubble_left);
        rightBubble = context.getResources().getDrawable(R.drawable.chat_bubble_right);
        database = FirebaseDatabase.getInstance().getReference();

    }

    /**
     * Expects epoch milliseconds as a decimal string. Null returns null, and a non-numeric string
     * throws NumberFormatException. DateUtils.isToday compares against the device's current local
     * day, so a message sent earlier today shows only its time, while one from yesterday goes
     * through dayDateFormat.
     */
    private String formatTimestamp(String timestamp) {

        String formattedDate;
        if (timestamp == null) return null;
        Date date = new Date(Long.parseLong(timestamp));

        if (DateUtils.isToday(Long.parseLong(timestamp))) {
            // Today, show time
            formattedDate = ActivityHelper.timeFormat.format(date);
        } else {
            // Before today
            formattedDate = ActivityHelper.dayDateFormat.format(date);

        }

        return formattedDate;
    }

    /**
     * For a level other than 1 or 2, nothing is loaded into the view.
     */
    private void loadAvatar(UserProfile userProfile, final Activity context, final CircleImageView profileAvatar) {
        // Level 2 loads the Facebook picture, level 1 the stored profile image URL
        if (userProfile.getLevel() == 2) {
            final String photoUrl = "http://graph.facebook.com/" + userProfile.getId() + "/picture?type=small";

            com.bumptech.glide.Glide.with(context)
                    .load(photoUrl)
                    .apply(com.bumptech.glide.request.RequestOptions.circleCropTransform())
                    .into(profileAvatar);
            AppUtils.loadProfileImage(userProfile, profileAvatar, context, AppConstants.PHOTO_SIZE_LARGE);
        } else if (userProfile.getLevel() == 1) {
            // Path is Profile/<id>/<profileUrlKey>/<SIZE_SMALL_NAME>/<URL_KEY>. The stored string
            // is passed straight to Glide, including when it is null.
            DatabaseReference avatarRef = appRef.child("Profile").child(userProfile.getId())
                    .child(AppUtils.profileUrlKey).child(AppConstants.SIZE_SMALL_NAME)
                    .child(AppConstants.URL_KEY);
            // A single read, not a live listener, so there is nothing to remove when the row is
            // rebound.
            avatarRef.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    String avatar = dataSnapshot.getValue(String.class);
                    com.bumptech.glide.Glide.with(context)
                            .load(avatar)
                            .apply(com.bumptech.glide.request.RequestOptions.circleCropTransform())
                            .into(profileAvatar);
                }

                // Errors are ignored and the avatar is left unchanged.
                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }
    }

    /** The row's message text; empty when no message could be stored for the conversation. */
    private static String lastMessageText(UserProfile userProfile) {
        return userProfile.getLastMessage() == null ? "" : userProfile.getLastMessage().getText();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createChatHeadViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because every holder comes from createChatHeadViewHolder.
        bindChatHead((ChatHeadViewHolder) holder, position);
    }

    public void setListener(Callbacks.IntPairCallback listener) {
        this.listener = listener;
    }

    /**
     * The position is captured at bind time and is what the click handlers report.
     */
    public void bindChatHead(ChatHeadViewHolder holder, final int position) {

        final UserProfile userProfile = items.get(position);

        holder.nameView.setText(AppUtils.capitalizeWords(userProfile.getName()));

        holder.messageView.setText(lastMessageText(userProfile));

        loadAvatar(userProfile, activity, holder.avatarView);

        final Date date = new Date();
        // When there is no last message or it has no timestamp, the date text is not touched.
        if (userProfile.getLastMessage() != null && userProfile.getLastMessage().getTimestamp() != null) {

            date.setTime(Long.parseLong(userProfile.getLastMessage().getTimestamp()));
            final String formattedTime = formatTimestamp(userProfile.getLastMessage().getTimestamp());
            holder.dateView.setText(formattedTime);
        }

        // Reports actionOpenChat. The long press reports actionChatLongPress and returns true,
        // which consumes the event so no click follows.
        holder.contentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onIntPairResult(AppUtils.actionOpenChat, position);
            }
        });

        holder.contentLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                listener.onIntPairResult(AppUtils.actionChatLongPress, position);
                return true;
            }
        });

        // Points act as the unread count. For example, 3 becomes the text "3 " with a trailing
        // space, and 0 hides the badge with INVISIBLE so the row layout keeps its space.
        if (userProfile.getPoints() == 0) {
            holder.unseenView.setVisibility(View.INVISIBLE);
        } else {
            String unread = String.valueOf(userProfile.getPoints()) + " ";
            holder.unseenView.setText(unread);
            holder.unseenView.setVisibility(View.VISIBLE);
        }
        // A recycled row stops following the user it showed before.
        if (holder.statusRef != null) {
            // statusRef and typingRef are assigned in the same bind, so a non-null statusRef means
            // typingRef is set as well.
            holder.statusRef.removeEventListener(holder.statusListener);
            holder.typingRef.removeEventListener(holder.typingListener);
        }
        holder.statusRef = database.child("Profile").child(userProfile.getId())
                .child(AppUtils.activeStatus);
        // addValueEventListener returns the listener passed in, which is stored for removal. It
        // fires once with the current value and again on every change.
        holder.statusListener = holder.statusRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // An absent value reads as null and is treated as offline.
                Boolean status = dataSnapshot.getValue(Boolean.class);
                holder.statusView.setVisibility(View.INVISIBLE);
                int visibility = holder.dateView.getVisibility();
                // Online shows the status icon and hides the date.
                if (status != null && status) {
                    holder.statusView.setVisibility(View.VISIBLE);
                    if (visibility != View.INVISIBLE)
                        holder.dateView.setVisibility(View.INVISIBLE);
                } else {
                    // showLastSeen runs only when the date view was not already VISIBLE, that is,
                    // after an online update hid it. While the date stays visible, the last
                    // message time is kept.
                    if (visibility != View.VISIBLE) {
                        holder.dateView.setVisibility(View.VISIBLE);
                        showLastSeen(userProfile, holder);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        showTypingStatus(userProfile, holder);
    }

    /**
     * Reads Profile/<id>/<lastSeenKey> once, as an epoch-millisecond string, and shows only its
     * time through timeFormat. A null value leaves the text as it was.
     */
    void showLastSeen(UserProfile user, ChatHeadViewHolder viewHolder) {
        DatabaseReference lastSeenRef = database.child("Profile")
                .child(user.getId())
                .child(AppUtils.lastSeenKey);
        lastSeenRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                String timeString = dataSnapshot.getValue(String.class);
                if (timeString != null) {
                    Date date = new Date(Long.parseLong(timeString));
                    viewHolder.dateView.setText(ActivityHelper.timeFormat.format(date));
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

    }


    /**
     * Path is typingStatus/<contact id>/<current user id>.
     */
    private void showTypingStatus(final UserProfile userProfile, final ChatHeadViewHolder holder) {
        final TextView messageView = holder.messageView;

        holder.typingRef = database.child(AppUtils.typingStatus)
                .child(userProfile.getId())
                .child(userId);

        holder.typingListener = holder.typingRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                String typing = dataSnapshot.getValue(String.class);

                // A value equal to the typingStatus key, ignoring case, shows the typing string.
                // Any other non-null value restores the last message text, and null leaves the
                // text unchanged.
                if (typing != null) {
                    if (typing.equalsIgnoreCase(AppUtils.typingStatus))

                        messageView.setText(activity.getString(R.string.typing));
                    else
                        messageView.setText(lastMessageText(userProfile));
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });


    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so it changes whenever rows shift.
        return position;
    }

    public ChatHeadViewHolder createChatHeadViewHolder(ViewGroup parent, int viewType) {
        final View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_chat_head, parent, false);
        ChatHeadViewHolder viewHolder = new ChatHeadViewHolder(itemView);
        return viewHolder;
    }

    /**
     * Its views are looked up once from row_chat_head in the constructor.
     */
    class ChatHeadViewHolder extends RecyclerView.ViewHolder {

        public TextView nameView;
        public CircleImageView avatarView;
        public TextView messageView;

        public LinearLayout contentLayout;
        public TextView dateView;
        public ImageView statusView;
        public TextView unseenView;
        // The listeners this row added, and where, so a rebind can remove them.
        DatabaseReference statusRef, typingRef;
        ValueEventListener statusListener, typingListener;

        ChatHeadViewHolder(View itemView) {
            super(itemView);

            nameView = itemView.findViewById(R.id.tv_name);
            avatarView = itemView.findViewById(R.id.iv_image);
            messageView = itemView.findViewById(R.id.tv_messages);
            contentLayout = itemView.findViewById(R.id.ll_content);
            dateView = itemView.findViewById(R.id.tv_date);
            statusView = itemView.findViewById(R.id.tv_status);
            unseenView = itemView.findViewById(R.id.tv_unseen_message);
        }
    }
}
