// Stand-in for q.rorbin:badgeview's Badge, written for lafdict.
package q.rorbin.badgeview;

import android.view.View;

public interface Badge {
    Badge setBadgeNumber(int badgeNum);

    Badge bindTarget(View view);

    Badge setOnDragStateChangedListener(OnDragStateChangedListener l);

    interface OnDragStateChangedListener {
        /**
         * This is the only drag state declared in this stub; the library's interface declares
         * several more.
         */
        int STATE_SUCCEED = 5;

        void onDragStateChanged(int dragState, Badge badge, View targetView);
    }
}
