package com.welrerio.wifi;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.flux.wifi.R;
import com.welrerio.wifi.Data.CustomMode;
import com.welrerio.wifi.Data.CustomModeDao;
import com.welrerio.wifi.Data.ModeColorItem;
import com.welrerio.wifi.Data.ModeColorItemDao;
import com.welrerio.wifi.Data.ModeUtils;
import com.welrerio.wifi.UserControl.RgbPickerPopup;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Editor for one custom colour mode: name, up to 16 colours, speed and run mode. Every change is
 * previewed on the devices; confirm saves the mode and returns its id as modeUniID.
 */
public class ActivityCustomMode extends ActivityCMDBase {
    private CustomMode mode;
    private View rootView;
    private EditText nameText;
    private TextView speedText;
    private TextView[] slots = new TextView[16];

    /**
     * Slot i holds the colour item numbered i + 1, as sendDataPacket reads them; an empty slot
     * shows "+".
     */
    private void showSlot(int slot) {
        ModeColorItem item = mode.findItemByIndex(slot + 1);
        slots[slot].setBackgroundColor(item == null ? Color.TRANSPARENT : item.getColorInt());
        slots[slot].setText(item == null ? "+" : "");
    }

    private void pickColor(final int slot) {
        RgbPickerPopup popup = new RgbPickerPopup(this) {
            @Override
            public void onColorConfirmed(int r, int g, int b) {
                ModeColorItem item = mode.findItemByIndex(slot + 1);
                if (item == null) {
                    mode.getItems().add(ModeUtils.createColorItem(Color.rgb(r, g, b), slot + 1, mode.getUniId()));
                } else {
                    item.setColorInt(Color.rgb(r, g, b));
                }
                showSlot(slot);
                sendDataPacket(mode, false);
            }
        };
        ModeColorItem item = mode.findItemByIndex(slot + 1);
        if (item != null) {
            popup.setColor(item.getColorInt());
        }
        popup.show(rootView);
    }

    private void clearSlot(int slot) {
        ModeColorItem item = mode.findItemByIndex(slot + 1);
        if (item != null) {
            mode.getItems().remove(item);
            showSlot(slot);
            sendDataPacket(mode, false);
        }
    }

    private void showSpeed() {
        // Shown one higher than stored, as in the mode list.
        speedText.setText(getString(R.string.txt_speed) + (mode.getSpeed() + 1));
    }

    private void saveMode() {
        mode.setItemName(nameText.getText().toString());
        new CustomModeDao(this).save(mode);
        ModeColorItemDao itemDao = new ModeColorItemDao(this);
        itemDao.deleteByMaster(mode.getUniId());
        itemDao.saveAll(mode.getItems());
    }

    private void initViews() {
        rootView = findViewById(R.id.root_layout);
        nameText = (EditText) findViewById(R.id.a_custom_mode_txtName);
        nameText.setText(mode.getItemName());

        LinearLayout[] rows = {(LinearLayout) findViewById(R.id.a_custom_mode_layoutColors1),
                (LinearLayout) findViewById(R.id.a_custom_mode_layoutColors2)};
        for (int i = 0; i < slots.length; i++) {
            final int slot = i;
            slots[i] = new TextView(this);
            slots[i].setGravity(Gravity.CENTER);
            rows[i / 8].addView(slots[i], new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
            slots[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pickColor(slot);
                }
            });
            slots[i].setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    clearSlot(slot);
                    return true;
                }
            });
            showSlot(i);
        }

        speedText = (TextView) findViewById(R.id.a_custom_mode_tvSpeed);
        SeekBar speedBar = (SeekBar) findViewById(R.id.a_custom_mode_seekBarSpeed);
        speedBar.setProgress(mode.getSpeed());
        showSpeed();
        speedBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mode.setSpeed(progress);
                showSpeed();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                sendDataPacket(mode, false);
            }
        });

        RadioGroup runModeGroup = (RadioGroup) findViewById(R.id.a_custom_mode_radioRunMode);
        if (mode.getRunModeType() == ModeUtils.MODE_SECOND) {
            runModeGroup.check(R.id.a_custom_mode_radioStrobe);
        } else if (mode.getRunModeType() == ModeUtils.MODE_FOURTH) {
            runModeGroup.check(R.id.a_custom_mode_radioTransition);
        } else {
            runModeGroup.check(R.id.a_custom_mode_radioGradual);
        }
        runModeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.a_custom_mode_radioStrobe) {
                    mode.setRunModeType(ModeUtils.MODE_SECOND);
                } else if (checkedId == R.id.a_custom_mode_radioTransition) {
                    mode.setRunModeType(ModeUtils.MODE_FOURTH);
                } else {
                    mode.setRunModeType(ModeUtils.MODE_FIRST);
                }
                sendDataPacket(mode, false);
            }
        });

        findViewById(R.id.a_custom_mode_btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.a_custom_mode_btnConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveMode();
                Intent data = new Intent();
                data.putExtra("modeUniID", mode.getUniId());
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_mode);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.str_custom_mode);
        setSupportActionBar(toolbar);

        // Without modeUniID, or for an id that is not stored, a new mode is made, named like a new
        // custom symphony mode.
        String uniId = getIntent().getStringExtra("modeUniID");
        if (uniId != null) {
            mode = ModeUtils.loadCustomMode(this, uniId);
        }
        if (mode == null) {
            SimpleDateFormat format = new SimpleDateFormat("MM-dd hh:mm");
            mode = ModeUtils.createDefaultMode(getString(R.string.str_custom_mode) + format.format(new Date()));
        }
        initViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
