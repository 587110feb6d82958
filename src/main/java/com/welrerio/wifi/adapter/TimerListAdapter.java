/*
 * Binds a list of timer entries to rows of the list_item_timer_list layout, each showing the time,
 * a date or weekday summary, a description of the timer's action and an enable switch. getView
 * fills each row through setDateText and setActionText. setActionText picks the on/off, color,
 * sunrise/sunset or preset describer, and setModeText then chooses a text helper from the device
 * type and color mode passed to the constructor. All helpers write into the same three views
 * (tvMode, viewRGB, tvCCT), setting their text and visibility for the case at hand. Flipping a
 * row's switch writes the new state into that item and reports it to the listener set through
 * setListener.
 */
package com.welrerio.wifi.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.all.util.ColorUtils;
import com.all.util.TimeFormatter;
import com.all.view.SwitchButton;
import com.flux.wifi.R;
import com.welrerio.wifi.COMM.Model.LedDeviceInfo;
import com.welrerio.wifi.Common.DeviceUtil;
import com.welrerio.wifi.Common.SettingsStore;
import com.welrerio.wifi.Data.ModeUtils;
import com.welrerio.wifi.Data.SymphonyManager;
import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.Model.TimerDetailItem;
import com.welrerio.wifi.view.BorderTextView;

import java.text.DecimalFormat;
import java.util.List;

public class TimerListAdapter extends BaseAdapter {

    private Context context;
    private final LayoutInflater inflater;
    /**
     * Held by reference, not copied; getCount, getItem and getView read it on every call.
     */
    private List<TimerDetailItem> items;
    private OnItemChangedListener listener;
    /**
     * Device code that selects branches in setActionText, setModeText and setValueText (209, 33,
     * 82, 51, 37, 4 and 161 are handled specially).
     */
    private int deviceType = 0x00;
    /**
     * Read only for device type 37 in setModeText; the default 5 matches none of the cases 1 to 4,
     * so it takes the RGB-or-CCT fallback there.
     */
    private int colorMode = 5;

