/*
 * Lets the user place one lamp marker per device over a scene picture and set each device's light
 * by where its lamp rests. A device list from the intent plus stored scene details are built into
 * detail records, grouped by identical position, and shown as lamp views. Dragging a lamp samples
 * the pixel and region under its bottom-centre and rewrites its details, and sendScene turns those
 * details into device commands. Dropping a lamp near another merges them into a group, which a
 * popup can split again. The brightness bar edits the selected lamp, and a gallery or
 * camera-plus-crop flow swaps the picture and persists it.
 */
package com.welrerio.wifi;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.all.utils.BitmapUtils;
import com.all.util.ColorUtils;
import com.all.util.IpAddressUtil;
import com.flux.wifi.R;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.COMM.Model.LedDeviceInfo;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Common.DeviceUtil;
import com.welrerio.wifi.Common.Logger;
import com.welrerio.wifi.Common.SettingsStore;
import com.welrerio.wifi.Data.ModeUtils;
import com.welrerio.wifi.Data.SceneDeviceDetail;
import com.welrerio.wifi.Data.SceneItemBean;
import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.UserControl.ActionSheetPopup;
import com.welrerio.wifi.UserControl.MultipleItemPickerDialog;
import com.welrerio.wifi.view.CircleImageView;
import com.welrerio.wifi.view.SceneLampView;
import com.welrerio.wifi.view.SceneView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Holds all editing state in fields: lampViews and selectedLampView for the markers, devices for
 * the command targets, and sceneItem identifying the scene whose details ModeUtils stores.
 */
public class ActivityScene extends ActivityOtherBase {

    private SceneView sceneView;
    private SeekBar brightnessSeekBar;
    private RelativeLayout contentLayout;
    /**
     * The lamp the brightness bar edits; when more than one lamp exists it is drawn enlarged to
     * 60dp and shifted, and liftSelectedLamp undoes that before the next touch.
     */
    private SceneLampView selectedLampView;
    /**
     * Shown only during a drag, filled with a crop of the captured content layout around the
     * finger and hidden again on release.
     */
    private CircleImageView shaderView;//取色view
    private PopupWindow popupWindow;
    /**
     * One view per group of details that share a position; each view's first detail decides its
     * position, colour and brightness readout.
     */
    private List<SceneLampView> lampViews;

    /**
     * Device unique ids taken from the intent and rebuilt from scratch whenever the device picker
     * returns.
     */
    private ArrayList<String> groupDeviceMacs;
    private Bitmap sceneBitmap;
    private SceneItemBean sceneItem;
    /**
     * Normal lamp size, 48dp for both sides, set in initData; the 60dp selected size is applied
     * and removed around it.
     */
    private int lampWidth;
    private int lampHeight;
    /**
     * Shown on lamps whose colour type is 2 and passed to the scene view.
     */
    private final int warmColor = Color.rgb(253, 172, 89);

    private ActivityScene self = this;
    /**
     * Resolved devices that both get lamps in buildLampBeans and are the only targets sendScene
     * can match details against.
     */
    private ArrayList<LedDeviceInfo> devices = new ArrayList<>();

