/*
 * Copies bundled asset files into the app's files directory, but only when the asset files.json
 * differs from the copy saved there by the previous extraction. The change check parses both
 * lists, deletes every file named in the old list, then writes each file of the new list and sets
 * its executable bit. files.json is appended after the listed files, so it is copied last. The
 * next call then finds identical contents and does nothing.
 */
package com.brilefen.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;

import com.brilefen.thirdparty.org.json.JSONArray;
import com.brilefen.thirdparty.org.json.JSONException;
import com.brilefen.thirdparty.org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class AssertsUtils {

    private static Logger logger = Logger.getLogger(AssertsUtils.class.getName());
    private static class AssertItem {
        boolean executable;
        String path;
    }

    /**
     * Maps the device's primary ABI to one of the listed names by substring, or returns an empty
     * string when none matches. Order matters, because shorter names are substrings of longer
     * ones: "x86_64" is tested before "x86", otherwise it would return "x86". Likewise
     * "armeabi-v7a" is tested before "armeabi".
     */
    public static String getArchName() {
        String archName;
        // From API 21 the first supported ABI is used; older releases only expose CPU_ABI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            archName = Build.SUPPORTED_ABIS[0];
        } else {
            //noinspection deprecation
            archName = Build.CPU_ABI;
        }
        if (archName.contains("armeabi-v7a")) {
            return "armeabi-v7a";
        }
        if (archName.contains("x86_64")) {
            return "x86_64";
        }
        if (archName.contains("x86")) {
            return "x86";
        }
        if (archName.contains("armeabi")) {
            return "armeabi";
        }
        if (archName.contains("arm64-v8a")) {
            return "arm64-v8a";
        }
        if (archName.contains("mips") && !archName.contains("mips64")) {
            return "mips";
        }
        if (archName.contains("mips64")) {
            return "mips64";
        }
        return "";
    }

    /**
     * Returns null when nothing needs doing, or when the bundled list can't be read or parsed.
     * Otherwise it returns a pair of the old list (first, possibly empty) and the new list
     * (second). A missing or unreadable saved files.json counts as a change, so everything is
     * extracted.
     */
    private static android.util.Pair<List<AssertItem>, List<AssertItem>> checkAssertsChanged(Context context) {
        String assertContent;
        try {
            assertContent = readAssertFile(context, "files.json");
        } catch (IOException e) {
            return null;
        }

        String filesJsonPath = context.getFilesDir().getAbsolutePath() + "/files.json";
        String filesJsonContent;
        try {
            filesJsonContent = IoUtils.readFileAsString(filesJsonPath);
            // Identical text means the last extraction matched this bundle, so the work stops
            // here.
            if (assertContent.equals(filesJsonContent)) {
                return null;
            }
        } catch (IOException e) {
            filesJsonContent = null;
        }
        List<AssertItem> assertItems = new ArrayList<>();
        try {
            JSONObject filesJson = new JSONObject(assertContent);
            JSONArray files = filesJson.getJSONArray("files");
            for (int i = 0; i < files.length(); ++i) {
                JSONObject fileInfo = files.getJSONObject(i);
                AssertItem assertItem = new AssertItem();
                assertItem.executable = fileInfo.getBoolean("executable");
                assertItem.path = fileInfo.getString("path");
                assertItems.add(assertItem);
            }
        } catch (JSONException e) {
            return null;
        }
        // Listing files.json itself makes it extracted too, which is what lets the next comparison
        // find identical content.
        assertItems.add(new AssertItem() {{
            path = "files.json";
            executable = false;
        }});

        List<AssertItem> oldAssertItems = new ArrayList<>();
        if (filesJsonContent != null) {
            try {
                JSONObject filesJson = new JSONObject(filesJsonContent);
                JSONArray files = filesJson.getJSONArray("files");
                for (int i = 0; i < files.length(); ++i) {
                    JSONObject fileInfo = files.getJSONObject(i);
                    AssertItem assertItem = new AssertItem();
                    assertItem.executable = fileInfo.getBoolean("executable");
                    assertItem.path = fileInfo.getString("path");
                    oldAssertItems.add(assertItem);
                }
            } catch (JSONException e) {
                // A corrupt saved list only loses the old-file cleanup; extraction still goes
                // ahead with an empty old list.
                logger.warning("can not parse files.json from disk.");
            }
        }
        return new android.util.Pair<>(oldAssertItems, assertItems);
    }

    private static String readAssertFile(Context context, String path) throws IOException {
        try (InputStream inputStream = context.getAssets().open(path)) {
            try (Reader reader = new InputStreamReader(inputStream, "utf-8")) {
                try (StringWriter writer = new StringWriter()) {
                    IoUtils.copyStream(reader, writer);
                    return writer.toString();
                }
            }
        }
    }

    /**
     * Deletes each listed file under the files directory; failures, including files already gone,
     * are only logged.
     */
    private static void removeFiles(Context context, List<AssertItem> oldAssertItems) {
        if (oldAssertItems == null || oldAssertItems.isEmpty()) {
            return;
        }
        for (AssertItem assertItem : oldAssertItems) {
            String targetPath = context.getFilesDir().getAbsolutePath() + '/' + assertItem.path;
            if (! new File(targetPath).delete()) {
                logger.info("can not remove old file:" + assertItem.path);
            }
        }
    }

    public static void extractAsserts(Context context) {
        android.util.Pair<List<AssertItem>, List<AssertItem>> result = checkAssertsChanged(context);
        if (result != null) {
            removeFiles(context, result.first);
            extractAsserts(context, result.second);
        }
    }

    /**
     * Each item is handled on its own: an asset that fails to open or write is logged and skipped,
     * and the loop continues.
     */
    private static void extractAsserts(Context context, List<AssertItem> assertItems) {
        if (assertItems == null || assertItems.isEmpty()) {
            return;
        }
        AssetManager assetManager = context.getAssets();
        getArchName();
        for (AssertItem item : assertItems) {
            String targetPath = context.getFilesDir().getAbsolutePath() + '/' + item.path;
            InputStream stream;
            try {
                stream = assetManager.open(item.path);
            } catch (IOException e) {
                logger.warning("can not open assert:" + item.path);
                continue;
            }
            try {
                if (! IoUtils.writeFile(targetPath, stream)) {
                    logger.warning("can not extract assert:" + item.path);
                } else if (! new File(targetPath).setExecutable(item.executable, true)) {
                    logger.warning("can not set executable:" + item.path);
                }
            } finally {
                // The stream was opened outside any try-with-resources, so it is closed here on
                // every path.
                try {
                    stream.close();
                } catch (IOException e) {
                    logger.warning("can not close assert file:" + item.path);
                }
            }
        }
    }
}
