package com.synotix.lafdict;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.synotix.lafdict.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the program as a user does (README): the stand-in server unless one listens, then
 * LafdictApplication and the launcher MainActivity under Robolectric; waits for the front page's
 * hot pictures and prints what the screen shows. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        TestHost.useAndroidHttp();
        StandInServer.ensureStarted();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView lstHotImages = activity.findViewById(R.id.lstHotImages);
        TestHost.waitFor(() -> lstHotImages.getAdapter() != null && lstHotImages.getAdapter().getItemCount() > 1);
        lstHotImages.measure(0, 0);
        lstHotImages.layout(0, 0, 1080, 1920);
        System.out.println("=== MainActivity ===");
        print(activity.getWindow().getDecorView(), "");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("=== dialog ===");
            print(dialog.getWindow().getDecorView(), "");
        }
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + (view instanceof RecyclerView ? "  " : ""));
            }
        }
    }
}
