// A stand-in for the lafdict REST backend (http://api.wordbook.example/api/v1/): users, sessions,
// words, pictures, comments, favourites, scores and messages are held in memory; media are generated.
package com.synotix.lafdict.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.stream.Collectors;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class StandInServer implements HttpHandler {

    static final String HOST = "http://api.wordbook.example", API = "/api/v1/", MEDIA = "/media/";
    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'.000000'XXX");
    static final Map<String, String> TYPES = Map.of("png", "image/png", "jpg", "image/jpeg", "gif", "image/gif",
            "webp", "image/webp", "webm", "video/webm", "wav", "audio/wav");
    static final String[][] CHANNELS = {{"悬赏", "reward"}, {"生词", "favourite"}, {"四级", "grade4"}, {"六级", "grade6"},
            {"初中", "junior"}, {"高中", "senior"}, {"专八", "grade8"}, {"留学", "cross"}};

    static class User {
        String username, password, nickname, telephone, avatar, gender = "U", birthday = "", sign = "", qq = "", lastCheckin = "";
        int score, coins;
        final Set<String> favourites = new LinkedHashSet<>();
        final List<JSONObject> messages = new ArrayList<>(), records = new ArrayList<>();
    }

    record Word(String text, String tags, String paraphrase) {
    }

    static class Image {
        String uid, word, path, thumb, description, uploader;
        int width, height, base;
        OffsetDateTime created;
        final Set<String> stars = new HashSet<>(), reports = new HashSet<>();
        final List<Comment> comments = new ArrayList<>();
    }

    record Comment(String content, String poster, OffsetDateTime created) {
    }

    record Res(int status, Object body, String location, String cookie) {
    }

    static class Fail extends RuntimeException {
        final Res res;

        Fail(int status, String message) {
            res = new Res(status, new JSONObject().put("message", message), null, null);
        }
    }

    static class Req {
        String method, session;
        String[] segs;
        Map<String, String> query, form = new HashMap<>();
        Map<String, byte[]> files = new HashMap<>();
        JSONObject json;
        List<String> cookies;
        User user;
    }

    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, String> sessions = new HashMap<>(), smsCodes = new HashMap<>();
    final Map<String, Word> words = new LinkedHashMap<>();
    final Map<String, Image> images = new LinkedHashMap<>();
    final Map<String, byte[]> media = new ConcurrentHashMap<>();
    final List<JSONObject> notifications = new ArrayList<>(), behaviors = new ArrayList<>(), feedbacks = new ArrayList<>();
    final Random random = new Random();
    int nextId = 1;

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new StandInServer());
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("lafdict stand-in server listening on port " + port);
    }

    StandInServer() throws IOException {
        for (String[] u : new String[][]{{"alice", "alice123", "爱丽丝"}, {"bob", "bob123", "鲍勃"}, {"carol", "carol123", "卡罗尔"}}) {
            addUser(u[0], u[1], u[2], "");
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                Objects.requireNonNull(getClass().getResourceAsStream("/words.tsv")), UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                String[] f = line.split("\t");
                if (f.length == 3 && !line.startsWith("#")) {
                    words.put(f[0], new Word(f[0], f[1], f[2].replace("\\n", "\n")));
                    media.put("sounds/" + f[0] + ".wav", wav(300 + Math.floorMod(f[0].hashCode(), 400)));
                }
            }
        }
        List<String> names = new ArrayList<>(users.keySet());
        int i = 0, j = 0;
        for (Word w : words.values()) {
            for (int k = w.tags.contains("hot") ? 3 : 1 + j++ % 3; k > 0; k--, i++) {
                Image im = addImage(w.text, names.get(i % 3), "A picture of " + w.text + ".", now().minusHours(i));
                im.width = 480;
                im.height = 320 + i % 3 * 80;
                im.base = 1000 - i * 10;
                im.path = "images/" + im.uid + ".png";
                im.thumb = "thumbs/" + im.uid + ".png";
                media.put(im.path, png(i, im.width, im.height));
                media.put(im.thumb, png(i, im.width / 3, im.height / 3));
                for (int s = 0; s < i % 4; s++) {
                    im.stars.add(names.get((i + s + 1) % 3));
                }
                if (i % 3 == 0) {
                    im.comments.add(new Comment("What a nice " + w.text + "!", names.get(i / 3 % 3), now().minusMinutes(i)));
                }
            }
        }
        notifications.add(notification("悬赏令发布！上传趣图解释单词赢取奖品！", "reward", ""));
        notifications.add(notification("禁止发布色情暴力图片。", "", ""));
        notifications.add(notification("长按图片点赞或者举报。", "", ""));
    }

    User addUser(String username, String password, String nickname, String telephone) {
        User u = new User();
        u.username = username;
        u.password = password;
        u.nickname = nickname;
        u.telephone = telephone;
        u.avatar = "avatars/" + username + "-" + nextId++ + ".png";
        media.put(u.avatar, png(nextId * 5, 96, 96));
        users.put(username, u);
        record(u, 10, "注册", "score");
        message(username, "欢迎使用单词图典，" + nickname + "！");
        return u;
    }

    Image addImage(String word, String uploader, String description, OffsetDateTime created) {
        Image im = new Image();
        im.uid = String.format("img%04d", nextId++);
        im.word = word;
        im.uploader = uploader;
        im.description = description;
        im.created = created;
        images.put(im.uid, im);
        return im;
    }

    JSONObject notification(String text, String channel, String url) {
        return new JSONObject().put("id", notifications.size() + 1).put("text", text).put("channel", channel).put("url", url);
    }

    void record(User u, int points, String reason, String type) {
        if (type.equals("coin")) {
            u.coins += points;
        } else {
            u.score += points;
        }
        u.records.add(0, new JSONObject().put("points", points).put("reason", reason).put("type", type).put("created", iso(now())));
    }

    void message(String username, String content) {
        User u = users.get(username);
        if (u != null) {
            u.messages.add(0, new JSONObject().put("id", nextId++).put("content", content).put("created", iso(now())).put("read", false));
        }
    }

    static OffsetDateTime now() {
        return OffsetDateTime.now().truncatedTo(ChronoUnit.SECONDS);
    }

    static String iso(OffsetDateTime time) {
        return ISO.format(time);
    }

    static byte[] png(int seed, int width, int height) {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor(seed * 0.618034f % 1, 0.55f, 0.85f));
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    static byte[] wav(int frequency) {
        int rate = 8000, n = rate / 2;
        ByteBuffer b = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + n * 2).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(n * 2);
        for (int k = 0; k < n; k++) {
            b.putShort((short) (Math.sin(2 * Math.PI * frequency * k / rate) * 8000 * (n - k) / n));
        }
        return b.array();
    }

    static String sniff(byte[] d) {
        String head = new String(d, 0, Math.min(d.length, 12), ISO_8859_1);
        if (head.startsWith("\u0089PNG")) return "png";
        if (head.startsWith("\u00ff\u00d8\u00ff")) return "jpg";
        if (head.startsWith("GIF8")) return "gif";
        if (head.startsWith("RIFF") && head.endsWith("WEBP")) return "webp";
        if (head.startsWith("\u001a\u0045\u00df\u00a3")) return "webm";
        return null;
    }

    static int[] size(byte[] data) {
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(data))) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            if (readers.hasNext()) {
                ImageReader reader = readers.next();
                reader.setInput(in);
                return new int[]{reader.getWidth(0), reader.getHeight(0)};
            }
        } catch (IOException ignored) {
        }
        return new int[]{480, 360};
    }

    static Map<String, String> parseForm(String text) {
        Map<String, String> map = new HashMap<>();
        for (String pair : text == null ? new String[0] : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
            }
        }
        return map;
    }

    /** Parses FormData's multipart bodies (no space after "form-data;", no CRLF after the last boundary). */
    static void parseMultipart(Req req, byte[] body, String boundary) {
        String text = new String(body, ISO_8859_1);
        for (String part : text.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int end = part.indexOf("\r\n\r\n");
            if (end < 0) {
                continue;
            }
            String headers = part.substring(0, end);
            String value = part.substring(end + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("[;\\s]name=\"([^\"]*)\"").matcher(headers);
            if (!name.find()) {
                continue;
            }
            if (headers.contains("filename=")) {
                req.files.put(name.group(1), value.getBytes(ISO_8859_1));
            } else {
                req.form.put(name.group(1), new String(value.getBytes(ISO_8859_1), UTF_8));
            }
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getRawPath();
            if (path.startsWith(MEDIA)) {
                byte[] data = media.get(path.substring(MEDIA.length()));
                String ext = path.substring(path.lastIndexOf('.') + 1);
                System.out.println(ex.getRequestMethod() + " " + path + " -> " + (data == null ? 404 : 200));
                send(ex, data == null ? 404 : 200, data == null ? new byte[0] : data, TYPES.get(ext), null, null);
                return;
            }
            Req req = new Req();
            req.method = ex.getRequestMethod();
            req.query = parseForm(ex.getRequestURI().getRawQuery());
            req.cookies = ex.getRequestHeaders().getOrDefault("Cookie", List.of());
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = Objects.requireNonNullElse(ex.getRequestHeaders().getFirst("Content-Type"), "");
            Res res;
            try {
                if (type.startsWith("multipart/form-data")) {
                    parseMultipart(req, body, type.substring(type.indexOf("boundary=") + 9));
                } else if (type.startsWith("application/x-www-form-urlencoded")) {
                    req.form = parseForm(new String(body, UTF_8));
                } else if (type.startsWith("application/json") && body.length > 0) {
                    req.json = new JSONObject(new String(body, UTF_8));
                    req.json.keySet().forEach(k -> req.form.put(k, String.valueOf(req.json.get(k))));
                }
                if (!path.startsWith(API)) {
                    throw new Fail(404, "Not found.");
                }
                req.segs = Arrays.stream(path.substring(API.length()).split("/")).filter(s -> !s.isEmpty())
                        .map(s -> URLDecoder.decode(s.replace("+", "%2B"), UTF_8)).toArray(String[]::new);
                synchronized (this) {
                    Object result = route(req);
                    res = result instanceof Res r ? r : new Res(200, result, null, null);
                }
            } catch (Fail f) {
                res = f.res;
            } catch (JSONException | IllegalArgumentException | java.time.DateTimeException e) {
                res = new Fail(400, "Bad request: " + e.getMessage()).res;
            } catch (RuntimeException e) {
                e.printStackTrace();
                res = new Fail(500, "Server error.").res;
            }
            System.out.println(req.method + " " + ex.getRequestURI() + " -> " + res.status);
            byte[] out = res.body == null ? new byte[0] : res.body.toString().getBytes(UTF_8);
            send(ex, res.status, out, "application/json", res.location, res.cookie);
        }
    }

    static void send(HttpExchange ex, int status, byte[] body, String type, String location, String cookie) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        if (location != null) ex.getResponseHeaders().set("Location", location);
        if (cookie != null) ex.getResponseHeaders().set("Set-Cookie", cookie);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            ex.getResponseBody().write(body);
        }
    }

    /** Reads "sessionid" from both "sessionid=v" and the quoted "$Version=..; sessionid="v";$Path=.." forms. */
    void authenticate(Req req) {
        for (String header : req.cookies) {
            for (String part : header.split("[;,]")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals("sessionid")) {
                    req.session = kv[1].replace("\"", "");
                    req.user = users.get(sessions.get(req.session));
                }
            }
        }
    }

    static User auth(Req req) {
        if (req.user == null) {
            throw new Fail(401, "请先登录。");
        }
        return req.user;
    }

    Word findWord(String text) {
        Word w = words.get(text);
        if (w == null) {
            throw new Fail(404, "没有这个单词。");
        }
        return w;
    }

    Image findImage(String uid) {
        Image im = images.get(uid);
        if (im == null) {
            throw new Fail(404, "没有这张图片。");
        }
        return im;
    }

    static int intParam(Map<String, String> map, String key, int def) {
        return map.containsKey(key) ? Integer.parseInt(map.get(key)) : def;
    }

    static JSONObject results(Collection<?> items) {
        return new JSONObject().put("results", new JSONArray(items));
    }

    /** DRF-like page-number paging: 404 past the last page. */
    static JSONObject page(List<?> all, Map<String, String> query, int size) {
        // A page value that is not a number makes intParam's parse throw, which handle turns into
        // a 400, whereas DRF's page-number paging answers such a page with 404.
        int page = intParam(query, "page", 1), from = (page - 1) * size;
        if (page < 1 || page > 1 && from >= all.size()) {
            throw new Fail(404, "Invalid page.");
        }
        // The body holds only the results key, without the count, next and previous keys that
        // DRF's PageNumberPagination also returns.
        return results(all.subList(from, Math.min(all.size(), from + size)));
    }

    static <T> List<JSONObject> map(Collection<T> items, Function<T, JSONObject> f) {
        return items.stream().map(f).collect(Collectors.toList());
    }

    JSONObject user(User u) {
        return new JSONObject().put("username", u.username).put("nickname", u.nickname).put("score", u.score)
                .put("coins", u.coins).put("images", images.values().stream().filter(i -> i.uploader.equals(u.username)).count())
                .put("asterism", "").put("avatar_url", u.avatar).put("full_avatar_url", HOST + MEDIA + u.avatar)
                .put("gender", u.gender).put("sign", u.sign).put("qq", u.qq).put("degrade", "").put("birthday", u.birthday)
                .put("comments", images.values().stream().flatMap(i -> i.comments.stream()).filter(c -> c.poster.equals(u.username)).count())
                .put("favourites", u.favourites.size()).put("last_checkin_day", u.lastCheckin)
                .put("unread_messages", u.messages.stream().filter(m -> !m.getBoolean("read")).count());
    }

    JSONObject word(Word w, User me, boolean withImages) {
        JSONObject o = new JSONObject().put("text", w.text).put("tags", w.tags).put("paraphrase", w.paraphrase)
                .put("favourite", me != null && me.favourites.contains(w.text)).put("sound", HOST + MEDIA + "sounds/" + w.text + ".wav");
        if (withImages) {
            List<Image> list = imagesOf(w);
            o.put("images", map(list, i -> image(i, me, false)));
            o.put("comments", list.stream().flatMap(i -> i.comments.stream())
                    .sorted(Comparator.comparing(Comment::created).reversed()).map(this::comment).collect(Collectors.toList()));
        }
        return o;
    }

    List<Image> imagesOf(Word w) {
        return images.values().stream().filter(i -> i.word.equals(w.text))
                .sorted(Comparator.comparing((Image i) -> i.created).reversed()).collect(Collectors.toList());
    }

    static int score(Image im) {
        return im.base + im.stars.size();
    }

    JSONObject image(Image im, User me, boolean withWord) {
        User uploader = users.get(im.uploader);
        JSONObject o = new JSONObject().put("uid", im.uid).put("path", im.path).put("full_path", HOST + MEDIA + im.path)
                .put("full_thumbnail", HOST + MEDIA + im.thumb).put("width", im.width).put("height", im.height)
                .put("description", im.description).put("uploader_name", im.uploader)
                .put("uploader_nickname", uploader == null ? im.uploader : uploader.nickname).put("created", iso(im.created))
                .put("score", score(im)).put("ups", im.stars.size()).put("downs", 0).put("stars", im.stars.size())
                .put("star_by_me", me != null && im.stars.contains(me.username)).put("comments", map(im.comments, this::comment));
        return withWord ? o.put("word", word(words.get(im.word), me, false)) : o;
    }

    JSONObject comment(Comment c) {
        User poster = users.get(c.poster);
        return new JSONObject().put("content", c.content).put("poster_name", c.poster)
                .put("poster_nickname", poster == null ? c.poster : poster.nickname)
                .put("poster_avatar_url", poster == null ? "" : HOST + MEDIA + poster.avatar)
                .put("created", iso(c.created)).put("ups", 0).put("downs", 0);
    }

    Res login(User u) {
        String sid = UUID.randomUUID().toString().replace("-", "");
        sessions.put(sid, u.username);
        return new Res(302, null, HOST + API + "profile/", "sessionid=" + sid + "; Path=/");
    }

    Object route(Req req) {
        authenticate(req);
        User me = req.user;
        String[] segs = req.segs.clone();
        String id = null;
        if (segs.length > 1 && Set.of("words", "images", "newwords").contains(segs[0])
                && !Set.of("hot", "day_star", "random").contains(segs[1])) {
            id = segs[1];
            segs[1] = "*";
        }
        Map<String, String> form = req.form;
        switch (req.method + " " + String.join("/", segs)) {
            case "GET mount":
                return new JSONObject().put("notifications", notifications).put("newest_version_code", 9)
                        .put("hot_words", words.values().stream().filter(w -> w.tags.contains("hot")).map(Word::text).collect(Collectors.toList()))
                        .put("channels", Arrays.stream(CHANNELS).map(c -> new JSONObject().put("name", c[0]).put("tag", c[1])).collect(Collectors.toList()));
            case "GET words": {
                String q = req.query.getOrDefault("q", "").trim().toLowerCase(), tag = req.query.getOrDefault("tag", "");
                Collection<String> texts = !tag.equals("favourite") ? words.keySet() : me == null ? List.of() : me.favourites;
                List<JSONObject> found = texts.stream().map(words::get)
                        .filter(w -> tag.isEmpty() || tag.equals("favourite") || Arrays.asList(w.tags.split(",")).contains(tag))
                        .filter(w -> w.text.toLowerCase().startsWith(q))
                        .sorted(Comparator.comparing(w -> tag.isEmpty() ? w.text : "")).map(w -> word(w, me, true)).collect(Collectors.toList());
                return page(found, req.query, intParam(req.query, "page_size", 20));
            }
            case "GET words/*":
                return word(findWord(id), me, true);
            case "GET words/*/images":
                return results(map(imagesOf(findWord(id)), i -> image(i, me, false)));
            case "GET words/*/sound":
                return new JSONObject().put("url", HOST + MEDIA + "sounds/" + findWord(id).text + ".wav");
            case "POST words/*/images": {
                User u = auth(req);
                Word w = findWord(id);
                byte[] data = req.files.getOrDefault("file", new byte[0]);
                String description = form.getOrDefault("description", "").trim(), ext = sniff(data);
                if (!description.toLowerCase().contains(w.text.toLowerCase())) {
                    throw new Fail(400, "图片描述必须包含单词 " + w.text + "。");
                }
                if (ext == null) {
                    throw new Fail(400, "不支持的图片格式。");
                }
                Image im = addImage(w.text, u.username, description, now());
                im.path = "uploads/" + im.uid + "." + ext;
                media.put(im.path, data);
                int[] size = size(data);
                im.width = size[0];
                im.height = size[1];
                im.thumb = im.path;
                if (ext.startsWith("web")) {
                    im.thumb = "thumbs/" + im.uid + ".png";
                    media.put(im.thumb, png(nextId, 160, 120));
                }
                record(u, 2, "上传图片", "score");
                return image(im, u, true);
            }
            case "POST newwords":
                auth(req).favourites.add(findWord(form.getOrDefault("text", "")).text);
                return new JSONObject();
            case "DELETE newwords/*":
                auth(req).favourites.remove(id);
                return new JSONObject();
            case "GET images/hot": {
                int lowest = intParam(req.query, "lowest_score", Integer.MAX_VALUE);
                List<Image> list = images.values().stream().filter(i -> score(i) < lowest)
                        .sorted(Comparator.comparingInt(StandInServer::score).reversed()).collect(Collectors.toList());
                int end = Math.min(list.size(), 10);
                while (end < list.size() && score(list.get(end)) == score(list.get(end - 1))) {
                    end++;
                }
                return results(map(list.subList(0, end), i -> image(i, me, true)));
            }
            case "GET images/day_star": {
                List<Image> list = new ArrayList<>(images.values());
                return image(list.get(Math.floorMod(req.query.getOrDefault("day", "").hashCode(), list.size())), me, true);
            }
            case "GET images/random": {
                List<Image> list = new ArrayList<>(images.values());
                Image im = list.get(random.nextInt(list.size()));
                List<String> others = new ArrayList<>(words.keySet());
                others.remove(im.word);
                Collections.shuffle(others, random);
                return image(im, me, true).put("chosen_words", others.subList(0, 4));
            }
            case "POST images/*/star": {
                User u = auth(req);
                Image im = findImage(id);
                if (im.stars.add(u.username) && !u.username.equals(im.uploader)) {
                    message(im.uploader, u.nickname + " 赞了你的图片：" + im.description);
                }
                return new JSONObject();
            }
            case "DELETE images/*/star":
                findImage(id).stars.remove(auth(req).username);
                return new JSONObject();
            case "POST images/*/inform":
                findImage(id).reports.add(auth(req).username);
                System.out.println("report of " + id + " by " + me.username);
                return new JSONObject().put("message", "举报已收到。");
            case "GET images/*/comments":
                return results(map(findImage(id).comments, this::comment));
            case "POST images/*/comments": {
                User u = auth(req);
                Image im = findImage(id);
                String content = form.getOrDefault("content", "").trim();
                if (content.isEmpty()) {
                    throw new Fail(400, "评论不能为空。");
                }
                Comment c = new Comment(content, u.username, now());
                im.comments.add(0, c);
                if (!u.username.equals(im.uploader)) {
                    message(im.uploader, u.nickname + " 评论了你的图片：" + content);
                }
                return comment(c);
            }
            case "POST login": {
                User u = users.get(form.getOrDefault("username", ""));
                if (u == null || u.password.isEmpty() || !u.password.equals(form.get("password"))) {
                    throw new Fail(401, "用户名或密码错误。");
                }
                return login(u);
            }
            case "POST sms_code": {
                String tel = form.getOrDefault("telephone", "");
                if (!tel.matches("1\\d{10}")) {
                    return new JSONObject().put("success", false).put("message", "手机号码格式不正确。");
                }
                smsCodes.put(tel, String.format("%06d", random.nextInt(1000000)));
                System.out.println("SMS code for " + tel + ": " + smsCodes.get(tel));
                return new JSONObject().put("success", true);
            }
            case "POST register": {
                String tel = form.getOrDefault("telephone", ""), code = form.getOrDefault("sms_code", "");
                if (code.isEmpty() || !code.equals(smsCodes.get(tel))) {
                    return new JSONObject().put("message", "验证码错误。");
                }
                smsCodes.remove(tel);
                User u = users.values().stream().filter(x -> tel.equals(x.telephone)).findFirst()
                        .orElseGet(() -> addUser(tel, "", "用户" + tel.substring(tel.length() - 4), tel));
                return login(u);
            }
            case "POST logout":
                sessions.remove(req.session);
                return new JSONObject();
            case "POST suicide":
                users.remove(auth(req).username);
                sessions.values().removeIf(me.username::equals);
                return new JSONObject();
            case "GET profile":
                return user(auth(req));
            case "PATCH profile": {
                User u = auth(req);
                if (form.containsKey("gender")) {
                    if (!List.of("M", "F", "S", "U").contains(form.get("gender"))) {
                        throw new Fail(400, "性别不正确。");
                    }
                    u.gender = form.get("gender");
                }
                if (form.containsKey("birthday")) {
                    u.birthday = LocalDate.parse(form.get("birthday")).toString();
                }
                return user(u);
            }
            case "PUT profile/nickname": {
                User u = auth(req);
                String nickname = form.getOrDefault("nickname", "").trim();
                String message = nickname.isEmpty() ? "昵称不能为空。" : nickname.length() > 16 ? "昵称不能超过16个字。"
                        : users.values().stream().anyMatch(x -> x != u && x.nickname.equals(nickname)) ? "昵称已被占用。" : "";
                if (message.isEmpty()) {
                    u.nickname = nickname;
                }
                return new JSONObject().put("message", message);
            }
            case "PUT profile/avatar": {
                User u = auth(req);
                byte[] data = req.files.get("avatar");
                if (data == null || sniff(data) == null) {
                    throw new Fail(400, "不支持的图片格式。");
                }
                u.avatar = "avatars/" + u.username + "-" + nextId++ + "." + sniff(data);
                media.put(u.avatar, data);
                return user(u);
            }
            case "POST checkin": {
                User u = auth(req);
                String today = LocalDate.now().toString();
                if (today.equals(u.lastCheckin)) {
                    return new JSONObject().put("message", "今天已经签到过了。");
                }
                u.lastCheckin = today;
                record(u, 5, "签到", "score");
                record(u, 1, "签到", "coin");
                return new JSONObject().put("message", "");
            }
            case "GET messages":
                return page(auth(req).messages, req.query, 10);
            case "POST messages/read_all":
                auth(req).messages.forEach(m -> m.put("read", true));
                return new JSONObject();
            case "GET scores": {
                String type = req.query.getOrDefault("type", "score");
                return page(auth(req).records.stream().filter(r -> r.getString("type").equals(type)).collect(Collectors.toList()), req.query, 10);
            }
            case "GET ranking": {
                Function<User, Integer> key = req.query.getOrDefault("type", "").startsWith("coin") ? u -> u.coins : u -> u.score;
                return new JSONArray(map(users.values().stream().sorted(Comparator.comparing(key).reversed()).collect(Collectors.toList()), this::user));
            }
            case "POST behavior":
                behaviors.add(req.json);
                System.out.println("behavior: " + req.json);
                return new JSONObject();
            case "POST feedback": {
                if (form.getOrDefault("content", "").isBlank()) {
                    throw new Fail(400, "反馈内容不能为空。");
                }
                feedbacks.add(new JSONObject(form).put("username", me == null ? "" : me.username));
                System.out.println("feedback: " + feedbacks.get(feedbacks.size() - 1));
                return new JSONObject().put("message", "感谢您的反馈！");
            }
            default:
                throw new Fail(404, "Not found.");
        }
    }
}
