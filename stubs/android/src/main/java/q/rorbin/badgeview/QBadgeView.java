// Stand-in for q.rorbin:badgeview's QBadgeView, written for lafdict.
package q.rorbin.badgeview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A red circle with a number at the top-right of its target. bindTarget puts the target and the
 * badge into a FrameLayout that takes the target's place; dragging the badge away hides it.
 */
public class QBadgeView extends TextView implements Badge {
    private View target;
    private OnDragStateChangedListener onDragStateChangedListener;
    private float downX, downY;

    public QBadgeView(Context context) {
        super(context);
        float dp = getResources().getDisplayMetrics().density;
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(Color.RED);
        setBackground(circle);
        setTextColor(Color.WHITE);
        setTextSize(10);
        setGravity(Gravity.CENTER);
        setMinWidth((int) (16 * dp));
        setMinHeight((int) (16 * dp));
        setVisibility(GONE);
    }

    @Override
    public Badge bindTarget(View view) {
        target = view;
        ViewGroup parent = (ViewGroup) view.getParent();
        int index = parent.indexOfChild(view);
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        parent.removeView(view);
        FrameLayout box = new FrameLayout(getContext());
        parent.addView(box, index, lp);
        box.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        box.addView(this, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        return this;
    }

    @Override
    public Badge setBadgeNumber(int badgeNum) {
        // A negative number hides the badge in this stub, unlike QBadgeView, which shows a plain
        // dot for it; zero hides it in both.
        setText(badgeNum > 99 ? "99+" : String.valueOf(badgeNum));
        setVisibility(badgeNum > 0 ? VISIBLE : GONE);
        return this;
    }

    @Override
    public Badge setOnDragStateChangedListener(OnDragStateChangedListener l) {
        onDragStateChangedListener = l;
        return this;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float dx = event.getRawX() - downX, dy = event.getRawY() - downY;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                setTranslationX(dx);
                setTranslationY(dy);
                return true;
            case MotionEvent.ACTION_UP:
                // This stub reports only a successful drag to the listener, unlike QBadgeView,
                // which also reports the start, dragging, out-of-range and canceled states.
                if (Math.hypot(dx, dy) > 48 * getResources().getDisplayMetrics().density) {
                    setVisibility(GONE);
                    if (onDragStateChangedListener != null)
                        onDragStateChangedListener.onDragStateChanged(OnDragStateChangedListener.STATE_SUCCEED, this, target);
                }
                // fall through
            case MotionEvent.ACTION_CANCEL:
                setTranslationX(0);
                setTranslationY(0);
                return true;
        }
        return super.onTouchEvent(event);
    }
}
