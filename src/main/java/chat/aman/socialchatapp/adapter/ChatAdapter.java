/*
 * Lays out chat messages in a RecyclerView, one row per MessageInfo: the current user's messages
 * go on the right and everyone else's on the left. A bind parses the value from getText as epoch
 * milliseconds and formats it with ActivityHelper.timeFormat. It compares getTimestamp with the
 * user id given to the constructor to pick the side and shows getStatus as the message text. On
 * outgoing rows, getDuration and getUnread choose the status icon. Finally, getCount can hide the
 * left side, and getViewType sets the visibility of the date label.
 */
package chat.aman.socialchatapp.adapter;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import chat.aman.socialchatapp.Common.ActivityHelper;
import chat.aman.socialchatapp.Common.AppUtils;
import chat.aman.socialchatapp.database.ChatDatabase;
import chat.aman.socialchatapp.model.MessageInfo;
import chat.aman.socialchatapp.model.UserProfile;
import chat.aman.superstud.R;

import java.util.Date;
import java.util.List;

public class ChatAdapter extends RecyclerView.Adapter {
    private LayoutInflater inflater;
    List<MessageInfo> messages ;
    private Activity activity;
    private UserProfile currentUser;
    private final String currentUserId;
    private ChatDatabase database;
    private String placeholder ="";
    private Drawable leftBubble;
    private Drawable rightBubble;


    public ChatAdapter(Activity activity, List<MessageInfo> objects,String currentUserId) {
       this.activity=activity;
        inflater = LayoutInflater.from(activity);
        messages=   objects;
        this.currentUserId=currentUserId;
        leftBubble=activity.getResources().getDrawable(R.drawable.chat_bubble_left);
        rightBubble=activity.getResources().getDrawable(R.drawable.chat_bubble_right);


    }

    /**
     * getViewType is passed straight to setVisibility, so it must hold View.VISIBLE, INVISIBLE or
     * GONE. The text comes from getFileName of the message at pos, which is the same item that was
     * passed in.
     */
    private void bindText(MessageInfo item,TextView view,int pos){
        view.setVisibility(item.getViewType());
        view.setText(messages.get(pos).getFileName());
    }



    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return buildViewHolder(parent, viewType);

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindMessage((ChatViewHolder) holder, position);
    }

    public void bindMessage(ChatViewHolder holder, int pos) {

        final MessageInfo  item = messages.get(pos);
        int type= item.getCount();
        Date date=new Date();
        // Long.parseLong throws NumberFormatException unless getText is a whole number. For
        // example, "0" formats as the epoch in the formatter's time zone.
        date.setTime(Long.parseLong(item.getText()));
        String time= ActivityHelper.timeFormat.format(date);
        bindText(item,holder.dateText,pos);


        // compareTo returns 0 only for equal strings, so a row is outgoing exactly when
        // getTimestamp equals the current user id. A null getTimestamp throws
        // NullPointerException.
        if (currentUserId.compareTo(item.getTimestamp())==0){
            holder.rightLayout.setVisibility(View.VISIBLE);
            holder.leftLayout.setVisibility(View.INVISIBLE);
            holder.rightContentText.setText(item.getStatus());
            holder.rightTimeText.setText(time);
            // The seen, retry and sent icons are chosen from getDuration. The failed case alone is
            // read from getUnread, and only when none of the other three matched. If nothing
            // matches, the icon stays as the holder last had it.
            if (item.getDuration()==AppUtils.seenStatus){
                holder.seenIcon.setImageResource(R.mipmap.ic_eye_icon);
            } else if (item.getDuration()==AppUtils.statusRetry){
                holder.seenIcon.setImageResource(R.mipmap.ic_retry);

            } else if (item.getDuration()==AppUtils.sentStatus){
                holder.seenIcon.setImageResource(R.mipmap.ic_right_tick_clack);
            } else if (item.getUnread()==AppUtils.statusFailed){
                holder.seenIcon.setImageResource(R.mipmap.ic_retry);
            }




        } else {
            // Incoming rows fill only the left views and leave the seen icon untouched.
            holder.rightLayout.setVisibility(View.INVISIBLE);
            holder.leftLayout.setVisibility(View.VISIBLE);
            holder.timeText.setText(time);
            holder.contentText.setText(item.getStatus());

        }
        // The type is applied after the sides are set, which would otherwise show the left side again.
        if (type== AppUtils.typeChatMessage){



        } else if (type== AppUtils.messageTypeHideLeft){
            // GONE also frees the left side's space, whereas INVISIBLE above keeps it.
            holder.leftLayout.setVisibility(View.GONE);

        }




    }

    public void setDatabase(ChatDatabase database){
        this.database=database;
    }
    public void setCurrentUser(UserProfile user){
        this.currentUser=user;

    }

    /**
     * Ids are the positions themselves, so an item's id changes whenever messages are inserted or
     * removed before it.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    public ChatViewHolder buildViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.chat_message_item, parent, false);
        return new ChatViewHolder(view);
    }

    class ChatViewHolder extends RecyclerView.ViewHolder {


        public  TextView contentText,timeText;
        public  LinearLayout leftLayout,rightLayout;
        public  TextView rightContentText,rightTimeText;
        public  ImageView seenIcon;
        private TextView dateText;
        ChatViewHolder(View itemView) {
            super(itemView);

            contentText = (TextView) itemView.findViewById(R.id.tv_content);
            timeText = (TextView) itemView.findViewById(R.id.tv_time);
            leftLayout = (LinearLayout) itemView.findViewById(R.id.ll_chat);
            rightLayout = (LinearLayout) itemView.findViewById(R.id.ll_chat_right);
            rightContentText = (TextView) itemView.findViewById(R.id.tv_content_right);
            rightTimeText = (TextView) itemView.findViewById(R.id.tv_time_right);
            seenIcon=(ImageView) itemView.findViewById(R.id.iv_seen);
            dateText=(TextView) itemView.findViewById(R.id.tv_date);
        }
    }


}
