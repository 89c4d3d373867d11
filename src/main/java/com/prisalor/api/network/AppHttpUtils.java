/*
 * Sends HTTP requests to the backend with HttpURLConnection through request, which runs on the
 * calling thread. It is called either directly (executePostRequestSync) or inside an AsyncTask
 * built by executeAsync, whose outcome reaches the AsyncCallback on the main thread. Params become
 * a url-encoded form body, or a multipart body when a files map is given, and withAppCode adds the
 * cached app code to POST params on request. Responses of status 400 or more, timeouts and network
 * faults all surface as IOException, which the sync path turns into null and the async path into
 * onError.
 */
package com.prisalor.api.network;

import android.os.AsyncTask;
import android.util.Log;

import com.prisalor.app.AppCore;
import com.prisalor.app.AsyncCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Requests to the backend: relative urls are made full with UrlWrapper's base url.
 */
public class AppHttpUtils {
    private static final String TAG = AppHttpUtils.class.getSimpleName();
    /**
     * Used for both the connect and the read timeout, so one request can wait up to about 30 s for
     * each.
     */
    private static final int TIMEOUT_MS = 30000;

    /**
     * A new mutable map on each call, so callers may fill it.
     */
    public static Map<String, String> getEmptyParams() {
        return new HashMap<>();
    }

    public static void executeGetRequest(String url, AsyncCallback<String> callback) {
        // Null params make request send a GET with no body.
        executeAsync(url, null, null, callback);
    }

    public static void executePostRequest(String url, Map<String, String> params, AsyncCallback<String> callback,
                                          boolean addAppCode) {
        executeAsync(url, withAppCode(params, addAppCode), null, callback);
    }

    public static String executePostRequestSync(String url, Map<String, String> params, boolean addAppCode,
                                                String signatureKey) {
        try {
            return request(url, withAppCode(params, addAppCode), null);
        } catch (IOException e) {
            Log.e(TAG, "request failed: " + url, e);
            // Null stands for any failure; the cause is only logged.
            return null;
        }
    }

    public static void postCommentAsync(String url, String appCode, String tabId, String commentId, int accountType,
                                        String userId, String userName, String userProfileUrl, String comment,
                                        String hash, String parentId, double longitude, double latitude,
                                        byte[] photo, AsyncCallback<String> callback) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("app_code", appCode);
        params.put("tab_id", tabId);
        params.put("comment_id", commentId);
        params.put("parent_id", parentId);
        params.put("account_type", String.valueOf(accountType));
        params.put("user_id", userId);
        params.put("user_name", userName);
        params.put("user_profile_url", userProfileUrl);
        params.put("deviceUserId", AppCore.getInstance().getAppSettings().getDeviceUserId(AppCore.getInstance().getAppContext()));
        params.put("comment", comment);
        params.put("hash", hash);
        params.put("longitude", String.valueOf(longitude));
        params.put("latitude", String.valueOf(latitude));
        // The files map is made even without a photo, so this request is always sent as multipart.
        Map<String, byte[]> files = new LinkedHashMap<>();
        if (photo != null) {
            files.put("photo", photo);
        }
        executeAsync(url, params, files, callback);
    }

    public static void updateAvatarAsync(byte[] image, String deviceUserId, AsyncCallback<String> callback) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("app_code", AppCore.getInstance().getCachingManager().getAppCode());
        params.put("deviceUserId", deviceUserId);
        params.put("action", "updateAvatar");
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put("avatar", image);
        executeAsync("profile_avatar_update.php", params, files, callback);
    }

    /**
     * Runs one request on the calling thread: a GET when params is null, else a POST of the params
     * (multipart with the files when files is not null).
     */
    public static String request(String url, Map<String, String> params, Map<String, byte[]> files) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(UrlWrapper.getInstance().getFullUrl(url)).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        try {
            if (params != null) {
                byte[] body;
                if (files == null) {
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    body = encodeParams(params).getBytes("UTF-8");
                } else {
                    // Each request gets its own boundary from the current time in milliseconds;
                    // the same string goes into the header and between every part of the body.
                    String boundary = "----prisalor" + System.currentTimeMillis();
                    connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                    body = multipart(params, files, boundary);
                }
                // The method and the output flag are set only when there is a body; without params
                // the connection keeps its default GET.
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }
            // Reading the code sends the request and waits for the status; anything from 400 up is
            // thrown before the body is read, so callers never get an error page as a result.
            int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            InputStream in = connection.getInputStream();
            try {
                // The whole body is buffered and decoded as UTF-8, whatever charset the server
                // names.
                return new String(readAll(in), "UTF-8");
            } finally {
                in.close();
            }
        } finally {
            // Runs on every path, thrown errors included, so no connection is left open.
            connection.disconnect();
        }
    }

    /**
     * Builds key=value pairs joined by &, both parts form-encoded as UTF-8, and skips null values:
     * {a: "x y", b: null, c: "1"} gives "a=x+y&c=1". An empty map gives an empty string.
     */
    public static String encodeParams(Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (entry.getValue() != null) {
                if (builder.length() > 0) {
                    builder.append('&');
                }
                builder.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        }
        return builder.toString();
    }

    private static void executeAsync(final String url, final Map<String, String> params,
                                     final Map<String, byte[]> files, final AsyncCallback<String> callback) {
        // THREAD_POOL_EXECUTOR lets several requests run in parallel instead of queueing behind
        // one another on the serial default executor.
        new AsyncTask<Void, Void, String>() {
            // Written on the worker thread and read in onPostExecute; AsyncTask orders the two, so
            // the error is seen on the main thread.
            private IOException mError;

            @Override
            protected String doInBackground(Void... voids) {
                try {
                    return request(url, params, files);
                } catch (IOException e) {
                    mError = e;
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String result) {
                // An error wins over the result, and exactly one of the two callback methods runs,
                // on the main thread.
                if (mError != null) {
                    callback.onError(mError.getMessage(), mError);
                } else {
                    callback.onResult(result);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static Map<String, String> withAppCode(Map<String, String> params, boolean addAppCode) {
        // A caller's own app_code is kept. Otherwise the params are copied before the code is
        // added, so the caller's map is not changed here.
        if (!addAppCode || params.containsKey("app_code")) {
            return params;
        }
        Map<String, String> result = new LinkedHashMap<>(params);
        result.put("app_code", AppCore.getInstance().getCachingManager().getAppCode());
        return result;
    }

    private static byte[] multipart(Map<String, String> fields, Map<String, byte[]> files, String boundary)
            throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Text fields come first, each as its own part, with null values skipped. Then comes every
        // file, using the map key as both field name and file name, and last the closing boundary
        // with two trailing dashes.
        for (Map.Entry<String, String> field : fields.entrySet()) {
            if (field.getValue() != null) {
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field.getKey()
                        + "\"\r\n\r\n" + field.getValue() + "\r\n").getBytes("UTF-8"));
            }
        }
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + file.getKey()
                    + "\"; filename=\"" + file.getKey() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n")
                    .getBytes("UTF-8"));
            out.write(file.getValue());
            out.write("\r\n".getBytes("UTF-8"));
        }
        out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
        return out.toByteArray();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        // Copies in 8 KB chunks until read returns -1 at the end of the stream.
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }
}
