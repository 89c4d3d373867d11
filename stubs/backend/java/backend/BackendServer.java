// Stand-in for the app maker's server: answers the app's requests from state in memory, seeded from a JSON file.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import static backend.BackendRequest.object;

public class BackendServer {

    private static final String DEFAULT_SEED = "stubs/backend/seed.json";
    private static final String IMAGE_PREFIX = "image:";
    private static final String[] NETWORKS = {"facebook", "twitter", "google"};

    private final Gson mGson = new GsonBuilder().disableHtmlEscaping().create();
    private final JsonObject mState;
    private final Map<String, byte[]> mUploads = new HashMap<>();
    private HttpServer mServer;
    private ExecutorService mExecutor;
    private int mNextAccountId = 1001;
    private int mNextCommentId = 1;
    private int mNextUploadId = 1;

    private BackendServer(JsonObject state) {
        mState = state;
        for (JsonElement element : array(mState, "accounts")) {
            JsonObject account = element.getAsJsonObject();
            mNextAccountId = Math.max(mNextAccountId, number(str(account, "device_user_id")) + 1);
            for (Map.Entry<String, JsonElement> link : child(account, "social").entrySet()) {
                link.getValue().getAsJsonObject().addProperty("social", link.getKey());
            }
        }
        for (JsonElement comment : array(mState, "comments")) {
            mNextCommentId = Math.max(mNextCommentId, number(str(comment.getAsJsonObject(), "id")) + 1);
        }
    }

