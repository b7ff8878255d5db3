/*
 * Wraps one shared OkHttpClient: a blocking GET that returns null on failure, and a reader that
 * turns a Response into its body text.
 */
package com.dallefen.vvplayer.util;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class NetworkUtil {

    // 整个应用共用一个OkHttpClient
    private static final OkHttpClient client = new OkHttpClient();

    // GET请求，失败时返回null
    public static Response httpGet(String url) {
        try {
            Request request = new Request.Builder().url(url).build();
            // execute blocks until the response headers arrive, so this cannot run on the Android
            // main thread. The caller receives the open Response and its body.
            return client.newCall(request).execute();
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
    }

    // 读取应答内容为字符串，失败时返回null
    public static String responseBody(Response response) {
        if (response == null) {
            return null;
        }
        ResponseBody body = response.body();
        if (body == null) {
            return null;
        }
        try {
            return body.string();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Closing in finally releases the connection even when reading fails. The body cannot
            // be read again afterwards.
            body.close();
        }
    }
}
