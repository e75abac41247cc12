// Stand-in for com.sunfusheng:marqueeview's MarqueeView, written for lafdict.
package com.sunfusheng.marqueeview;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.ViewAnimator;

import java.util.List;

/** Shows its items one line at a time, the first at once, the next every three seconds. */
public class MarqueeView<T> extends ViewAnimator {
    private OnItemClickListener onItemClickListener;
    private final Runnable flip = new Runnable() {
        @Override
        public void run() {
            // The next item appears with no animation in this stub, unlike the library's
            // MarqueeView, which slides items in by default.
            showNext();
            postDelayed(this, 3000);
        }
    };

    public interface OnItemClickListener {
        void onItemClick(int position, TextView textView);
    }

    public MarqueeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startWithList(List<T> notices) {
        removeCallbacks(flip);
        removeAllViews();
        for (int i = 0; i < notices.size(); i++) {
            TextView text = new TextView(getContext());
            text.setText(String.valueOf(notices.get(i)));
            text.setSingleLine();
            text.setEllipsize(TextUtils.TruncateAt.END);
            text.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
            int position = i;
            text.setOnClickListener(v -> {
                if (onItemClickListener != null)
                    onItemClickListener.onItemClick(position, (TextView) v);
            });
            addView(text);
        }
        if (notices.size() > 1)
            postDelayed(flip, 3000);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }
}
