/*
 * Tests the data layer's status mapping, login persistence, mount data, paging, word loading, the
 * accelerator process, the day star, and SQLite history and cache against the local server. Most
 * tests call start(), which gets the accelerator port from StandInServer (starting the server and
 * accelerator once per run) and builds a fresh LafdictServices using that port as its HTTP proxy.
 * Results come back through Deferreds and Signals, so tests block with TestHost.await and waitFor,
 * which pump the main looper. firedWith tells a result that was already available apart from one
 * that needs a request. checkResponseMapsStatusToErrors uses hand-built responses with no network.
 */
package com.synotix.lafdict.services;

import android.content.Context;
import android.content.SharedPreferences;

import com.brilefen.http.HttpResponse;
import com.brilefen.http.errors.ConnectionError;
import com.brilefen.utils.Deferred;
import com.brilefen.utils.HttpAccelerator;
import com.synotix.lafdict.StandInServer;
import com.synotix.lafdict.TestHost;
import com.synotix.lafdict.services.exceptions.LafdictAuthenticationException;
import com.synotix.lafdict.services.exceptions.LafdictException;
import com.synotix.lafdict.services.exceptions.LafdictNetworkException;
import com.synotix.lafdict.services.exceptions.LafdictRemoteException;
import com.synotix.lafdict.services.models.Channel;
import com.synotix.lafdict.services.models.Image;
import com.synotix.lafdict.services.models.Notification;
import com.synotix.lafdict.services.models.SearchHistory;
import com.synotix.lafdict.services.models.Word;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

