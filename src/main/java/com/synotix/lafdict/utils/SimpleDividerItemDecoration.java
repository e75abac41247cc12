/*
 * Item decoration that reserves a fixed dp-sized gap above each item and fills those gaps with a
 * solid color. The height is kept in dp and converted to pixels with the display density on every
 * call, so the same instance follows the RecyclerView's own resources.
 */
package com.synotix.lafdict.utils;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;

public class SimpleDividerItemDecoration extends RecyclerView.ItemDecoration
{
    private final Paint dividerPaint;
    private final float dividerHeight;

    public SimpleDividerItemDecoration(float dividerHeight, @ColorInt int dividerColor)
    {
        super();
        this.dividerHeight = dividerHeight;
        dividerPaint = new Paint();
        dividerPaint.setColor(dividerColor);
    }

    @Override
    public void getItemOffsets(Rect outRect, @NonNull View view, RecyclerView parent, @NonNull RecyclerView.State state)
    {
        Resources resources = parent.getResources();
        // The offset is truncated to whole pixels while onDraw keeps the float; 1 dp at density
        // 2.625, for example, reserves 2 px but paints a 2.625 px rectangle.
        int dividerPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dividerHeight, resources.getDisplayMetrics());
        outRect.set(0, dividerPixels, 0, 0);
    }

    @Override
    public void onDraw(@NonNull Canvas c, RecyclerView parent, @NonNull RecyclerView.State state)
    {
        int childCount = parent.getChildCount();
        // Dividers span the parent's width inside its horizontal padding and end flush against the
        // top edge of each child.
        int dividerLeft = parent.getPaddingLeft();
        int dividerRight = parent.getWidth() - parent.getPaddingRight();
        Resources resources = parent.getResources();
        float height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dividerHeight, resources.getDisplayMetrics());
        // Paints above children 1 to childCount − 1, so only the first attached child gets space
        // but no painted divider.
        for (int i = 1; i < childCount; i++)
        {
            View child = parent.getChildAt(i);
            c.drawRect(dividerLeft,
                       child.getTop() - height,
                       dividerRight,
                       child.getTop(),
                       dividerPaint);
        }
    }
}
