/*
 * Base activity that screens extend: it applies the stored theme at creation and provides helpers
 * for the loading dialog, alerts, Yes/No and input dialogs, toasts, snackbars and opening web
 * pages. It also turns API error codes into localized messages, shown as a toast or as an OK
 * dialog followed by a callback. For device commands, payload entries meant for direct delivery go
 * through ConnectionManager, and remote entries become MAC/hex items sent through FluxApi; the
 * caller's callback runs afterwards. activityContext is assigned in onCreate and used by several
 * helpers and background tasks, so subclasses must call super.onCreate before using them.
 */
package com.welrerio.wifi;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.all.util.HexUtil;
import com.flux.wifi.R;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.COMM.payload.PayloadList;
import com.welrerio.wifi.Common.SettingsStore;
import com.welrerio.wifi.UserControl.LoadingDialog;
import com.welrerio.wifi.WebService.ApiResponse;
import com.welrerio.wifi.WebService.FluxApi;
import com.welrerio.wifi.WebService.Models.SODataCommandItem;

import java.util.ArrayList;
import java.util.List;

public class ActivityBase extends AppCompatActivity {
    /**
     * Null until onCreate runs. showToastRes and the background command tasks depend on it.
     */
    public Context activityContext;
    /**
     * Holds at most one loading dialog: showLoading replaces it and dismissLoading clears it.
     */
    private LoadingDialog loadingDialog;

    private ProgressDialog progressDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activityContext = this;

