/*
 * Gives every item the same pixel margin on all four sides, so neighbouring items sit two spacings
 * apart and items on the outside sit one spacing from the list edge.
 */
package chat.aman.socialchatapp.Common;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class UniformSpacingDecoration extends RecyclerView.ItemDecoration {

    private int spacingPx;

    public UniformSpacingDecoration(int spacingPx) {
        super();
        this.spacingPx = spacingPx;
    }

    public UniformSpacingDecoration(Context context, int spacingRes) {
        // Reads a dimension resource and converts it to whole pixels before delegating.
        this(context.getResources().getDimensionPixelSize(spacingRes));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view,
                                          RecyclerView parent,
                                          RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Overwrites whatever the superclass call set, so only spacingPx applies.
        outRect.set(spacingPx, spacingPx, spacingPx, spacingPx);
    }

}
