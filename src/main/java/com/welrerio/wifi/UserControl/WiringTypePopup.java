/*
 * Shows a full-screen dimmed popup with five wiring options and reports the chosen number to the
 * subclass through onWiringTypeConfirmed. The constructor takes the current model, maps 0 to 3,
 * and checks the matching radio button; after that, only selectionListener changes wiringType.
 * Each option has a row view and a radio button, and both go to that one listener. On each tap the
 * listener unchecks the other four buttons itself, so one button stays checked. Confirm closes the
 * window and then reports wiringType, while cancel only closes it.
 */
package com.welrerio.wifi.UserControl;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import com.flux.wifi.R;

/**
 *
 * 功能： 连线方式弹窗
 */
public abstract class WiringTypePopup extends BasePopup {
    Context context3;
    PopupWindow popupWindow;
    /**
     * Holds 1 to 5 once the user taps an option; before that, it holds whatever the constructor
     * derived from model.
     */
    int wiringType;
    private RadioButton wiringOneButton;
    private RadioButton wiringTwoButton;
    private RadioButton wiringThreeButton;
    private RadioButton wiringFourButton;
    private RadioButton wiringFiveButton;

    public WiringTypePopup(Context context, int model) {
        super(context);
        context3 = context;
        inflateLayout(R.layout.pop_wiring_type);
        // A model of 0 selects the third option; any other value is kept unchanged, even one
        // outside 1 to 5.
        if (model == 0) {
            wiringType = 3;
        } else {
            wiringType = model;
        }

        // bindViews reads wiringType to pre-check a button, so wiringType has to be set before
        // this call.
        bindViews();
    }

