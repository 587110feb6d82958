/*
 * Wraps the cloud HTTP API. Each public call builds a JSON body or a mac query, and post or get
 * sends it with AsyncRequest to the configured server. The reply comes back as an ApiResponse2,
 * which listener, deliver and fill turn into an ApiResponse<T> through a Parser before the
 * caller's ResultCallback runs. Login state is a timestamp in SettingsStore, set by a successful
 * login and read by isLoginValid. requestCommandBatch is the only call that blocks, using
 * SyncRequest instead of AsyncRequest.
 */
package com.welrerio.wifi.WebService;

import android.content.Context;

import com.all.util.HexUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welrerio.wifi.Common.SettingsStore;
import com.welrerio.wifi.Data.WaitUploadDevNameDao;
import com.welrerio.wifi.WebService.Models.SODataCommandItem;
import com.welrerio.wifi.WebService.Models.SODeviceNameInfo;
import com.welrerio.wifi.WebService.Models.SOModuleItem;
import com.welrerio.wifi.WebService.Models.SOUserAccount;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;

/**
 * The cloud service: account, bound modules and commands relayed to remote modules. Every URL is
 * the SettingsStore value "CloudServerUrl" plus a path; the session is the cookie set at login.
 */
public class FluxApi {

    /** A login counts as valid this long, as long as the server keeps its session cookie. */
    private static final long LOGIN_VALID_MILLIS = 24 * 60 * 60 * 1000L;

    /**
     * Receives either data or an error code with message, never an exception.
     */
    public interface ResultCallback<T> {
        void onResult(ApiResponse<T> response);
    }

    /** Turns the envelope's Result text into the caller's type. */
    private interface Parser<T> {
        /**
         * Throwing here is turned into error 99 by fill.
         */
        T parse(String result) throws Exception;
    }

    private static final Parser<Boolean> BOOLEAN = new Parser<Boolean>() {
        public Boolean parse(String result) {
            // Only "true", in any letter case, gives true; any other text, including null, gives
            // false.
            return Boolean.parseBoolean(result);
        }
    };

    private static final Parser<String> TEXT = new Parser<String>() {
        public String parse(String result) {
            // Passes the Result text through unchanged, for replies the caller reads itself.
            return result;
        }
    };

    public static void login(Context context, String userId, String pwdMd5, final ResultCallback<Boolean> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("UserID", userId);
        body.addProperty("Password", pwdMd5);
        post(context, "/user/login", body, BOOLEAN, new ResultCallback<Boolean>() {
            @Override
            public void onResult(ApiResponse<Boolean> response) {
                // The time is recorded only when the call succeeded and the server answered true;
                // the caller's callback runs in every case.
                if (response.getErrorCode() == 0 && response.getData()) {
                    saveLoginTime(true);
                }
                callback.onResult(response);
            }
        });
    }

    public static void registerUser(Context context, String email, String pwdMd5, ResultCallback<Boolean> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("UserID", email);
        body.addProperty("Password", pwdMd5);
        // Registering does not record a login time; login is a separate call.
        post(context, "/user/register", body, BOOLEAN, callback);
    }

    public static void resetPassword(Context context, String email, ResultCallback<Boolean> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("UserID", email);
        post(context, "/user/resetPassword", body, BOOLEAN, callback);
    }

    public static boolean isLoginValid() {
        long time = SettingsStore.getInstance().getLong("LoginTime", 0);
        // A stored 0 means logged out. Example: a login recorded 23 hours ago is still valid, and
        // one recorded 25 hours ago is not.
        return time > 0 && System.currentTimeMillis() - time < LOGIN_VALID_MILLIS;
    }

    /** true records now as the login time; false ends the login. */
    public static void saveLoginTime(boolean loggedIn) {
        // Storing 0 makes isLoginValid false from then on.
        SettingsStore.getInstance().saveLong("LoginTime", loggedIn ? System.currentTimeMillis() : 0);
    }

    public static void getBoundModules(Context context, ResultCallback<List<SOModuleItem>> callback) {
        get(context, "/module/list", null, new Parser<List<SOModuleItem>>() {
            public List<SOModuleItem> parse(String result) throws Exception {
                return SOModuleItem.ConvertToSOModuleItemFromJSONArrayStrinr(result);
            }
        }, callback);
    }

    public static void getBindedUsers(Context context, String mac, ResultCallback<List<SOUserAccount>> callback) {
        get(context, "/module/users", mac, new Parser<List<SOUserAccount>>() {
            public List<SOUserAccount> parse(String result) {
                return SOUserAccount.json2Model(result);
            }
        }, callback);
    }

