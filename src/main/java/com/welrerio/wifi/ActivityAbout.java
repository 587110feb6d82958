/*
 * Shows the app's version name and build code, and offers two actions: an update check and the
 * privacy policy page. The update check creates an UpdateChecker, shows a loading dialog and then
 * calls check(). Its listener closes the dialog and compares the latest build code it received
 * with the installed one. A newer build leads to a Yes/No prompt that can open the download page
 * in an external browser; otherwise a toast says the app is current. The toolbar's home button
 * closes the screen.
 */
package com.welrerio.wifi;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.all.update.UpdateChecker;
import com.flux.wifi.R;
import com.welrerio.wifi.Common.App;

public class ActivityAbout extends ActivityBase {
    private void initViews(){
        ((TextView)findViewById(R.id.a_about_tvVer)).setText(App.getInstance().appVersionName + " (Build " + App.getInstance().appVersionCode + ")");

        // Visibility is forced to VISIBLE here, so the button appears whatever its layout
        // declares.
        TextView btnCheckUpdate = (TextView) findViewById(R.id.a_about_btnCheckUpdate);
        btnCheckUpdate.setVisibility(View.VISIBLE);
        btnCheckUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkForUpdates();
            }
        });

        findViewById(R.id.a_about_btnPrivacyPolicy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the same "Title" and "Url" extra keys that ActivityBase.openWebPage puts,
                // so ActivityWeb reads both the same way.
                Intent webIntent = new Intent(activityContext, ActivityWeb.class);
                webIntent.putExtra("Title", getString(R.string.privacy_policy));
                webIntent.putExtra("Url", "https://www.vendor-one.example/pages/privacy-policy");
                startActivity(webIntent);
            }
        });
    }

    private void checkForUpdates() {
        UpdateChecker updateChecker = new UpdateChecker(activityContext, new UpdateChecker.UpdateListener() {
            @Override
            public void onLatestVersion(int lastVersion) {
                dismissLoading();
                // Compares integer build codes, not version names. For example, a server value of
                // 12 against a local 11 prompts, while 11 or 10 shows the "already latest" toast.
                if (lastVersion > App.getInstance().appVersionCode){
                    showConfirmDialog("", getString(R.string.has_app_version_new), new ConfirmListener() {
                        @Override
                        public void onConfirm(boolean yes) {
                            // Only a Yes answer leaves the app, through an ACTION_VIEW intent; No
                            // just closes the dialog.
                            if (yes){
                                Uri uri = Uri.parse("http://www.vendor-two.example/Apps/Download/AppDownWifi.aspx");
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(intent);
                            }
                        }
                    });
                }else {
                    //当前已是最新版本
                    showToastRes(R.string.current_app_version_new);
                }
            }

            @Override
            public void onError(int ret, String msg) {
                // Every checker error becomes the same network-error toast; ret and msg are not
                // shown.
                dismissLoading();
                showToastRes(R.string.share_network_error);
            }
        });
        // The loading dialog is shown before check(), so the dismissLoading in either listener
        // method has a dialog to close.
        showLoading(getString(R.string.check_updates));
        updateChecker.check();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        initViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any menu, so the toolbar carries only the home button
        // handled below.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home/up button ends this activity instead of navigating to a parent.
        if (item.getItemId() == android.R.id.home){
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
