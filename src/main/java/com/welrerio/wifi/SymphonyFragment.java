/*
 * Uses the same two-panel layout as the dynamic screen, but the custom side holds symphony
 * configurations from SymphonyManager. Choosing a built-in item sends its value with the speed bar
 * progress divided by 100. Choosing a custom item sends it as a scene. Each choice clears the
 * other list's selection, so only one highlight shows. Custom entries can be deleted after
 * confirmation or reopened in the editor, from a long press or the adapter's more button. When the
 * editor (request code 10) returns RESULT_OK, the list is reloaded and a toast names the saved
 * configuration.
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
import android.widget.Toast;

import com.flux.wifi.R;
import com.welrerio.wifi.Data.CustomSymphonyMode;
import com.welrerio.wifi.Data.SymphonyManager;
import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.UserControl.ActionSheetPopup;
import com.welrerio.wifi.adapter.SimpleTextAdapter;
import com.welrerio.wifi.adapter.SymphonyListAdapter;
import com.welrerio.wifi.view.SegmentedRadioGroup;

import java.util.ArrayList;
import java.util.regex.Matcher;

public class SymphonyFragment extends BaseFragment {

    private LinearLayout rootLayout;
    private SegmentedRadioGroup modeTabs;
    private LinearLayout functionLayout;
    private LinearLayout customLayout;
    private TextView speedValueText;
    private SeekBar speedBar;
    private ArrayList<ListValueItem> modeItems;
    private SimpleTextAdapter modeItemAdapter;
    /**
     * Backing list handed to customSymphonyAdapter. It is cleared and refilled in place so the
     * adapter keeps the same object.
     */
    private ArrayList<CustomSymphonyMode> customSymphonies = new ArrayList<>();
    private SymphonyListAdapter customSymphonyAdapter;

    /**
     * Forwards to the tab activity. Callers pass store false while the bar is dragged and true on
     * picks and release.
     */
    private void sendSpeed(final int modeIndex, final float speed, final boolean store) {
        getTabActivity().sendLevel(modeIndex, speed, store);
    }

    /* 打开情景编辑器 */
    private void openSymphonyEditor(CustomSymphonyMode mode) {
        Intent intent = new Intent(activity, ActivityCustomSymphonyEdit.class);
        if (mode != null) {
            intent.putExtra("modeUniID", mode.getUniId());
        }
        intent.putExtra("DEVICE_TITLE", getTabActivity().getDeviceTitle());
        intent.putExtra("DEVICE_TYPE", getTabActivity().getDeviceType());
        intent.putExtra("GROUP_DEVICE_MAC", getTabActivity().getGroupMacs());
        startActivityForResult(intent, 10);
    }

    /**
     * Menu for one configuration: value 0 asks for confirmation and then deletes, and value 1
     * opens the editor.
     */
    private void showSymphonyMenu(final CustomSymphonyMode mode) {
        ArrayList<ListValueItem> items = new ArrayList<>(2);
        items.add(new ListValueItem(0, getString(R.string.txt_delete)));
        items.add(new ListValueItem(1,getString(R.string.txt_Edit)));
        ActionSheetPopup popup = new ActionSheetPopup(this.activity) {
            @Override
            public void onItemChosen(int modeId, ListValueItem modeValue) {
                if(modeValue.value==0) {
                    // The literal {ModeName} placeholder is replaced by the item name.
                    // quoteReplacement keeps a $ or \ in the name from being read as a group
                    // reference, so a name like Night $1 appears as written.
                    String message = SymphonyFragment.this.getString(R.string.symphony_DeleteNote).replaceAll("[{]ModeName[}]", Matcher.quoteReplacement(mode.getItemName()));
                    getTabActivity().showConfirmDialog("", message, new ActivityBase.ConfirmListener() {
                            @Override
                            public void onConfirm(boolean sure) {
                                if (sure) {
                                    // Runs only after the user confirms. It removes the stored
                                    // configuration by id, then drops the same object from the
                                    // list and redraws.
                                    SymphonyManager.deleteSymphonyConfig(activity, mode.getUniId());
                                    customSymphonies.remove(mode);
                                    customSymphonyAdapter.notifyDataSetChanged();
                                }
                            }
                        });
                } else if(modeValue.value==1){
                    openSymphonyEditor(mode);
                }
            }
        };
        popup.setItems(items);
        popup.show(rootLayout);
    }

    /**
     * Binds views and wires listeners; it is called from onViewCreated once the layout is
     * inflated.
     */
    private void initViews(View root) {
        // 绑定控件
        rootLayout = (LinearLayout) root.findViewById(R.id.fragment_layout_root);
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
                openSymphonyEditor(null);
            }
        });

        modeTabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Each branch shows one panel, hides the other, and refreshes the adapter of the
                // panel being shown.
                if (checkedId == R.id.f_dynamic_radioCustomer) {
                    customLayout.setVisibility(View.VISIBLE);
                    functionLayout.setVisibility(View.GONE);
                    customSymphonyAdapter.notifyDataSetChanged();
                } else if (checkedId == R.id.f_dynamic_radioFunction) {
                    functionLayout.setVisibility(View.VISIBLE);
                    customLayout.setVisibility(View.GONE);
                    modeItemAdapter.notifyDataSetChanged();
                }
            }
        });

        // 缓存数据
        modeItems = SymphonyManager.getBuildItems(activity);
        modeItemAdapter = new SimpleTextAdapter(activity, modeItems);
        functionList.setAdapter(modeItemAdapter);

        // Cleared first, because the list field survives view recreation and would otherwise
        // collect duplicates.
        customSymphonies.clear();
        customSymphonies.addAll(SymphonyManager.getSymphonyConfigs(activity));
        // The adapter's more button opens the same menu as a long press.
        customSymphonyAdapter = new SymphonyListAdapter(activity, customSymphonies, new SymphonyListAdapter.OnMoreClickListener() {
            @Override
            public void onMoreClick(CustomSymphonyMode v) {
                showSymphonyMenu(v);
            }
        });
        customList.setAdapter(customSymphonyAdapter);


        functionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Applies the item at the current speed and stores it; progress 30 sends 0.3f with
                // store true. The custom selection is then cleared.
                modeItemAdapter.setSelectedItem(modeItems.get(position));
                sendSpeed(modeItems.get(position).value, speedBar.getProgress() / 100.f, true);
                customSymphonyAdapter.setSelected(null);
            }
        });

        customList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CustomSymphonyMode item = customSymphonies.get(position);
                // The adapter's selection is set before notifyDataSetChanged so the redraw
                // highlights this row. Clearing the built-in selection makes a later bar move fall
                // back to index 0.
                customSymphonyAdapter.setSelected(item);
                getTabActivity().sendScene(item);
                modeItemAdapter.setSelectedItem(null);
                customSymphonyAdapter.notifyDataSetChanged();
            }
        });

        customList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning true consumes the long press, so it does not also count as a click.
                showSymphonyMenu(customSymphonies.get(position));
                return true;
            }
        });

        speedBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label follows every change. Only user drags send, using the selected item or
                // index 0 when none is selected.
                speedValueText.setText(String.valueOf(seekBar.getProgress()) + "%");
                if (fromUser) {
                    if (modeItemAdapter.getSelectedItem() != null) {
                        sendSpeed(modeItemAdapter.getSelectedItem().value, progress / 100.f, false);
                    } else {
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
                // On release, the final value is sent with store true, whereas drag updates used
                // false.
                if (modeItemAdapter.getSelectedItem() != null) {
                    sendSpeed(modeItemAdapter.getSelectedItem().value, speedBar.getProgress() / 100.f, true);
                } else {
                    modeItemAdapter.setSelectedItem(modeItems.get(0));
                    sendSpeed(modeItems.get(0).value, speedBar.getProgress() / 100.f, true);
                }
            }
        });
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses the same layout as the dynamic screen, so the view ids below are shared with it.
        return inflater.inflate(R.layout.fragment_dynamic, null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On RESULT_OK the data Intent must be non-null. The list is reloaded, then the saved
        // configuration is looked up by the modeUniID the editor returned, and the toast appears
        // only if that lookup finds it.
        if (requestCode == 10 && resultCode == Activity.RESULT_OK) {
            customSymphonies.clear();
            customSymphonies.addAll(SymphonyManager.getSymphonyConfigs(activity));
            customSymphonyAdapter.notifyDataSetChanged();
            modeItemAdapter.setSelectedItem(null);
            // 提示已保存
            String uniId = data.getStringExtra("modeUniID");
            CustomSymphonyMode mode = SymphonyManager.getSymphonyConfig(getContext(), uniId);
            if(mode != null) {
                Toast.makeText(self.getContext(), "'"+mode.getItemName()+"' Saved", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Wiring happens here, after onCreateView has returned the inflated view.
        initViews(view);
    }
}
