package com.synotix.lafdict.ui.main;

import android.content.res.Resources;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;

public class GridSpacesItemDecorator extends RecyclerView.ItemDecoration {

    final int spanCount = 2;
    private final int spacing;

    /**
     * spacing is in dp and is converted to pixels on each call. For example, 4 dp at density 2.0
     * gives 8 px per side, so neighbouring items end up 16 px apart.
     */
    public GridSpacesItemDecorator(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(
            @NonNull Rect outRect,
            @NonNull View view,
            @NonNull RecyclerView parent,
            @NonNull RecyclerView.State state) {

        int position = parent.getChildAdapterPosition(view);
        Resources resources = parent.getResources();

        int calculatedSpacing =
                (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        spacing,
                        resources.getDisplayMetrics());

        // A negative position, meaning the view has no adapter position, gets no offsets.
        if (position >= 0) {
            outRect.left = calculatedSpacing;
            outRect.right = calculatedSpacing;
            outRect.top = calculatedSpacing;
            outRect.bottom = calculatedSpacing;
        } else {
            outRect.left = 0;
            outRect.right = 0;
            outRect.top = 0;
            outRect.bottom = 0;
        }
    }
}
