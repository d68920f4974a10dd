/*
 * Shows a horizontal strip of badge icons with one highlighted selection and an optional count on
 * chat and pending badges. iconViews maps each adapter position to the ImageView currently bound
 * there, or null. bindIcon keeps that map current as views are recycled, and selectIcon walks it
 * to clear the old highlight and tint the new one. selectedPosition lets a view rebound later
 * restore its highlight. On a tap the listener is told first, then the highlight moves.
 */
package chat.aman.socialchatapp.adapter;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import chat.aman.socialchatapp.Common.AppUtils;
import chat.aman.socialchatapp.model.Badge;
import chat.aman.superstud.R;

import java.util.List;

public class IconPickerAdapter extends RecyclerView.Adapter {

    private List<Badge> icons;
    private final Activity activity;
    public final IconSelectListener listener;
    /**
     * Sized to the list length at construction, so bound positions must stay below that size.
     */
    private ImageView[] iconViews;
    private int selectedColor;
    /**
     * -1 means nothing is selected.
     */
    private int selectedPosition = -1;


    public IconPickerAdapter(Activity context, List<Badge> icons, IconSelectListener listener) {
        this.icons = icons;
        this.listener = listener;
        this.activity = context;
        // The tint drawn over the selected icon with SRC_ATOP.
        selectedColor = context.getResources().getColor(R.color.header);
        iconViews = new ImageView[icons.size()];
    }

    @Override
    public int getItemCount() {
        return icons.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createIconViewHolder(parent, viewType);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        logRecycled((IconViewHolder) holder);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindIcon((IconViewHolder) holder, position);
    }

    /**
     * Logs the event, then runs the base class recycling.
     */
    public void logRecycled(IconViewHolder holder) {
        Log.d("EVENT", "s");
        super.onViewRecycled(holder);

    }

    public void bindIcon(IconViewHolder holder, final int position) {

        final Badge badge = icons.get(position);
        // Overwritten on every bind. A recycled view leaves its earlier position, and shows the
        // highlight only when this position is the selected one.
        for (int i = 0; i < iconViews.length; i++) {
            if (iconViews[i] == holder.iconView)
                iconViews[i] = null;
        }
        // For example, a holder last bound at position 0 and now bound at 5 clears slot 0 and
        // takes slot 5.
        iconViews[position] = holder.iconView;
        holder.iconView.setSelected(position == selectedPosition);
        if (position == selectedPosition)
            holder.iconView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_ATOP);
        else
            holder.iconView.setColorFilter(null);
        holder.iconView.setImageResource(badge.getIcon());

        holder.iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener runs before selectIcon, so it sees the old highlight still in
                // place.
                listener.onIconSelected(position);

                selectIcon(position);
            }
        });

        int visibility = holder.textView.getVisibility();

        // Only these two types show a counter
        if (badge.getType() == AppUtils.requestCodeChat || badge.getType() ==
                AppUtils.requestCodePending) {
            // A zero count hides the text. A count of 4 shows "4".
            if (badge.getCount() != 0) {
                String countString = String.valueOf(badge.getCount());
                holder.textView.setText(countString);
                if (visibility != View.VISIBLE) {
                    holder.textView.setVisibility(View.VISIBLE);
                }
            } else if (visibility != View.INVISIBLE) {
                holder.textView.setVisibility(View.INVISIBLE);
            }
        } else {
            if (visibility != View.INVISIBLE)
                holder.textView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The inflated layout must contain bt_text_message, iv_icon and ll_top_content, which the
     * holder looks up.
     */
    public IconViewHolder createIconViewHolder(ViewGroup parent, int viewType) {
        final View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.horizontal_item_view_dialog, parent, false);
        IconViewHolder viewHolder = new IconViewHolder(itemView);
        return viewHolder;
    }

    // Highlights the chosen icon and clears the previous selection
    public void selectIcon(int position) {
        // A position with no bound view is ignored, and then selectedPosition is not updated
        // either.
        if (iconViews[position] != null) {
            // Tapping the already selected icon changes nothing.
            if (!iconViews[position].isSelected()) {
                for (int i = 0; i < iconViews.length; i++) {

                    if (iconViews[i] != null && iconViews[i].isSelected()) {
                        iconViews[i].setColorFilter(null);
                        iconViews[i].setSelected(false);
                    }
                }

                iconViews[position].setColorFilter(selectedColor, PorterDuff.Mode.SRC_ATOP);
                iconViews[position].setSelected(true);
                selectedPosition = position;
            }
        }
    }
    /**
     * Receives the tapped position before the highlight changes.
     */
    public interface IconSelectListener {
        public void onIconSelected(int postion);
    }

    public class IconViewHolder extends RecyclerView.ViewHolder {

        private TextView textView;
        private ImageView iconView;

        private final LinearLayout contentLayout;

        public IconViewHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.bt_text_message);
            iconView = itemView.findViewById(R.id.iv_icon);
            contentLayout = itemView.findViewById(R.id.ll_top_content);

        }
    }
}
