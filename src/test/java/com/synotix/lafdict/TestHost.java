package com.synotix.lafdict;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.brilefen.utils.Deferred;
import com.synotix.lafdict.services.LafdictServices;
import com.synotix.lafdict.services.Profile;
import com.synotix.lafdict.ui.main.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the tests need of the host that a device has and the JVM lacks, and the app's start. */
public class TestHost {
    /**
     * Routes http URLs through Android's own HTTP stack, as on a device (the JVM's rejects PATCH).
     * The factory can be set once per JVM; later calls keep it.
     */
    public static void useAndroidHttp() {
        try {
            URL.setURLStreamHandlerFactory(p -> "http".equals(p) ? new com.android.okhttp.HttpHandler() : null);
        } catch (Error alreadySet) {
            // set by an earlier test class
        }
    }

    /**
     * Starts the program as the launcher does, against the stand-in server; with firstRun false
     * the agreement has been signed before.
     */
    public static MainActivity startMain(boolean firstRun) throws Exception {
        useAndroidHttp();
        StandInServer.ensureStarted();
        RuntimeEnvironment.getApplication().getSharedPreferences("login", Context.MODE_PRIVATE)
                .edit().putBoolean("first_run", firstRun).commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The code the stand-in server printed for the number (it prints instead of sending an SMS). */
    public static String smsCode(String telephone) throws Exception {
        String code = null;
        for (String line : Files.readAllLines(StandInServer.LOG.toPath())) {
            if (line.startsWith("SMS code for " + telephone + ": ")) {
                code = line.substring(line.lastIndexOf(' ') + 1).trim();
            }
        }
        assertNotNull("no SMS code in " + StandInServer.LOG, code);
        return code;
    }

    public static String freshTelephone() {
        return String.format("1%010d", Math.floorMod(System.nanoTime(), 10_000_000_000L));
    }

    /** Registers a new phone number through the services, as the register page does. */
    public static Profile registerNewUser(MainActivity main) throws Exception {
        String telephone = freshTelephone();
        await(main.getLafdictServices().sendSmsCode(telephone));
        return await(main.getLafdictServices().register(main, telephone, smsCode(telephone)));
    }

    /** Logs a seeded user in through the services, as LoginFragment does. */
    public static Profile login(MainActivity activity, String username, String password) throws Exception {
        return await(activity.getLafdictServices().login(activity, username, password));
    }

    /**
     * Runs the main looper, where results are delivered, until the condition holds.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            LockSupport.parkNanos(5_000_000);
        }
    }

    /** The Deferred's result, or its error thrown. */
    @SuppressWarnings("unchecked")
    public static <T, E extends Exception> T await(Deferred<T, E> df) throws E {
        Object[] box = new Object[3];
        df.then(box, (b, result) -> {
            b[0] = result;
            b[2] = true;
        }, (b, error) -> {
            b[1] = error;
            b[2] = true;
        });
        waitFor(() -> box[2] != null);
        if (box[1] != null) {
            throw (E) box[1];
        }
        return (T) box[0];
    }

    /** The activity's fragment of that type (a pager's page, a layout's fragment). */
    public static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        return activity.getSupportFragmentManager().getFragments().stream()
                .filter(type::isInstance).map(type::cast).findFirst().orElse(null);
    }

    /**
     * Answers the picture picker the screen has just started (a chooser over ACTION_GET_CONTENT
     * image/*) as a gallery does: with a content Uri that serves a PNG of the given size.
     */
    public static void pickPicture(Activity activity, int width, int height) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent getContent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT + " image/*", getContent.getAction() + " " + getContent.getType());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 120, 40));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/media/" + System.nanoTime());
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** Lays the list out on a 1080x1920 screen and returns the texts of view id in the rows shown, in list order. */
    public static List<String> rowTexts(RecyclerView list, int id) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            TextView text = row == null ? null : row.itemView.findViewById(id);
            if (text != null) {
                texts.add(text.getText().toString());
            }
        }
        return texts;
    }

    /**
     * From now on sends the app's API requests through a relay to the stand-in server that keeps a
     * copy of every byte they carry (request lines, headers, bodies); returns that copy.
     */
    public static StringBuffer recordRequests(LafdictServices services) throws IOException {
        StringBuffer sent = new StringBuffer();
        ServerSocket relay = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            while (true) {
                Socket client = relay.accept(), server = new Socket(InetAddress.getLoopbackAddress(), StandInServer.PORT);
                daemon(() -> copy(server.getInputStream(), client.getOutputStream(), new StringBuffer()));
                daemon(() -> copy(client.getInputStream(), server.getOutputStream(), sent));
            }
        });
        services.setHttpProxyPort(relay.getLocalPort());
        return sent;
    }

    private interface Io {
        void run() throws IOException;
    }

    private static void daemon(Io io) {
        Thread thread = new Thread(() -> {
            try {
                io.run();
            } catch (IOException ignored) {
                // the connection ended
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private static void copy(InputStream in, OutputStream out, StringBuffer copy) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            copy.append(new String(buffer, 0, n, UTF_8));
            out.write(buffer, 0, n);
        }
        out.close();
    }
}
