/*
 * Shows a full-screen popup for editing an access point's SSID suffix and optional password, and
 * hands the result to subclasses through onApply. fillFromInfo can pre-fill it from a WifiInfo2.
 * One click handler serves cancel, confirm and the password checkbox, and the checkbox shows or
 * hides the password field, its hint and its input layout together. Confirm checks the input in
 * order: an empty SSID, or a checked password that fails StringUtil.checkLength(pass, 8), moves
 * focus back to that field and stops. Otherwise the popup closes before onApply runs.
 */
package com.welrerio.wifi.UserControl;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.TextInputLayout;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.all.util.StringUtil;
import com.flux.wifi.R;
import welrerio.wifi.library.discovery.WifiModuleCommands.WifiInfo2;

public abstract class ApWifiInfoPopup extends BasePopup implements View.OnClickListener {
    /**
     * Null until show runs, and replaced on each later call.
     */
    private PopupWindow pWin;
    private EditText txtSSID, password;
    private TextView txtSSIDHead;
    private CheckBox chkPassword;
    private TextView hintText;
    private TextInputLayout textInputLayout;

    /**
     * ssid is only the typed suffix; the fixed prefix shown in txtSSIDHead is not part of it.
     * password is an empty string when hasPassword is false.
     */
    public abstract void onApply(String ssid, boolean hasPassword, String password);

    public ApWifiInfoPopup(Context c) {
        super(c);

        inflateLayout(R.layout.pop_apwifi_info);
        bindListeners();
    }

    private void bindListeners() {
        View cancel = getView().findViewById(R.id.pop_apwifi_info_btnCancel);
        View confirm = getView().findViewById(R.id.pop_apwifi_info_btnConfirm);
        // This instance is the listener, and onClick tells the buttons apart by view id.
        cancel.setOnClickListener(ApWifiInfoPopup.this);
        confirm.setOnClickListener(ApWifiInfoPopup.this);

        textInputLayout = (TextInputLayout)getView().findViewById(R.id.pop_apwifi_info_textInputLayout);
        chkPassword = (CheckBox)getView().findViewById(R.id.pop_apwifi_info_chkRequestPWD);
        hintText = (TextView)getView().findViewById(R.id.pop_apwifi_info_textView2);
        txtSSIDHead = (TextView)getView().findViewById(R.id.pop_apwifi_info_txtPrefix);
        password = (EditText)getView().findViewById(R.id.pop_apwifi_info_txtPassword);
        txtSSID = (EditText)getView().findViewById(R.id.pop_apwifi_info_txtSSID);
        chkPassword.setOnClickListener(this);
        // fillFromInfo strips this same literal prefix, so the two must stay in step.
        txtSSIDHead.setText("FluxNet");
    }

    private void onConfirm() {
        // Both values are trimmed, so an SSID of only spaces counts as empty.
        String ssid = txtSSID.getText().toString().trim();
        String pass = password.getText().toString().trim();

        if (ssid.equals("")) {
            // The field is made focusable first because requestFocus returns false on a view that
            // cannot take focus.
            txtSSID.setFocusable(true);
            txtSSID.setFocusableInTouchMode(true);
            txtSSID.requestFocus();
            return;
        } else if (chkPassword.isChecked()) {
            // Only reached when the checkbox is ticked. Input that fails the length check keeps
            // the popup open with the password field focused.
            if (!StringUtil.checkLength(pass, 8)) {
                password.setFocusable(true);
                password.setFocusableInTouchMode(true);
                password.requestFocus();
                return;
            }

            // The popup closes before the callback runs.
            dismiss();
            onApply(ssid, true, pass);
            return;
        }

        dismiss();
        // With the checkbox unticked, any typed password is dropped and an empty string is passed.
        onApply(ssid, false, "");
    }

    public void show(View view) {
        // A width and height of -1 (MATCH_PARENT) make the popup fill the window.
        pWin = new PopupWindow(getView(), -1, -1, true);
        pWin.setBackgroundDrawable(new ColorDrawable(Color.argb(200, 0, 0, 0)));
        pWin.setOutsideTouchable(true);
        pWin.setFocusable(true);
        pWin.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        pWin.showAtLocation(view, Gravity.CENTER, 0 ,0);
    }

    public void fillFromInfo(WifiInfo2 info) {
        // The SSID field shows only the part after the fixed prefix
        String s = info.apMode.substring("FluxNet".length());
        // For an apMode made of the prefix followed by "123", the field shows "123".
        txtSSID.setText(s);
        // OPEN is matched case-insensitively. Every other auth mode counts as protected, and the
        // stored password is filled in.
        if (info.apAuthMode.equalsIgnoreCase("OPEN")) {
            chkPassword.setChecked(false);

            // INVISIBLE rather than GONE, so the layout keeps its space and does not jump when
            // toggled.
            password.setVisibility(View.INVISIBLE);
            hintText.setVisibility(View.INVISIBLE);
            textInputLayout.setVisibility(View.INVISIBLE);
        } else {
            chkPassword.setChecked(true);

            password.setVisibility(View.VISIBLE);
            hintText.setVisibility(View.VISIBLE);
            textInputLayout.setVisibility(View.VISIBLE);
            password.setText(info.apPassword);
        }
    }

    public void dismiss() {
        if (pWin != null) pWin.dismiss();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.pop_apwifi_info_btnCancel:
                dismiss();
                break;
            case R.id.pop_apwifi_info_btnConfirm:
                onConfirm();
                break;
            case R.id.pop_apwifi_info_chkRequestPWD:
                // By the time this click listener runs, the CheckBox has already toggled, so
                // isChecked gives the new state.
                if (chkPassword.isChecked()) {
                    password.setVisibility(View.VISIBLE);
                    hintText.setVisibility(View.VISIBLE);
                    textInputLayout.setVisibility(View.VISIBLE);
                } else {
                    password.setVisibility(View.INVISIBLE);
                    textInputLayout.setVisibility(View.INVISIBLE);
                    hintText.setVisibility(View.INVISIBLE);
                }
                break;
        }
    }
}
