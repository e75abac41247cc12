/*
 * Extends the profile manager into the app's main service object. A one-time initialization
 * restores the login, fetches the server's "mount" data, creates the local database helper and
 * loads cached files. It keeps in-memory lists of notifications, hot words and channels; these
 * start from built-in defaults, are replaced in place from the mount response, and are announced
 * through signals. Most other methods are remote queries run through startThread. Their Deferreds
 * fail with LafdictNetworkException when the status is bad or the JSON is unusable.
 */
package com.synotix.lafdict.services;

import android.content.Context;

import com.synotix.lafdict.R;
import com.synotix.lafdict.services.exceptions.LafdictException;
import com.synotix.lafdict.services.exceptions.LafdictInternalException;
import com.synotix.lafdict.services.exceptions.LafdictNetworkException;
import com.synotix.lafdict.services.models.Channel;
import com.synotix.lafdict.services.models.DictUser;
import com.synotix.lafdict.services.models.ExamImage;
import com.synotix.lafdict.services.models.Image;
import com.synotix.lafdict.services.models.MountedData;
import com.synotix.lafdict.services.models.Notification;
import com.synotix.lafdict.services.models.Word;
import com.brilefen.http.HttpResponse;
import com.brilefen.thirdparty.org.json.JSONArray;
import com.brilefen.thirdparty.org.json.JSONException;
import com.brilefen.thirdparty.org.json.JSONObject;
import com.brilefen.utils.Deferred;
import com.brilefen.utils.IoUtils;
import com.brilefen.utils.Signal;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

public class LafdictServices extends LafdictProfileManager{

    private static final Logger logger = Logger.getLogger(LafdictServices.class.getName());

    /**
     * Fires once the mount request finishes, whether it succeeded or failed.
     */
    public final Signal<List<Notification>> notificationsChanged = new Signal<>();
    /**
     * Fires only when mount data replaces the default channels.
     */
    public final Signal<List<Channel>> channelsChanged = new Signal<>();
    public final Signal<Image> imageChanged = new Signal<>();
    public final Signal<Word> wordChanged = new Signal<>();

    /**
     * getAndSet lets only the first caller proceed, even when calls come from different threads.
     */
    private final AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * The three lists below are returned directly by their getters. They are always refilled with
     * clear and addAll, so callers holding a reference see each replacement.
     */
    private final List<Notification> notifications = new ArrayList<>();
    private final List<String> hotWords = new ArrayList<>();
    private final List<Channel> channels = new ArrayList<>();

    /**
     * The order matters. The session cookie is installed before the mount request is started, so
     * that request carries the session. The database helper is assigned before the task that loads
     * the cache from it is started.
     */
    public void tryToInitialize(Context context){
        if(initialized.getAndSet(true))
            return;
        rememberMyProfile(context);
        loadMountedData(context);
        databaseHelper = new LafdictDatabaseHelper(context);
        startThread((baseUrl, http, helper) -> helper.getDatabaseHelper().loadCache())
                .done(this, CacheManager::updateCachedFiles);
    }

    /**
     * Used only when the mount request fails. Ids run from 1 to 3, and only the first is tied to a
     * channel: "reward", the key of the first default channel. None of them has a URL.
     */
    private void addDefaultNotifications(){
        Notification notification = new Notification();
        notification.setId(1);
        notification.setChannel("reward");
        notification.setText("悬赏令发布！上传趣图解释单词赢取奖品！");
        notification.setUrl("");
        notifications.add(notification);

        notification = new Notification();
        notification.setId(2);
        notification.setChannel("");
        notification.setText("禁止发布色情暴力图片。");
        notification.setUrl("");
        notifications.add(notification);

        notification = new Notification();
        notification.setId(3);
        notification.setChannel("");
        notification.setText("长按图片点赞或者举报。");
        notification.setUrl("");
        notifications.add(notification);
    }

    /**
     * Shown until mount data arrives, and kept if the mount request fails.
     */
    private void addDefaultHotWords(){
        hotWords.add("fish");
        hotWords.add("panda");
        hotWords.add("smile");
        hotWords.add("stick");
        hotWords.add("split");
        hotWords.add("gorilla");
    }

    /**
     * Each channel pairs a display label with a key and an icon resource; the context parameter is
     * not read. These defaults are replaced only when mount data arrives.
     */
    private void addDefaultChannels(Context context){

        Channel channel = new Channel("悬赏", "reward");
        channel.setIconResource(R.drawable.ic_reward);
        channels.add(channel);

        channel = new Channel("生词", "favourite");
        channel.setIconResource(R.drawable.ic_favourite);
        channels.add(channel);

        channel = new Channel("四级", "grade4");
        channel.setIconResource(R.drawable.ic_grade_4);
        channels.add(channel);

        channel = new Channel("六级", "grade6");
        channel.setIconResource(R.drawable.ic_grade_6);
        channels.add(channel);

        channel = new Channel("初中", "junior");
        channel.setIconResource(R.drawable.ic_junior);
        channels.add(channel);

        channel = new Channel("高中", "senior");
        channel.setIconResource(R.drawable.ic_senior);
        channels.add(channel);

        channel = new Channel("专八", "grade8");
        channel.setIconResource(R.drawable.ic_grade_8);
        channels.add(channel);

        channel = new Channel("留学", "cross");
        channel.setIconResource(R.drawable.ic_abroad);
        channels.add(channel);

    }

