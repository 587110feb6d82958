/*
 * Sends one GET or POST with OkHttp off the main thread and delivers the outcome as an
 * ApiResponse2 to a ResponseHandler on the main thread, through a Handler. A reply counts as a
 * success only when it has HTTP 200 and a JSON body whose OK field is true; its Result string then
 * becomes the result. Other bodies, parse errors, transport failures and an unparsable URL all
 * become error responses. Cookies pass through one static CookieJar backed by a CookieStore,
 * shared by every instance. The listener must be set before a result arrives, and appendQuery must
 * run before sending.
 */
package com.welrerio.wifi.WebService;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.google.gson.JsonElement;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Common.Logger;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class AsyncRequest {

    private String url = "";
    /**
     * Bound to the main looper, so onResult runs on the UI thread whatever thread OkHttp calls
     * back on.
     */
    private Handler handler;
    private ResponseHandler listener;
    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
    private static final CookieStore cookieStore = new CookieStore(App.getInstance());
    /**
     * Shared by all requests, so a cookie saved from one response is offered to later requests to
     * matching URLs.
     */
    private static CookieJar cookieJar = new CookieJar() {

        @Override
        public List<Cookie> loadForRequest(HttpUrl url) {
            return cookieStore.getCookies(url);
        }

        @Override
        public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
            if (cookies != null && cookies.size() > 0) {
                for (Cookie cookie : cookies) {
                    cookieStore.add(url, cookie);
                }
            }
        }
    };

    public AsyncRequest(Context context, String url) {
        this.url = url;
        handler = new Handler(context.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                ApiResponse2 r = (ApiResponse2) msg.obj;
                listener.onResult(r);
            }
        };
    }

    /**
     * Error codes used here: -1 for a transport failure, a missing server or a status other than
     * 200; 99 for a body that could not be read or parsed; otherwise the server's own err_code.
     */
    public ApiResponse2 errorResponse(int code, String msg, int httpCode) {
        ApiResponse2 ret = new ApiResponse2();
        ret.success = false;
        ret.errorCode = code;
        ret.errorMessage = msg;
        ret.httpCode = httpCode;

        return ret;
    }

    public ApiResponse2 successResponse(String content) {
        ApiResponse2 ret = new ApiResponse2();
        ret.success = true;
        ret.result = content;

        return ret;
    }

    /**
     * Without a cloud server set the URL has no host: reported as a transport failure, as an
     * unreachable server is.
     */
    private boolean noServer() {
        if (HttpUrl.parse(url) != null)
            return false;
        // This immediate failure still goes through the handler, so the listener runs later on the
        // main thread and never from inside sendGet or sendPost.
        Message msg = handler.obtainMessage();
        msg.obj = errorResponse(-1, "no server", 404);
        handler.sendMessage(msg);
        return true;
    }

    public void sendGet() {
        if (noServer())
            return;
        Request request = new Request.Builder().url(url).get().build();
        // A new client is built for each call; only the shared cookie jar carries state between
        // calls.
        OkHttpClient httpClient = new OkHttpClient.Builder().cookieJar(cookieJar).build();
        httpClient.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Message msg = handler.obtainMessage();
                msg.obj = errorResponse(-1, e.getLocalizedMessage(), 404);
                handler.sendMessage(msg);
            }

            @Override
            public void onResponse(Call call, Response response) {
                ApiResponse2 ret = new ApiResponse2();

                // Any status other than 200 is treated as no response, and its httpCode is
                // reported as 0.
                if (response != null && response.code() == 200) {
                    int httpCode = response.code();
                    try {
                        String content = response.body().string();
                        JSONObject contentJson = new JSONObject(content);
                        // getBoolean, getString and getInt throw JSONException when a key is
                        // missing, which lands in the catch as error 99; for example, a body of
                        // {"OK":true} without Result gives code 99.
                        boolean isOK = contentJson.getBoolean("OK");
                        if (isOK) {
                            String result = contentJson.getString("Result");
                            ret = successResponse(result);
                        } else {
                            int error_code = contentJson.getInt("err_code");
                            String err_msg = contentJson.getString("err_msg");
                            ret = errorResponse(error_code, err_msg, httpCode);
                        }
                    } catch (Exception ex) {
                        ret = errorResponse(99, ex.getMessage(), httpCode);
                    }
                } else {
                    // Closing releases the connection. The 200 path frees it instead by reading
                    // the whole body with string().
                    if (response != null)
                        response.close();
                    ret = errorResponse(-1, "not reoponse", 0);
                }

                Message msg = handler.obtainMessage();
                msg.obj = ret;
                handler.sendMessage(msg);

            };
        });
    }

    public void sendPost(JsonElement jsonBody) {
        if (noServer())
            return;
        RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, jsonBody.toString());
        Request request = new Request.Builder().url(url).post(body).build();
        OkHttpClient httpClient = new OkHttpClient.Builder().cookieJar(cookieJar).build();
        httpClient.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Message msg = handler.obtainMessage();
                msg.obj = errorResponse(-1, e.getLocalizedMessage(), 404);
                handler.sendMessage(msg);
            }

            @Override
            public void onResponse(Call call, Response response) {
                ApiResponse2 ret = new ApiResponse2();

                if (response != null && response.code() == 200) {
                    int httpCode = response.code();
                    try {
                        String content = response.body().string();
                        Logger.logTagged("aaa", content);
                        JSONObject contentJson = new JSONObject(content);
                        boolean isOK = contentJson.getBoolean("OK");
                        if (isOK) {
                            String result = contentJson.getString("Result");
                            ret = successResponse(result);
                        } else {
                            int error_code = contentJson.getInt("err_code");
                            String err_msg = contentJson.getString("err_msg");
                            ret = errorResponse(error_code, err_msg, httpCode);
                        }
                    } catch (Exception ex) {
                        ret = errorResponse(99, ex.getMessage(), httpCode);
                    }
                } else {
                    Logger.logTagged("aaa", "http code = " + response.code());
                    response.close();
                    ret = errorResponse(-1, "not reoponse", 0);
                }

                Message msg = handler.obtainMessage();
                msg.obj = ret;
                handler.sendMessage(msg);

            };
        });
    }

    public void setListener(ResponseHandler listener) {
        this.listener = listener;
    }

    /**
     * Appends each pair as key=value& after a question mark, then cuts off the last character. For
     * example, {a=1} turns /list into /list?a=1, and an empty map removes the question mark it
     * just added, leaving the URL unchanged. Keys and values are inserted as given, in the map's
     * iteration order.
     */
    public void appendQuery(Map<String, String> pairs) {
        url = url + "?";
        for (Map.Entry entry : pairs.entrySet()) {
            url = url + entry.getKey() + "=" + entry.getValue() + "&";
        }
        url = url.substring(0, url.length() - 1);
    }

    public interface ResponseHandler {
        void onResult(ApiResponse2 response);
    }
}
