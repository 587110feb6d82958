/*
 * An Android screen that edits one timer entry taken from a list passed in the launching intent,
 * then sends the whole list to the devices. onCreate binds the views, and loadItem then copies the
 * "TimerItems" extra into items. It picks the entry whose id matches "EditUniID", or creates a new
 * one two minutes ahead, and draws it with showItem. Each action-sheet choice opens a popup whose
 * confirm callback writes action bytes into currentItem through setParams and redraws the detail
 * row. On Confirm, a new item is appended, the list is sent as local and remote payloads, and the
 * list goes back as the result.
 */
package com.welrerio.wifi;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.all.util.ColorUtils;
import com.all.util.TimeFormatter;
import com.flux.wifi.R;
import com.welrerio.wifi.COMM.Model.LedDeviceInfo;
import com.welrerio.wifi.COMM.payload.TimerPayloadList;
import com.welrerio.wifi.Data.ModeUtils;
import com.welrerio.wifi.Data.SymphonyManager;
import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.Model.TimerDetailItem;
import com.welrerio.wifi.UserControl.ActionSheetPopup;
import com.welrerio.wifi.UserControl.BrightnessPopup;
import com.welrerio.wifi.UserControl.CctPopup;
import com.welrerio.wifi.UserControl.FunctionPopup;
import com.welrerio.wifi.UserControl.RgbPickerPopup;
import com.welrerio.wifi.UserControl.RgbwPickerPopup;
import com.welrerio.wifi.UserControl.TimePickerPopup;
import com.welrerio.wifi.UserControl.WarmPickerPopup;
import com.welrerio.wifi.view.BorderTextView;
import com.welrerio.wifi.view.WeekPickView;

import java.util.ArrayList;

/**
 * Acts as its own click listener for every button that bindViews registers. The device type and
 * wiring type from ActivityCMDBase decide both which actions are offered and how stored bytes are
 * read back.
 */
public class ActivityCMDTimerEditor  extends ActivityCMDBase implements View.OnClickListener{
    /**
     * Every popup on this screen is shown anchored to this root layout.
     */
    private View  rootView;
    //是否为新建Item
    private boolean isNewItem = false;
    //显示的Item
    private TimerDetailItem currentItem;
    /**
     * The full working list of timers. When an existing timer is edited, currentItem is the same
     * object held in this list, so popup callbacks change the list entry in place. A new item only
     * joins the list in saveTimer.
     */
    private ArrayList<TimerDetailItem> items = new ArrayList<>();
    //View Binder
    private TextView timeText;
    private TextView detailsText;
    private BorderTextView colorView;
    private TextView actionText;
    private CheckBox repeatCheckBox;
    private WeekPickView weekView;


    /**
     * 弹出时间选择窗口
     * */
    private void showTimePicker()
    {
        // Only hour and minute change here. The weekday set is written separately, through
        // setSchedule in the week listener and onRepeatToggled.
        TimePickerPopup timePopup = new TimePickerPopup(this) {
            @Override
            public void onTimeConfirmed(int hour, int minute) {
                //记录
                currentItem.setTime(hour,minute);
                //显示
                timeText.setText(TimeFormatter.formatTime(activityContext,hour,minute));
            }
        };
        // Preloads the popup with the item's stored time so that cancelling it leaves the time
        // unchanged.
        timePopup.setTime(currentItem.hour,currentItem.minute);
        timePopup.show(rootView);
    }

    /**
     * 弹出RGB调色窗口
     */
    private void showRgbPicker() {
        RgbPickerPopup popup = new RgbPickerPopup(activityContext) {
            @Override
            public void onColorConfirmed(int red, int green, int blue) {
                //显示到界面
                showRgbDetail(red, green, blue);
                //记录配置数据
                currentItem.setActive(true);
                // Action type 0x61 with RGB in param1–param3 and zeros after. showItem reads these
                // back with & 0xFF, so a red of 200 is stored as byte -56 but shows again as 200.
                currentItem.setParams((byte) 0x61, (byte)red, (byte)green, (byte)blue, (byte)0, (byte)0);
            }
        };
        popup.show(rootView);
    }