    /**
     * A tap reaches this only when the touch listener returned false on release, that is, after no
     * drag took place.
     */
    View.OnClickListener itemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            showSplitPopup(v);
        }
    };

    /**
     * isDraging marks that the current gesture moved past its threshold; x and y hold the press
     * position in view coordinates; isMoving keeps the selected lamp following the finger once it
     * has started, even if it returns inside 15dp.
     */
    private View.OnTouchListener lampTouchListener = new View.OnTouchListener() {
        boolean isDraging = false;
        float x = 0;
        float y = 0;
        boolean isMoving = false;
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int[] location = new int[2];
            sceneView.getLocationOnScreen(location);
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Restores the previously selected lamp to normal size first, so its stored
                    // point and the merge tests see unshifted coordinates.
                    liftSelectedLamp();
                    x=event.getX();
                    y=event.getY();
                    break;
                case MotionEvent.ACTION_UP:
                    isMoving = false;
                    // Enlarges and selects the touched lamp on every release, drag or tap.
                    selectLamp((SceneLampView) v);
                    if (isDraging) {
                        shaderView.setVisibility(View.GONE);
                        isDraging = false;
                        //判断是否合并
                        mergeLamp(v, event, location);
                        // Consuming the release stops the view's own touch handling, so a drag
                        // never also fires the click listener and its split popup.
                        return true;
                    } else {
                        isDraging = false;
                    }
                    break;
                case MotionEvent.ACTION_MOVE: {
                    // 选中的灯移动超过15dp开始拖动，其他灯超过6dp
                    if (selectedLampView.equals(v)) {
                        // Example at density 3: 15dp is 45px, so a 40px move of the selected lamp
                        // keeps it still while 50px starts the drag.
                        if (isMoving || Math.abs(event.getX()-x) > IpAddressUtil.dpToPx(self, 15) || (Math.abs(event.getY()-y) > IpAddressUtil.dpToPx(self, 15))) {
                            isDraging = true;
                            isMoving = true;
                            dragLamp(v, event, location);
                        }
                    } else {
                        // Unselected lamps need only 6dp, 18px at density 3; isMoving is not
                        // consulted here, so each move event is tested against the press point
                        // again.
                        if (Math.abs(event.getX()-x) > IpAddressUtil.dpToPx(self, 6) || (Math.abs(event.getY()-y) > IpAddressUtil.dpToPx(self, 6))) {
                            isDraging = true;
                            isMoving = true;
                            dragLamp(v, event, location);
                        }
                    }
                }
                break;
                default:
                    break;

            }
            // Returning false lets the view still receive press and release, which keeps the click
            // listener working for taps.
            return false;
        }
    };

    /**
     * Looks for the first other lamp whose stored point lies within 16dp of v on both axes, moves
     * v's details into that lamp's list and drops v's view. dragLamp has already snapped the
     * dragged details to that lamp's point, so groupLampBeans will regroup them identically later.
     */
    private void mergeLamp(View v, MotionEvent event, int[] location)
    {
        //遍历其他所有view， 找到第一个符合条件的
        if (lampViews.size() > 1) {
            List<SceneLampView> others = new ArrayList<SceneLampView>();
            others.addAll(lampViews);
            others.remove(v);
            for (int i = 0; i < others.size(); i++) {
                SceneDeviceDetail item = others.get(i).getSceneLampBeans().get(0);
                float destX = item.getPointX();
                float destY = item.getPointY();
                // selectLamp has already enlarged v, so its 6dp/12dp offsets are undone here to
                // match the test in dragLamp.
                if ((Math.abs(v.getX() + IpAddressUtil.dpToPx(self, 6) - destX) < IpAddressUtil.dpToPx(self, 16)) && ((Math.abs(v.getY() + IpAddressUtil.dpToPx(self, 12) - destY) < IpAddressUtil.dpToPx(self, 16)))) {

                    //找到了替代，确定替代后,合并数据
                    lampViews.remove(v);
                    lampViews.remove(others.get(i));
                    contentLayout.removeView(v);
                    SceneLampView otherLV = others.get(i);
                    List<SceneDeviceDetail> list = otherLV.getSceneLampBeans();
                    // The other lamp's list grows in place; v's detail objects stay shared with
                    // v's list, which is still used below.
                    list.addAll(((SceneLampView) v).getSceneLampBeans());
                    otherLV.setSceneLampBeans(list);
                    lampViews.add(otherLV);
                    selectLamp(otherLV);
                    break;
                }
            }

            // Relabels every lamp, "G" for groups of two or more and blank otherwise, because
            // dragLamp may have changed labels during the move.
            if (lampViews.size() > 1) {
                for (int j = 0; j < lampViews.size(); j++) {
                    List<SceneDeviceDetail> l = lampViews.get(j).getSceneLampBeans();
                    if (l.size() > 1) {
                        lampViews.get(j).setText("G");
                    } else {
                        lampViews.get(j).setText("");
                    }
                }
            }
        }

        // Saves and sends the dragged details with feedback; after a merge these same objects now
        // also belong to the target lamp.
        List<SceneDeviceDetail> sceneLampBeans = ((SceneLampView) v).getSceneLampBeans();
        for (SceneDeviceDetail item :
                sceneLampBeans) {
            ModeUtils.saveDeviceScene(activityContext, item);
        }
        sendScene(sceneLampBeans, true);
    }

    /**
     * When more than one lamp exists it enlarges the lamp to 60dp. The width grows 12dp, so
     * shifting left 6dp keeps the horizontal centre. The height grows 12dp, so shifting up 12dp
     * keeps the bottom edge, the point colours are sampled at. The brightness bar is then set from
     * the first detail without notifying as user input.
     */
    private void selectLamp(SceneLampView v)
    {
        if(lampViews.size() >1) {
            ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
            layoutParams.height = IpAddressUtil.dpToPx(self, 60);
            layoutParams.width = IpAddressUtil.dpToPx(self, 60);

            v.setX(v.getX() -IpAddressUtil.dpToPx(self, 6));
            v.setY(v.getY()-IpAddressUtil.dpToPx(self, 12));
            v.setLayoutParams(layoutParams);

        }
        selectedLampView = v;

        SceneDeviceDetail item = selectedLampView.getSceneLampBeans().get(0);
        if (item.getColorType() == 1)
        {
            // Type 1 shows the colour's brightness scaled to 0–255, e.g. 0.5 becomes 127.
            float value = ColorUtils.getBrightness(item.getColor());
            this.brightnessSeekBar.setProgress((int) (255 * value));
        }
        else if (item.getColorType() == 3)
        {
            this.brightnessSeekBar.setProgress(item.getCoolBrightness());
        }
        else if (item.getColorType() == 2)
        {
            this.brightnessSeekBar.setProgress(item.getWarmBrightness());
        }
        else if (item.getColorType() == 4)
        {
            // Type 4 shows warm plus cool, e.g. 64 warm and 191 cool show 255, matching how
            // adjustBrightness splits a bar value.
            this.brightnessSeekBar.setProgress(item.getWarmBrightness() + item.getCoolBrightness());
        }
    }

    /**
     * Collects every device whose unique id equals some detail's device id, then sends one command
     * chosen by the first detail's colour type, with that detail's values, to all of them. data
     * must be non-empty because its first element is read unconditionally.
     */
    private void sendScene(List<SceneDeviceDetail> data, boolean needFeedBack)
    {
        ArrayList<LedDeviceInfo> items = new ArrayList<LedDeviceInfo>();
        boolean needOpenPower = false;

        for (LedDeviceInfo item : devices)
        {
            for (SceneDeviceDetail sub :
                    data) {
                if (item.getUniqueId().equals(sub.getDeviceUniId()))
                {
                    items.add(item);

                    // A device with no known state is not treated as off, so it gets no power
                    // command.
                    if (item.getState()!=null && !item.getState().isPowerOn())
                    {
                        needOpenPower = true;
                    }
                }
            }
        }

        //先开电源，再发送模式

        if (needOpenPower)
        {
            // Power is switched on before the value command, so devices that were off show the new
            // setting.
            sendPowerCommand(true, needFeedBack, items);
        }
        SceneDeviceDetail sample = data.get(0);
        // Every matched device gets the first detail's values, so a group is driven as one light
        // even if its details differ.
        if (sample.getColorType() == 1)
        {
            Logger.logTagged("aaaa", "场景发送RGB");
            sendSingleValueCommand(sample.getColor(), needFeedBack, items);
        }
        else if (sample.getColorType() == 2)
        {
            Logger.logTagged("aaaa", "场景发送暖白");
            sendModeCommand(sample.getWarmBrightness(), needFeedBack, items);
        }
        else if (sample.getColorType() == 3)
        {
            Logger.logTagged("aaaa", "场景发送冷白");
            sendSpeedCommand(sample.getCoolBrightness(), needFeedBack, items);
        }
        else if (sample.getColorType() == 4)
        {
            Logger.logTagged("aaaa", "场景发送CCT");
            sendDualValueCommand(sample.getWarmBrightness(), sample.getCoolBrightness(), needFeedBack, items);
        }
    }

    /**
     * Places v so its bottom-centre sits at the finger, sampled in scene-view coordinates, then
     * derives colour and type from the scene view at that point. It snaps onto nearby lamps,
     * refreshes the magnifier and sends without feedback or saving; saving happens on release in
     * mergeLamp.
     */
    private void dragLamp(View v, MotionEvent event, int[] location) {
        //拖动的逻辑
        float x = event.getRawX() - location[0];
        float y = event.getRawY() - location[1];

        // Tall view: the finger may not go above a quarter of the spare height, e.g. 1600x1000
        // gives a top limit of (1600-1000)/4 = 150px. Wide view: the limit is a twentieth of the
        // height, and x is also capped at the width.
        if (sceneView.getHeight() > sceneView.getWidth()) {
            if (y < (sceneView.getHeight() - sceneView.getWidth()) / 4) {
                y = (sceneView.getHeight() - sceneView.getWidth()) / 4;
            }
        } else {
            if (y < sceneView.getHeight() / 20) {
                y = sceneView.getHeight() / 20;
            }
            if (x > sceneView.getWidth()) {
                x = sceneView.getWidth();
            }
        }

        if (y > sceneView.getHeight()) {
            y = sceneView.getHeight();
        }
        v.setVisibility(View.VISIBLE);
        // Bottom-centre anchoring: a 144px lamp at finger (500,400) lands at (428,256).
        float destX = x - (v.getWidth() /2);
        float destY = y - v.getHeight();
        v.setX(destX);
        v.setY(destY);
        // Snapping is only tried when there are at least two devices; labels are reset first so
        // only a lamp currently under v shows "G".
        if (devices.size() > 1)
        {
            List<SceneLampView> others = new ArrayList<SceneLampView>();
            others.addAll(lampViews);

            others.remove(v);

            for (int i = 0; i < others.size(); i++) {
                List<SceneDeviceDetail> sceneItems = others.get(i).getSceneLampBeans();
                if (sceneItems.size() <= 1) {
                    others.get(i).setText("");
                } else {
                    others.get(i).setText("G");
                }
                SceneDeviceDetail item = sceneItems.get(0);
                float targetPX = item.getPointX();
                float targetPY = item.getPointY();
                // Within 16dp on both axes, v takes the target's exact point and hides, so the
                // detail points written below equal the target's point and mergeLamp and
                // groupLampBeans treat them as one group.
                if ((Math.abs(destX - targetPX) < IpAddressUtil.dpToPx(self, 16)) && (Math.abs(destY - targetPY) < IpAddressUtil.dpToPx(self, 16))) {
                    //判断已经合并，拖动的灯对齐，隐藏
                    v.setX(targetPX);
                    v.setY(targetPY);
                    v.setVisibility(View.INVISIBLE);
                    others.get(i).setText("G");
                }
            }
        }

        // The magnifier sits centred on the finger and one lamp height higher, so the finger does
        // not cover it.
        shaderView.setX(x - (shaderView.getWidth() / 2));
        shaderView.setY(y - (shaderView.getHeight() / 2) - v.getHeight());
        contentLayout.invalidate();

        // Captures the whole content layout, lamps included, pads it by 80dp and crops an 80dp
        // square at the finger for the magnifier.
        Bitmap bmp = BitmapUtils.captureView(contentLayout);
        bmp = BitmapUtils.padBitmap(bmp, IpAddressUtil.dpToPx(self, 80));
        bmp = cropBitmap(bmp, x, y);
        shaderView.setBitmap(bmp);
        shaderView.setVisibility(View.VISIBLE);

        // Sample point is the lamp's bottom-centre, the same point selectLamp keeps fixed when
        // enlarging.
        int colorX = (int) (v.getX() + v.getWidth() / 2);
        int colorY = (int) (v.getY() + v.getHeight());
        int color = sceneView.getPixelColor(colorX, colorY);

        ((SceneLampView) v).setColor(color);
        int product = sceneView.getRegion(colorX, colorY);

        List<SceneDeviceDetail> data = ((SceneLampView) v).getSceneLampBeans();

        for (int i = 0; i < data.size() ; i++) {
            SceneDeviceDetail item = data.get(i);

            item.setPointX(v.getX());
            item.setPointY(v.getY());
            item.setColorType(product);

            // Type 1 keeps the sampled colour and shows its brightness; types 2 and 3 reset to
            // full 255 on one channel.
            if (product == 1)
            {
                item.setColor(color);
                this.brightnessSeekBar.setProgress(Math.round(255 * ColorUtils.getBrightness(color)));
            }
            else if (product == 2)
            {
                item.setWarmBrightness(255);
                item.setColor(warmColor);
                this.brightnessSeekBar.setProgress(255);
            }
            else if (product == 3)
            {
                item.setCoolBrightness(255);
                item.setColor(Color.WHITE);
                this.brightnessSeekBar.setProgress(255);
            }
            else if (product == 4)
            {
                // The position ratio splits 255 between the channels, e.g. 0.25 gives warm
                // round(63.75) = 64 and cool round(191.25) = 191.
                float value = sceneView.getPositionRatio(colorX, colorY);
                item.setCoolBrightness(Math.round(255 * (1 - value)));
                item.setWarmBrightness(Math.round(value * 255));

                item.setColor(color);
                this.brightnessSeekBar.setProgress(255);
            }

            data.set(i, item);
        }

        sendScene(data, false);

    }

    /**
     * Keeps the first detail on v and gives every further detail its own new lamp view, 24dp
     * further along than the previous one, each step toward the layout's horizontal middle. The
     * region and values at each new point are recomputed and saved. Example with 24dp = 72px and v
     * at x = 800 in a 1080px layout: the second and third lamps land at 728 and 656.
     */
    private void splitLamp(SceneLampView v)
    {
        List<SceneDeviceDetail> deviceLinks = v.getSceneLampBeans();

        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(lampWidth, lampHeight);
        float x = v.getX();
        for(int i =0; i< deviceLinks.size();i++)
        {
            List< SceneDeviceDetail> curSceneItems = new ArrayList< SceneDeviceDetail>();
            // The first detail keeps its point and values and is not re-saved here.
            if (i == 0)
            {
                curSceneItems.add(deviceLinks.get(i));
                v.setSceneLampBeans(curSceneItems);
            }
            else
            {
                SceneDeviceDetail newItem = deviceLinks.get(i);
                // The side is decided by v's position, not the running x, so a long chain keeps
                // moving the same way.
                if (v.getX() > (contentLayout.getWidth() / 2))
                    x -= IpAddressUtil.dpToPx(self, 24);
                else
                    x += IpAddressUtil.dpToPx(self, 24);
                newItem.setPointX(x);
                // Only x changes; the new lamp shares v's stored y, and its sample point uses v's
                // current size.
                int region = sceneView.getRegion((int) (newItem.getPointX() + v.getWidth() / 2), (int) (newItem.getPointY() + v.getHeight()));
                newItem.setColorType(region);

                int posX = (int) (newItem.getPointX() + v.getWidth() / 2);
                int posY = (int) (newItem.getPointY() + v.getHeight());

                // Types 2 and 3 only set their own channel to 255; the detail's colour is left as
                // it was.
                if (region == 1)
                {
                    newItem.setColor(sceneView.getColorAt(posX, posY));

                }
                else if (region == 4)
                {
                    float value = sceneView.getPositionRatio(posX, posY);
                    newItem.setWarmBrightness((int)(255 * value));
                    newItem.setCoolBrightness((int)(255 * (1-value)));
                }
                else if (region == 2)
                {
                    newItem.setWarmBrightness(255);
                }
                else if (region == 3)
                {
                    newItem.setCoolBrightness(255);
                }

                curSceneItems.add(newItem);

                SceneLampView lv = new SceneLampView(self);
                contentLayout.addView(lv,layoutParams);
                lv.setX(newItem.getPointX());
                lv.setY(newItem.getPointY());
                lv.setSceneLampBeans(curSceneItems);

                lv.setColor(sceneView.getPixelColor(posX, posY));
                lv.setOnTouchListener(this.lampTouchListener);
                lv.setOnClickListener(this.itemClickListener);

                lampViews.add(lv);

                ModeUtils.saveDeviceScene(activityContext, newItem);
            }
        }
    }

    /**
     * Shows a one-item popup above a grouped lamp whose action splits that group; single lamps get
     * nothing.
     */
    private void showSplitPopup(View v)
    {
        if (!(((SceneLampView) v).getSceneLampBeans().size() > 1)) {
            return;
        }

        final SceneLampView target = (SceneLampView) v;

        if (popupWindow != null && popupWindow.isShowing())
        {
            popupWindow.dismiss();
        }
        View view = self.getLayoutInflater().inflate(R.layout.pop_split_group, null);
        // Measuring with unspecified specs gives the content's natural size before showing, which
        // the offsets below need.
        view.measure(0, 0);
        TextView textView = (TextView) view.findViewById(R.id.pop_split_group_textView1);

        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popupWindow != null && popupWindow.isShowing())
                {
                    popupWindow.dismiss();
                }
                splitLamp(target);
            }
        });

        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.scene_popbg));
        int width = popupWindow.getContentView().getMeasuredWidth();

        int height = popupWindow.getContentView().getMeasuredHeight();
        // showAsDropDown offsets from the anchor's bottom-left, so these values centre the popup
        // horizontally and lift it over the lamp. Example: a 144px lamp and a 240px popup give x =
        // 72-120 = -48, minus 2dp.
        int x = v.getWidth() / 2 - width / 2;
        x -= IpAddressUtil.dpToPx(self, 2);
        int y = -v.getHeight() - height;

        y -= IpAddressUtil.dpToPx(self, 7);

        popupWindow.showAsDropDown(v, x, y);
    }

    /**
     * Replaces all lamp views with one per group, placed at the group's first point and coloured
     * by its type, then selects the first. A null list leaves the current views untouched.
     */
    private void showLamps(List<ArrayList<SceneDeviceDetail>>  changedDatas) {
        if (changedDatas != null) {
            if (lampViews == null) {
                lampViews = new ArrayList<SceneLampView>();
            } else {
                for (SceneLampView view : this.lampViews) {
                    this.contentLayout.removeView(view);
                }

                lampViews.clear();
            }


            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(lampWidth, lampHeight);

            for (ArrayList<SceneDeviceDetail> datas :
                    changedDatas) {
                SceneLampView lv = new SceneLampView(self);

                contentLayout.addView(lv, layoutParams);
                lv.setX(datas.get(0).getPointX());
                lv.setY(datas.get(0).getPointY());
                lv.setSceneLampBeans(datas);

                // Types 2 and 3 show fixed colours because those details do not necessarily carry
                // a sampled colour.
                if (datas.get(0).getColorType() == 2) {
                    lv.setColor(warmColor);
                }
                else if (datas.get(0).getColorType() ==3) {
                    lv.setColor(Color.WHITE);
                }
                else
                    lv.setColor(datas.get(0).getColor());

                lv.setOnTouchListener(this.lampTouchListener);
                lv.setOnClickListener(this.itemClickListener);

                lampViews.add(lv);
            }


            if (lampViews.size() > 0)
            {
                selectLamp(lampViews.get(0));
            }
        }
    }

    /**
     * Applies a bar value in place to every detail of the selected lamp and returns that same
     * list, or null when nothing is selected; callers check selectedLampView first.
     */
    private List<SceneDeviceDetail> adjustBrightness(int brightness)
    {
        if (selectedLampView == null)
        {

            return null;
        }
        else
        {
            List<SceneDeviceDetail> selectedItems = selectedLampView.getSceneLampBeans();

            for (SceneDeviceDetail item :
                    selectedItems) {
                if (item.getColorType() == 1)
                {
                    // Type 1 rescales the stored colour by brightness/255 and shows the result on
                    // the lamp.
                    int value = ColorUtils.applyBrightness(item.getColor(), brightness/255f);
                    item.setColor(value);

                    selectedLampView.setColor(value);
                }
                else if (item.getColorType() == 2)
                {
                    item.setWarmBrightness(brightness);
                }
                else if (item.getColorType() == 3)
                {
                    item.setCoolBrightness(brightness);
                }
                else if (item.getColorType() == 4)
                {
                    // Keeps the warm:cool ratio and makes the sum equal the bar value, e.g. warm
                    // 100, cool 50, bar 210 gives cool 70 and warm 140. Both use the values read
                    // before either setter runs.
                    int warm = item.getWarmBrightness();
                    int cool = item.getCoolBrightness();
                    item.setCoolBrightness(Math.round(((cool * 1f)/ (warm+cool)) * brightness));
                    item.setWarmBrightness(Math.round(((warm * 1f)/ (warm+cool)) * brightness));
                }
            }

            return selectedItems;
        }
    }

    /**
     * initData may finish the activity when there is no storage directory or scene, so nothing
     * after it runs in that case. The lamps are then built from devices and stored details. If no
     * picture is saved for this scene, the user is asked to choose one.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_scene);

        initData();
        if (isFinishing()) {
            return;
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(sceneItem.getName());
        setSupportActionBar(toolbar);

        initViews();

        List<SceneDeviceDetail> data = buildLampBeans();

        List<ArrayList<SceneDeviceDetail>> lampBeans = this.groupLampBeans(data);

        showLamps(lampBeans);

        if (sceneBitmap == null)
        {
            showOkDialog("", getString(R.string.scene_take_picture), new ConfirmListener() {
                @Override
                public void onConfirm(boolean ok) {
                    showPictureChooser();
                }
            });
        }
    }

    /**
     * Groups details whose points are exactly equal, keeping first-appearance order, e.g. points
     * A, B, A give [[first, third], [second]]. A new group is made only when no group matches, so
     * first points stay distinct and an item joins at most one group.
     */
    private List<ArrayList<SceneDeviceDetail>> groupLampBeans(List<SceneDeviceDetail> data)
    {
        if (data == null)
        {
            return null;
        }
        List<ArrayList<SceneDeviceDetail>> changedDatas = new ArrayList<ArrayList<SceneDeviceDetail>>();

        for (SceneDeviceDetail item : data)
        {
            if (changedDatas.size() > 0) {

                boolean found = false;
                for (int i = 0; i < changedDatas.size(); i++) {
                    ArrayList<SceneDeviceDetail> changedItem = changedDatas.get(i);
                    if ((item.getPointX() == changedItem.get(0).getPointX()) && (item.getPointY() == changedItem.get(0).getPointY())) {

                        changedItem.add(item);
                        changedDatas.set(i, changedItem);
                        found = true;
                    }
                }
                if (!found) {
                    //新的直接存储
                    ArrayList<SceneDeviceDetail> ts = new ArrayList<SceneDeviceDetail>();
                    ts.add(item);
                    changedDatas.add(ts);
                }
            } else
            {
                ArrayList<SceneDeviceDetail> ts = new ArrayList<SceneDeviceDetail>();
                ts.add(item);
                changedDatas.add(ts);
            }
        }

        return changedDatas;
    }

    /**
     * Binds the views and sets up the brightness bar. Programmatic progress from selectLamp is not
     * user input and sends nothing. Dragging the bar sends without feedback or saving, and
     * releasing it saves each detail and sends once with feedback.
     */
    private void initViews()
    {

        this.sceneView = (SceneView) findViewById(R.id.a_scene_SceneView);
        this.brightnessSeekBar = (SeekBar) findViewById(R.id.a_scene_seekBarBrightness);
        this.contentLayout = (RelativeLayout) findViewById(R.id.a_scene_layout_Content);
        this.shaderView = (CircleImageView) findViewById(R.id.activity_scene_layout_ShaderView1);

        sceneView.setWarmColor(warmColor);
        sceneView.setBitmap(sceneBitmap);
        brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser)
                {
                    if (selectedLampView != null)
                    {

                        List<SceneDeviceDetail> changedLampBeans = adjustBrightness(progress);

                        sendScene(changedLampBeans, false);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                if (selectedLampView != null)
                {
                    int progress = seekBar.getProgress();
                    List<SceneDeviceDetail> changedLampBeans = adjustBrightness(progress);

                    for (SceneDeviceDetail item :
                            changedLampBeans) {
                        ModeUtils.saveDeviceScene(activityContext, item);
                    }

                    sendScene(changedLampBeans, true);
                }
            }
        });
    }

    /**
     * Sets the 48dp lamp size and resolves intent device ids through ConnectionManager, skipping
     * any it cannot find. A missing id list becomes empty so the device picker can fill it. It
     * finishes when there is no external pictures directory or no scene item, and otherwise loads
     * the scene's stored picture, which may be null.
     */
    private void initData()
    {
        this.lampWidth = IpAddressUtil.dpToPx(this, 48);
        this.lampHeight = IpAddressUtil.dpToPx(this, 48);

        this.groupDeviceMacs = getIntent().getStringArrayListExtra("GROUP_DEVICE_MAC");
        this.sceneItem = getIntent().getParcelableExtra("SceneItem");
        if (this.groupDeviceMacs != null)
        {
            for (String item : groupDeviceMacs)
            {
            	LedDeviceInfo ledDeviceInfo= com.welrerio.wifi.COMM.ConnectionManager.getInstance().getDevice(item);
                if (ledDeviceInfo != null)
                {
                    devices.add(ledDeviceInfo);
                }
            }
        }
        else
        {
            groupDeviceMacs = new ArrayList<String>();
        }

        File dir = this.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        if (dir == null) {

            showToastRes(R.string.scene_no_environment);
            finish();
        } else
        {
            if (this.sceneItem == null)
            {
                finish();
            }
            else
            {
                sceneBitmap = SettingsStore.getInstance().loadBitmap(sceneItem.getUniId(), dir);
            }
        }
    }

    /**
     * Returns one detail per device, taking the stored one for this scene and device if present.
     * Otherwise it creates a type 1 detail and saves it at once so later openings reuse it. New
     * ones form a staircase from (24dp, width/10). On a 1080x1920 screen at density 3 the first
     * lands at (72,108) and the next at (126,204).
     */
    private List<SceneDeviceDetail> buildLampBeans()
    {
        if (devices == null)
        {
            return null;
        }

        List<SceneDeviceDetail> items = new ArrayList<SceneDeviceDetail>();

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int pointX = IpAddressUtil.dpToPx(activityContext, 24);
        int pointY = dm.widthPixels / 10;
        int rowOffset = 0;
        for (LedDeviceInfo item:
        devices) {
            SceneDeviceDetail sceneItem = ModeUtils.findDeviceScene(self, this.sceneItem.getUniId(), item.getUniqueId());
            if (sceneItem == null)
            {
                sceneItem = new SceneDeviceDetail();
                sceneItem.setPointX(pointX);
                sceneItem.setPointY(pointY);
                sceneItem.setUniId(UUID.randomUUID().toString());
                sceneItem.setSceneUniId(this.sceneItem.getUniId());
                sceneItem.setDeviceUniId(item.getUniqueId());
                sceneItem.setColorType(1);
                sceneItem.setEnable(true);
                sceneItem.setWarmBrightness(0);
                sceneItem.setCoolBrightness(0);
                sceneItem.setColor(0);
                rowOffset += dm.heightPixels /10;
                pointX += dm.widthPixels / 20;
                pointY += dm.heightPixels /20;
                ModeUtils.saveDeviceScene(activityContext, sceneItem);
            }
            items.add(sceneItem);
        }

        return items;
    }

    /**
     * Reverses selectLamp's enlargement and shift; the width check keeps it from undoing twice or
     * undoing a lamp that was never enlarged.
     */
    private void liftSelectedLamp()
    {
        if (selectedLampView != null && selectedLampView.getLayoutParams().width != lampWidth) {
            ViewGroup.LayoutParams layoutParams = selectedLampView.getLayoutParams();
            layoutParams.height = lampHeight;
            layoutParams.width = lampWidth;

            selectedLampView.setX(selectedLampView.getX() + IpAddressUtil.dpToPx(self, 6));
            selectedLampView.setY(selectedLampView.getY() + IpAddressUtil.dpToPx(self, 12));
            selectedLampView.setLayoutParams(layoutParams);

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_scene, menu);
        return true;
    }

    /**
     * Only the home item is marked handled here; the other two fall through to the superclass
     * result after acting.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean b = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                b = true;
                break;
            case R.id.menu_scene_Device:
            {
                showDevicePicker();
            }
            break;
            case R.id.menu_scene_Picture:
            {
                showPictureChooser();
            }
            break;
        }

        return b || super.onOptionsItemSelected(item);
    }

    /**
     * Index 0 picks an image from the gallery written to scene1.png and goes straight to request
     * 13, skipping the crop step. Index 1 goes through the camera permission check.
     */
    private void showPictureChooser()
    {
        ArrayList<ListValueItem> items = new ArrayList<ListValueItem>(2);
        items.add(new ListValueItem(0, getString(R.string.scene_choose_photo)));
        items.add(new ListValueItem(1, getString(R.string.scene_take_photo)));

        ActionSheetPopup popup = new ActionSheetPopup(activityContext) {
            @Override
            public void onItemChosen(int index, ListValueItem data) {
                if (data.value == 0)
                {
                    File output = null;
                    output =  new File(Environment.getExternalStorageDirectory(), "/Pictures/scene1.png");
                    Uri fileuri=Uri.fromFile(output);

                    Intent intent = BitmapUtils.createPickImageIntent(fileuri);
                    ActivityScene.this.startActivityForResult(intent, 13);
                }
                else if (data.value == 1)
                {
                    requestCameraPermission();
                }
            }
        };

        popup.setItems(items);
        popup.show(contentLayout);
    }

    /**
     * Camera output goes to scene.png and comes back as request 11, which then starts the crop.
     * From M on it passes a FileProvider content URI and first checks that some app handles the
     * capture; older versions pass a plain file URI.
     */
    private void takePhoto()
    {
        File output = new File(Environment.getExternalStorageDirectory(), "/Pictures/scene.png");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            Intent dkintent =new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if(dkintent.resolveActivity(getPackageManager()) != null){
                Uri uri = FileProvider.getUriForFile(self, "com.flux.wifi.provider.places", output);
                dkintent.putExtra(MediaStore.EXTRA_OUTPUT,uri);
                startActivityForResult(dkintent, 11);
            }else{

                showToastRes(R.string.camera_not_Camera);
            }

        }
        else
        {
            Uri fileuri=Uri.fromFile(output);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT,fileuri);
            startActivityForResult(intent, 11);
        }
    }

    /**
     * Lists online devices, local or remote-only, whose type is neither 0 nor 0xD1, pre-selecting
     * those already in the scene. The local devices list shadows the field, hence the
     * ActivityScene.this qualifiers below.
     */
    private void showDevicePicker()
    {
        ArrayList<LedDeviceInfo> deviceList = ConnectionManager.getInstance().getDeviceList();
        ArrayList<LedDeviceInfo> devices = new ArrayList<LedDeviceInfo>();
        for (LedDeviceInfo device : deviceList) {
            if (device.getDeviceType() != 0 && device.getDeviceType() != 0xD1) {
                devices.add(device);
            }
        }

        if (devices.size() > 0) {
            ArrayList<ListValueItem> items = new ArrayList<ListValueItem>();

            for (LedDeviceInfo item : devices) {

                if (item.getConnectionStatus() == LedDeviceInfo.Connection_status.Connection_status_OnLine_Local || item.getConnectionStatus() == LedDeviceInfo.Connection_status.Connection_status_OnLine_RemoteOnly) {
                    ListValueItem valueItem = new ListValueItem(0, DeviceUtil.getDeviceName(item, activityContext), item);
                    if (this.devices.contains(item)) {
                        valueItem.setSelected(true);
                    }
                    items.add(valueItem);
                }
            }

            MultipleItemPickerDialog textPickerDialog = new MultipleItemPickerDialog(activityContext, items, new MultipleItemPickerDialog.OnItemsPickedListener() {
                @Override
                public void onItemsPicked(ArrayList<ListValueItem> data) {
                    groupDeviceMacs.clear();
                    ArrayList<LedDeviceInfo> chosenDevices = new ArrayList<LedDeviceInfo>();
                    for (ListValueItem item : data) {
                        LedDeviceInfo ledDeviceInfo = (LedDeviceInfo) item.extra;
                        chosenDevices.add(ledDeviceInfo);

                        if (!ActivityScene.this.devices.contains(ledDeviceInfo)) {
                            ActivityScene.this.devices.add(ledDeviceInfo);
                        }
                        groupDeviceMacs.add(ledDeviceInfo.getUniqueId());
                    }

                    ArrayList<LedDeviceInfo> toBeRemoved = new ArrayList<LedDeviceInfo>();
                    for (LedDeviceInfo item : ActivityScene.this.devices) {
                        if (!chosenDevices.contains(item)) {
                            toBeRemoved.add(item);
                            //移除设备
                            ModeUtils.deleteDeviceScenes(activityContext, sceneItem.getUniId(), item);
                        }
                    }

                    ActivityScene.this.devices.removeAll(toBeRemoved);
                    List<SceneDeviceDetail> data2 = buildLampBeans();
                    List<ArrayList<SceneDeviceDetail>> changedDatas = groupLampBeans(data2);

                    showLamps(changedDatas);

                }
            });
            textPickerDialog.show();

        } else {
            showToastRes(R.string.no_device);
        }
    }

    /**
     * Cuts an 80dp square whose left edge is x (clamped to at least 0) and whose top is y minus a
     * sixth of the size. Example: size 240px, x = 100, y = 300 gives left 100, top 300 + 80 - 120
     * = 260. If the square does not fit, the exception is caught and the uncropped bitmap is
     * returned.
     */
    public Bitmap cropBitmap(Bitmap bitmap, float x, float y)
    {
        if (x<0)
        {
            x=0;
        }
        int width = IpAddressUtil.dpToPx(self, 80);
        x=x+ width/2;
        y=y+width/3;
        try {
        	bitmap = Bitmap.createBitmap(bitmap, (int)x - (width/2), (int)y - (width/2), width, width, null, false);
		} catch (Exception e) {
            e.printStackTrace();
		}
        
        return bitmap;

    }

    /**
     * Swaps in the new picture and re-samples each lamp at its bottom-centre. Only lamps now on a
     * type 1 region get the new colour, saved for all their details; colour types are not
     * reassigned.
     */
    private void applyBitmap(Bitmap result)
    {
        sceneView.setBitmap(result);
        sceneBitmap = result;

        for (int i = 0; i < lampViews.size(); i++) {
            SceneLampView item = lampViews.get(i);
            List<SceneDeviceDetail> beans = item.getSceneLampBeans();
            int centerColor = sceneView.getPixelColor(item.getX() + item.getWidth() / 2, item.getY() + item.getHeight());
            int product = sceneView.getRegion(item.getX() + item.getWidth() / 2, item.getY() + item.getHeight());
            if (product == 1) {
                item.setColor(centerColor);

                for (int j = 0; j < beans.size(); j++) {
                    SceneDeviceDetail b = beans.get(j);
                    b.setColor(centerColor);
                    ModeUtils.saveDeviceScene(activityContext, b);
                }
            }
        }
    }

    /**
     * Request code 111 is what onRequestPermissionsResult matches; before M the permission is
     * granted at install, so the photo is taken directly.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void requestCameraPermission()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            String[] perms = {Manifest.permission.CAMERA};

            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                    ) {
                //不具有获取权限，需要进行权限申请
                requestPermissions(perms, 111);
            }
            else
            {
                takePhoto();
            }
        }
        else
        {
            takePhoto();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 111:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    takePhoto();
                } else {
                    // A denial with no rationale to show is treated as permanent, so the user is
                    // offered the app's system settings page instead of another prompt.
                    if (!this.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA )) {


                        showConfirmDialog(getString(R.string.permission_apply), getString(R.string.apply_permission_camera), new ConfirmListener() {
                            @Override
                            public void onConfirm(boolean ok) {
                                if (ok) {
                                    Uri packageURI = Uri.parse("package:" + App.getInstance().packageName);
                                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                                    startActivity(intent);
                                }
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Results other than OK are ignored, leaving any temporary files in place. Request 11 sends
     * the camera file to the crop screen with scene1.png as output and chains to 13. Request 13
     * decodes scene1.png, applies it, deletes both temporary files and stores the current picture
     * under the scene's id.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            if (requestCode == 11) {
                //裁剪


                File file =  new File(Environment.getExternalStorageDirectory(), "/Pictures/scene.png");


                Uri output = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "/Pictures/scene1.png"));

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Uri inputUri = FileProvider.getUriForFile(self, "com.flux.wifi.provider.places", file);
                    Intent intent = BitmapUtils.createCropIntent(inputUri, output);
                    // The crop app needs read access to the content URI, since from M the input
                    // comes from the FileProvider.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivityForResult(intent, 13);
                }
                else {
                    // 进入到 剪切界面
                    startActivityForResult(BitmapUtils.createCropIntent(Uri.fromFile(file), output), 13);
                }
        } else if(requestCode==13){

                File file =  new File(Environment.getExternalStorageDirectory(), "/Pictures/scene.png");


                File file1 =  new File(Environment.getExternalStorageDirectory(), "/Pictures/scene1.png");
                Uri output = Uri.fromFile(file1);
                try {
                    InputStream in = getContentResolver().openInputStream(output);
                    Bitmap bitmap;
                    try {
                        bitmap= BitmapFactory.decodeStream(in);
                    } finally {
                        in.close();
                    }

                    if (bitmap != null) {
                        applyBitmap(bitmap);
                    }
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                if (file.exists()) {
                    file.delete();
                }
                if (file1.exists()) {
                    file1.delete();
                }
                // Saves whatever picture is current, so a failed decode re-saves the previous
                // picture rather than clearing it.
                if (sceneBitmap != null) {
                    File dir = this.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                    SettingsStore.getInstance().saveBitmap(sceneItem.getUniId(), sceneBitmap, dir);
                }
        }


        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public void onStart() {
        super.onStart();

    }
}