    /** token is the module's own id, read from it during setup or from its socket status. */
    public static void bindModule(Context context, SOModuleItem item, String token, ResultCallback<Boolean> callback) {
        JsonObject body;
        try {
            // The module item's own JSON becomes the body, and Token is added to it afterwards.
            body = JsonParser.parseString(item.toJSONString()).getAsJsonObject();
        } catch (JSONException e) {
            // A module that cannot be serialized is reported as error -2, and no request is sent.
            ApiResponse<Boolean> response = new ApiResponse<>();
            response.setError(-2, e.getMessage());
            callback.onResult(response);
            return;
        }
        body.addProperty("Token", token);
        post(context, "/module/bind", body, BOOLEAN, callback);
    }

    public static void unbindMe(Context context, String mac, ResultCallback<Boolean> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("MacAddress", mac);
        post(context, "/module/unbind", body, BOOLEAN, callback);
    }

    public static void unbindUser(Context context, String mac, String userId, ResultCallback<Boolean> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("MacAddress", mac);
        body.addProperty("UserID", userId);
        post(context, "/module/unbindUser", body, BOOLEAN, callback);
    }

    /** The module's reply of replyLength bytes comes back as hex text. */
    public static void sendCommand(Context context, String mac, byte[] payload, int replyLength, ResultCallback<String> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("macAddress", mac);
        // The payload travels as hex text, so the server receives it as a string.
        body.addProperty("hexData", HexUtil.toHex(payload));
        body.addProperty("replyLength", replyLength);
        post(context, "/command/send", body, TEXT, callback);
    }

    public static void sendCommandBatch(Context context, ArrayList<SODataCommandItem> items, ResultCallback<String> callback) {
        post(context, "/command/batch", SODataCommandItem.module2Json(items), TEXT, callback);
    }

    /** Blocks until the reply is in: call it off the main thread, whose looper delivers it. */
    public static ApiResponse<String> requestCommandBatch(Context context, ArrayList<SODataCommandItem> items) {
        ApiResponse<String> response = new ApiResponse<>();
        try {
            // Same endpoint and body as sendCommandBatch, but the calling thread waits for the
            // reply.
            ApiResponse2 r = new SyncRequest(context, url("/command/batch")).sendAndWait(SODataCommandItem.module2Json(items));
            fill(response, r, TEXT);
        } catch (InterruptedException e) {
            // An interrupted wait is reported as error -1 with no data.
            response.setError(-1, e.getMessage());
        }
        return response;
    }

    /**
     * Uploads the names waiting in WaitUploadDevName and removes those it sent once the server has
     * them. A name queued while the upload is under way waits for the next one.
     */
    public static void syncDeviceNames(Context context) {
        final WaitUploadDevNameDao dao = new WaitUploadDevNameDao(context);
        // The list is read before sending, so only these rows are deleted on success; on failure
        // they all stay for the next call.
        final ArrayList<SODeviceNameInfo> names = dao.getAll();
        if (names.isEmpty())
            return;
        post(context, "/device/names", SODeviceNameInfo.module2Json(names), TEXT, new ResultCallback<String>() {
            @Override
            public void onResult(ApiResponse<String> response) {
                if (response.getErrorCode() == 0) {
                    dao.deleteAll(names);
                }
            }
        });
    }

    private static String url(String path) {
        // With no server configured, the default "" leaves just the path.
        return SettingsStore.getInstance().getString("CloudServerUrl", "") + path;
    }

    private static <T> void post(Context context, String path, JsonElement body, Parser<T> parser, ResultCallback<T> callback) {
        AsyncRequest request = new AsyncRequest(context, url(path));
        request.setListener(listener(parser, callback));
        request.sendPost(body);
    }

    private static <T> void get(Context context, String path, String mac, Parser<T> parser, ResultCallback<T> callback) {
        AsyncRequest request = new AsyncRequest(context, url(path));
        if (mac != null)
            request.appendQuery(Collections.singletonMap("mac", mac));
        request.setListener(listener(parser, callback));
        request.sendGet();
    }

    private static <T> AsyncRequest.ResponseHandler listener(final Parser<T> parser, final ResultCallback<T> callback) {
        return new AsyncRequest.ResponseHandler() {
            @Override
            public void onResult(ApiResponse2 r) {
                deliver(r, parser, callback);
            }
        };
    }

    /**
     * Each reply builds a new ApiResponse, so callbacks never share one.
     */
    private static <T> void deliver(ApiResponse2 r, Parser<T> parser, ResultCallback<T> callback) {
        ApiResponse<T> response = new ApiResponse<>();
        fill(response, r, parser);
        callback.onResult(response);
    }

    /** A Result the parser can't read counts as a bad reply, code 99 like AsyncRequest's. */
    private static <T> void fill(ApiResponse<T> response, ApiResponse2 r, Parser<T> parser) {
        // A transport or server failure keeps AsyncRequest's own code and message, and the parser
        // is not run.
        if (!r.success) {
            response.setError(r.errorCode, r.errorMessage);
            return;
        }
        try {
            response.setData(parser.parse(r.result));
        } catch (Exception e) {
            response.setError(99, e.getMessage());
        }
    }
}
