package com.valdedex.player.widgets;

import android.content.Context;

/**
 * The theme's list divider between the rows of a RecyclerView
 */
public class DividerItemDecoration extends androidx.recyclerview.widget.DividerItemDecoration {

    /**
     * orientation is the base class's HORIZONTAL or VERTICAL.
     */
    public DividerItemDecoration(Context context, int orientation) {
        super(context, orientation);
    }
}