    View.OnClickListener selectionListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A radio button and its row take matching branches. For example, radioButton3 and
            // itemView3 both uncheck buttons one, two, four and five, check three, and set
            // wiringType to 3.
            if (v.getId() == R.id.pop_wiring_type_radioButton1) {
                setButtonsChecked(false, wiringTwoButton, wiringThreeButton, wiringFourButton, wiringFiveButton);
                setButtonsChecked(true, wiringOneButton);
                wiringType = 1;
            } else if (v.getId() == R.id.pop_wiring_type_radioButton2) {
                setButtonsChecked(false, wiringOneButton, wiringThreeButton, wiringFourButton, wiringFiveButton);
                setButtonsChecked(true, wiringTwoButton);
                wiringType = 2;
            } else if (v.getId() == R.id.pop_wiring_type_radioButton3) {
                setButtonsChecked(false, wiringTwoButton, wiringOneButton, wiringFourButton, wiringFiveButton);
                setButtonsChecked(true, wiringThreeButton);
                wiringType = 3;
            } else if (v.getId() == R.id.pop_wiring_type_radioButton4) {
                setButtonsChecked(false, wiringTwoButton, wiringThreeButton, wiringOneButton, wiringFiveButton);
                setButtonsChecked(true, wiringFourButton);
                wiringType = 4;
            } else if (v.getId() == R.id.pop_wiring_type_radioButton5) {
                setButtonsChecked(false, wiringTwoButton, wiringThreeButton, wiringFourButton, wiringOneButton);
                setButtonsChecked(true, wiringFiveButton);
                wiringType = 5;
            } else if (v.getId() == R.id.pop_wiring_type_itemView1) {
                setButtonsChecked(false, wiringTwoButton, wiringThreeButton, wiringFourButton, wiringFiveButton);
                setButtonsChecked(true, wiringOneButton);
                wiringType = 1;
            } else if (v.getId() == R.id.pop_wiring_type_itemView2) {
                setButtonsChecked(false, wiringOneButton, wiringThreeButton, wiringFourButton, wiringFiveButton);
                setButtonsChecked(true, wiringTwoButton);
                wiringType = 2;
            } else if (v.getId() == R.id.pop_wiring_type_itemView3) {
                setButtonsChecked(false, wiringTwoButton, wiringOneButton, wiringFourButton, wiringFiveButton);
                setButtonsChecked(true, wiringThreeButton);
                wiringType = 3;
            } else if (v.getId() == R.id.pop_wiring_type_itemView4) {
                setButtonsChecked(false, wiringTwoButton, wiringThreeButton, wiringOneButton, wiringFiveButton);
                setButtonsChecked(true, wiringFourButton);
                wiringType = 4;
            } else if (v.getId() == R.id.pop_wiring_type_itemView5) {
                setButtonsChecked(false, wiringTwoButton, wiringThreeButton, wiringFourButton, wiringOneButton);
                setButtonsChecked(true, wiringFiveButton);
                wiringType = 5;
            }
        }
    };

    /**
     * Sets every given button to the same state; the listener calls it twice, once with false for
     * the other four and once with true for the chosen one.
     */
    private void setButtonsChecked(boolean checked, RadioButton ...buttons){
        for(RadioButton button:buttons){
            button.setChecked(checked);
        }
    }

    private void bindViews() {

        View view1 = getView().findViewById(R.id.pop_wiring_type_itemView1);
        View view2 = getView().findViewById(R.id.pop_wiring_type_itemView2);
        View view3 = getView().findViewById(R.id.pop_wiring_type_itemView3);
        View view4 = getView().findViewById(R.id.pop_wiring_type_itemView4);
        View view5 = getView().findViewById(R.id.pop_wiring_type_itemView5);
        wiringOneButton = (RadioButton) getView().findViewById(R.id.pop_wiring_type_radioButton1);
        wiringTwoButton = (RadioButton) getView().findViewById(R.id.pop_wiring_type_radioButton2);
        wiringThreeButton = (RadioButton) getView().findViewById(R.id.pop_wiring_type_radioButton3);
        wiringFourButton = (RadioButton) getView().findViewById(R.id.pop_wiring_type_radioButton4);
        wiringFiveButton = (RadioButton) getView().findViewById(R.id.pop_wiring_type_radioButton5);
        // Only the initial check mark is chosen here; values outside 1 to 5 check the fifth
        // button, but wiringType itself is left as it was.
        switch (wiringType) {
            case 1:
                wiringOneButton.setChecked(true);
                break;
            case 2:
                wiringTwoButton.setChecked(true);
                break;
            case 3:
                wiringThreeButton.setChecked(true);
                break;
            case 4:
                wiringFourButton.setChecked(true);
                break;
            case 5:
                wiringFiveButton.setChecked(true);
                break;
            default:
                wiringFiveButton.setChecked(true);
                break;
        }
        TextView cancel = (TextView) getView().findViewById(R.id.pop_wiring_type__btnCancel);
        TextView affirm = (TextView) getView().findViewById(R.id.pop_wiring_type__btnConfirm);
        // Cancel closes the window without calling back; popupWindow is null until show has run,
        // hence the check.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
            }
        });
        affirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The window closes before the callback, so the subclass receives the type after
                // the popup is gone.
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
                onWiringTypeConfirmed(wiringType);
            }
        });

        // The rows and the radio buttons all get selectionListener, so a tap anywhere on an option
        // selects it.
        view1.setOnClickListener(selectionListener);
        view2.setOnClickListener(selectionListener);
        view3.setOnClickListener(selectionListener);
        view4.setOnClickListener(selectionListener);
        view5.setOnClickListener(selectionListener);
        wiringOneButton.setOnClickListener(selectionListener);
        wiringTwoButton.setOnClickListener(selectionListener);
        wiringThreeButton.setOnClickListener(selectionListener);
        wiringFourButton.setOnClickListener(selectionListener);
        wiringFiveButton.setOnClickListener(selectionListener);
    }

    public abstract void onWiringTypeConfirmed(int type);

    public void show(View root) {
        // A new window is created on every call, full screen with a black background at alpha 200
        // of 255; the popupWindow field then refers only to the newest one.
        popupWindow = new PopupWindow(getView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.argb(200, 0, 0, 0)));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.showAtLocation(root, Gravity.CENTER, 0, 0);
    }

}