/**
 * The rules and error paths of the data layer, against the stand-in server through the accelerator.
 */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
    /**
     * The Robolectric application, whose "login" SharedPreferences and database are shared by
     * every LafdictServices a test starts.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    private LafdictServices start(int proxyPort) {
        LafdictServices services = new LafdictServices();
        // The proxy port is set before tryToInitialize because initialization already sends
        // requests, such as the mount data that the channel test waits for.
        services.setHttpProxyPort(proxyPort);
        services.tryToInitialize(context);
        return services;
    }

    private LafdictServices start() throws Exception {
        // The accelerator is started once and its port reused, so every test reaches the server
        // through the same relay.
        return start(StandInServer.acceleratorPort(context));
    }

    /**
     * The result if the Deferred has already fired (no request made), else null.
     */
    private static <T> T firedWith(Deferred<T, LafdictException> df) {
        List<T> box = new ArrayList<>(1);
        // done runs the handler right away only if the Deferred has already fired, which leaves
        // the box empty for a pending request.
        df.done(box, List::add);
        return box.isEmpty() ? null : box.get(0);
    }

    private static HttpResponse response(int status, String body) {
        // Built by hand with a status and body and no error, so checkResponse sees exactly what
        // the test sets.
        HttpResponse response = new HttpResponse();
        response.setStatusCode(status);
        response.setBody(body.getBytes(StandardCharsets.UTF_8));
        return response;
    }

    @Test
    public void checkResponseMapsStatusToErrors() throws Exception {
        LafdictDataManager.Helper helper = new LafdictDataManager.Helper(new LafdictDataManager());
        // Both 200 and the body-less 304 pass without throwing.
        helper.checkResponse(response(200, "{}"));
        helper.checkResponse(response(304, ""));
        assertThrows(LafdictAuthenticationException.class, () -> helper.checkResponse(response(401, "{}")));
        LafdictRemoteException remote = assertThrows(LafdictRemoteException.class,
                () -> helper.checkResponse(response(400, "{\"message\": \"验证码错误。\"}")));
        assertEquals("验证码错误。", remote.getRemoteMessage());
        // A blank message, a missing message or a non-JSON body on a 400 all fall back to a
        // network error, as does a 500 even when it has a message.
        assertThrows(LafdictNetworkException.class, () -> helper.checkResponse(response(400, "{\"message\": \" \"}")));
        assertThrows(LafdictNetworkException.class, () -> helper.checkResponse(response(400, "{}")));
        assertThrows(LafdictNetworkException.class, () -> helper.checkResponse(response(400, "Bad Request")));
        assertThrows(LafdictNetworkException.class, () -> helper.checkResponse(response(500, "{\"message\": \"x\"}")));
        HttpResponse unreachable = response(0, "");
        unreachable.setError(new ConnectionError());
        // A status of 0 with an error set, as after a failed connection, also maps to a network
        // error.
        assertThrows(LafdictNetworkException.class, () -> helper.checkResponse(unreachable));
    }

    @Test
    public void loginSavesTheSessionAndANewStartRestoresIt() throws Exception {
        LafdictServices services = start();
        List<Profile> changes = new ArrayList<>();
        services.loginStateChanged.connect(changes, List::add);
        assertThrows(LafdictAuthenticationException.class, () -> TestHost.await(services.login(context, "alice", "wrong")));
        assertFalse(services.isLogin());
        // A failed login neither changes the login state nor emits loginStateChanged.
        assertTrue(changes.isEmpty());

        Profile profile = TestHost.await(services.login(context, "alice", "alice123"));
        assertEquals("alice", profile.getUsername());
        assertTrue(services.isLogin());
        assertEquals(1, changes.size());
        // The signal fires once and carries the same Profile object that login returns.
        assertSame(profile, changes.get(0));
        SharedPreferences login = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        String sessionId = services.getHttp().cookie(services.getBaseUrl(), "sessionid").getValue();
        // The session cookie from the HTTP session is written to the "login" preferences together
        // with the username.
        assertEquals(sessionId, login.getString("sessionid", ""));
        assertEquals("alice", login.getString("username", ""));

        LafdictServices restarted = start();
        // A fresh instance restores the saved session in the background, so the test waits rather
        // than checking isLogin at once.
        TestHost.waitFor(restarted::isLogin);
        assertEquals("alice", restarted.getMyProfile().getUsername());
    }

    @Test
    public void mountDataReplacesTheDefaultsUnlessTheServerFails() throws Exception {
        LafdictServices services = start();
        List<Channel> defaults = new ArrayList<>(services.getChannels());
        List<List<Channel>> channelsChanged = new ArrayList<>();
        services.channelsChanged.connect(channelsChanged, List::add);
        TestHost.waitFor(() -> !channelsChanged.isEmpty());
        // The signal hands out the same list that getChannels returns; after the server data
        // arrives it holds new Channel objects, but the same number as the defaults.
        assertSame(services.getChannels(), channelsChanged.get(0));
        assertEquals(defaults.size(), services.getChannels().size());
        assertNotSame(defaults.get(0), services.getChannels().get(0));
        assertEquals("reward", services.getChannels().get(0).getTag());
        assertFalse(services.getHotWords().isEmpty());
        assertEquals("reward", services.getNotifications().get(0).getChannel());

        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        // With a proxy port where nothing listens, every request fails, which simulates the server
        // failing.
        LafdictServices offline = start(closedPort);
        List<Channel> offlineDefaults = new ArrayList<>(offline.getChannels());
        List<String> defaultHotWords = new ArrayList<>(offline.getHotWords());
        List<List<Notification>> notificationsChanged = new ArrayList<>();
        offline.notificationsChanged.connect(notificationsChanged, List::add);
        offline.channelsChanged.connect(channelsChanged, List::add);
        TestHost.waitFor(() -> !notificationsChanged.isEmpty());
        // notificationsChanged still fires offline, with three default notifications.
        assertEquals(3, offline.getNotifications().size());
        assertEquals(offlineDefaults, offline.getChannels());
        assertNotEquals(0, offline.getChannels().get(0).getIconResource());
        assertEquals(defaultHotWords, offline.getHotWords());
        // The offline instance keeps its default channels, icons and hot words, and never emits
        // channelsChanged, so the shared list still holds only the first instance's event.
        assertEquals(1, channelsChanged.size());
    }

    @Test
    public void queryPagesEndOn404AndLoadWordRefetchesOnlyPartialWords() throws Exception {
        LafdictServices services = start();
        List<Word> words = new ArrayList<>();
        int page = 1;
        // Pages are requested from 1 until one comes back empty, which is how the end of the list,
        // the server's 404, reaches the caller.
        for (List<Word> found; !(found = TestHost.await(services.queryWord(null, null, page, 10))).isEmpty(); page++) {
            words.addAll(found);
        }
        // At least two non-empty pages of up to 10 words were read before the empty one.
        assertTrue(page > 2);
        assertTrue(words.size() > 10);

        Word complete = words.stream().filter(Word::isCompleted).findFirst().get();
        Word partial = words.stream().filter(Word::isPartial).findFirst().get();
        // A completed word, and a partial word when full data is not required, come back at once
        // as the same cached object.
        assertSame(complete, firedWith(services.loadWord(complete.getText(), true)));
        assertSame(partial, firedWith(services.loadWord(partial.getText(), false)));
        Deferred<Word, LafdictException> refetch = services.loadWord(partial.getText(), true);
        // A partial word asked for in full needs a request, so the Deferred is still pending, and
        // it later resolves to the same object filled in.
        assertNull(firedWith(refetch));
        assertSame(partial, TestHost.await(refetch));
    }

    @Test
    public void acceleratorStopEndsItsProcess() throws Exception {
        HttpAccelerator accelerator = new HttpAccelerator();
        int port = accelerator.start(context);
        // The connection proves the accelerator is listening before stop is called.
        new Socket(InetAddress.getLoopbackAddress(), port).close();
        accelerator.stop();
        // The process may take a moment to exit, so the test polls until a connection is refused.
        TestHost.waitFor(() -> {
            try (Socket ignored = new Socket(InetAddress.getLoopbackAddress(), port)) {
                return false;
            } catch (IOException e) {
                return true;
            }
        });
    }

    @Test
    public void dayStarIsFetchedOnceADay() throws Exception {
        LafdictServices services = start();
        Image star = TestHost.await(services.getDayStar());
        assertNotNull(star.getWord());
        // A second request on the same day yields null instead of a picture.
        assertNull(TestHost.await(services.getDayStar()));
    }

    @Test
    public void searchHistoryAndCacheRowsLiveInSqliteUntilCleared() throws Exception {
        LafdictServices services = start();
        LafdictDatabaseHelper database = services.getDatabaseHelper();
        SearchHistory history = new SearchHistory();
        history.setText("panda");
        history.setShortParaphrase("n. 熊猫");
        TestHost.await(services.insertSearchHistory(history));
        TestHost.await(services.insertSearchHistory(new SearchHistory()));
        List<SearchHistory> rows = TestHost.await(services.loadAllSearchHistory());
        // The SearchHistory with no text was not stored, so only the panda row remains.
        assertEquals(1, rows.size());
        assertEquals("n. 熊猫", rows.get(0).getShortParaphrase());
        services.removeAllSearchHistory();
        // removeAllSearchHistory returns nothing to await, so the test polls the database
        // directly.
        TestHost.waitFor(() -> database.loadAllSearchHistory().isEmpty());

        Image star = TestHost.await(services.getDayStar());
        File file = TestHost.await(star.downloadThumbnail(context));
        assertTrue(file.length() > 0);
        // The download is recorded in the cache table, keyed by the thumbnail URL.
        assertEquals(file, database.loadCache().get(star.getFullThumbnail()));
        // downloadLarge of a cached URL fires at once with that same File object.
        assertSame(file, firedWith(services.downloadLarge(context, star.getFullThumbnail())));
        services.clearCache(context);
        // clearCache deletes the files and in-memory entries right away, while the cache table is
        // emptied later.
        assertFalse(file.exists());
        assertNull(services.getCachedFile(star.getFullThumbnail()));
        assertNull(services.getCachedImage(star.getUid()));
        TestHost.waitFor(() -> database.loadCache().isEmpty());
    }
}
