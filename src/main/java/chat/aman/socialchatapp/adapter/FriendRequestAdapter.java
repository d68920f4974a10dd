/*
 * Shows friend requests in an AdapterView: the requester's name, avatar and status, plus accept,
 * reject and delete controls. getView reuses convertView and keeps a RequestViewHolder in its tag,
 * so lookups happen only on inflation. The viewType given to the constructor decides whether the
 * delete icon appears, and each request's sender and status decide whether accept and reject
 * appear. Every control reports a result code and the position through the IntPairCallback set by
 * setListener.
 */
package chat.aman.socialchatapp.adapter;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import chat.aman.socialchatapp.Common.AppUtils;
import chat.aman.socialchatapp.Common.Callbacks;
import chat.aman.socialchatapp.app.AppConstants;
import chat.aman.socialchatapp.model.FriendRequest;
import chat.aman.superstud.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class FriendRequestAdapter extends BaseAdapter {

    /**
     * Only ever compared with AppConstants.ROLE_SENDER.
     */
    private final int viewType;
    /**
     * Compared with each request's requestById to detect requests this user sent.
     */
    private final String currentUserId;

    List<FriendRequest> items;
    private Callbacks.IntPairCallback listener;
    private Activity activity;
    private LayoutInflater inflater;
    private Drawable leftBubble;
    private Drawable rightBubble;


    public FriendRequestAdapter(Activity context, List<FriendRequest> items, String userId, int viewType) {
        this.activity = context;
        inflater = LayoutInflater.from(context);
        this.items = items;
        this.viewType = viewType;
        currentUserId = userId;
        leftBubble = context.getResources().getDrawable(R.drawable.chat_bubble_left);
        rightBubble = context.getResources().getDrawable(R.drawable.chat_bubble_right);
    }

    /**
     * Reports viewProfileCode. The view argument is not used, and the same holds for the accept
     * and reject handlers.
     */
    private void onRowClicked(final int position, View v) {
        listener.onIntPairResult(AppUtils.viewProfileCode, position);

    }


    private void onRejectClicked(int position, View v) {

        listener.onIntPairResult(AppUtils.rejectRequestCode, position);
    }

    private void onAcceptClicked(int position, View v) {
        listener.onIntPairResult(AppUtils.acceptRequestCode, position);
    }

    /**
     * Indexes the list directly, so a position outside 0 to size minus 1 throws.
     */
    public FriendRequest getRequest(int position) {

        return items.get(position);
    }

    public void setListener(Callbacks.IntPairCallback listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getRequest(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as its id.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View view = convertView;
        // This fresh holder is kept only when a view is inflated. Otherwise it is replaced by the
        // holder stored in the recycled view's tag.
        RequestViewHolder holder = new RequestViewHolder();
        if (convertView == null) {
            view = inflater.inflate(R.layout.row_friend_request, null);
            holder.nameView = view.findViewById(R.id.tv_name);
            holder.acceptButton = (Button) view.findViewById(R.id.bt_accept);
            holder.rejectButton = (Button) view.findViewById(R.id.bt_reject);
            holder.avatarView = (CircleImageView) view.findViewById(R.id.iv_image);
            holder.statusView = (TextView) view.findViewById(R.id.tv_status);
            holder.deleteButton = (ImageView) view.findViewById(R.id.iv_delete);
            holder.contentLayout = view.findViewById(R.id.ll_content);
            view.setTag(holder);
        } else {
            holder = (RequestViewHolder) view.getTag();
        }

        final FriendRequest friendRequest = items.get(position);
        holder.nameView.setText(AppUtils.capitalizeWords(friendRequest.getUser().getName()));

        // The image load starts on every call, including for recycled views.
        AppUtils.loadProfileImage(friendRequest.getUser(), holder.avatarView, activity,
                AppConstants.PHOTO_SIZE_LARGE);

        // The status string is shown as stored. The same string also drives the "Accepted" check
        // below.
        holder.statusView.setText(friendRequest.getStatus());

        // Read once, so visibility is changed only when it differs from what the recycled view
        // already has.
        int visibility = holder.deleteButton.getVisibility();

        // Only ROLE_SENDER shows delete. Its click reports rejectRequestCode, the same code as the
        // reject button.
        if (viewType == AppConstants.ROLE_SENDER) {
            if (visibility != View.VISIBLE)
                holder.deleteButton.setVisibility(View.VISIBLE);
            // The position is captured per bind, so a recycled row reports its new position.
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onIntPairResult(AppUtils.rejectRequestCode, position);
                }
            });
        } else {
            if (visibility != View.INVISIBLE) {
                holder.deleteButton.setVisibility(View.INVISIBLE);
            }
        }

        // Accept and reject are hidden when the current user sent the request or its status is
        // "Accepted", ignoring case. requestById and status must not be null. In that case the
        // row keeps no click listener from a request it showed before.
        if (friendRequest.getRequestById().compareTo(currentUserId) == 0
                || friendRequest.getStatus().
                equalsIgnoreCase("Accepted")) {
            holder.rejectButton.setVisibility(View.GONE);
            holder.acceptButton.setVisibility(View.GONE);
            holder.contentLayout.setOnClickListener(null);
        } else {
            holder.rejectButton.setVisibility(View.VISIBLE);
            holder.acceptButton.setVisibility(View.VISIBLE);
            // These lambdas replace the handlers from the view's previous request, so each tap
            // reports the current position.
            holder.acceptButton.setOnClickListener(view1 -> onAcceptClicked(position, view1));
            holder.rejectButton.setOnClickListener(view1 -> onRejectClicked(position, view1));
            holder.contentLayout.setOnClickListener(view1 -> onRowClicked(position, view1));
        }

        return view;
    }

    /**
     * A plain holder of view references stored with setTag and read back with getTag.
     */
    public class RequestViewHolder {

        public TextView nameView;
        public CircleImageView avatarView;
        public Button rejectButton;
        public Button acceptButton;
        public TextView statusView;
        public ImageView deleteButton;
        public LinearLayout contentLayout;
    }

}