    public TimerListAdapter(Context context, List<TimerDetailItem> list, int deviceType, int colorMode){
        this.context = context;
        this.items = list;
        this.deviceType = deviceType;
        this.colorMode = colorMode;

        // Looked up once here so getView can inflate rows without fetching the service each time.
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Wraps text in a font tag for weekdays that are not selected: color a0a0a0 when the stored
     * AppTheme setting is 3, otherwise 202020; an unset setting counts as 1.
     */
    private String toThemedHtml(String text) {
        int theme = SettingsStore.getInstance().getInt("AppTheme", 1);
        return theme == 3 ?
                "<font color=\"#a0a0a0\">" + text + "</font>" :
                "<font color=\"#202020\">" + text + "</font>";
    }

    /**
     * brightness is a 0..1 fraction that fills the {WW} placeholder as a percentage, e.g. 128/255
     * from setModeText gives 0.502, shown as 50%.
     */
    private void setWarmWhiteText(float brightness, TextView tvMode, View viewRGB, TextView tvCCT) {
        tvMode.setVisibility(View.GONE);
        viewRGB.setVisibility(View.GONE);

        tvCCT.setText(context.getString(R.string.TIMER_modeRunModeWW).replace("{WW}", String.valueOf(Math.round(brightness * 100)) + "%"));
    }

    /**
     * The RGB percentage is getBrightness times 100, truncated by the int cast, while white is
     * rounded, e.g. white 128 gives 128/255*100 = 50.2, shown as 50%.
     */
    private void setRgbWithWhiteText(int red, int green, int blue, int white, TextView tvMode, View viewRGB, TextView tvCCT) {
        tvMode.setText("RGB:");
        tvMode.setVisibility(View.VISIBLE);
        viewRGB.setVisibility(View.VISIBLE);

        int rgb = ColorUtils.toColor(red, green, blue);

        int brightness = (int) (ColorUtils.getBrightness(red, green, blue) * 100);

        viewRGB.setBackgroundColor(rgb);
        tvCCT.setText(brightness + "%, W: " + Math.round(white / 255f * 100)+"%");

    }

    /**
     * Same as setRgbWithWhiteText without the white part: the swatch gets the color and tvCCT
     * shows only the truncated brightness percentage.
     */
    private void setRgbText(int red, int green, int blue, TextView tvMode, View viewRGB, TextView tvCCT) {
        tvMode.setText("RGB:");
        tvMode.setVisibility(View.VISIBLE);
        viewRGB.setVisibility(View.VISIBLE);

        int rgb = ColorUtils.toColor(red, green, blue);

        int brightness = (int) (ColorUtils.getBrightness(red, green, blue) * 100);

        viewRGB.setBackgroundColor(rgb);
        tvCCT.setText(brightness + "%");

    }

    /**
     * The swatch is made INVISIBLE, so it keeps its space, and the whole text goes into tvMode,
     * e.g. warm 255 and cold 64 become 100% and 25% (64/255*100 = 25.1).
     */
    private void setCctText(int warmWhite, int coldWhite, TextView tvMode, View viewRGB, TextView tvCCT) {
        viewRGB.setVisibility(View.INVISIBLE);
        tvCCT.setText("");

        tvMode.setText(context.getString(R.string.TIMER_modeRunMode_CCT).replace("{WW}", String.valueOf(Math.round(warmWhite / 255f * 100)) + "%").replace("{CW}", String.valueOf(Math.round(coldWhite / 255f * 100)) + "%"));
    }

    /**
     * brightness is a raw 0..255 level, e.g. 200 gives 200*100/255 = 78.4, shown as 78%.
     */
    private void setBrightnessText(int brightness, TextView tvMode, View viewRGB, TextView tvCCT) {
        tvMode.setVisibility(View.GONE);
        viewRGB.setVisibility(View.GONE);

        tvCCT.setText(context.getString(R.string.TIMER_Edit_Action_brightness) + ":" + String.valueOf(Math.round(brightness * 100 / 255f)) + "%");
    }

    /**
     * No weekday selected means a one-time timer, shown as a date with year added to 2000 and the
     * DecimalFormat padding month and day to two digits; all seven selected shows the every-day
     * label; any other mix lists each weekday label.
     */
    private void setDateText(TextView tvDate, TimerDetailItem item, DecimalFormat format) {
        boolean[] dateArr = item.getWeekdays();
        if (TimerDetailItem.noneTrue(dateArr)) {
            tvDate.setText(format.format(2000 + item.year) + "-" + format.format(item.month) + "-" + format.format(item.day));
        } else if (TimerDetailItem.allTrue(dateArr)) {
            tvDate.setText(context.getString(R.string.TIMER_Every_Day));
        } else {
            String t = "";
            // Index 0 is Sunday through index 6 Saturday; selected days are added as plain text
            // and the others wrapped in the themed font color, so all seven labels appear.
            for (int i = 0; i < dateArr.length; i++) {
                boolean enabled = dateArr[i];
                String d = "";

                if (i == 0) {
                    d += context.getString(R.string.TIMER_Su) + " ";
                } else if (i == 1) {
                    d += context.getString(R.string.TIMER_Mo) + " ";
                } else if (i == 2) {
                    d += context.getString(R.string.TIMER_Tu) + " ";
                } else if (i == 3) {
                    d += context.getString(R.string.TIMER_We) + " ";
                } else if (i == 4) {
                    d += context.getString(R.string.TIMER_Th) + " ";
                } else if (i == 5) {
                    d += context.getString(R.string.TIMER_Fr) + " ";
                } else if (i == 6) {
                    d += context.getString(R.string.TIMER_Sa) + " ";
                }

                if (enabled) {
                    t += d;
                } else {
                    t += toThemedHtml(d);
                }
            }

            // Html.fromHtml parses the font tags; the labels are placed into the markup without
            // escaping.
            tvDate.setText(Html.fromHtml(t));
        }
    }

    /**
     * Device 209 uses value 0 = off and 1 = on, and param1 == 1 marks the alarm variant of each
     * label. For other devices the power-off check runs first, so an off timer shows Off whatever
     * its mode. After that, mode 0 means plain on, 0x61/0x41 carry color values, 0xa1/0xa2 are
     * sunrise/sunset, and any other code is a named preset.
     */
    private void setActionText(TimerDetailItem item, TextView tvMode, View viewRGB, TextView tvCCT) {
        // Reset to visible first because setSunText and setValueText hide tvCCT and rows are
        // reused between items.
        tvMode.setVisibility(View.VISIBLE);
        tvCCT.setVisibility(View.VISIBLE);
        if (deviceType == 209) {
            // For device 209 no color is shown; only tvMode carries the label.
            viewRGB.setVisibility(View.INVISIBLE);
            tvCCT.setText("");

            if(item.value == 0x00) {
                if(item.param1 == 0x01){
                    tvMode.setText(context.getString(R.string.TIMER_Edit_Action_Off_Alarm));
                }else{
                    tvMode.setText(context.getString(R.string.TIMER_Edit_Action_Off));
                }
            }else if(item.value == 0x01) {
                if(item.param1 == 0x01){
                    tvMode.setText(context.getString(R.string.TIMER_Edit_Action_On_Alarm));
                }else{
                    tvMode.setText(context.getString(R.string.TIMER_Edit_Action_On));
                }
            }else{
                if(item.param1 == 0x01){
                    tvMode.setText(context.getString(R.string.TIMER_Edit_Action_Alarm));
                }else{
                    tvMode.setText(context.getString(R.string.srt_none));
                }

            }

        } else if (!item.active) {
            tvMode.setText(context.getString(R.string.TIMER_Edit_Action_Off));
            viewRGB.setVisibility(View.INVISIBLE);
            tvCCT.setText("");

        } else if (item.value == 0x00) {
            tvMode.setText(context.getString(R.string.TIMER_Edit_Action_On));
            viewRGB.setVisibility(View.INVISIBLE);
            tvCCT.setText("");

        } else if (item.value == (byte) 0x61 || item.value == 0x41 || item.value == (byte) 0x61 || item.value == 0x41) {
            setModeText(item, tvMode, viewRGB, tvCCT);
        } else if (item.value == (byte) 0xa2 || item.value == (byte) 0xa1 ||
                item.value == 0xa2 || item.value == 0xa1) {
            // Sunrise/sunset codes are tested both as byte casts, which are -94 and -95, and as
            // 162 and 161, so either the signed or the unsigned form of the code matches.
            setSunText(item, tvMode, viewRGB, tvCCT);
        } else {
            setValueText(item, tvMode, viewRGB, tvCCT);

        }
    }

    /**
     * Parameters are masked with 0xff to read them as 0..255, so a stored -1 becomes 255. Devices
     * 33 and 82 are tested before the RGBCW bulb check, so those codes take their own branch even
     * if the helper would also match them.
     */
    private void setModeText(TimerDetailItem item, TextView tvMode, View viewRGB, TextView tvCCT) {
        if (deviceType == 33) {
            setBrightnessText((item.param1) & 0xff, tvMode, viewRGB, tvCCT);

        } else if (deviceType == 82) {
            setCctText((item.param1) & 0xff, (item.param2) & 0xff, tvMode, viewRGB, tvCCT);
        } else if(LedDeviceInfo.isBublRgbcwType(deviceType)){
            int red = (item.param1 & 0xff);
            int green = (item.param2 & 0xff);
            int blue = (item.param3 & 0xff);
            int warmWhite = (item.param4 & 0xff);
            int coldWhite = (item.param5 & 0xff);

            // When all RGB channels are zero, the entry is treated as a white setting and shown as
            // warm/cold percentages from param4 and param5.
            if (red > 0 || green > 0 || blue > 0) {
                setRgbText(red, green, blue, tvMode, viewRGB, tvCCT);
            } else {
                setCctText(warmWhite, coldWhite, tvMode, viewRGB, tvCCT);
            }
        }else if (deviceType == 51) {

            setRgbText(item.param1 & 0xff, item.param2 & 0xff, item.param3 & 0xff, tvMode, viewRGB, tvCCT);

        } else if (deviceType == 37) {
            int red = (item.param1 & 0xff);
            int green = (item.param2 & 0xff);
            int blue = (item.param3 & 0xff);
            int warmWhite = (item.param4 & 0xff);
            int coldWhite = (item.param5 & 0xff);

            // Color mode 1 reads the brightness level from param1, the same slot that holds red in
            // the RGB modes.
            if(colorMode == 1){
                setBrightnessText((item.param1&0xff), tvMode, viewRGB, tvCCT);
            } else if(colorMode == 2){
                setCctText(warmWhite, coldWhite,tvMode, viewRGB, tvCCT);
            } else if(colorMode == 3) {
                setRgbText(red, green, blue, tvMode, viewRGB, tvCCT);
            } else if(colorMode == 4) {
                setRgbWithWhiteText(red, green, blue, (item.param4&0xff), tvMode, viewRGB, tvCCT);
            } else{
                if (red > 0 || green > 0 || blue > 0) {
                    setRgbText(red, green, blue, tvMode, viewRGB, tvCCT);
                } else {
                    setCctText(warmWhite, coldWhite, tvMode, viewRGB, tvCCT);
                }
            }
        } else if(deviceType == 4){
            setRgbWithWhiteText((item.param1&0xff), (item.param2&0xff), (item.param3&0xff), (item.param4&0xff), tvMode, viewRGB, tvCCT);
        } else {
            // Remaining device types show RGB when any channel is set, otherwise a warm white
            // level from param4 scaled to 0..1.
            int red = (item.param1 & 0xff);
            int green = (item.param2 & 0xff);
            int blue = (item.param3 & 0xff);
            int warmWhite = (item.param4 & 0xff);

            if (red > 0 || green > 0 || blue > 0) {
                setRgbText(red, green, blue, tvMode, viewRGB, tvCCT);
            } else {
                setWarmWhiteText(warmWhite / 255f, tvMode, viewRGB, tvCCT);
            }
        }
    }

    /**
     * Preset codes are looked up through SymphonyManager for device 161 and through ModeUtils for
     * all others; an unknown code clears the label so a reused row keeps no old text.
     */
    private void setValueText(TimerDetailItem item, TextView tvMode, View viewRGB, TextView tvCCT) {
        viewRGB.setVisibility(View.INVISIBLE);
        tvCCT.setVisibility(View.INVISIBLE);
        tvCCT.setText("");
        ListValueItem listValueItem;
        if (deviceType == 161) {
            listValueItem = SymphonyManager.findBuildItem(item.value, context);
        } else {
            listValueItem = ModeUtils.findListValueItem(item.value, context);
        }

        if (listValueItem != null) {
            tvMode.setText(listValueItem.label);
        } else {
            tvMode.setText("");
        }
    }

    /**
     * param1 is a duration in minutes, multiplied by 60 before formatDuration, and param2/param3
     * are start and end levels, e.g. param1 30, param2 0, param3 255 gives "Sunrise, 0% → 100%, "
     * plus the formatted 1800. If value matches neither code, the text starts with ", ".
     */
    private void setSunText(TimerDetailItem item, TextView tvMode, View viewRGB, TextView tvCCT) {
        viewRGB.setVisibility(View.INVISIBLE);
        tvCCT.setVisibility(View.INVISIBLE);
        tvMode.setVisibility(View.VISIBLE);

        String text = "";
        if (item.value == 0xa1 || item.value == (byte) 0xa1) {
            text = context.getString(R.string.TIMER_SUN_Sunrise);
        } else if (item.value == 0xa2 || item.value == (byte) 0xa2) {
            text = context.getString(R.string.TIMER_SUN_Sunset);
        }

        int start = (item.param2 & 0xff);
        int end = (item.param3 & 0xff);
        int duration = item.param1 & 0xff;

        text += ", " + Math.round(start * 100 / 255f) + "% → " + Math.round(end * 100 / 255f) + "%, " + DeviceUtil.formatDuration(context, duration * 60);
        tvMode.setText(text);
    }

    /**
     * Without a listener, switch changes are not written back to the item; the switch only flips
     * on screen.
     */
    public void setListener(OnItemChangedListener onItemChangedListener){
        listener = onItemChangedListener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null){
            // Inflating with a null parent means the layout params of the XML root are not
            // applied.
            convertView = inflater.inflate(R.layout.list_item_timer_list, null);
        }

        SwitchButton enabledSwitch = (SwitchButton) convertView.findViewById(R.id.list_item_timer_list_SwitchButton);

        TextView tvTime = (TextView) convertView.findViewById(R.id.list_item_timer_list_tvTime);
        TextView tvDate = (TextView) convertView.findViewById(R.id.list_item_timer_list_tvDate);
        TextView tvMode = (TextView) convertView.findViewById(R.id.list_item_timer_list_tvMode);
        TextView tvCCT = (TextView) convertView.findViewById(R.id.list_item_timer_list_tvCCT);

        BorderTextView viewRGB = (BorderTextView) convertView.findViewById(R.id.list_item_timer_list_viewRGB);

        // Cleared before setChecked so a reused row's old listener, bound to a different item,
        // does not fire when the switch is set to this item's state.
        enabledSwitch.setOnCheckedChangeListener(null);

        final TimerDetailItem item = items.get(position);

        // Two-digit pattern used by setDateText to pad month and day.
        final DecimalFormat format = new DecimalFormat("00");
        tvTime.setText(TimeFormatter.formatTime(context, item.hour, item.minute));

        setDateText(tvDate, item, format);
        setActionText(item, tvMode, viewRGB, tvCCT);

        // Disabled timers are drawn at half opacity; both branches set alpha on every view because
        // reused rows keep the previous row's alpha.
        if(!item.enabled){
            tvTime.setAlpha(0.5f);
            tvMode.setAlpha(0.5f);
            tvDate.setAlpha(0.5f);
            viewRGB.setAlpha(0.5f);
            tvCCT.setAlpha(0.5f);
        }else{
            tvTime.setAlpha(1f);
            tvMode.setAlpha(1f);
            tvDate.setAlpha(1f);
            viewRGB.setAlpha(1f);
            tvCCT.setAlpha(1f);
        }

        enabledSwitch.setChecked(item.enabled);
        // Captures this row's final item, so a toggle updates the entry the row was bound to when
        // the listener was created.
        enabledSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(listener != null){
                    item.enabled = b;
                    listener.onItemChanged(item);
                }
            }
        });

        return convertView;
    }

    /**
     * Receives the item after its enabled flag has been set to the switch's new state.
     */
    public interface OnItemChangedListener{
        void onItemChanged(TimerDetailItem item);
    }
}
