/*
 * Shows two switchable panels for a device: built-in modes from ModeUtils and user-made custom
 * modes, plus a speed bar. Picking a built-in mode or moving the bar sends the selected mode's
 * value, with the bar progress divided by 100, through the host tab activity. Picking a custom
 * mode sends that mode's data packet instead. The custom list field is shared by its adapter, the
 * long-press menu and onActivityResult, so each change is followed by notifyDataSetChanged. The
 * editor is started with request code 10, and the list is reloaded from ModeUtils when the editor
 * returns RESULT_OK.
 */
package com.welrerio.wifi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.flux.wifi.R;
import com.welrerio.wifi.Data.CustomMode;
import com.welrerio.wifi.Data.ModeUtils;
import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.UserControl.ActionSheetPopup;
import com.welrerio.wifi.adapter.ModeListAdapter;
import com.welrerio.wifi.adapter.SimpleTextAdapter;
import com.welrerio.wifi.view.SegmentedRadioGroup;

import java.util.ArrayList;

public class DynamicFragment extends BaseFragment {

    private LinearLayout root_layout;
    private SegmentedRadioGroup modeTabs;
    private LinearLayout functionLayout;
    private LinearLayout customLayout;
    private TextView speedValueText;
    private SeekBar speedBar;
    /**
     * Built-in mode items. Index 0 is also the fallback selection when the speed bar moves while
     * nothing is selected, so this list must not be empty.
     */
    private ArrayList<ListValueItem> modeItems;
    private SimpleTextAdapter modeItemAdapter;

    /**
     * Backing list handed to customModeAdapter. It is cleared and refilled in place rather than
     * replaced, so the adapter keeps reading the same list object.
     */
    private ArrayList<CustomMode> customModes = new ArrayList<>();
    private ModeListAdapter customModeAdapter;


    /**
     * Forwards to the tab activity. Callers pass store false for intermediate drag updates and
     * true for final picks and bar release.
     */
    private void sendSpeed(final int modeIndex, final float speed, final boolean store) {
        getTabActivity().sendLevel(modeIndex, speed, store);
    }

    /**
     * Long-press menu for one custom mode: item value 0 deletes the mode and value 1 reopens it in
     * the editor.
     */
    private void showModeMenu(final CustomMode mode) {
        ArrayList<ListValueItem> items = new ArrayList<>(2);
        items.add(new ListValueItem(0, getString(R.string.txt_delete)));
        items.add(new ListValueItem(1,getString(R.string.txt_Edit)));
        ActionSheetPopup popup = new ActionSheetPopup(this.activity) {
            @Override
            public void onItemChosen(int modeId, ListValueItem modeValue) {
                if(modeValue.value==0) {
                    // Removes the stored copy by unique id first, then drops the same object from
                    // the in-memory list and refreshes the adapter, so the row disappears without
                    // a reload.
                    ModeUtils.deleteCustomMode(activity, mode.getUniId());
                    customModes.remove(mode);
                    customModeAdapter.notifyDataSetChanged();
                } else if(modeValue.value==1){
                    openModeEditor(mode);
                }
            }
        };
        popup.setItems(items);
        popup.show(root_layout);
    }