        // The stored value defaults to 1. Values 1, 2 and 3 select the default, dark and light
        // styles, and any other value falls back to the default. The theme is set inside onCreate,
        // so a subclass that calls setContentView after super.onCreate (as ActivityAbout does)
        // gets the theme.
        int theme = SettingsStore.getInstance().getInt("AppTheme", 1);
        switch (theme){
            case 1:
                setTheme(R.style.ThemeDefault);
                break;
            case 2:
                setTheme(R.style.ThemeDark);
                break;
            case 3:
                setTheme(R.style.ThemeLight);
                break;
            default:
                setTheme(R.style.ThemeDefault);
                break;
        }
    }

    /** 发送结果回调 */
    public interface ActionCallback{
        void onAction();
    }
    /** 输入结果回调 */
    public interface InputListener{
        /**
         * Receives the confirmed text from showInputDialog as typed, or trimmed from
         * showTrimmedInputDialog.
         */
        void onInput(String editText);
    }
    /** 确认回调 */
    public interface ConfirmListener{
        void onConfirm(boolean yes);
    }

    public void showLoading(String msg){
        // Closes any earlier dialog first, so repeated calls never stack loading dialogs.
        dismissLoading();

        loadingDialog = new LoadingDialog(this);
        // When the message equals the generic loading text, ignoring case, the dialog shows no
        // text. A null message skips this check and is passed on unchanged.
        if (msg != null && msg.equalsIgnoreCase(getString(R.string.txt_Loading))){
            loadingDialog.setMessage("");
        }else {
            loadingDialog.setMessage(msg);
        }
        // Tapping outside cannot close it; only dismissLoading removes it.
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.show();
    }

    /**
     * Calling this again, or with no dialog showing, does nothing because of the null check and
     * the reset to null.
     */
    public synchronized void dismissLoading(){
        if (loadingDialog != null){
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    public void showSnackbarAction(View view, int stringId, int stringId2, View.OnClickListener onClickListener){
        Snackbar.make(view, stringId, Snackbar.LENGTH_LONG).setAction(stringId2, onClickListener).show();
    }

    public void showSnackbar(View view, int stringId){
        Snackbar.make(view, stringId, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Not cancelable, so back cannot close it. The OK button has no listener and simply dismisses
     * the dialog.
     */
    public void showAlert(String title,String message){
        new AlertDialog.Builder(this).setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK",null)
                .show();
    }

    /**
     * Same as showAlert, except the caller decides whether back can cancel it.
     */
    public void showCancelableAlert(String title,String message,boolean cancelable){
        new AlertDialog.Builder(this).setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton("OK",null)
                .show();
    }

    /**
     * Because the dialog is not cancelable, the listener gets exactly one true or false from the
     * two buttons. The listener must be non-null, or a click would throw.
     */
    public void showConfirmDialog(String title,String message,final ConfirmListener listener){
        new AlertDialog.Builder(this).setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(ActivityBase.this.getString(R.string.str_Yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onConfirm(true);
                    }
                })
                .setNegativeButton(ActivityBase.this.getString(R.string.str_No), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onConfirm(false);
                    }
                })
                .show();
    }

    public void showCustomConfirmDialog(String title,String message,String positiveText,String negativeText,final ConfirmListener listener){
        new AlertDialog.Builder(this).setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onConfirm(true);
                    }
                })
                .setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onConfirm(false);
                    }
                })
                .show();
    }

    /**
     * The single button is registered as the negative button but still reports true to the
     * listener.
     */
    public void showOkDialog(String title,String message,final ConfirmListener listener){
        new AlertDialog.Builder(this).setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onConfirm(true);
                    }
                })
                .show();
    }

    /**
     * The dialog stays cancelable, and the cancel button has an empty handler. The listener is
     * therefore called only on confirm, with the raw text, including any surrounding spaces.
     */
    public void showInputDialog(String title,String hint,String value,final InputListener listener){
        final EditText editText = new EditText(this);
        editText.setText(value);

        new AlertDialog.Builder(this).setTitle(title)
                .setMessage(hint)
                .setView(editText)
                .setPositiveButton(R.string.str_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String val = editText.getText().toString();
                        listener.onInput(val);
                    }
                })
                .setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .show();
    }

    //裁剪输入字符串前后的空格
    public void showTrimmedInputDialog(String title,String hint,String value,final InputListener listener){
        final EditText editText = new EditText(this);
        editText.setText(value);

        new AlertDialog.Builder(this).setTitle(title)
                .setMessage(hint)
                .setView(editText)
                .setPositiveButton(R.string.str_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // For example, "  abc " is returned as "abc".
                        String val = editText.getText().toString().trim();
                        listener.onInput(val);
                    }
                })
                .setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .show();
    }

    /**
     * Any exception while building or starting the intent, such as no app able to handle the URL,
     * is printed and swallowed, so the caller never sees it.
     */
    public void openUrl(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void openWebPage(String title,String url){
        // Built from the application context with the same "Title" and "Url" extras that
        // ActivityAbout uses.
        Intent webIntent = new Intent(getApplicationContext(),ActivityWeb.class);
        webIntent.putExtra("Title",title);
        webIntent.putExtra("Url",url);
        startActivity(webIntent);
    }

    public void showToast(String message){
        Toast.makeText(this,message,Toast.LENGTH_SHORT).show();
    }

    /**
     * Takes a string resource ID and uses activityContext, which onCreate has set.
     */
    public void showToastRes(int message){
        Toast.makeText(activityContext,message,Toast.LENGTH_SHORT).show();
    }

    public void handleResult(ApiResponse<?> res){
        handleResultThen(res, null);
    }

    /**
     * Error codes -1 and -2 become local network and server messages, shown as a toast when the
     * callback is null or as an OK dialog followed by the callback otherwise. Codes 2 and 3 and
     * every other code always use the dialog; a null callback is allowed there. Any other code
     * shows the localized title, a colon and the server's message, for example title ":" plus
     * "busy".
     */
    public void handleResultThen(ApiResponse<?> res, final ActionCallback callback){
        if (res.getErrorCode() == -1){
            if (callback != null)
                showMessageThen(this.getString(R.string.led_errorcode_localneworkerror), callback);
            else
                showToast(this.getString(R.string.led_errorcode_localneworkerror));
        }else if (res.getErrorCode() == -2){
            if (callback != null)
                showMessageThen(this.getString(R.string.led_errorcode_localservererror), callback);
            else
                showToast(this.getString(R.string.led_errorcode_localservererror));
        }else if (res.getErrorCode() == 2){
            showMessageThen(this.getString(R.string.led_errorcode_remote_appToLow), callback);
        }else if (res.getErrorCode() == 3){
            showMessageThen(this.getString(R.string.led_errorcode_remote_sessiontimeout), callback);
        }else {
            showMessageThen(this.getString(R.string.led_errorcode_remote_other_title) + ":" + res.getErrorMessage(), callback);
        }
    }

    /**
     * The callback runs only after the user presses OK, so any follow-up action waits for the
     * message to be read.
     */
    private void showMessageThen(final String message, final ActionCallback callback){
        showOkDialog("",message,new ConfirmListener() {
            @Override
            public void onConfirm(boolean yes) {
                if (callback != null){
                    callback.onAction();
                }
            }
        });
    }

    /**
     * Returns detail unless the code is -1, -2, 3, 4, 5 or 6, in which case a localized text
     * replaces it. Code 2 falls through to detail here, unlike in handleResultThen.
     */
    protected String errorMessage(int errorCode, String detail){
        String message = detail;
        if (errorCode == -1){
            message = getString(R.string.led_errorcode_localneworkerror);
        }else if (errorCode == -2){
            message = getString(R.string.led_errorcode_localservererror);
        }else if (errorCode == 3){
            message = getString(R.string.led_errorcode_remote_sessiontimeout);
        }else if (errorCode == 4){
            message = getString(R.string.led_errorcode_remote_devicenoreponse);
        }else if (errorCode == 6){
            message = getString(R.string.led_errorcode_remote_deviceoffline);
        }else if (errorCode == 5){
            message = getString(R.string.led_errorcode_remote_serviceerror);
        }
        return message;
    }

    /**
     * Uses the same code-to-text mapping as errorMessage, but shows the result at once in a
     * non-cancelable alert.
     */
    protected void showErrorDialog(String title, int errorCode, String detail) {
        if (errorCode == -1){
            showAlert(title,getString(R.string.led_errorcode_localneworkerror));
        }else if (errorCode == -2){
            showAlert(title,getString(R.string.led_errorcode_localservererror));
        }else if (errorCode == 3){
            showAlert(title,getString(R.string.led_errorcode_remote_sessiontimeout));
        }else if (errorCode == 4){
            showAlert(title,getString(R.string.led_errorcode_remote_devicenoreponse));
        }else if (errorCode == 6){
            showAlert(title,getString(R.string.led_errorcode_remote_deviceoffline));
        }else if (errorCode == 5){
            showAlert(title,getString(R.string.led_errorcode_remote_serviceerror));
        }else {//默认显示接口详情
            showAlert(title,detail);
        }
    }

    /**
     * Entries with a null payload are skipped. Each remaining entry becomes one item holding the
     * device's unique id and its payload in hex. For example, three entries with one null payload
     * give two items.
     */
    private ArrayList<SODataCommandItem> toCommandItems(PayloadList payloadList){
        ArrayList<SODataCommandItem> items = new ArrayList<>();
        for (PayloadList.Entry entry:payloadList.getEntries()){
            if (entry.payload == null) continue;
            SODataCommandItem commandItem = new SODataCommandItem();
            commandItem.macAddress = entry.device.getUniqueId();
            commandItem.hexData = HexUtil.toHex(entry.payload);
            items.add(commandItem);
        }
        return items;
    }

    /**
     * 发送指令
     * @param payloadList 发送指令集
     * @param callback 回调
     */
    public void sendCommands(PayloadList payloadList, final ActionCallback callback){
        // Items are built on the calling thread before the request. The callback gets no
        // arguments, so the response itself never reaches the caller.
        final ArrayList<SODataCommandItem> items = toCommandItems(payloadList);
        FluxApi.sendCommandBatch(this, items, new FluxApi.ResultCallback<String>() {
            @Override
            public void onResult(ApiResponse<String> stringApiResponse) {
                if (callback != null){
                    callback.onAction();
                }
            }
        });
    }

    /**
     * 发送多组异步指令
     * @param directGroup 本地直连发送指令
     * @param remoteGroup 远程发送指令
     * @param callback 回调
     */
    public void sendCommandsAsync(final PayloadList directGroup, final PayloadList remoteGroup, final ActionCallback callback){
        // Only the remote group is converted here; entries in the direct group keep their raw
        // payloads and are sent from the background thread.
        final ArrayList<SODataCommandItem> items = toCommandItems(remoteGroup);
        AsyncTask<Void, Void, ApiResponse<String>> task = new AsyncTask<Void, Void, ApiResponse<String>>(){
            @Override
            protected ApiResponse<String> doInBackground(Void... voids) {
                // Direct commands go out one by one on the background thread, in list order,
                // before the remote batch request starts.
                for (PayloadList.Entry entry:directGroup.getEntries()){
                    if (entry.payload != null){
                        ConnectionManager.getInstance().sendCommand(entry.device, entry.payload);
                    }
                }

                // The batch request is made even when there are no remote items.
                ApiResponse<String> response = FluxApi.requestCommandBatch(activityContext, items);

                // Waits 2 seconds after the request when remote items existed, and 1 second
                // otherwise, before returning. An interrupt ends the wait early without an error.
                // The callback is delayed by the same amount.
                if (items.size() > 0){
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {}
                }else {
                    //没有远程指令时延时1秒
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {}
                }
                return response;
            }

            @Override
            protected void onPostExecute(ApiResponse<String> response) {
                // onPostExecute runs on the UI thread, so the callback may update views directly.
                if (callback != null){
                    callback.onAction();
                }
                super.onPostExecute(response);
            }
        };
        task.execute();
    }

    /**
     * Flattens every remote group into one item list and every direct group into one entry list.
     * One background task then sends all direct commands and a single batch request. Unlike
     * sendCommandsAsync, it adds no delay before the callback.
     */
    public void sendCommandLists(List<PayloadList> directGroups, List<PayloadList> remoteGroups, final ActionCallback callback){
        final ArrayList<SODataCommandItem> items = new ArrayList<>();
        for (PayloadList pl : remoteGroups){
            items.addAll(toCommandItems(pl));
        }

        final ArrayList<PayloadList.Entry> entries = new ArrayList<>();
        for (PayloadList pl : directGroups){
            entries.addAll(pl.getEntries());
        }

        AsyncTask<Void, Void, ApiResponse<String>> task = new AsyncTask<Void, Void, ApiResponse<String>>(){
            @Override
            protected ApiResponse<String> doInBackground(Void... voids) {
                // The entries are taken raw from getEntries, so null payloads are filtered here
                // rather than by toCommandItems.
                for (PayloadList.Entry entry:entries){
                    if (entry.payload != null){
                        ConnectionManager.getInstance().sendCommand(entry.device, entry.payload);
                    }
                }

                ApiResponse<String> response = FluxApi.requestCommandBatch(activityContext, items);
                return response;
            }

            @Override
            protected void onPostExecute(ApiResponse<String> response) {
                // Runs once after all groups are sent, whatever the batch response was.
                if (callback != null){
                    callback.onAction();
                }
                super.onPostExecute(response);
            }
        };
        task.execute();
    }
}