    public static BackendServer start(int port, String seedFile) {
        try {
            BackendServer backend = new BackendServer(settle(loadSeed(new File(seedFile != null ? seedFile : DEFAULT_SEED))));
            backend.mExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable, "backend-stand-in");
                    thread.setDaemon(true);
                    return thread;
                }
            });
            backend.mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            final BackendServer server = backend;
            backend.mServer.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    server.serve(exchange);
                }
            });
            backend.mServer.setExecutor(backend.mExecutor);
            backend.mServer.start();
            return backend;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    /** The live state (seed plus everything posted since); lock on this server while reading it. */
    public JsonObject getState() {
        return mState;
    }

    public synchronized JsonObject findAccount(String email) {
        return accountByEmail(email);
    }

    // ---- seed

    private static JsonObject loadSeed(File file) throws IOException {
        JsonObject seed;
        try (Reader reader = new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8)) {
            seed = JsonParser.parseReader(reader).getAsJsonObject();
        }
        if (!seed.has("base")) {
            return seed;
        }
        JsonObject base = loadSeed(new File(file.getAbsoluteFile().getParentFile(), seed.remove("base").getAsString()));
        merge(base, seed);
        return base;
    }

    private static void merge(JsonObject into, JsonObject over) {
        for (Map.Entry<String, JsonElement> entry : over.entrySet()) {
            JsonElement old = into.get(entry.getKey());
            if (old != null && old.isJsonObject() && entry.getValue().isJsonObject()) {
                merge(old.getAsJsonObject(), entry.getValue().getAsJsonObject());
            } else {
                into.add(entry.getKey(), entry.getValue());
            }
        }
    }

    /** Turns the seed's times, given relative to now, into absolute ones. */
    private static JsonObject settle(JsonObject state) {
        long now = System.currentTimeMillis();
        Calendar midnight = Calendar.getInstance();
        midnight.setTimeInMillis(now);
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);

        JsonObject events = child(state, "events");
        for (Map.Entry<String, JsonElement> tab : events.entrySet()) {
            for (JsonElement element : tab.getValue().getAsJsonArray()) {
                JsonObject event = element.getAsJsonObject();
                Calendar day = (Calendar) midnight.clone();
                day.add(Calendar.DAY_OF_MONTH, event.has("day_offset") ? event.remove("day_offset").getAsInt() : 0);
                long start = day.getTimeInMillis() + hoursToMillis(event.has("start_hour") ? event.remove("start_hour").getAsDouble() : 0);
                long end = start + hoursToMillis(event.has("duration_hours") ? event.remove("duration_hours").getAsDouble() : 1);
                event.addProperty("start_time", start / 1000);
                event.addProperty("end_time", end / 1000);
            }
        }
        for (JsonElement element : array(state, "comments")) {
            JsonObject comment = element.getAsJsonObject();
            if (comment.has("minutes_ago")) {
                comment.addProperty("time", (now - comment.remove("minutes_ago").getAsLong() * 60000L) / 1000);
            }
        }
        List<JsonElement> messages = new ArrayList<>();
        for (Map.Entry<String, JsonElement> tab : child(state, "messages").entrySet()) {
            for (JsonElement element : tab.getValue().getAsJsonArray()) {
                messages.add(element);
            }
        }
        for (JsonElement element : array(state, "geofence_messages")) {
            JsonObject message = element.getAsJsonObject();
            if (message.has("active_hours")) {
                message.addProperty("active_till", now + hoursToMillis(message.remove("active_hours").getAsDouble()));
            }
            messages.add(element);
        }
        for (JsonElement element : messages) {
            JsonObject message = element.getAsJsonObject();
            if (message.has("hours_ago")) {
                message.addProperty("date", (now - hoursToMillis(message.remove("hours_ago").getAsDouble())) / 1000);
            }
        }
        return state;
    }

    private static long hoursToMillis(double hours) {
        return (long) (hours * 3600000L);
    }

    // ---- HTTP

    private void serve(HttpExchange exchange) throws IOException {
        try {
            BackendRequest request = new BackendRequest(exchange);
            if (request.mPath.startsWith("images/")) {
                sendImage(exchange, request.mPath.substring("images/".length()));
                return;
            }
            JsonElement answer;
            synchronized (this) {
                answer = route(request);
                answer = answer == null ? null : expand(answer);
            }
            if (answer == null) {
                send(exchange, 404, "application/json", mGson.toJson(object("error", "no such request: " + request.mPath)).getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, "application/json; charset=utf-8", mGson.toJson(answer).getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "application/json", mGson.toJson(object("error", String.valueOf(e))).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.flush();
    }

    private JsonElement route(BackendRequest r) {
        String path = r.mPath;
        JsonObject settings = child(mState, "settings");
        if (path.equals(str(settings, "push_token_url")) || path.equals(str(settings, "token_registration_url"))
                || path.equals(str(settings, "location_update_url"))) {
            return deviceUpdate(r, path);
        }
        switch (path) {
            case "app_config.php": return appConfig(r);
            case "onboarding_signup.php": return signup(r);
            case "app_protect.php": return appProtect(r);
            case "member_reset_pwd.php": return memberResetPassword(r);
            case "app_settings.php": return appSettings(r);
            case "events_v2ex.php": return events(r);
            case "comment_list.php": return comments(r.get("tab_id"), r.get("parent_id"));
            case "fan_wall.php": return comments(r.get("tab_id"), r.get("yt_id"));
            case "photo_comment_post.php": return postComment(r);
            case "messages.php": return messages(r);
            case "subscriptions.php": return subscriptions(r);
            case "signup_skip.php": return signupSkip(r);
            case "post_stat.php": return postStat(r);
            case "profile_avatar_update.php": return avatar(r);
            default: return null;
        }
    }

    // ---- app configuration

    private JsonElement appConfig(BackendRequest r) {
        String appCode = str(mState, "app_code");
        if (!r.get("app_code").isEmpty() && !r.get("app_code").equals(appCode)) {
            return object("error", "unknown app code");
        }
        JsonObject config = object("app_code", appCode, "tabs", mState.get("tabs"), "settings", mState.get("settings"),
                "signup", mState.get("signup"), "locations", mState.get("locations"));
        if (mState.has("onboarding")) {
            config.add("onboarding", mState.get("onboarding"));
        }
        return config;
    }

    // ---- accounts (onboarding_signup.php)

    private JsonElement signup(BackendRequest r) {
        String action = r.get("action");
        switch (action) {
            case "emailSignup": return emailSignup(r);
            case "emailLogin": return emailLogin(r);
            case "facebookLogin": return socialLogin(r, "facebook");
            case "twitterLogin": return socialLogin(r, "twitter");
            case "googleLogin": return socialLogin(r, "google");
            case "passwordReset": return passwordReset(r);
            case "updateProfileInfo": return updateProfile(r);
            case "doPasswordReset": return changePassword(r);
            case "unlinkSocialAccount": return unlinkSocial(r);
            case "memberRequest": return memberRequest(r);
            default: return fail("unknown action " + action);
        }
    }

    private JsonElement emailSignup(BackendRequest r) {
        String email = r.get("accountId", "email");
        String password = r.get("password");
        if (email.isEmpty() || password.isEmpty()) {
            return fail("email and password are required");
        }
        if (accountByEmail(email) != null) {
            return fail("email already in use");
        }
        JsonObject account = newAccount(email, password, "");
        account.addProperty("signed_up_with_email", true);
        return loggedIn(account);
    }

    private JsonElement emailLogin(BackendRequest r) {
        JsonObject account = accountByEmail(r.get("accountId", "email"));
        String password = r.get("password");
        if (account == null || password.isEmpty() || !password.equals(str(account, "password"))) {
            return fail("email or password is incorrect");
        }
        return loggedIn(account);
    }

    private JsonElement socialLogin(BackendRequest r, String network) {
        String userId = r.get("accountId");
        if (userId.isEmpty()) {
            return fail("no " + network + " account id");
        }
        JsonObject info = socialProfile(r.get("user_info"), network);
        String email = r.get("social_email");
        JsonObject account = accountBySocial(network, userId);
        if (account == null) {
            account = accountById(r.get("deviceUserId"));
        }
        if (account == null && !email.isEmpty()) {
            account = accountByEmail(email);
        }
        if (account == null) {
            account = newAccount(email, "", str(info, "username"));
            account.addProperty("signed_up_with_email", false);
        }
        JsonObject social = child(account, "social");
        JsonObject old = social.has(network) ? social.getAsJsonObject(network) : new JsonObject();
        social.add(network, object("userid", userId, "social", network,
                "username", firstOf(str(info, "username"), str(old, "username")),
                "avatar", firstOf(str(info, "avatar"), str(old, "avatar")),
                "screen_name", firstOf(str(info, "screen_name"), str(old, "screen_name"))));
        if (str(account, "name").isEmpty()) {
            account.addProperty("name", str(info, "username"));
        }
        return loggedIn(account);
    }

    private JsonElement passwordReset(BackendRequest r) {
        JsonObject account = accountByEmail(r.get("accountId", "email"));
        if (account == null) {
            return fail("email address not found");
        }
        array(mState, "password_reset_requests").add(str(account, "email"));
        return object("success", true);
    }

    private JsonElement updateProfile(BackendRequest r) {
        JsonObject account = accountById(r.get("deviceUserId"));
        if (account == null) {
            return fail("unknown device user");
        }
        String email = r.get("email");
        if (!email.isEmpty()) {
            JsonObject owner = accountByEmail(email);
            if (owner != null && owner != account) {
                return fail("email already in use");
            }
            account.addProperty("email", email);
        }
        if (r.mParams.containsKey("name")) {
            account.addProperty("name", r.get("name"));
        }
        if (r.mParams.containsKey("birthday")) {
            account.addProperty("birthday", r.get("birthday"));
        }
        if (r.mParams.containsKey("phonenumber")) {
            account.addProperty("phone", r.get("phonenumber"));
        }
        return loggedIn(account);
    }

    private JsonElement changePassword(BackendRequest r) {
        JsonObject account = accountById(r.get("deviceUserId"));
        if (account == null) {
            account = accountByEmail(r.get("accountId"));
        }
        String password = r.get("pwd");
        String newPassword = r.get("newpwd");
        boolean ok = account != null && !password.isEmpty() && password.equals(str(account, "password")) && !newPassword.isEmpty();
        if (ok) {
            account.addProperty("password", newPassword);
        }
        return object("success", ok ? 1 : 0);
    }

    private JsonElement unlinkSocial(BackendRequest r) {
        JsonObject account = accountById(r.get("deviceUserId"));
        String network = networkOf(r.get("social_account"));
        boolean ok = account != null && network != null && child(account, "social").remove(network) != null;
        return object("success", ok ? 1 : 0);
    }

    private JsonElement memberRequest(BackendRequest r) {
        String email = r.get("email", "accountId");
        String password = r.get("password");
        String name = r.get("name");
        if (email.isEmpty() || password.isEmpty()) {
            return fail("email and password are required");
        }
        if (memberByEmail(email) != null || accountByEmail(email) != null) {
            return fail("email already in use");
        }
        JsonArray tabIds = new JsonArray();
        if (mState.has("member_request_tab_ids")) {
            tabIds = mState.getAsJsonArray("member_request_tab_ids").deepCopy();
        } else {
            for (JsonElement tab : array(mState, "tabs")) {
                tabIds.add(str(tab.getAsJsonObject(), "tab_id"));
            }
        }
        array(mState, "members").add(object("email", email, "password", password, "name", name, "type", 3, "tab_ids", tabIds));
        JsonObject account = newAccount(email, password, name);
        account.addProperty("signed_up_with_email", true);
        JsonObject answer = loggedIn(account);
        answer.add("tabs", tabIds.deepCopy());
        return answer;
    }

    private JsonObject loggedIn(JsonObject account) {
        JsonObject settings = child(mState, "app_settings");
        boolean collectPhone = bool(settings, "reservations_collect_phone_number") && str(account, "phone").isEmpty();
        return object("success", true,
                "loginData", object("device_user_id", str(account, "device_user_id"), "duih", md5(str(account, "device_user_id")),
                        "username", str(account, "name"), "email", str(account, "email"), "birthday", str(account, "birthday"),
                        "avatar", avatarOf(account), "phone", str(account, "phone")),
                "reservations_token", "rt-" + md5(str(account, "device_user_id") + "reservations"),
                "reservations_collect_phone_number", collectPhone);
    }

    private static JsonObject fail(String error) {
        return object("success", false, "error", error);
    }

    private JsonObject newAccount(String email, String password, String name) {
        String id = String.valueOf(mNextAccountId++);
        JsonObject account = object("device_user_id", id, "email", email, "password", password, "name", name,
                "birthday", "", "phone", "", "avatar", "", "social", new JsonObject());
        array(mState, "accounts").add(account);
        return account;
    }

    /** Reads a network profile as the app sends it (an object, or "network":{...} pieces). */
    private JsonObject socialProfile(String userInfo, String network) {
        JsonObject result = new JsonObject();
        JsonObject json = null;
        String text = userInfo.trim();
        if (!text.isEmpty()) {
            try {
                JsonElement parsed = JsonParser.parseString(text.startsWith("{") ? text : "{" + text + "}");
                json = parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
            } catch (RuntimeException e) {
                json = null;
            }
        }
        if (json != null && json.has(network) && json.get(network).isJsonObject()) {
            json = json.getAsJsonObject(network);
        }
        if (json != null) {
            result.addProperty("username", str(json, "username"));
            result.addProperty("avatar", str(json, "avatar"));
            result.addProperty("screen_name", str(json, "screen_name"));
        }
        return result;
    }

    private static String networkOf(String value) {
        String lower = value.toLowerCase();
        if (lower.startsWith("face")) {
            return "facebook";
        } else if (lower.startsWith("twit")) {
            return "twitter";
        } else if (lower.startsWith("goog")) {
            return "google";
        }
        return null;
    }

    private JsonObject accountById(String id) {
        for (JsonElement element : array(mState, "accounts")) {
            if (!id.isEmpty() && id.equals(str(element.getAsJsonObject(), "device_user_id"))) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject accountByEmail(String email) {
        return byEmail("accounts", email);
    }

    private JsonObject byEmail(String group, String email) {
        for (JsonElement element : array(mState, group)) {
            if (email != null && !email.isEmpty() && email.trim().equalsIgnoreCase(str(element.getAsJsonObject(), "email"))) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject accountBySocial(String network, String userId) {
        for (JsonElement element : array(mState, "accounts")) {
            JsonObject social = child(element.getAsJsonObject(), "social");
            if (social.has(network) && userId.equals(str(social.getAsJsonObject(network), "userid"))) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    /** The uploaded avatar, else the first linked network's picture. */
    private static String avatarOf(JsonObject account) {
        int type = avatarTypeOf(account);
        return type == 0 ? str(account, "avatar") : str(child(account, "social").getAsJsonObject(NETWORKS[type - 1]), "avatar");
    }

    private static int avatarTypeOf(JsonObject account) {
        if (!str(account, "avatar").isEmpty()) {
            return 0;
        }
        JsonObject social = child(account, "social");
        for (int i = 0; i < NETWORKS.length; i++) {
            if (social.has(NETWORKS[i]) && !str(social.getAsJsonObject(NETWORKS[i]), "avatar").isEmpty()) {
                return i + 1;
            }
        }
        return 0;
    }

    // ---- members

    private JsonObject memberByEmail(String email) {
        return byEmail("members", email);
    }

    private JsonElement appProtect(BackendRequest r) {
        JsonObject member = memberByEmail(r.get("email"));
        if (member == null) {
            return object("status", "error", "error", "not a member");
        }
        return object("status", "ok", "type", member.has("type") ? member.get("type").getAsInt() : 1,
                "tab_ids", member.has("tab_ids") ? member.get("tab_ids").deepCopy() : new JsonArray());
    }

    private JsonElement memberResetPassword(BackendRequest r) {
        JsonObject member = memberByEmail(r.get("user", "email"));
        String newPassword = r.get("new_pwd");
        JsonArray answer = new JsonArray();
        if (member != null && !newPassword.isEmpty() && md5(str(member, "password")).equals(r.get("pwd"))) {
            member.addProperty("password", newPassword);
            answer.add(object("error", 0, "token", md5(str(member, "email") + newPassword + System.nanoTime())));
        } else {
            answer.add(object("error", 1));
        }
        return answer;
    }

    // ---- settings

    private JsonElement appSettings(BackendRequest r) {
        JsonObject settings = child(mState, "app_settings");
        JsonObject answer = new JsonObject();
        for (String key : new String[]{"show_tos", "tos_url", "pp_url", "show_user_profile", "show_social", "facebook", "twitter", "google"}) {
            if (settings.has(key)) {
                answer.add(key, settings.get(key));
            }
        }
        JsonObject userInfo = new JsonObject();
        JsonObject account = accountById(r.get("deviceUserId"));
        if (account != null) {
            answer.add("user_profile", object("name", str(account, "name"), "email", str(account, "email"),
                    "birthday", str(account, "birthday"), "avatar", avatarOf(account), "avatar_type", avatarTypeOf(account),
                    "signed_up_with_email", bool(account, "signed_up_with_email")));
            JsonObject social = child(account, "social");
            for (String network : NETWORKS) {
                if (social.has(network)) {
                    userInfo.add(network, social.get(network).deepCopy());
                }
            }
        }
        answer.add("user_info", userInfo);
        JsonArray list = new JsonArray();
        list.add(answer);
        return list;
    }

    private JsonElement postStat(BackendRequest r) {
        String token = r.get("device_token");
        JsonObject stats = child(mState, "stats");
        JsonObject entry = stats.has(token) ? stats.getAsJsonObject(token) : new JsonObject();
        for (Map.Entry<String, String> param : r.mParams.entrySet()) {
            entry.addProperty(param.getKey(), param.getValue());
        }
        stats.add(token, entry);
        JsonObject account = accountById(token);
        JsonObject answer = object("result", "success", "loginData", object("device_user_id", str(account, "device_user_id")));
        JsonArray list = new JsonArray();
        list.add(answer);
        return list;
    }

    private JsonElement signupSkip(BackendRequest r) {
        int skips = mState.has("signup_skips") ? mState.get("signup_skips").getAsInt() + 1 : 1;
        mState.addProperty("signup_skips", skips);
        return object("success", true, "skips", skips);
    }

    private JsonElement avatar(BackendRequest r) {
        JsonObject account = accountById(r.get("deviceUserId"));
        if ("deleteAvatar".equals(r.get("action"))) {
            boolean ok = account != null && !str(account, "avatar").isEmpty();
            if (ok) {
                account.addProperty("avatar", "");
            }
            return object("success", ok ? 1 : 0);
        }
        byte[] photo = r.file();
        if (account == null || photo == null) {
            return object("success", 0, "error", account == null ? "unknown device user" : "no image");
        }
        String name = "avatar_" + str(account, "device_user_id") + "_" + mNextUploadId++;
        mUploads.put(name, photo);
        account.addProperty("avatar", IMAGE_PREFIX + name);
        return object("success", 1, "avatar", IMAGE_PREFIX + name);
    }

    // ---- events

    private JsonElement events(BackendRequest r) {
        if ("attendees".equals(r.get("action"))) {
            JsonObject event = eventById(r.get("event_id"));
            return event == null ? new JsonArray() : array(event, "attendees").deepCopy();
        }
        List<JsonObject> events = tabItems("events", r.get("tab_id"));
        Collections.sort(events, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return Long.compare(a.get("start_time").getAsLong(), b.get("start_time").getAsLong());
            }
        });
        SimpleDateFormat section = new SimpleDateFormat("MMMM yyyy");
        JsonArray list = new JsonArray();
        for (JsonObject event : events) {
            JsonObject out = event.deepCopy();
            int going = array(event, "attendees").size();
            out.remove("attendees");
            out.addProperty("goingcount", going);
            defaults(out, "is_attendees", true, "is_photo_sharing", true, "background", "", "city", "", "state", "",
                    "address1", "", "address2", "", "description", "", "header_image", "", "latitude", "", "longitude", "",
                    "section", section.format(new Date(event.get("start_time").getAsLong() * 1000L)));
            defaults(out, "address_top_row", str(out, "address1"),
                    "address_bottom_row", str(out, "city") + (str(out, "state").isEmpty() ? "" : ", " + str(out, "state")));
            list.add(out);
        }
        return list;
    }

    private JsonObject eventById(String id) {
        for (Map.Entry<String, JsonElement> tab : child(mState, "events").entrySet()) {
            for (JsonElement element : tab.getValue().getAsJsonArray()) {
                if (id.equals(str(element.getAsJsonObject(), "id"))) {
                    return element.getAsJsonObject();
                }
            }
        }
        return null;
    }

    // ---- comments

    private static String parentKey(String parent) {
        return parent.isEmpty() || parent.equals("null") ? "0" : parent;
    }

    private JsonElement comments(String tabId, String parent) {
        String key = parentKey(parent);
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement element : array(mState, "comments")) {
            JsonObject comment = element.getAsJsonObject();
            if (key.equals(str(comment, "parent_id")) && (tabId.isEmpty() || tabId.equals(str(comment, "tab_id")))) {
                found.add(comment);
            }
        }
        Collections.sort(found, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return Long.compare(a.get("time").getAsLong(), b.get("time").getAsLong());
            }
        });
        JsonArray list = new JsonArray();
        for (JsonObject comment : found) {
            int replies = 0;
            for (JsonElement element : array(mState, "comments")) {
                if (str(comment, "id").equals(str(element.getAsJsonObject(), "parent_id"))) {
                    replies++;
                }
            }
            list.add(object("id", str(comment, "id"), "parent_id", str(comment, "parent_id"), "tab_id", str(comment, "tab_id"),
                    "title", str(comment, "name"), "comment", str(comment, "comment"), "time", comment.get("time").getAsLong(),
                    "avatar", str(comment, "avatar"), "image", str(comment, "image"), "replies", replies,
                    "background", str(comment, "background")));
        }
        return list;
    }

    private JsonElement postComment(BackendRequest r) {
        String tabId = r.get("tab_id");
        String parent = r.get("parent_id");
        String item = r.get("comment_id");
        String key = !parentKey(parent).equals("0") ? parent : parentKey(item);
        String text = r.get("comment");
        byte[] photo = r.file();
        if (tabId.isEmpty() || (text.isEmpty() && photo == null)) {
            return fail("tab and comment are required");
        }
        JsonObject account = accountById(r.get("deviceUserId"));
        String name = r.get("user_name");
        String avatar = r.get("user_profile_url");
        if (account != null) {
            name = firstOf(name, str(account, "name"));
            avatar = firstOf(avatar, avatarOf(account));
        }
        String id = "c" + mNextCommentId++;
        String image = "";
        if (photo != null) {
            mUploads.put("upload_" + id, photo);
            image = IMAGE_PREFIX + "upload_" + id;
        }
        array(mState, "comments").add(object("id", id, "tab_id", tabId, "parent_id", key, "name", name, "comment", text,
                "time", System.currentTimeMillis() / 1000, "avatar", avatar, "image", image,
                "user_id", r.get("user_id"), "account_type", r.get("account_type"),
                "hash", r.get("hash"), "latitude", r.get("latitude"), "longitude", r.get("longitude")));
        return object("success", true, "id", id);
    }

    // ---- messages, subscriptions, devices

    private JsonObject messageOut(JsonObject message) {
        JsonObject out = object("id", str(message, "id"), "title", str(message, "title"), "heading", str(message, "heading"),
                "date", message.has("date") ? message.get("date").getAsLong() : 0L, "background", str(message, "background"),
                "rich_tab_id", str(message, "rich_tab_id"), "rich_type", message.has("rich_type") ? message.get("rich_type").getAsInt() : 0,
                "rich_url", str(message, "rich_url"), "rich_cat_id", str(message, "rich_cat_id"),
                "rich_detail_id", str(message, "rich_detail_id"));
        if (message.has("radius")) {
            out.addProperty("latitude", str(message, "latitude"));
            out.addProperty("longitude", str(message, "longitude"));
            out.addProperty("radius", str(message, "radius"));
            out.addProperty("geofence", true);
            out.addProperty("once", bool(message, "once"));
            out.addProperty("active_till", message.has("active_till") ? message.get("active_till").getAsLong() : 0L);
        }
        return out;
    }

    /** The objects of a group (events, messages) kept under the tab. */
    private List<JsonObject> tabItems(String group, String tabId) {
        List<JsonObject> items = new ArrayList<>();
        JsonObject all = child(mState, group);
        if (all.has(tabId)) {
            for (JsonElement element : all.getAsJsonArray(tabId)) {
                items.add(element.getAsJsonObject());
            }
        }
        return items;
    }

    private JsonElement messages(BackendRequest r) {
        List<JsonObject> found = tabItems("messages", r.get("tab_id"));
        Collections.sort(found, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return Long.compare(b.get("date").getAsLong(), a.get("date").getAsLong());
            }
        });
        JsonArray list = new JsonArray();
        for (JsonObject message : found) {
            list.add(messageOut(message));
        }
        return list;
    }

    private JsonElement subscriptions(BackendRequest r) {
        String tabId = r.get("tab_id");
        String key = r.get("devToken", "dev_token") + "|" + tabId;
        JsonObject chosen = child(mState, "device_subscriptions");
        if ("save".equals(r.get("action"))) {
            JsonArray ids = new JsonArray();
            for (String id : r.get("subscriptions").replace("[", "").replace("]", "").split(",")) {
                if (!id.trim().isEmpty()) {
                    ids.add(id.trim());
                }
            }
            chosen.add(key, ids);
        }
        JsonArray list = new JsonArray();
        JsonObject all = child(mState, "subscriptions");
        if (all.has(tabId)) {
            for (JsonElement element : all.getAsJsonArray(tabId)) {
                JsonObject subscription = element.getAsJsonObject();
                boolean selected = chosen.has(key) ? chosen.getAsJsonArray(key).contains(new JsonPrimitive(str(subscription, "id")))
                        : bool(subscription, "default");
                list.add(object("id", str(subscription, "id"), "name", str(subscription, "name"), "selected", selected));
            }
        }
        return object("subscriptions", list);
    }

    private JsonElement deviceUpdate(BackendRequest r, String path) {
        JsonObject device = new JsonObject();
        for (Map.Entry<String, String> param : r.mParams.entrySet()) {
            device.addProperty(param.getKey(), param.getValue());
        }
        device.addProperty("url", path);
        device.addProperty("time", System.currentTimeMillis() / 1000);
        child(mState, "devices").add(r.get("devToken"), device);

        JsonArray geofenced = new JsonArray();
        for (JsonElement element : array(mState, "geofence_messages")) {
            geofenced.add(messageOut(element.getAsJsonObject()));
        }
        JsonObject answer = object("success", true, "geofence_messages", geofenced);
        if (mState.has("loyalty") && !"1".equals(r.get("ignore_loylaty_check"))) {
            answer.add("loyalty", mState.get("loyalty").deepCopy());
        }
        JsonArray list = new JsonArray();
        list.add(answer);
        return list;
    }

    // ---- images

    private void sendImage(HttpExchange exchange, String file) throws IOException {
        String name = file.contains(".") ? file.substring(0, file.lastIndexOf('.')) : file;
        byte[] bytes;
        String color;
        synchronized (this) {
            bytes = mUploads.get(name);
            color = str(child(mState, "images"), name);
        }
        if (bytes == null) {
            bytes = png(16, 16, color.startsWith("#") ? Integer.parseInt(color.substring(1), 16) : name.hashCode() & 0xFFFFFF);
        }
        boolean isPng = bytes.length > 4 && (bytes[0] & 0xFF) == 0x89 && bytes[1] == 'P';
        boolean isJpeg = bytes.length > 2 && (bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xD8;
        send(exchange, 200, isPng ? "image/png" : isJpeg ? "image/jpeg" : "application/octet-stream", bytes);
    }

    /** A solid-colour RGB PNG. */
    static byte[] png(int width, int height, int rgb) {
        try {
            byte[] raw = new byte[height * (1 + width * 3)];
            int pos = 0;
            for (int y = 0; y < height; y++) {
                raw[pos++] = 0;
                for (int x = 0; x < width; x++) {
                    raw[pos++] = (byte) (rgb >> 16);
                    raw[pos++] = (byte) (rgb >> 8);
                    raw[pos++] = (byte) rgb;
                }
            }
            Deflater deflater = new Deflater();
            deflater.setInput(raw);
            deflater.finish();
            ByteArrayOutputStream compressed = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            while (!deflater.finished()) {
                compressed.write(buffer, 0, deflater.deflate(buffer));
            }
            deflater.end();

            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream headerData = new DataOutputStream(header);
            headerData.writeInt(width);
            headerData.writeInt(height);
            headerData.write(new byte[]{8, 2, 0, 0, 0});

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            chunk(out, "IHDR", header.toByteArray());
            chunk(out, "IDAT", compressed.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream stream = new DataOutputStream(out);
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        stream.writeInt(data.length);
        stream.write(typeBytes);
        stream.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        stream.writeInt((int) crc.getValue());
    }

    // ---- JSON helpers

    /** Copy with every "image:NAME" string made the URL the server serves it at. */
    private JsonElement expand(JsonElement element) {
        if (element.isJsonObject()) {
            JsonObject copy = new JsonObject();
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                copy.add(entry.getKey(), expand(entry.getValue()));
            }
            return copy;
        } else if (element.isJsonArray()) {
            JsonArray copy = new JsonArray();
            for (JsonElement item : element.getAsJsonArray()) {
                copy.add(expand(item));
            }
            return copy;
        } else if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()
                && element.getAsString().startsWith(IMAGE_PREFIX)) {
            return new JsonPrimitive(getBaseUrl() + "images/" + element.getAsString().substring(IMAGE_PREFIX.length()) + ".png");
        }
        return element;
    }

    private static void defaults(JsonObject target, Object... keyValues) {
        JsonObject values = object(keyValues);
        for (Map.Entry<String, JsonElement> entry : values.entrySet()) {
            if (!target.has(entry.getKey())) {
                target.add(entry.getKey(), entry.getValue());
            }
        }
    }

    private static String str(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        return value == null || value.isJsonNull() ? "" : value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }

    private static boolean bool(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && value.isJsonPrimitive() && (value.getAsJsonPrimitive().isBoolean() ? value.getAsBoolean()
                : "1".equals(value.getAsString()) || "true".equalsIgnoreCase(value.getAsString()));
    }

    private static JsonArray array(JsonObject object, String key) {
        if (!object.has(key) || !object.get(key).isJsonArray()) {
            object.add(key, new JsonArray());
        }
        return object.getAsJsonArray(key);
    }

    private static JsonObject child(JsonObject object, String key) {
        if (!object.has(key) || !object.get(key).isJsonObject()) {
            object.add(key, new JsonObject());
        }
        return object.getAsJsonObject(key);
    }

    private static String firstOf(String... values) {
        for (String value : values) {
            if (value != null && !value.isEmpty()) {
                return value;
            }
        }
        return "";
    }

    private static int number(String id) {
        String digits = id.replaceAll("[^0-9]", "");
        return digits.isEmpty() || digits.length() > 9 ? 0 : Integer.parseInt(digits);
    }

    static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