    /**
     * 弹出RGBW调色窗口
     */
    private void showRgbwPicker() {
        RgbwPickerPopup popup = new RgbwPickerPopup(activityContext) {
            @Override
            public void onColorConfirmed(int red, int green, int blue, int white) {
                //显示到界面
                showRgbwDetail(red, green, blue, white);
                //记录配置数据
                currentItem.setActive(true);
                // Same layout as RGB, with white added in param4. The type-4 branch of showItem
                // reads that byte as the W channel.
                currentItem.setParams((byte) 0x61, (byte)red, (byte)green, (byte)blue, (byte)white, (byte)0);
            }
        };
        popup.show(rootView);
    }
    /**
     * 弹出温白色调调色窗口
     */
    private void showWarmPicker() {
        WarmPickerPopup wPopup = new WarmPickerPopup(activityContext) {
            @Override
            public void onBrightnessConfirmed(float brightness) {
                //显示到界面
                showWarmDetail(brightness);
                // Scales the 0–1 slider to a byte. For example, 0.5 gives 127.5, which rounds to
                // 128; showItem's fallback branch later divides 128 by 255 and shows 50%.
                int warm = Math.round(255 * brightness);
                //记录配置数据
                currentItem.setActive(true);
                currentItem.setParams((byte) 97, (byte) 0, (byte) 0, (byte) 0, (byte) warm, (byte) 0);
            }
        };
        wPopup.show(rootView);
    }
    /**
     * 弹出冷暖白调调色窗口
     */
    private void showCctPicker() {
        CctPopup cPopup = new CctPopup(activityContext) {
            @Override
            public void onCctConfirm(int warm, int cool) {
                //显示到界面
                showCctDetail(warm, cool);
                //记录配置数据
                currentItem.setActive(true);
                // Device type 82 keeps warm and cool in param1/param2, matching showItem's type-82
                // branch. Other types use param4/param5, which the bulb and type-37 branches read
                // as w1/w2.
                if (getDeviceType() == 82) {
                    currentItem.setParams((byte) 97, (byte) warm, (byte) cool, (byte) 0, (byte) 0, (byte) 0);
                } else {
                    currentItem.setParams((byte) 97, (byte) 0, (byte) 0, (byte) 0, (byte) warm, (byte) cool);
                }

            }
        };
        // This popup, like the function and brightness popups, is opened with showAt, not show.
        cPopup.showAt(rootView);
    }

    /**
     * 保存设置
     */
    private void saveTimer() {
        //当为新增加时写入
        if (isNewItem)
        {
            // Existing items are already in the list by reference, so only a new item needs adding
            // before the payload is built.
            items.add(currentItem);
        }

        //获取设置命令
        ArrayList<TimerDetailItem> list = new ArrayList<>(items);
        ArrayList<LedDeviceInfo> LocalDevices = getLocalDevices();
        ArrayList<LedDeviceInfo> RemoteDevices = getRemoteDevices();
        // The same timer list is encoded once for the local device set and once for the remote
        // one, and both are passed to sendCommandsAsync.
        TimerPayloadList payloadListLocal = new TimerPayloadList(LocalDevices, list);
        TimerPayloadList payloadListRemote = new TimerPayloadList(RemoteDevices, list);

        //UI
        showLoading(getString(R.string.str_Saving));
        // The result is set and the activity finishes only in onAction; the loading dialog stays
        // until then.
        sendCommandsAsync(payloadListLocal, payloadListRemote, new ActionCallback() {
            @Override
            public void onAction() {
                dismissLoading();
                // Runs only when sendCommandsAsync calls back. The user sees the saving dialog
                // until then.
                Toast.makeText(activityContext, getString(R.string.TIMER_Edit_save_successful), Toast.LENGTH_SHORT).show();
                //返回信息
                Intent data = new Intent();
                // Returns the list under the same key it was read from in loadItem, so the caller
                // can read it back the same way.
                data.putExtra("TimerItems", items);
                setResult(RESULT_OK, data);
                //finish
                finish();
            }
        });

    }