    /**
     * No signal is emitted for hot words, so readers must fetch the list again to see the new
     * words.
     */
    private void updateHotWords(MountedData data){
        hotWords.clear();
        hotWords.addAll(data.getHotWords());
    }

    /**
     * Server notifications replace whatever was in the list. When the server's newest version code
     * is greater than 9, one extra notification with text only is appended; for example, 10 adds
     * it and 9 does not.
     */
    private void updateNotifications(MountedData data){
        notifications.clear();
        notifications.addAll(data.getNotifications());
        if(9 < data.getNewestVersionCode()){
            Notification notification = new Notification();
            notification.setText("有更新版本，请在应用市场下载更新。");
            notifications.add(notification);
        }
    }

    private void updateChannels(MountedData data){
        channels.clear();
        channels.addAll(data.getChannels());
        channelsChanged.emit(channels);
    }

    /**
     * Returns the live list, not a copy; it changes when mount data arrives.
     */
    public List<String> getHotWords() {
        return hotWords;
    }

    public List<Notification> getNotifications() {
        return notifications;
    }

    public List<Channel> getChannels() {
        return channels;
    }

    /**
     * The caller's score bound is sent as "lowest_score", and the images are parsed from the
     * reply's "results" array.
     */
    public Deferred<List<Image>, LafdictException> loadMoreHotImages(int lowestScore){
        LafdictServices manager = this;
        return startThread((baseUrl, http, helper) -> {
            String url = baseUrl + "images/hot/";
            Map<String, String> params = new HashMap<>();
            params.put("lowest_score", String.valueOf(lowestScore));
            HttpResponse response = http.get(url, params);
            helper.checkResponse(response);
            try {
                JSONObject jsonObject = response.json();
                JSONArray jsonArray = jsonObject.getJSONArray("results");
                return Image.fromJson(manager, jsonArray);
            } catch (JSONException e) {
                logger.info("loadMoreHotImages() got invalid hot images.");
                throw new LafdictNetworkException();
            }
        });
    }

    /**
     * A cached word is served without a request if it is completed, or if completeness is not
     * required. For example, with requireCompleted false, any cached entry is returned in an
     * already-resolved Deferred.
     */
    public Deferred<Word, LafdictException> loadWord(String keyword, boolean requireCompleted){
        final Word cachedWord = getCachedWord(keyword);
        if(cachedWord != null && (cachedWord.isCompleted() || !requireCompleted)){
            return new Deferred<Word, LafdictException>().callback(cachedWord);
        }
        LafdictServices services = this;
        return startThread((baseUrl, http, helper) -> {
            String url;
            try {
                // The keyword is percent-encoded into a path segment, so "ice cream" becomes
                // "ice%20cream".
                url = baseUrl + "words/" + URLEncoder.encode(keyword, "utf-8").replace("+", "%20") + "/";
            } catch (UnsupportedEncodingException e) {
                throw new LafdictInternalException(e);
            }
            HttpResponse response = http.get(url);
            helper.checkResponse(response);
            Word word;
            try {
                word = Word.fromJson(services, response.json());
            } catch (JSONException e) {
                logger.info("loadWord() got invalid word json.");
                throw new LafdictNetworkException();
            }
            // Word.fromJson can return null for a body that parses as JSON but lacks usable word
            // data; that case is reported as a network error too.
            if(word == null) {
                logger.info("loadWord() got invalid word data.");
                throw new LafdictNetworkException();
            }
            return word;
        });
    }

    /**
     * Uses a default page size of 20.
     */
    public Deferred<List<Word>, LafdictException> queryWord(String q, String tag, int page){
        return queryWord(q, tag, page, 20);
    }

    /**
     * Parameters are sent only when meaningful: an empty q or tag, or a page or page size of 0 or
     * less, is left out. For example, page 0 with size 20 sends only "page_size". A 404 resolves
     * with an empty list instead of failing.
     */
    public Deferred<List<Word>, LafdictException> queryWord(String q, String tag, int page, int pageSize){
        LafdictServices services = this;
        return startThread((baseUrl, http, helper) -> {
            String url = baseUrl + "words/";
            Map<String, String> params = new HashMap<>(3);
            if(!IoUtils.isEmpty(q))
                params.put("q", q);
            if(!IoUtils.isEmpty(tag))
                params.put("tag", tag);
            if(page > 0)
                params.put("page", String.valueOf(page));
            if(pageSize > 0)
                params.put("page_size", String.valueOf(pageSize));
            HttpResponse response = http.get(url, params);
            if(response.getStatusCode() == HttpURLConnection.HTTP_NOT_FOUND){
                return new ArrayList<>(0);
            }
            if(!response.isOk())
                throw new LafdictNetworkException();
            try {
                JSONArray jsonArray = response.json().getJSONArray("results");
                return Word.fromJson(services, jsonArray);
            } catch (JSONException e) {
                throw new LafdictNetworkException();
            }
        });
    }

