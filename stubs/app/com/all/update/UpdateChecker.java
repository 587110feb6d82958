// Replacement for a helper library no registry serves, written from its callers: asks the cloud
// service (setting CloudServerUrl) for the latest app version code through the app's AsyncRequest.
package com.all.update;

import android.content.Context;

import com.welrerio.wifi.Common.SettingsStore;
import com.welrerio.wifi.WebService.ApiResponse2;
import com.welrerio.wifi.WebService.AsyncRequest;

public class UpdateChecker {

    public interface UpdateListener {
        void onLatestVersion(int versionCode);

        void onError(int code, String msg);
    }

    private final Context context;
    private final UpdateListener listener;

    public UpdateChecker(Context context, UpdateListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /** The answer comes to the listener on the UI thread. */
    public void check() {
        String url = SettingsStore.getInstance().getString("CloudServerUrl", "") + "/app/version";
        AsyncRequest request = new AsyncRequest(context, url);
        request.setListener(new AsyncRequest.ResponseHandler() {
            @Override
            public void onResult(ApiResponse2 response) {
                if (!response.success) {
                    listener.onError(response.errorCode, response.errorMessage);
                    return;
                }
                try {
                    listener.onLatestVersion(Integer.parseInt(response.result.trim()));
                } catch (NumberFormatException e) {
                    listener.onError(99, e.getMessage());
                }
            }
        });
        request.sendGet();
    }
}
