/*
 * Settings screen with a back button, a switch for continuous large images and a cache-clear
 * button. Each listener reaches the activity through a WeakReference and does nothing once it is
 * gone. The switch is stored under "continuous" in the private "preference" file. The cache label
 * shows the size that IoUtils reports for getCacheDir(), formatted by Formatter.
 */
package com.synotix.lafdict.ui.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.format.Formatter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.synotix.lafdict.R;
import com.synotix.lafdict.utils.LafdictActivity;
import com.brilefen.utils.IoUtils;

import java.lang.ref.WeakReference;

public class SettingsActivity extends LafdictActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        ImageView btnBack = findViewById(R.id.btnBack);
        // Listeners hold only this weak reference, so a listener that outlives the activity skips
        // its work instead of keeping it alive.
        WeakReference<SettingsActivity> self = new WeakReference<>(this);
        btnBack.setOnClickListener(v -> {
            if (self.get() == null) return;
            self.get().finish();
        });
        Switch switchContinuousLargeImages = findViewById(R.id.switchContinuousLargeImages);
        switchContinuousLargeImages.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (self.get() == null) return;
            self.get().changeContinuous(isChecked);
        });

        Button btnClearCache = findViewById(R.id.btnClearCache);
        btnClearCache.setOnClickListener(v -> {
            if (self.get() == null) return;
            self.get().clearCache();
        });

        // Runs after the switch listener is attached, so restoring a stored true fires
        // changeContinuous and writes the same value back; a stored false leaves the switch
        // unchanged and fires nothing.
        updateContinuous();
        updateCacheSize();
    }

    private void clearCache() {
        getLafdictServices().clearCache(this);
        // Re-reads the cache directory so the label shows the size left after clearing, for
        // example 0 B instead of the earlier total.
        updateCacheSize();
    }

    private void updateCacheSize() {
        TextView lblClearCache = findViewById(R.id.lblClearCache);
        // Formatter picks units from the byte count, so 1,572,864 bytes shows as about 1.5 MB.
        lblClearCache.setText("缓存文件: " + Formatter.formatFileSize(this, IoUtils.calculateSize(getCacheDir())));
    }

    private void updateContinuous() {
        SharedPreferences prefs = getSharedPreferences("preference", Context.MODE_PRIVATE);
        boolean continuous = prefs.getBoolean("continuous", false);
        Switch switchContinuousLargeImages = findViewById(R.id.switchContinuousLargeImages);
        switchContinuousLargeImages.setChecked(continuous);
    }

    private void changeContinuous(boolean continuous) {
        SharedPreferences prefs = getSharedPreferences("preference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("continuous", continuous);
        // apply() saves asynchronously, so a read straight after still sees the new value in
        // memory.
        editor.apply();
    }

}
