/*
 * Registration screen. It checks the email, the password and its confirmation, then sends the
 * email and a hashed password to the web API. On success it shows a dialog, and once that is
 * confirmed it returns the email as user_id with RESULT_OK. The login screen starts it with
 * request code 10 and uses that extra to fill its email field. Error code 100 gets its own failure
 * alert, and other errors go to handleResult.
 */
package com.welrerio.wifi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.flux.wifi.R;
import com.welrerio.wifi.WebService.FluxApi;
import com.welrerio.wifi.WebService.ApiResponse;

public class ActivityUserRegister extends ActivityBase implements View.OnClickListener {
    private EditText emailField;
    private EditText passwordField;
    private EditText confirmPasswordField;

    private void initViews() {
        findViewById(R.id.a_user_register_btnCommit).setOnClickListener(this);
        emailField = (EditText) findViewById(R.id.a_user_register_etEmail);
        passwordField = (EditText) findViewById(R.id.a_user_register_etPwd1);
        confirmPasswordField = (EditText) findViewById(R.id.a_user_register_etPwd2);

        // The disclaimer view is set to GONE at start. If tapped, its listener shows a fixed
        // disclaimer text in an alert.
        TextView tvDisclaimer = (TextView) findViewById(R.id.a_user_register_tvDisclaimer);
        tvDisclaimer.setVisibility(View.GONE);
        tvDisclaimer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                showAlert(getString(R.string.str_Disclaimer), "This service is provided by Brightnest. By creating and using an account with Brightnest, you agree with Brightnest's terms and conditions. Northbeam Co. cannot be held responsible for any illicit use of the information stored on Brightnest's servers.");
            }
        });
    }

    private void submitRegistration() {
        final String email = emailField.getText().toString().trim();
        final String pwd = passwordField.getText().toString().trim();
        final String pwd2 = confirmPasswordField.getText().toString().trim();

        // Validation stops at the first failure, in this order: email format, password format,
        // then a match with the confirmation. Each failure shows a toast and focuses the field
        // that failed.
        if (!com.all.util.FormatValidator.isValidEmail(email)) {
            Toast.makeText(activityContext, getString(R.string.oginAccount_formatemail), Toast.LENGTH_SHORT).show();
            emailField.setFocusable(true);
            emailField.setFocusableInTouchMode(true);
            emailField.requestFocus();
            return;
        }

        if (!com.all.util.FormatValidator.isValidPassword(pwd)) {
            Toast.makeText(activityContext, getString(R.string.egisterAccount_PasswordCheck2), Toast.LENGTH_SHORT).show();
            passwordField.setFocusable(true);
            passwordField.setFocusableInTouchMode(true);
            passwordField.requestFocus();
            return;
        }

        // Both entries were trimmed before this comparison, so " abc" and "abc " count as
        // matching.
        if (!pwd.equals(pwd2)) {
            Toast.makeText(activityContext, getString(R.string.egisterAccount_pwnotMatch), Toast.LENGTH_SHORT).show();
            confirmPasswordField.setFocusable(true);
            confirmPasswordField.setFocusableInTouchMode(true);
            confirmPasswordField.requestFocus();
            return;
        }

        showLoading(getString(R.string.txt_Loading));
        // The hash is computed only after every check passes, and only the hash is sent.
        final String pwdMD5 = com.all.util.PasswordHasher.hash(pwd);
        FluxApi.registerUser(this, email, pwdMD5, new FluxApi.ResultCallback<Boolean>() {
            @Override
            public void onResult(final ApiResponse<Boolean> result) {
                dismissLoading();
                if (result.getErrorCode() == 0 && result.getData()) {
                    String m1 = getString(R.string.egisterAccount_AccountSuccess);
                    String m2 = getString(R.string.egisterAccount_pleaseUseloginandAccount).replace("%@", email);
                    // The result is set and the screen closed only when the user confirms the
                    // dialog, not as soon as the server replies.
                    showOkDialog(m1, m2, new ActivityBase.ConfirmListener() {
                        @Override
                        public void onConfirm(boolean result) {
                            Intent intent = new Intent();
                            intent.putExtra("user_id", email);
                            setResult(Activity.RESULT_OK, intent);
                            finish();
                        }
                    });
                } else if (result.getErrorCode() == 100) {
                    String m1 = getString(R.string.egisterAccount_AccountFailed);
                    String m2 = getString(R.string.egisterAccount_emailAlredy);
                    showAlert(m1, m2);
                } else {
                    handleResult(result);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Only the commit button is registered with this listener, so any other id does nothing.
        switch (id) {
            case R.id.a_user_register_btnCommit: {
                submitRegistration();
            }
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_register);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        initViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        int id = item.getItemId();
        // Home closes the screen without setting a result, so the login screen gets no user_id.
        // Any other item goes to the base class.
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