    /**
     * 显示一个Function弹出窗口
     */
    private void showFunctionPicker() {
        //RGBIC设备使用其专用的Function列表
        ArrayList<ListValueItem> items = null;
        // Device type 161 takes its function entries from SymphonyManager; every other type uses
        // the ModeUtils list. The local name items shadows the timer list field.
        if (getDeviceType() == 161) {
            items = SymphonyManager.getBuildItems(activityContext);
        } else {
            items = ModeUtils.getListValueItems(activityContext);
        }
        //显示选择框
        FunctionPopup popup = new FunctionPopup(activityContext, items) {
            // The slider value is inverted into a command speed: 1.0 gives 31 − 30 = 1, 0.0 gives
            // 31, and 0.5 gives 31 − 15 = 16.
            @Override
            public void onFunctionConfirm(ListValueItem item, float speed) {
                //记录触发状态
                currentItem.setActive(true);
                //设置速度
                byte cmdSpeed = (byte) (31 - Math.round(30.0f * speed));
                //记录功能
                if (getDeviceType() == 161) {
                    // For type 161 the slider value goes through mapRange from 0–1 to 1–100, is
                    // rounded, and is stored in param1 in place of cmdSpeed.
                    byte cmdBrightness = (byte) Math.round(ColorUtils.mapRange(0.0f, 1.0f, 1.0f, 100.0f, speed));
                    currentItem.setParams(item.value, cmdBrightness, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
                } else {
                    // The function id itself becomes the action type. showItem's last branch looks
                    // any type other than 0, 0x61 or 0x41 up as a function by this value.
                    currentItem.setParams((byte) item.value, cmdSpeed, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
                }
                //显示
                showFunctionDetail(item);
            }

        };
        popup.showAt(rootView);
    }


    @Override
    public void onClick(View v) {
        // A CheckBox toggles its checked state before its click listener fires, so onRepeatToggled
        // reads the new state.
        switch (v.getId()) {
            case R.id.a_timer_editor_tvTime:
                showTimePicker();
                break;
            case R.id.a_timer_editor_checkBoxRepeated:
                onRepeatToggled();
                break;
            case R.id.a_timer_editor_layoutAction:
                showActionPicker();
                break;
            case R.id.a_timer_editor_Confirm:
                saveTimer();
                break;
            case R.id.a_timer_editor_Cancel:
                // Cancel finishes without calling setResult, so nothing edited here is handed back
                // to the caller.
                finish();
                break;

        }
    }

    /**
     * 获取指定ID的Item,找不到则返回为空
     *
     * @param itemList 查找列表
     * @param uniqueId 要找的ID
     */
    private TimerDetailItem findItemById(ArrayList<TimerDetailItem> itemList, String uniqueId) {
        // A null id skips the search and returns null, which loadItem treats as creating a new
        // timer. Ids are compared without case, and the first match wins.
        if (uniqueId != null) {
            for (TimerDetailItem item : itemList) {
                if (item.id.equalsIgnoreCase(uniqueId))
                    return item;
            }
        }
        return null;
    }


    /**
     * 显示温白色调设定
     *
     * @param brightness 0-1
     */
    private void showWarmDetail(float brightness) {
        // The percentage is truncated, not rounded: 0.999 shows as 99%.
        actionText.setText(getString(R.string.TIMER_Edit_Action_Warm));
        colorView.setVisibility(View.GONE);
        detailsText.setVisibility(View.VISIBLE);
        //显示百分比
        detailsText.setText(((int) (brightness * 100.0f)) + "%");
    }

    /**
     * 显示RGB设定
     */
    private void showRgbDetail(int red, int green, int blue) {
        actionText.setText(getString(R.string.TIMER_Edit_Action_RGB));
        colorView.setVisibility(View.VISIBLE);
        detailsText.setVisibility(View.VISIBLE);
        //显示颜色
        int color = ColorUtils.toColor(red, green, blue);
        // Only RGB sets the colour swatch; the warm, CCT, brightness, on/off and function views
        // hide it.
        colorView.setBackgroundColor(color);

        //显示亮度
        int brightness = (int) (ColorUtils.getBrightness(red, green, blue) * 100.0f);
        // getBrightness is scaled by 100 and truncated, so 0.756 shows as 75%.
        String text = brightness + "%";
        detailsText.setText(text);

    }

    /**
     * 显示RGBW设定
     */
    private void showRgbwDetail(int r, int g, int b, int w) {
        actionText.setText(getString(R.string.TIMER_Edit_Action_RGB));
        colorView.setVisibility(View.VISIBLE);
        detailsText.setVisibility(View.VISIBLE);
        //显示颜色
        int color = ColorUtils.toColor(r, g, b);
        colorView.setBackgroundColor(color);
        //显示亮度
        int brightness = (int) (ColorUtils.getBrightness(r, g, b) * 100.0f);
        //显示白光
        float mW = w;
        float bW = 255;
        float bl = mW / bW;
        // The W channel is rounded out of 255, while the RGB part is truncated. For example, w =
        // 128 gives 50.2, which rounds to "W: 50%".
        int brightnessW = Math.round(100.0f * bl);
        //显示信息
        String text = brightness + "%, W: " + brightnessW + "%";
        detailsText.setText(text);

    }

    /**
     * 显示功能列表内容
     */
    private void showFunctionDetail(ListValueItem function) {
        //显示
        actionText.setText(getString(R.string.TIMER_Edit_Action_Function));
        colorView.setVisibility(View.GONE);
        detailsText.setVisibility(View.VISIBLE);
        //显示
        if (function.label != null) {
            // A null label leaves detailsText showing whatever the previous detail view set.
            detailsText.setText(function.label);
        }
    }

    /**
     * 显示指定Item到界面中
     */
    private void showItem(TimerDetailItem item) {
        // Redraws every field from the item and is used only on load. After that, each picker
        // redraws its own part.
        timeText.setText(TimeFormatter.formatTime(activityContext, item.hour, item.minute));

        boolean[] selectList = item.getWeekdays();
        // An item with no weekday selected is treated as a one-shot timer: the week picker is
        // hidden and the repeat box unchecked.
        if (TimerDetailItem.noneTrue(selectList)) {
            weekView.setVisibility(View.GONE);
            repeatCheckBox.setChecked(false);
        } else {
            weekView.setVisibility(View.VISIBLE);
            weekView.setWeekSelect(selectList);
            repeatCheckBox.setChecked(true);
        }

        // Off is stored only as active=false, so an inactive item shows Off whatever its action
        // type; active with type 0 shows On, 0x61 or 0x41 decode as a colour by device type, and
        // any other type is looked up as a function id.
        if (!item.active) {
            showOnOffDetail(false);
        } else if (item.value == 0) {
            //On off
            showOnOffDetail(true);
        } else if (item.value == (byte) 0x61 || item.value == (byte) 0x41) {
            // The branch chosen here must match the byte layout the pickers write for each device
            // type. Bulb types are checked before type 51, and type 4 only in the final else.
            if (getDeviceType() == 33) {
                //亮度控制设备
                showBrightnessDetail(item.param1 & 0xFF);
            } else if (getDeviceType() == 82) {
                //双白灯控制
                showCctDetail(item.param1 & 0xFF, item.param2 & 0xFF);
            } else if (LedDeviceInfo.isBublRgbcwType(getDeviceType())) {
                //如果是BublLed type
                int r = item.param1 & 0xFF;
                int g = item.param2 & 0xFF;
                int b = item.param3 & 0xFF;
                int w1 = item.param4 & 0xFF;
                int w2 = item.param5 & 0xFF;
                // With all RGB bytes zero, param4/param5 are shown as warm/cool white. For
                // example, params 0,0,0,255,0 show warm 100% and cool 0%.
                if ((r <= 0) && (g <= 0) && (b <= 0)) {
                    showCctDetail(w1, w2);
                } else {
                    showRgbDetail(r, g, b);
                }
            } else if (getDeviceType() == 51) {
                //RGB设备
                int r = item.param1 & 0xFF;
                int g = item.param2 & 0xFF;
                int b = item.param3 & 0xFF;

                showRgbDetail(r, g, b);
            } else if (getDeviceType() == 37) {
                //按接线类型显示
                int r = item.param1 & 0xFF;
                int g = item.param2 & 0xFF;
                int b = item.param3 & 0xFF;
                int w1 = item.param4 & 0xFF;
                int w2 = item.param5 & 0xFF;
                // Wiring type 1 shows param1 as brightness. showBrightnessPicker writes the same
                // value into all five params for that wiring, so param1 holds it.
                if (getWiringType() == 1) {
                    showBrightnessDetail(item.param1 & 0xFF);
                } else if (getWiringType() == 2) {
                    showCctDetail(w1, w2);
                } else if (getWiringType() == 3) {
                    showRgbDetail(r, g, b);

                } else if (getWiringType() == 4) {
                    //显示RGBW
                    showRgbwDetail(r, g, b, w1);
                } else {
                    if ((r <= 0) && (g <= 0) && (b <= 0)) {
                        showCctDetail(w1, w2);
                    } else {
                        showRgbDetail(r, g, b);
                    }
                }
            } else {
                // Type 4 always shows RGBW, with W read from param4, matching showRgbwPicker.
                if (getDeviceType() == 4) {
                    //如果是rgbw设备
                    int r = item.param1 & 0xFF;
                    int g = item.param2 & 0xFF;
                    int b = item.param3 & 0xFF;
                    int w = item.param4 & 0xFF;
                    showRgbwDetail(r, g, b, w);
                } else {


                    int r = item.param1 & 0xFF;
                    int g = item.param2 & 0xFF;
                    int b = item.param3 & 0xFF;
                    int w = item.param4 & 0xFF;
                    // For every other type, zero RGB means a warm-white action: param4 is divided
                    // by 255 and shown as a percentage, mirroring showWarmPicker.
                    if ((r <= 0) && (g <= 0) && (b <= 0)) {
                        showWarmDetail(w / 255.0f);
                    } else {
                        showRgbDetail(r, g, b);
                    }
                }
            }
        } else {
            //功能模式
            if (getDeviceType() == 161) {
                //构建元素RGBIC的显示Item
                showFunctionDetail(SymphonyManager.findBuildItem(item.value, activityContext));
            } else {
                //自由模式信息
                showFunctionDetail(ModeUtils.findListValueItem(item.value, activityContext));
            }
        }
    }

    /**
     * 显示双白灯调色配置
     */
    private void showCctDetail(int warm, int cool) {
        actionText.setText(getString(R.string.TIMER_Edit_Action_CCT));
        colorView.setVisibility(View.GONE);
        detailsText.setVisibility(View.VISIBLE);
        //显示百分比
        String mf = String.valueOf(Math.round(((float) (warm) / 255.0f) * 100.0f)) + "%";
        String cf = String.valueOf(Math.round(((float) (cool) / 255.0f) * 100.0f)) + "%";
        String showtxt = activityContext.getString(R.string.TIMER_modeRunMode_CCT).replace("{WW}", mf);
        showtxt = showtxt.replace("{CW}", cf);
        //提示
        detailsText.setText(showtxt);
    }

    /**
     * 显示On off 图标
     */
    private void showOnOffDetail(boolean isOn) {
        //隐藏颜色
        colorView.setVisibility(View.GONE);
        //隐藏详细数据
        detailsText.setVisibility(View.GONE);
        //显示动作
        if (isOn) {
            // On and Off show only the action text; bindViews' detail and swatch views are both
            // hidden.
            actionText.setText(getString(R.string.TIMER_Edit_Action_On));
        } else {
            actionText.setText(getString(R.string.TIMER_Edit_Action_Off));
        }
    }

    /**
     * 显示亮度数据
     *
     * @param brightness 亮度值 0~255
     */
    private void showBrightnessDetail(int brightness) {
        //显示
        actionText.setText(getString(R.string.TIMER_Edit_Action_brightness));
        //颜色条
        colorView.setVisibility(View.GONE);
        //详细文本
        detailsText.setVisibility(View.VISIBLE);
        //配置文本
        int percent = Math.round(100.0f * (float) brightness / 255.0f);
        // Maps 0–255 to a rounded percentage: 64 gives 25.1, shown as 25%.
        detailsText.setText(String.valueOf(percent) + "%");
    }

    /**
     * Must run after bindViews, because showItem writes straight into the bound views.
     */
    private void loadItem() {
        //获取原始的Items
        ArrayList<TimerDetailItem> originItems = getIntent().getParcelableArrayListExtra("TimerItems");
        String itemUniqueId = getIntent().getStringExtra("EditUniID");
        //绑定到items列表
        if (originItems != null) {
            // If the extra is missing, items stays empty and a new timer is always created.
            items.addAll(originItems);
        }
        //查找或生成配置
        currentItem = findItemById(items, itemUniqueId);
        if (currentItem == null) {
            //新创建
            currentItem = TimerDetailItem.createAfterMinutes(2);
            // The flag that makes saveTimer append this item to the list.
            isNewItem = true;
        }
        //已经配置好了
        currentItem.enabled = true;
        // The line above forces enabled to true for existing items too, so saving from this screen
        // always leaves the timer enabled.
        showItem(currentItem);
    }

    /**
     * Binds the views used by loadItem and showItem, so onCreate calls it first.
     */
    private void bindViews() {
        rootView = findViewById(R.id.root_layout);
        timeText = findViewById(R.id.a_timer_editor_tvTime);
        detailsText = findViewById(R.id.a_timer_editor_tvDetails);
        colorView = findViewById(R.id.a_timer_editor_viewRGB);
        actionText = findViewById(R.id.a_timer_editor_tvAction);
        repeatCheckBox = findViewById(R.id.a_timer_editor_checkBoxRepeated);
        weekView = findViewById(R.id.a_timer_editor_viewWeek);
        //绑定View
        findViewById(R.id.a_timer_editor_Cancel).setOnClickListener(this);
        findViewById(R.id.a_timer_editor_Confirm).setOnClickListener(this);
        findViewById(R.id.a_timer_editor_layoutAction).setOnClickListener(this);
        timeText.setOnClickListener(this);
        repeatCheckBox.setOnClickListener(this);
        // Each tap on a day writes the new weekday set into currentItem straight away, keeping its
        // current hour and minute.
        weekView.setOnWeekSelectListener(new WeekPickView.OnWeekSelectListener() {
            @Override
            public void onWeekSelect(boolean[] selectWeeks) {
                // setSchedule is given the current time alongside the selected days.
                currentItem.setSchedule(currentItem.hour, currentItem.minute, selectWeeks);
            }
        });
    }

    /**
     * 重复checkbox勾选状态变化
     */
    private void onRepeatToggled() {
        // Unchecking clears all seven days, which showItem reads as a one-shot timer. Checking
        // again reapplies whatever days the week view still holds.
        boolean checked = repeatCheckBox.isChecked();
        if (checked) {
            //显示WeekView
            weekView.setVisibility(View.VISIBLE);
            //配置
            currentItem.setSchedule(currentItem.hour, currentItem.minute, weekView.getWeekSelect());
        } else {
            //隐藏WeekView
            weekView.setVisibility(View.GONE);
            //配置
            currentItem.setSchedule(currentItem.hour, currentItem.minute, new boolean[]{false, false, false, false, false, false, false});
        }
    }

    /**
     * 获取动作列表
     */
    private ArrayList<ListValueItem> buildActionList() {
        // Builds menu codes 1101–1108, which showActionPicker maps to pickers. They are only menu
        // keys, not bytes stored in the timer.
        ArrayList<ListValueItem> listValueItems = new ArrayList<>();
        // Types 68 and 84 are offered both RGB and warm-white, but no CCT.
        if (getDeviceType()==68||getDeviceType()==84)
        {
            listValueItems.add(new ListValueItem(1101, getString(R.string.TIMER_Edit_Action_Off)));
            listValueItems.add(new ListValueItem(1102, getString(R.string.TIMER_Edit_Action_On)));
            listValueItems.add(new ListValueItem(1103, getString(R.string.TIMER_Edit_Action_RGB)));
            listValueItems.add(new ListValueItem(1104, getString(R.string.TIMER_Edit_Action_Warm)));
            listValueItems.add(new ListValueItem(1106, getString(R.string.TIMER_Edit_Action_Function)));

        }else if (getDeviceType() == 4) {
            //加入功能
            listValueItems.add(new ListValueItem(1101, getString(R.string.TIMER_Edit_Action_Off)));
            listValueItems.add(new ListValueItem(1102, getString(R.string.TIMER_Edit_Action_On)));
            listValueItems.add(new ListValueItem(1108, getString(R.string.TIMER_Edit_Action_RGBW)));
            listValueItems.add(new ListValueItem(1106, getString(R.string.TIMER_Edit_Action_Function)));
            // Returns early, with the same result as reaching the final return.
            return listValueItems;
        } else if (getDeviceType() == 37) {
            listValueItems.add(new ListValueItem(1101, getString(R.string.TIMER_Edit_Action_Off)));
            listValueItems.add(new ListValueItem(1102, getString(R.string.TIMER_Edit_Action_On)));
            //加入功能
            switch (getWiringType()) {
                case 1:
                    listValueItems.add(new ListValueItem(1107, getString(R.string.TIMER_Edit_Action_brightness)));
                    break;
                case 2:
                    listValueItems.add(new ListValueItem(1105, getString(R.string.TIMER_Edit_Action_CCT)));
                    break;
                case 3:
                    listValueItems.add(new ListValueItem(1103, getString(R.string.TIMER_Edit_Action_RGB)));
                    //添加功能列表
                    listValueItems.add(new ListValueItem(1106, getString(R.string.TIMER_Edit_Action_Function)));
                    break;
                case 4:
                    listValueItems.add(new ListValueItem(1103, getString(R.string.TIMER_Edit_Action_RGB)));
                    listValueItems.add(new ListValueItem(1104, getString(R.string.TIMER_Edit_Action_Warm)));
                    listValueItems.add(new ListValueItem(1106, getString(R.string.TIMER_Edit_Action_Function)));
                    break;
                case 5:
                    listValueItems.add(new ListValueItem(1103, getString(R.string.TIMER_Edit_Action_RGB)));
                    listValueItems.add(new ListValueItem(1105, getString(R.string.TIMER_Edit_Action_CCT)));
                    //添加功能列表
                    listValueItems.add(new ListValueItem(1106, getString(R.string.TIMER_Edit_Action_Function)));

                    break;
                default:
                    listValueItems.add(new ListValueItem(1103, getString(R.string.TIMER_Edit_Action_RGB)));
                    listValueItems.add(new ListValueItem(1105, getString(R.string.TIMER_Edit_Action_CCT)));
                    //添加功能列表
                    listValueItems.add(new ListValueItem(1106, getString(R.string.TIMER_Edit_Action_Function)));
                    break;
            }
        } else if (getDeviceType() == 51) {
            listValueItems.add(new ListValueItem(1101, getString(R.string.TIMER_Edit_Action_Off)));
            listValueItems.add(new ListValueItem(1102, getString(R.string.TIMER_Edit_Action_On)));
            listValueItems.add(new ListValueItem(1103, getString(R.string.TIMER_Edit_Action_RGB)));
            //添加功能列表
            listValueItems.add(new ListValueItem(1106, getString(R.string.TIMER_Edit_Action_Function)));

        } else if (LedDeviceInfo.isBublRgbcwType(getDeviceType())) {
            listValueItems.add(new ListValueItem(1101, getString(R.string.TIMER_Edit_Action_Off)));
            listValueItems.add(new ListValueItem(1102, getString(R.string.TIMER_Edit_Action_On)));
            listValueItems.add(new ListValueItem(1103, getString(R.string.TIMER_Edit_Action_RGB)));
            listValueItems.add(new ListValueItem(1105, getString(R.string.TIMER_Edit_Action_CCT)));
            //添加功能列表
            listValueItems.add(new ListValueItem(1106, getString(R.string.TIMER_Edit_Action_Function)));

        } else if (getDeviceType() == 82) {
            listValueItems.add(new ListValueItem(1101, getString(R.string.TIMER_Edit_Action_Off)));
            listValueItems.add(new ListValueItem(1102, getString(R.string.TIMER_Edit_Action_On)));
            listValueItems.add(new ListValueItem(1105, getString(R.string.TIMER_Edit_Action_CCT)));
        } else if (getDeviceType() == 33) {
            listValueItems.add(new ListValueItem(1101, getString(R.string.TIMER_Edit_Action_Off)));
            listValueItems.add(new ListValueItem(1102, getString(R.string.TIMER_Edit_Action_On)));
            listValueItems.add(new ListValueItem(1107, getString(R.string.TIMER_Edit_Action_brightness)));
        } else if (getDeviceType() == 161) {
            //RGBIC
            listValueItems.add(new ListValueItem(1101, getString(R.string.TIMER_Edit_Action_Off)));
            listValueItems.add(new ListValueItem(1102, getString(R.string.TIMER_Edit_Action_On)));
            listValueItems.add(new ListValueItem(1103, getString(R.string.TIMER_Edit_Action_RGB)));
            //添加功能列表
            listValueItems.add(new ListValueItem(1106, getString(R.string.TIMER_Edit_Action_Function)));
        }
        // A device type matching no branch gets an empty list, so the action sheet opens with no
        // entries.
        return listValueItems;
    }

    private void showActionPicker() {
        // This local items holds menu entries, not timers, and shadows the field of the same name.
        ArrayList<ListValueItem> items = buildActionList();
        ActionSheetPopup popup = new ActionSheetPopup(activityContext) {
            @Override
            public void onItemChosen(int index, ListValueItem item) {
                // Off and On only flip active; the colour pickers set the item only when their
                // popup confirms.
                if (item.value == 1101) {
                    // Off only clears active and leaves the stored params as they were. On sets
                    // active back without touching them.
                    currentItem.setActive(false);
                    showOnOffDetail(false);
                } else if (item.value == 1102) {
                    currentItem.setActive(true);
                    showOnOffDetail(true);
                } else if (item.value == 1108) {
                    showRgbwPicker();
                } else if (item.value == 1103) {
                    showRgbPicker();
                } else if (item.value == 1104) {
                    showWarmPicker();
                } else if (item.value == 1105) {
                    showCctPicker();
                } else if (item.value == 1107) {
                    showBrightnessPicker();
                } else if (item.value == 1106) {
                    showFunctionPicker();
                }
            }
        };
        popup.setItems(items);
        popup.show(rootView);
    }

    private void showBrightnessPicker() {
        // Created with this, while the other popups get activityContext.
        BrightnessPopup popup = new BrightnessPopup(this) {
            @Override
            public void onBrightnessConfirm(int brightness) {
                //显示到界面上
                showBrightnessDetail(brightness);
                //保存到Item中
                currentItem.setActive(true);
                if (getDeviceType() == 37) {
                    if (getWiringType() == 1) {
                        // Wiring type 1 copies the brightness into all five params; showItem reads
                        // it back from param1.
                        currentItem.setParams((byte) 0x61, (byte) brightness, (byte) brightness, (byte) brightness, (byte) brightness, (byte) brightness);

                    } else {
                        // Other wirings store brightness in param4.
                        currentItem.setParams((byte) 0x61, (byte) 0, (byte) 0, (byte) 0, (byte) brightness, (byte) 0);
                    }
                } else {
                    if (getDeviceType() == 33) {
                        //亮度控制设备
                        currentItem.setParams((byte) 0x61, (byte) brightness, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
                    } else {
                        // Types other than 33 and 37 also store brightness in param4. Type 33 uses
                        // param1, which is where showItem's type-33 branch reads it.
                        currentItem.setParams((byte) 0x61, (byte) 0, (byte) 0, (byte) 0, (byte) brightness, (byte) 0);
                    }
                }
            }
        };

        popup.showAt(rootView);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before bindViews looks up views and before loadItem draws the
        // item into them.
        setContentView(R.layout.activity_timer_editor);
        //初始化主题
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.timer_EditTitle);
        //加载布局
        bindViews();
        loadItem();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated, but returning true still lets the options menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled;
        int id = item.getItemId();
        // The toolbar home button behaves like Cancel: it finishes without setting a result.
        if (id == android.R.id.home) {
            finish();
            isHandled = true;
        } else {
            isHandled = super.onOptionsItemSelected(item);
        }

        return isHandled;
    }


}
