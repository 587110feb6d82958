/*
 * Shows a full-screen settings popup with three inputs: a number typed into a text field, a colour
 * order picked from a wheel of six channel orderings, and an IC type picked from a wheel filled by
 * SymphonyManager.getICTypes. The constructor inflates the layout, builds both wheels and selects
 * the entries whose values match the given ones; where nothing matches, it leaves that wheel's
 * selection untouched. show creates the PopupWindow. Confirm parses the number, closes the popup
 * and passes the three choices to the subclass through onSettingsConfirmed.
 */
package com.welrerio.wifi.UserControl;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.qqtheme.framework.entity.WheelItem;
import cn.qqtheme.framework.widget.WheelView;

import com.flux.wifi.R;
import com.welrerio.wifi.Data.SymphonyManager;
import com.welrerio.wifi.Model.SymphonyICTypeItem;

import java.util.ArrayList;
import java.util.List;

public abstract class ucPopupSymphonySetting extends BasePopup {
    Context context;

    EditText lightNumberInput;

    WheelView rgbSortWheel;

    WheelView icTypeWheel;

    PopupWindow popup;

    ArrayList<ListItemValue> rgbSortItems;

    ArrayList<SymphonyICTypeItem> icTypeItems;

    /**
     * Wheel entry that pairs a stored integer with the label the wheel displays through getName.
     */
    public static class ListItemValue implements WheelItem {
        private int value;

        private String name;

        public ListItemValue(int value, String name) {
            this.value = value;
            this.name = name;
        }

        public int getValue() {
            return value;
        }

        public String getName() {
            return this.name;
        }

        /**
         * Linear search that returns the first entry with the value, or null when none matches;
         * for example, value 2 in rgbSortItems gives the GRB entry.
         */
        public static ListItemValue findByValue(int value, List<ListItemValue> list) {
            for (ListItemValue v : list) {
                if (v.getValue() == value)
                    return v;
            }
            return null;
        }
    }

    public ucPopupSymphonySetting(Context context, int lightNumber, int icTypeValue, int rgbSort) {
        super(context);
        this.context = context;
        inflateLayout(R.layout.pop_symphony_settings);
        // bindViews fills rgbSortItems and icTypeItems, so it must run before the lookups below
        // use them.
        bindViews();

        lightNumberInput.setText(String.valueOf(lightNumber));
        ListItemValue li = ListItemValue.findByValue(rgbSort, rgbSortItems);
        // indexOf finds the entry because findByValue returned an element of this same list.
        if (li != null)
            rgbSortWheel.setSelectedIndex(rgbSortItems.indexOf(li));
        SymphonyICTypeItem ii = SymphonyICTypeItem.findByValue(icTypeValue, icTypeItems);
        if(ii != null)
        icTypeWheel.setSelectedIndex(icTypeItems.indexOf(ii));
    }

    private void bindViews() {
        TextView cancelButton = (TextView) getView().findViewById(R.id.pop_wiring_type__btnCancel);
        TextView confirmButton = (TextView) getView().findViewById(R.id.pop_wiring_type__btnConfirm);
        lightNumberInput = (EditText) getView().findViewById(R.id.pop_symphony_settings_txtLightNumber);
        rgbSortWheel = (WheelView) getView().findViewById(R.id.pop_symphony_settings_wheelRGBSort);
        icTypeWheel = (WheelView) getView().findViewById(R.id.pop_symphony_settings_wheelICType);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popup != null)
                    popup.dismiss();
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup closes after the input is parsed. Integer.valueOf accepts only
                // decimal integer text, and anything else leaves the popup open.
                int lightNuimber;
                try {
                    lightNuimber = Integer.valueOf(lightNumberInput.getText().toString());
                } catch (NumberFormatException e) {
                    return;
                }
                if (popup != null)
                    popup.dismiss();
                // Wheel indexes map straight back to the lists passed to setItems, so the third
                // row of the sort wheel yields rgbSort 2.
                int rgbSort = rgbSortItems.get(rgbSortWheel.getSelectedIndex()).getValue();
                int icType = icTypeItems.get(icTypeWheel.getSelectedIndex()).value;
                // The IC type is handed on as the item looked up by its value in icTypeItems, not
                // as the bare number.
                SymphonyICTypeItem item = SymphonyICTypeItem.findByValue(icType, icTypeItems);
                onSettingsConfirmed(lightNuimber, item, rgbSort);
            }
        });

        // Unselected rows use ContentTextColor2, while the selected row and the divider use
        // ContentTextColor1.
        int normalColor = context.getResources().getColor(R.color.ContentTextColor2);
        int focusColor = context.getResources().getColor(R.color.ContentTextColor1);

        WheelView.DividerConfig dividerConfig = new WheelView.DividerConfig();
        dividerConfig.setColor(focusColor);

        // RGB Sort Wheel
        rgbSortWheel.setDividerConfig(dividerConfig);
        rgbSortWheel.setTextColor(normalColor, focusColor);

        icTypeWheel.setDividerConfig(dividerConfig);
        icTypeWheel.setTextColor(normalColor, focusColor);

        rgbSortItems = new ArrayList<ListItemValue>();
        rgbSortItems.add(new ListItemValue(0, "RGB"));
        rgbSortItems.add(new ListItemValue(1, "RBG"));
        rgbSortItems.add(new ListItemValue(2, "GRB"));
        rgbSortItems.add(new ListItemValue(3, "GBR"));
        rgbSortItems.add(new ListItemValue(4, "BRG"));
        rgbSortItems.add(new ListItemValue(5, "BGR"));
        rgbSortWheel.setItems(rgbSortItems);
        // Both wheels get the same offset, text size and non-cycling scroll, so they look and
        // behave alike.
        rgbSortWheel.setOffset(4);
        rgbSortWheel.setTextSize(16);
        rgbSortWheel.setCycleDisable(true);

        icTypeItems = SymphonyManager.getICTypes();
        icTypeWheel.setItems(icTypeItems);
        icTypeWheel.setOffset(4);
        icTypeWheel.setTextSize(16);
        icTypeWheel.setCycleDisable(true);
    }

    public abstract void onSettingsConfirmed(int pixelAmount, SymphonyICTypeItem wiringType, int rgbSort);

    /**
     * Fills the parent (-1 is MATCH_PARENT) and is centred (17 is Gravity.CENTER). 16 is
     * SOFT_INPUT_ADJUST_RESIZE, so the keyboard opened for the number field resizes the popup
     * instead of covering it.
     */
    public void show(View parent) {
        this.popup = new PopupWindow(getView(), -1, -1, true);
        this.popup.setBackgroundDrawable(new ColorDrawable(Color.argb(200, 0, 0, 0)));
        this.popup.setOutsideTouchable(true);
        this.popup.setFocusable(true);
        this.popup.setSoftInputMode(16);
        this.popup.showAtLocation(parent, 17, 0, 0);
    }
}
