/*
 * Account login screen. It checks the entered email and password, sends the email and a hashed
 * password to the web API, and on success stores the credentials, refreshes devices and returns
 * the email to the caller. Password reset and registration start from the same form. Registration
 * opens with request code 10, and when it ends with RESULT_OK its user_id extra refills the email
 * field. Error code 100 gets its own alert in both the login and reset callbacks, and other
 * failures go to handleResult.
 */
package com.welrerio.wifi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Toast;

import com.flux.wifi.R;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.Common.SettingsStore;
import com.welrerio.wifi.WebService.FluxApi;
import com.welrerio.wifi.WebService.ApiResponse;

public class ActivityUserLogin extends ActivityBase implements View.OnClickListener {
    /**
     * Set in onCreate to the intent that launched this screen and reused as the result intent on
     * success. A new intent is made only if it is null.
     */
    private Intent loginIntent;
    private AutoCompleteTextView emailField;
    private EditText passwordField;

    private void initViews() {
        findViewById(R.id.a_user_login_btnForget).setOnClickListener(this);
        findViewById(R.id.a_user_login_btnLogin).setOnClickListener(this);
        findViewById(R.id.a_user_login_btnRegister).setOnClickListener(this);
        findViewById(R.id.a_user_login_tvNote).setOnClickListener(this);
        emailField = (AutoCompleteTextView) findViewById(R.id.a_user_login_etEmail);
        passwordField = (EditText) findViewById(R.id.a_user_login_etPwd);

        // The hint text has its {%@} placeholder replaced by a fixed name before it is shown.
        String m1 = getString(R.string.user_login_account_tips).replace("{%@}", "Glowline");
        TextInputLayout textInputLayout = (TextInputLayout) findViewById(R.id.a_user_login_TextInputLayout);
        textInputLayout.setHint(m1);

        // A stored account ID is prefilled only if it is non-empty and passes the email format
        // check.
        String userID = SettingsStore.getInstance().getString("AccountUserID", "");
        if (!"".equals(userID) && com.all.util.FormatValidator.isValidEmail(userID)) {
            emailField.setText(userID);
        }
    }

    private void sendPasswordReset() {
        // Reset needs only the email. An invalid address shows a toast and focuses the email field
        // without calling the server.
        final String email = emailField.getText().toString().trim();
        if (!com.all.util.FormatValidator.isValidEmail(email)) {
            Toast.makeText(activityContext, getString(R.string.oginAccount_formatemail), Toast.LENGTH_SHORT).show();
            emailField.setFocusable(true);
            emailField.setFocusableInTouchMode(true);
            emailField.requestFocus();
            return;
        }

        showLoading(getString(R.string.txt_Loading));
        FluxApi.resetPassword(this, email, new FluxApi.ResultCallback<Boolean>() {
            @Override
            public void onResult(final ApiResponse<Boolean> result) {
                dismissLoading();
                // Success requires both error code 0 and a true data value. The alert substitutes
                // the entered address for %@.
                if (result.getErrorCode() == 0 && result.getData()) {
                    String m1 = getString(R.string.oginAccount_sentPW);
                    String m2 = getString(R.string.oginAccount_instructionEmail).replace("%@", email);
                    showAlert(m1, m2);
                } else if (result.getErrorCode() == 100) {
                    String m1 = getString(R.string.oginAccount_sentFailed);
                    String m2 = getString(R.string.oginAccount_existEmail).replace("%@", email);
                    showAlert(m1, m2);
                } else {
                    handleResult(result);
                }
            }
        });
    }

    private void login() {
        final String email = emailField.getText().toString().trim();
        final String pwd = passwordField.getText().toString().trim();
        // Checks run email first, then password, so one tap shows at most one message.
        if (!com.all.util.FormatValidator.isValidEmail(email)) {
            Toast.makeText(activityContext, getString(R.string.oginAccount_formatemail), Toast.LENGTH_SHORT).show();
            emailField.setFocusable(true);
            emailField.setFocusableInTouchMode(true);
            emailField.requestFocus();
            return;
        }
        if (!com.all.util.FormatValidator.isValidPassword(pwd)) {
            passwordField.setFocusable(true);
            passwordField.setFocusableInTouchMode(true);
            passwordField.requestFocus();
            // A password that fails the format check also blanks the stored password before the
            // alert is shown.
            SettingsStore.getInstance().saveString("AccountUserPwd", "");
            showAlert(getString(R.string.oginAccount_problemAu), getString(R.string.oginAccount_censorPWorEmail));
            return;
        }

        showLoading(getString(R.string.txt_Loading));
        // Only this hashed form is sent to the server and, on success, stored. The plain password
        // is never saved.
        final String pwdMD5 = com.all.util.PasswordHasher.hash(pwd);

        FluxApi.login(this, email, pwdMD5, new FluxApi.ResultCallback<Boolean>() {
            @Override
            public void onResult(final ApiResponse<Boolean> result) {
                dismissLoading();
                if (result.getErrorCode() == 0 && result.getData()) {
                    // On success, the email and hash are saved and ConnectionManager refreshes
                    // devices and records a successful remote login. Then user_id is returned with
                    // RESULT_OK and the screen closes.
                    SettingsStore.getInstance().saveString("AccountUserID", email);
                    SettingsStore.getInstance().saveString("AccountUserPwd", pwdMD5);
                    ConnectionManager.getInstance().refreshDevices();
                    ConnectionManager.getInstance().setRemoteLoginStatus(ConnectionManager.RemoteLoginStatus.RemoteLoginStatus_LoginSuccess);
                    if (loginIntent == null)
                        loginIntent = new Intent();
                    loginIntent.putExtra("user_id", email);
                    setResult(Activity.RESULT_OK, loginIntent);
                    finish();
                } else {
                    // Any failed login keeps the email but blanks the stored password.
                    SettingsStore.getInstance().saveString("AccountUserID", email);
                    SettingsStore.getInstance().saveString("AccountUserPwd", "");
                    if (result.getErrorCode() == 100) {
                        String m1 = getString(R.string.oginAccount_problemAu);
                        String m2 = getString(R.string.oginAccount_censorPWorEmail);
                        showAlert(m1, m2);
                    } else {
                        handleResult(result);
                    }
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 10, the registration screen started in onClick, is handled. A null
        // data intent leaves the fields unchanged.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 10: {
                    if (null != data) {
                        String userId = data.getStringExtra("user_id");
                        emailField.setText(userId);
                        passwordField.setFocusable(true);
                        passwordField.setFocusableInTouchMode(true);
                        passwordField.requestFocus();
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.a_user_login_btnLogin: {
                login();
            }
            break;
            case R.id.a_user_login_btnForget: {
                sendPasswordReset();
            }
            break;
            case R.id.a_user_login_btnRegister: {
                Intent intent = new Intent(this, ActivityUserRegister.class);
                startActivityForResult(intent, 10);
            }
            break;
            case R.id.a_user_login_tvNote: {
                showCancelableAlert("", getString(R.string.why_need_login_message), true);
            }
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_login);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // setContentView must run before initViews, because initViews looks up views in this
        // layout.
        loginIntent = getIntent();
        initViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating a menu, so no option items appear. The home button is
        // still handled in onOptionsItemSelected.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            result = true;
        }
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}