    /**
     * Binds every view and wires all listeners. It is called from onViewCreated, so the inflated
     * hierarchy already exists.
     */
    private void initViews(View root) {
        root_layout = (LinearLayout) root.findViewById(R.id.fragment_layout_root);
        speedValueText = (TextView) root.findViewById(R.id.f_dynamic_tvSpeedValue);
        TextView emptyText = (TextView) root.findViewById(R.id.f_dynamic_tvEmpty);
        modeTabs = (SegmentedRadioGroup) root.findViewById(R.id.f_dynamic_egmentedRadioGroup);
        functionLayout = (LinearLayout) root.findViewById(R.id.f_dynamic_layout_function);
        customLayout = (LinearLayout) root.findViewById(R.id.f_dynamic_layout_custom);
        ListView functionList = (ListView) root.findViewById(R.id.f_dynamic_listViewFunction);
        ListView customList = (ListView) root.findViewById(R.id.f_dynamic_listViewCustom);
        speedBar = (SeekBar) root.findViewById(R.id.f_dynamic_seekBarSpeed);

        // 设置控件属性
        customList.setEmptyView(emptyText);


        // 设置控件事件
        root.findViewById(R.id.f_dynamic__btnAddCustom).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openModeEditor(null);
            }
        });

        // Only one panel is visible at a time. An id matching neither radio button leaves both
        // panels as they are.
        modeTabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.f_dynamic_radioCustomer) {
                    customLayout.setVisibility(View.VISIBLE);
                    functionLayout.setVisibility(View.GONE);
                } else if (checkedId == R.id.f_dynamic_radioFunction) {
                    functionLayout.setVisibility(View.VISIBLE);
                    customLayout.setVisibility(View.GONE);
                }
            }
        });

        // 缓存数据
        modeItems = ModeUtils.getListValueItems(activity);
        modeItemAdapter = new SimpleTextAdapter(activity, modeItems);
        functionList.setAdapter(modeItemAdapter);

        // The list field outlives the view, so clearing before addAll prevents duplicate rows when
        // the view is created again.
        customModes.clear();
        customModes.addAll(ModeUtils.getAllCustomModes(activity));
        customModeAdapter = new ModeListAdapter(activity, customModes);
        customList.setAdapter(customModeAdapter);


        functionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Applies the mode at once at the current bar speed and stores it. For example,
                // progress 60 sends 0.6f with store true.
                modeItemAdapter.setSelectedItem(modeItems.get(position));
                sendSpeed(modeItems.get(position).value, speedBar.getProgress() / 100.f, true);
            }
        });

        customList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Sends the custom mode's full packet and clears the built-in selection. A later
                // bar move then falls back to modeItems index 0.
                getTabActivity().sendDataPacket(customModes.get(position), true);
                modeItemAdapter.setSelectedItem(null);
            }
        });

        customList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                showModeMenu(customModes.get(position));
                // Returning true consumes the long press, so it does not also count as a click.
                return true;
            }
        });

        speedBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label follows every progress change, including programmatic ones. Only
                // changes made by the user send anything to the device.
                speedValueText.setText(String.valueOf(seekBar.getProgress()) + "%");
                if (fromUser) {
                    if (modeItemAdapter.getSelectedItem() != null) {
                        sendSpeed(modeItemAdapter.getSelectedItem().value, progress / 100.f, false);
                    } else {
                        // With no selection, the first built-in mode becomes selected so the speed
                        // has a target.
                        modeItemAdapter.setSelectedItem(modeItems.get(0));
                        sendSpeed(modeItems.get(0).value, progress / 100.f, false);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // On release, the final position is sent again with store true, whereas drag
                // updates used false.
                if (modeItemAdapter.getSelectedItem() != null) {
                    sendSpeed(modeItemAdapter.getSelectedItem().value, speedBar.getProgress() / 100.f, true);
                } else {
                    modeItemAdapter.setSelectedItem(modeItems.get(0));
                    sendSpeed(modeItems.get(0).value, speedBar.getProgress() / 100.f, true);
                }
            }
        });
    }

    /* 打开情景编辑器 */
    private void openModeEditor(CustomMode mode) {
        // With a null mode the editor opens for a new one; otherwise the mode's unique id goes
        // under modeUniID. Device title, type and group MACs always come from the tab activity.
        // Request code 10 is matched in onActivityResult.
        Intent intent = new Intent(activity, ActivityCustomMode.class);
        if (mode != null) {
            intent.putExtra("modeUniID", mode.getUniId());
        }
        intent.putExtra("DEVICE_TITLE", getTabActivity().getDeviceTitle());
        intent.putExtra("DEVICE_TYPE", getTabActivity().getDeviceType());
        intent.putExtra("GROUP_DEVICE_MAC", getTabActivity().getGroupMacs());
        startActivityForResult(intent, 10);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dynamic, null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the editor reloads the custom list, so cancelling leaves
        // it unchanged. The built-in selection is cleared as well.
        if (requestCode == 10 && resultCode == Activity.RESULT_OK) {
            customModes.clear();
            customModes.addAll(ModeUtils.getAllCustomModes(activity));
            customModeAdapter.notifyDataSetChanged();
            modeItemAdapter.setSelectedItem(null);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Wiring happens here, after onCreateView has returned the inflated view.
        initViews(view);
    }
}
