/*
 * Lets the user switch remote access for one LED Wi-Fi device on or off and manage which accounts
 * are bound to it. onCreate reads the device from the intent, then loadSocketStatus asks the
 * module over the local network on a background AsyncTask; if its socket is connected,
 * loadAccounts fetches the bound users from FluxApi, and refreshUi redraws from the shared
 * socketStatus and accounts fields. Switching on writes the server endpoint to the module, waits
 * 20 seconds for it to reset, then binds it with silent retries. Switching off unbinds the current
 * user, clears the module's socket and closes the screen after another 20-second wait.
 */
package com.welrerio.wifi;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.flux.wifi.R;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.COMM.Model.LedDeviceInfo;
import com.welrerio.wifi.Common.DeviceUtil;
import com.welrerio.wifi.Common.Logger;
import com.welrerio.wifi.Common.SettingsStore;
import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.UserControl.ActionSheetPopup;
import com.welrerio.wifi.WebService.ApiResponse;
import com.welrerio.wifi.WebService.FluxApi;
import com.welrerio.wifi.WebService.Models.SOModuleItem;
import com.welrerio.wifi.WebService.Models.SOUserAccount;
import com.welrerio.wifi.adapter.UserAccountAdapter;
import com.welrerio.wifi.countdown.CountdownTimer;
import welrerio.wifi.library.command.Result;
import welrerio.wifi.library.discovery.WifiModuleCommands;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class ActivitySettingRemote extends ActivityBase implements View.OnClickListener {

    private TextView remoteStatusText;
    private TextView authInfoText;
    private TextView appearanceText;
    private LinearLayout appearanceLayout;
    private Button authorButton;
    private CheckBox remoteCheckBox;
    private View rootLayout;
    private UserAccountAdapter accountAdapter;

    /**
     * Read from the "LedDeviceInfo" intent extra; onCreate finishes before anything else runs if
     * it is null, so every later method uses it without a check.
     */
    private LedDeviceInfo deviceInfo;
    private String uniqueId;
    private String ipAddress;
    /**
     * The same list instance is handed to the adapter, so it is cleared and refilled in place;
     * assigning a new list would leave the adapter showing the old one.
     */
    private List<SOUserAccount> accounts = new ArrayList<>();
    /**
     * Signed-in account ID from SettingsStore, defaulting to empty; compared with each account's
     * UserID to tell whether the current user is bound and which unbind call to use.
     */
    private String userId = "";
    /**
     * Stays null until a status load succeeds; refreshUi dereferences it unchecked, so it may only
     * run after loadSocketStatus has stored a value, while the bind methods fall back to an empty
     * macId.
     */
    private WifiModuleCommands.SocketStatus socketStatus;
    /**
     * Counts silent re-bind attempts after error 101 in authorizeDevice; a non-retry call resets
     * it to 0.
     */
    int retryCount = 0;

    /**
     * Needs deviceInfo and userId already set, since it shows the device name and user ID, and it
     * binds the adapter to the shared accounts list.
     */
    private void initViews() {
        rootLayout = findViewById(R.id.root_layout);
        TextView deviceTitleText = (TextView) findViewById(R.id.a_setting_remote_tvDeviceTitle);
        remoteStatusText = (TextView) findViewById(R.id.a_setting_remote_tvRemoteStatus);
        authInfoText = (TextView) findViewById(R.id.a_setting_remote_tvMyAuthInfo);
        appearanceText = (TextView) findViewById(R.id.a_setting_remote_tvAppearance);
        appearanceLayout = (LinearLayout) findViewById(R.id.a_setting_remote_layoutAppearance);
        TextView userIdText = (TextView) findViewById(R.id.a_setting_remote_tvUserId);
        remoteCheckBox = (CheckBox) findViewById(R.id.a_setting_remote_chkOpenRemote);
        authorButton = (Button) findViewById(R.id.a_setting_remote_btnAuthor);
        ListView listView = (ListView) findViewById(R.id.a_setting_remote_listView);

        deviceTitleText.setText(DeviceUtil.getDeviceName(deviceInfo, activityContext));
        userIdText.setText(userId);
        accountAdapter = new UserAccountAdapter(ActivitySettingRemote.this, accounts);
        listView.setAdapter(accountAdapter);

        remoteCheckBox.setOnClickListener(this);
        authorButton.setOnClickListener(this);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes accounts directly because that list backs the adapter.
                final SOUserAccount account = accounts.get(position);
                showAccountMenu(account);
            }
        });
    }

    /**
     * Shows a loading indicator that onPostExecute dismisses, then runs the module query off the
     * UI thread with the device IP as the only parameter.
     */
    private void loadSocketStatus() {
        showLoading(getString(R.string.txt_Loading));

        new AsyncTask<String, String, Result<WifiModuleCommands.SocketStatus>>() {
            @Override
            protected Result<WifiModuleCommands.SocketStatus> doInBackground(String... params) {
                String ipAddress = params[0];
                // LPB100 and AK models report socket status against the server endpoint; the other
                // models report TCP status. Special models use the WithMac variant of either call.
                if (deviceInfo.isLpb100Model() || deviceInfo.isAkModel()) {
                    if (deviceInfo.isSpecialModel())
                        return WifiModuleCommands.getSocketStatusWithMac(ipAddress, deviceInfo.getServerEndpoint());
                    return WifiModuleCommands.getSocketStatus(ipAddress, deviceInfo.getServerEndpoint());
                }

                if (deviceInfo.isSpecialModel())
                    return WifiModuleCommands.getTcpStatusWithMac(ipAddress);
                return WifiModuleCommands.getTcpStatus(ipAddress);
            }

            @Override
            protected void onPostExecute(Result<WifiModuleCommands.SocketStatus> r) {
                dismissLoading();

                // An error code of 0 means the module answered; accounts are fetched only when its
                // socket is connected, otherwise the off state is drawn straight away.
                if (r.getErrorCode() == 0) {
                    socketStatus = r.getValue();

                    if (socketStatus.connected) {
                        loadAccounts();
                    } else {
                        refreshUi();
                    }
                } else {
                    // On failure the user can retry, which repeats this whole method, or leave the
                    // screen.
                    showConfirmDialog(getString(R.string.java_Cannot_load_settings), getString(R.string.java_Do_you_want_try_again), new ActivityBase.ConfirmListener() {
                        @Override
                        public void onConfirm(boolean yes) {
                            if (yes) {
                                loadSocketStatus();
                            } else {
                                finish();
                            }
                        }
                    });
                }
            }
        }.execute(ipAddress);
    }

    /**
     * Fetches the accounts bound to the device's unique ID; a null data payload keeps the current
     * list but still refreshes the UI, and any error goes to handleResult.
     */
    private void loadAccounts() {
        showLoading(getString(R.string.txt_Loading));
        FluxApi.getBindedUsers(activityContext, uniqueId, new FluxApi.ResultCallback<List<SOUserAccount>>() {
            @Override
            public void onResult(ApiResponse<List<SOUserAccount>> r) {
                dismissLoading();

                if (r.getErrorCode() == 0) {
                    if (r.getData() != null) {
                        accounts.clear();
                        accounts.addAll(r.getData());
                    }
                    refreshUi();
                } else {
                    handleResult(r);
                }
            }
        });
    }

    /**
     * Works in two passes: first the checkbox, labels and button follow socketStatus.connected,
     * then the current user's bound state overrides the button. For example, connected and bound
     * gives a hidden button, connected and unbound shows it, and not connected hides it whatever
     * the accounts say.
     */
    private void refreshUi() {
        remoteCheckBox.setChecked(socketStatus.connected);
        if (socketStatus.connected) {
            appearanceText.setVisibility(View.VISIBLE);
            appearanceLayout.setVisibility(View.VISIBLE);
            authorButton.setVisibility(View.VISIBLE);

            // tcpKeepAlive only picks between the online and offline wording for a connected
            // module.
            if (socketStatus.tcpKeepAlive) {
                remoteStatusText.setText(getString(R.string.ETAcctCell_HasBound_Online));
            } else {
                remoteStatusText.setText(getString(R.string.ETAcctCell_HasBound_Offline));
            }
        } else {
            appearanceText.setVisibility(View.INVISIBLE);
            appearanceLayout.setVisibility(View.INVISIBLE);
            authorButton.setVisibility(View.GONE);
            remoteStatusText.setText(getString(R.string.remote_remotestatus_off));
        }
        SOUserAccount myAccount = findAccount(userId);
        if (myAccount != null) {
            authInfoText.setText(getString(R.string.ETUserRemete_HasBound));
            authorButton.setVisibility(View.GONE);
        } else {
            authInfoText.setText(getString(R.string.ETUserRemete_UnBound));
            if (socketStatus.connected)
                authorButton.setVisibility(View.VISIBLE);
        }
        // Needed because accounts was changed in place, which the adapter cannot detect by itself.
        accountAdapter.notifyDataSetChanged();
    }

    /**
     * Single bind attempt triggered by the authorize button, built the same way as authorizeDevice
     * but with no retry on error 101.
     */
    private void bindRemoteModule() {
        SOModuleItem moduleItem = new SOModuleItem();
        moduleItem.DeviceType = deviceInfo.getDeviceType();
        moduleItem.LedVersionNum = deviceInfo.getVersion();
        moduleItem.ModuleID = deviceInfo.getModel();
        moduleItem.MacAddress = deviceInfo.getUniqueId();
        moduleItem.DeviceName = deviceInfo.getDeviceName();

        TimeZone tz = TimeZone.getDefault();
        moduleItem.TimeZoneID = tz.getID();
        // TimeZone returns milliseconds and the request carries seconds, so a raw offset of
        // 3,600,000 ms becomes 3600; getDSTSavings gives 0 for a zone without daylight saving.
        moduleItem.DSToffset = tz.getDSTSavings() / 1000;
        moduleItem.RawOffset = tz.getRawOffset() / 1000;

        showLoading(getString(R.string.txt_Loading));
        // Sent empty when no status has been loaded yet.
        String macId = "";
        if (socketStatus != null) {
            macId = socketStatus.macId;
        }
        FluxApi.bindModule(activityContext, moduleItem, macId, new FluxApi.ResultCallback<Boolean>() {
            @Override
            public void onResult(ApiResponse<Boolean> r) {
                dismissLoading();

                if (r.getErrorCode() == 0) {
                    // Reloading the accounts refreshes both the list and the authorize button; the
                    // shared ConnectionManager is also told to refresh its devices.
                    loadAccounts();
                    ConnectionManager.getInstance().refreshDevices();
                } else {
                    handleResult(r);
                }
            }
        });
    }

    /**
     * Removing your own account uses unbindMe, any other account uses unbindUser; both reload the
     * accounts on success, and each callback dismisses the single loading indicator shown here.
     */
    private void unbindAccount(final String accountId, String uniqueId) {
        showLoading(getString(R.string.txt_Loading));

        if (accountId.equals(userId)) {
            FluxApi.unbindMe(activityContext, uniqueId, new FluxApi.ResultCallback<Boolean>() {
                @Override
                public void onResult(ApiResponse<Boolean> r) {
                    dismissLoading();
                    if (r.getErrorCode() == 0) {
                        loadAccounts();
                    } else {
                        handleResult(r);
                    }
                }
            });
        } else {
            FluxApi.unbindUser(activityContext, uniqueId, accountId, new FluxApi.ResultCallback<Boolean>() {
                @Override
                public void onResult(ApiResponse<Boolean> r) {
                    dismissLoading();
                    if (r.getErrorCode() == 0) {
                        loadAccounts();
                    } else {
                        handleResult(r);
                    }
                }
            });
        }
    }

    /**
     * Linear search returning the first account whose UserID equals the argument, or null; each
     * account's UserID must be non-null since equals is called on it.
     */
    private SOUserAccount findAccount(String userId) {
        for (SOUserAccount account : accounts) {
            if (account.UserID.equals(userId)) {
                return account;
            }
        }

        return null;
    }

    /**
     * First step of switching off: the current user is unbound on the server, and only on success
     * does disableRemote change the module itself.
     */
    private void closeRemote(String uniqueId) {
        showLoading(getString(R.string.txt_Loading));
        FluxApi.unbindMe(activityContext, uniqueId, new FluxApi.ResultCallback<Boolean>() {
            @Override
            public void onResult(ApiResponse<Boolean> r) {
                dismissLoading();

                if (r.getErrorCode() == 0) {
                    disableRemote();
                } else {
                    handleResult(r);
                }
            }
        });
    }

    /**
     * LPB100 and AK models clear their socket, others disable the TCP client; success needs error
     * code 0 and a true value, otherwise a toast asks the user to try again.
     */
    private void disableRemote() {
        showLoading(getString(R.string.txt_Loading));
        new AsyncTask<String, Object, Result<Boolean>>() {
            @Override
            protected Result<Boolean> doInBackground(String... params) {
                String ipAddress = params[0];

                if (deviceInfo.isLpb100Model() || deviceInfo.isAkModel()) {
                    return WifiModuleCommands.clearSocket(ipAddress);
                } else {
                    return WifiModuleCommands.disableTcp(ipAddress);
                }
            }

            @Override
            protected void onPostExecute(Result<Boolean> r) {
                dismissLoading();
                if (r.getErrorCode() == 0 && r.getValue()) {
                    waitForResetAndClose();
                } else {
                    Toast.makeText(activityContext, R.string.java_not_save_try_again, Toast.LENGTH_SHORT).show();
                }
            }
        }.execute(ipAddress);
    }

    /**
     * Shows a non-cancelable 0 to 100 progress bar during a 20,000 ms countdown and closes the
     * screen when it ends. Progress arrives as a fraction, so 0.375 becomes Math.round(37.5) = 38.
     */
    private void waitForResetAndClose() {
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMessage(getString(R.string.remote_waitingforreset_msg_colseRemote));
        dialog.setIndeterminate(false);
        dialog.setMax(100);
        dialog.setCancelable(false);
        dialog.show();

        CountdownTimer timer = new CountdownTimer();
        timer.setListener(new CountdownTimer.ProgressListener() {
            @Override
            public void onFinished(CountdownTimer sender) {
                dialog.dismiss();
                finish();
            }

            @Override
            public void onProgress(CountdownTimer sender, double progress) {
                dialog.setProgress((int) Math.round(progress * 100));
            }
        });
        timer.start(20000);
    }

    /**
     * Writes the server endpoint into the module, using setSocket for LPB100 and AK models and
     * enableTcpClient otherwise; only a successful write moves on to the reset wait.
     */
    private void enableRemote() {
        showLoading(getString(R.string.txt_Loading));
        new AsyncTask<String, Object, Result<Boolean>>() {
            @Override
            protected Result<Boolean> doInBackground(String... params) {
                String ipAddress = params[0];
                if (deviceInfo.isLpb100Model() || deviceInfo.isAkModel()) {
                    return WifiModuleCommands.setSocket(ipAddress, deviceInfo.getServerEndpoint());
                } else {
                    return WifiModuleCommands.enableTcpClient(ipAddress, deviceInfo.getServerEndpoint());
                }
            }

            @Override
            protected void onPostExecute(Result<Boolean> r) {
                dismissLoading();

                if (r.getErrorCode() == 0 && r.getValue()) {
                    waitForResetAndAuthorize();
                } else {
                    Toast.makeText(activityContext, R.string.java_not_save_try_again, Toast.LENGTH_SHORT).show();
                }
                super.onPostExecute(r);
            }
        }.execute(ipAddress);
    }

    /**
     * Same 20-second wait as on closing, but binding only starts if the activity is not already
     * finishing, so leaving the screen during the wait stops the flow.
     */
    private void waitForResetAndAuthorize() {
        Logger.logDebug("openRemoteStep2WaitingToReset");
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMessage(getString(R.string.remote_waitingforreset_msg));
        dialog.setIndeterminate(false);
        dialog.setMax(100);
        dialog.setCancelable(false);
        dialog.show();

        CountdownTimer timer = new CountdownTimer();
        timer.setListener(new CountdownTimer.ProgressListener() {
            @Override
            public void onFinished(CountdownTimer sender) {
                if (!isFinishing()) {
                    dialog.dismiss();
                    authorizeDevice(false);
                }
            }

            @Override
            public void onProgress(CountdownTimer sender, double progress) {
                dialog.setProgress((int) Math.round(progress * 100));
            }
        });
        timer.start(20000);
    }

    /**
     * The retry flag separates a fresh attempt, which shows the loading text and resets the
     * counter, from a silent retry, which keeps the indicator open and increments it. Trace: count
     * 0, error 101, retry with 1, error 101, retry with 2, error 101, 2 < 2 fails, so three
     * requests go out before the dialog.
     */
    private void authorizeDevice(boolean retry) {
        if (retry){
            retryCount++;
        }else{
            showLoading(getString(R.string.remote_GettingAuth));
            retryCount = 0;
        }

        SOModuleItem moduleItem = new SOModuleItem();
        moduleItem.DeviceType = deviceInfo.getDeviceType();
        moduleItem.LedVersionNum = deviceInfo.getVersion();
        moduleItem.ModuleID = deviceInfo.getModel();
        moduleItem.MacAddress = deviceInfo.getUniqueId();
        moduleItem.DeviceName = deviceInfo.getDeviceName();

        TimeZone tz = TimeZone.getDefault();
        moduleItem.TimeZoneID = tz.getID();
        moduleItem.DSToffset = tz.getDSTSavings() / 1000;
        moduleItem.RawOffset = tz.getRawOffset() / 1000;

        String macId = "";
        if (socketStatus != null) {
            macId = socketStatus.macId;
        }

        FluxApi.bindModule(activityContext, moduleItem, macId, new FluxApi.ResultCallback<Boolean>() {
            @Override
            public void onResult(ApiResponse<Boolean> r) {

                // On success the module status is reloaded, which in turn loads accounts and
                // redraws the screen.
                if (r.getErrorCode() == 0) {
                    dismissLoading();
                    loadSocketStatus();
                    ConnectionManager.getInstance().refreshDevices();
                } else if (r.getErrorCode() == 101) {
                    // retry silently up to two times before asking the user
                    if (retryCount<2)
                        authorizeDevice(true);
                    else {
                        dismissLoading();
                        // Retry starts a fresh attempt with the counter reset; declining only
                        // closes the dialog and keeps the screen.
                        showCustomConfirmDialog(getString(R.string.remote_CannotAuth), getString(R.string.remote_CannotAuthDetail), getString(R.string.remote_ReTry), getString(R.string.remote_GoBack), new ConfirmListener() {
                            @Override
                            public void onConfirm(boolean yes) {
                                if (yes)
                                    authorizeDevice(false);
                            }
                        });
                    }
                } else {
                    dismissLoading();
                    // Any other error is shown first, then the status is reloaded so the screen
                    // matches the module.
                    handleResultThen(r, new ActionCallback() {
                        @Override
                        public void onAction() {
                            loadSocketStatus();
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The checkbox has already toggled when the click arrives, so checked means the user asked
        // to switch remote access on.
        if (v.getId() == R.id.a_setting_remote_chkOpenRemote) {
            if (remoteCheckBox.isChecked()) {
                enableRemote();
            } else {
                closeRemote(deviceInfo.getUniqueId());
            }
        } else if (v.getId() == R.id.a_setting_remote_btnAuthor) {
            bindRemoteModule();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the toolbar and initViews look up their views.
        setContentView(R.layout.activity_setting_remote);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setTitle(getString(R.string.Setting_RemoteSetting));
        setSupportActionBar(toolbar);

        deviceInfo = (LedDeviceInfo) getIntent().getSerializableExtra("LedDeviceInfo");
        // Every later method reads deviceInfo, so a missing extra closes the screen before views
        // or network calls are set up.
        if (deviceInfo == null) {
            finish();
            return;
        }

        uniqueId = deviceInfo.getUniqueId();
        ipAddress = deviceInfo.getIpAddress();

        // Must be read before initViews, which displays it, and before refreshUi compares it
        // against the accounts.
        userId = SettingsStore.getInstance().getString("AccountUserID", "");
        initViews();
        loadSocketStatus();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's home arrow closes the screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Offers a single remove option; whatever item is chosen, the selected account is unbound from
     * this device, since the index is not checked.
     */
    private void showAccountMenu(final SOUserAccount account) {
        ArrayList<ListValueItem> items = new ArrayList<ListValueItem>();
        items.add(new ListValueItem(1, getString(R.string.ETUserRemete_DeleteBound)));

        ActionSheetPopup actionSheet = new ActionSheetPopup(activityContext) {
            @Override
            public void onItemChosen(int itemIndex, ListValueItem item) {
                unbindAccount(account.UserID, uniqueId);
            }
        };

        actionSheet.setItems(items);
        actionSheet.show(rootLayout);
    }
}
