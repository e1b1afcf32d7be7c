/*
 * Each post starts a new thread named eid-http, writes the bean as Gson JSON, and reads the body
 * from the normal stream below 400 and the error stream from 400 up. The callback runs on that
 * worker thread, not the caller's. Only IOException is caught and becomes code -1; the callback is
 * called after the try with either outcome.
 */
package com.sunmi.util;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Posts a bean as JSON on a background thread. The callback gets the HTTP code and the body, or
 * -1 and the error when the request fails.
 */
public final class HttpClient {

    /**
     * One shared Gson serves all posts; Gson instances are thread-safe, so concurrent request
     * threads can use it.
     */
    private static final Gson GSON = new Gson();

    public interface Callback {
        void onResponse(int code, String message);
    }

    public static void post(final String url, final Object bean, final Callback callback) {
        new Thread(() -> {
            int code;
            String message;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                // Both limits are 10 s, so an unreachable or silent server ends in code -1 rather
                // than hanging the thread.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(GSON.toJson(bean).getBytes(StandardCharsets.UTF_8));
                }
                // getResponseCode does not throw for 4xx or 5xx, so a 503 reaches the callback as
                // 503, not -1.
                code = connection.getResponseCode();
                // getErrorStream gives null when the server sent no body, as with
                // sendResponseHeaders(503, -1); try-with-resources skips closing a null resource,
                // and message becomes "".
                try (InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                    message = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            } catch (IOException e) {
                code = -1;
                // String.valueOf(e) gives the exception class and message, for example
                // "java.net.ConnectException: Connection refused".
                message = String.valueOf(e);
            }
            callback.onResponse(code, message);
        }, "eid-http").start();
    }
}