    /**
     * At most one image is fetched per local calendar day. If today's date, formatted yyyy-MM-dd
     * in the device time zone, is already recorded, the Deferred resolves with null. The uid is
     * recorded only after a successful parse, so a failed fetch can be retried the same day.
     */
    public Deferred<Image, LafdictException> getDayStar(){
        LafdictServices services = this;
        return startThread((baseUrl, http, helper) -> {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            dateFormat.setTimeZone(TimeZone.getDefault());
            String today = dateFormat.format(new Date());
            LafdictDatabaseHelper databaseHelper = helper.getDatabaseHelper();
            if(databaseHelper.hasDayStar(today))
                return null;
            Map<String, String> params = new TreeMap<>();
            params.put("day", today);
            HttpResponse response = http.get(baseUrl + "images/day_star/", params);
            helper.checkResponse(response);
            try {
                JSONObject jsonObject = response.json();
                Image image = Image.fromJson(services, jsonObject);
                if(image == null)
                    throw new LafdictNetworkException();
                databaseHelper.insertDayStar(today, image.getUid());
                return image;
            } catch (JSONException e) {
                throw new LafdictNetworkException(e);
            }
        });
    }

    /**
     * Defaults are filled in before the request, so the lists have content while it runs. On
     * success, all three lists are replaced. On failure, only the default notifications are added,
     * and the default hot words and channels stay. The notifications signal fires either way.
     * Since updateNotifications clears the list first, defaults and server entries never mix.
     */
    private void loadMountedData(Context context){
        addDefaultHotWords();
        addDefaultChannels(context);
        LafdictServices services = this;
        Deferred<MountedData, LafdictException> df = startThread((baseUrl, http, helper) -> {
            String url = baseUrl + "mount/";
            HttpResponse response = http.get(url);
            helper.checkResponse(response);
            MountedData mountedData = new MountedData(services);
            try {
                mountedData.fromJson(response.json());
            } catch (JSONException e) {
                logger.info("can not load mounted data.");
                throw new LafdictNetworkException();
            }
            if(!mountedData.isValid()) {
                logger.info("got invalid mounted data.");
                throw new LafdictNetworkException();
            }
            return mountedData;
        });
        df.done(this, LafdictServices::updateNotifications);
        df.done(this, LafdictServices::updateHotWords);
        df.done(this, LafdictServices::updateChannels);
        df.fail(this, LafdictServices::addDefaultNotifications);
        df.always(this, manager -> manager.notificationsChanged.emit(manager.getNotifications()));
    }

    /**
     * type goes through unchanged ("coins" or "score"). Unlike the paged endpoints, the reply is a
     * bare JSON array.
     */
    public Deferred<List<DictUser>, LafdictException> loadHotRanking(String type){
        LafdictServices services = this;
        return startThread((baseUrl, http, helper) -> {
            Map<String, String> params = new HashMap<>(1);
            params.put("type", type);
            HttpResponse response = http.get(baseUrl + "ranking/", params);
            helper.checkResponse(response);
            try {
                return DictUser.fromJson(services, response.jsonArray());
            } catch (JSONException e) {
                logger.info("loadHotRanking() got invalid ranking json.");
                throw new LafdictNetworkException();
            }
        });
    }

    /**
     * The image and its "chosen_words" array are read from the same top-level object. The capacity
     * of 4 is only a sizing hint; every entry in the array is copied.
     */
    public Deferred<ExamImage, LafdictException> getNextExamImage() {
        LafdictServices services = this;
        return startThread((baseUrl, http, helper) -> {
            HttpResponse response = http.get(baseUrl + "images/random/");
            helper.checkResponse(response);
            try {
                JSONObject jsonObject = response.json();
                Image image = Image.fromJson(services, jsonObject);
                if (image == null)
                    throw new LafdictNetworkException();
                List<String> words = new ArrayList<>(4);
                JSONArray jsonArray = jsonObject.getJSONArray("chosen_words");
                for(int i=0; i<jsonArray.length(); ++i){
                    words.add(jsonArray.getString(i));
                }
                ExamImage examImage = new ExamImage();
                examImage.setImage(image);
                examImage.setChosenWords(words);
                return examImage;
            } catch (JSONException e) {
                throw new LafdictNetworkException(e);
            }
        });
    }


}
