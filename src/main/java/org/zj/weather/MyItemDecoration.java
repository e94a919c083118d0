/*
 * Extends the support library's divider decoration with a constructor that takes a drawable
 * resource id, so callers need not load the drawable themselves.
 */
package org.zj.weather;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DividerItemDecoration;

/**
 * Draws a divider between the rows of a RecyclerView: the theme's list divider, or the given
 * drawable.
 */
public class MyItemDecoration extends DividerItemDecoration {

    public MyItemDecoration(Context context, int orientation) {
        super(context, orientation);
    }

    public MyItemDecoration(Context context, int drawableRes, int orientation) {
        super(context, orientation);
        // The drawable replaces the theme divider that the super constructor set up.
        setDrawable(ContextCompat.getDrawable(context, drawableRes));
    }
}
