/*
 * Paints the status bar, the navigation bar and, where supported, the navigation bar divider with
 * the app's Black color resource; on devices older than Lollipop nothing is changed.
 */
package com.synotix.lafdict.utils;

import android.app.Activity;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.Window;

import com.synotix.lafdict.R;

public class ActivityHelper
{
    public static void setWindowColors(Activity activity)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            Window window = activity.getWindow();
            window.setStatusBarColor(ContextCompat.getColor(activity, R.color.Black));
            window.setNavigationBarColor(ContextCompat.getColor(activity, R.color.Black));
            // The divider color setter exists only from Android P, so it sits behind its own
            // nested version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                window.setNavigationBarDividerColor(ContextCompat.getColor(activity, R.color.Black));
        }
    }
}
