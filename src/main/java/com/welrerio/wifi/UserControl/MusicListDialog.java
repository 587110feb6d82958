/*
 * AlertDialog that lists the device's audio files with checkboxes and hands the checked ones to an
 * OnSongsPickedListener. The constructor builds the view, then starts an AsyncTask that calls
 * SongLoader.loadSongs off the UI thread and, back on it, swaps the scanning layout for the list
 * and appends the results to the songs list the SongAdapter also holds. Selection lives in each
 * DeviceSettings' selected flag: row checkboxes, the select-all box and the invert box all write
 * it, and the confirm button gathers the flagged songs.
 */
package com.welrerio.wifi.UserControl;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.flux.wifi.R;
import com.welrerio.wifi.Model.DeviceSettings;
import com.welrerio.wifi.Model.SongLoader;

import java.util.ArrayList;

public class MusicListDialog extends AlertDialog
        implements android.content.DialogInterface.OnClickListener {

    public interface OnSongsPickedListener {
        void onSongsPicked(ArrayList<DeviceSettings> songs);
    }

    OnSongsPickedListener listener;

    ListView listView;
    SongAdapter adapter;
    private LinearLayout scanLayout;
    private CheckBox selectAllBox;
    private CheckBox reverseBox;
    /**
     * Shared by reference with the adapter; songs are only appended once loading finishes, so it
     * stays empty while the scan layout is showing.
     */
    ArrayList<DeviceSettings> songs = new ArrayList<>();

    public MusicListDialog(Context context, OnSongsPickedListener listener) {
        super(context);

        this.listener = listener;
        buildView(context);
        // Runs after buildView because the load callback touches scanLayout, listView and adapter.
        loadSongs();
    }

    private void loadSongs() {
        new AsyncTask<Context, Void, ArrayList<DeviceSettings>>() {

            @Override
            protected ArrayList<DeviceSettings> doInBackground(Context... contexts) {
                // Only the query runs on the background thread; no view is touched here.
                return loadInBackground(contexts);
            }

            protected void onSongsLoaded(ArrayList<DeviceSettings> songs) {
                scanLayout.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);

                // Appended rather than replaced, so the adapter's reference to this same list
                // stays valid; notifyDataSetChanged then redraws the rows.
                MusicListDialog.this.songs.addAll(songs);
                adapter.notifyDataSetChanged();
            }

            protected ArrayList<DeviceSettings> loadInBackground(Context... params) {
                return SongLoader.loadSongs(params[0]);
            }

            @Override
            protected void onPostExecute(ArrayList<DeviceSettings> deviceSettings) {
                onSongsLoaded(deviceSettings);
            }
        }.execute(getContext());
    }

    /**
     * Changes every song's selected flag by code: 0 inverts each one, 1 selects all, 2 clears all,
     * and any other value leaves them as they are.
     */
    private void applySelection(final int operate) {
        new AsyncTask<Integer, Void, ArrayList<DeviceSettings>>() {

            @Override
            protected ArrayList<DeviceSettings> doInBackground(Integer... operates) {
                // The background step does nothing; the flags are changed in onPostExecute, which
                // runs on the UI thread, so the list is only touched from that thread here.
                return null;
            }

            protected void onSelectionApplied(ArrayList<DeviceSettings> songs) {
                adapter.notifyDataSetChanged();
            }

            protected ArrayList<DeviceSettings> applyOperation(Integer... params) {
                // Works on the dialog's own list in place; the returned list is that same object.
                ArrayList<DeviceSettings> dsList = songs;
                for (int i = 0; i < dsList.size(); i++) {
                    DeviceSettings deviceSettings = dsList.get(i);
                    // Example with three songs flagged selected, unselected, selected: code 0
                    // leaves them unselected, selected, unselected.
                    if (params[0]==0) {
                        if (deviceSettings.isSelected()) {
                            deviceSettings.setSelected(false);
                        } else {
                            deviceSettings.setSelected(true);
                        }
                    } else if (params[0]==1) {
                        deviceSettings.setSelected(true);
                    } else if (params[0]==2) {
                        deviceSettings.setSelected(false);
                    }

                    // Writes the same object back to its own slot, so the list's contents do not
                    // change.
                    dsList.set(i, deviceSettings);
                }
                return dsList;

            }

            @Override
            protected void onPostExecute(ArrayList<DeviceSettings> deviceSettings) {
                // The operate captured from the enclosing call is used rather than the task
                // result, which is always null.
                onSelectionApplied(applyOperation(operate));
            }

        }.execute(operate);
    }

    private void buildView(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.dialog_music_list, null);
        setView(dialogView);

        listView = (ListView) dialogView.findViewById(R.id.dialog_music_list_lstView);
        scanLayout = (LinearLayout) dialogView.findViewById(R.id.dialog_music_list_layout_scan);
        selectAllBox = (CheckBox) dialogView.findViewById(R.id.dialog_music__list_checkBoxAll);
        reverseBox = (CheckBox) dialogView.findViewById(R.id.dialog_music__list_checkBoxReverse);
        adapter = new SongAdapter(getContext(), songs);
        listView.setAdapter(adapter);
        //反选
        reverseBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Invert keeps its box checked after every click and unchecks select-all, then
                // flips each song's flag.
                reverseBox.setChecked(true);
                if (songs !=null){
                    selectAllBox.setChecked(false);
                    applySelection(0);
                }

            }
        });
        //全选
        selectAllBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Select-all unchecks invert, and its new checked state chooses between code 1,
                // select every song, and code 2, clear every song.
                reverseBox.setChecked(false);
                if (songs !=null){

                    if(selectAllBox.isChecked()){
                        applySelection(1);
                    }else{
                        applySelection(2);
                    }


                }

            }
        });

        dialogView.findViewById(R.id.dialog_music_list_Confirm)
                .setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Dismisses first, then passes only the flagged songs; with no listener
                        // the selection is discarded.
                        dismiss();
                        if (listener != null) {
                            listener.onSongsPicked(adapter.getSelectedSongs());
                        }
                    }
                });

        dialogView.findViewById(R.id.dialog_music_list_Cancel)
                .setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismiss();
                    }
                });
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Delivers the same selection as the confirm button.
        listener.onSongsPicked(adapter.getSelectedSongs());
    }

    public class SongAdapter extends BaseAdapter {
        /**
         * Same list object as the dialog's songs field, so appended songs and changed flags show
         * up after notifyDataSetChanged.
         */
        ArrayList<DeviceSettings> songs;
        Context context;
        LayoutInflater inflater;

        public SongAdapter(Context context, ArrayList<DeviceSettings> songs) {
            this.songs = songs;
            this.context = context;
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Formats milliseconds as minutes and seconds, with hours in front when present.
         * Example: 185000 ms gives "03:05".
         */
        public String formatTime(int timeMillis) {
            // Integer division drops sub-second remainders. With hours present, 3725000 ms gives
            // 3725 s, hours 1, minutes 62 % 60 = 2, seconds 5, so "1:02:05".
            int totalSeconds = timeMillis / 1000;
            int minutes = totalSeconds / 60;
            int seconds = totalSeconds % 60;
            int hours = totalSeconds / 3600;
            minutes = minutes %60;
            if (hours > 0) {
                return String.format("%d:%02d:%02d", hours, minutes, seconds);
            }
            return String.format("%02d:%02d", minutes, seconds);
        }
        /**
         * Walks the list in its loaded title order, so the result keeps that order; empty when
         * nothing is flagged.
         */
        public ArrayList<DeviceSettings> getSelectedSongs() {
            ArrayList<DeviceSettings> dsList = new ArrayList<>();
            for (DeviceSettings deviceSettings : songs) {
                if (deviceSettings.isSelected()) {
                    dsList.add(deviceSettings);
                }
            }
            return dsList;
        }

        @Override
        public int getCount() {
            return songs.size();
        }

        @Override
        public Object getItem(int position) {
            return songs.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView,
                            ViewGroup parent) {
            // A fresh row is inflated on every call, so no state carries over from another
            // position.
            View view = inflater.inflate(R.layout.list_item_music, null);

            TextView musicName = (TextView) view.findViewById(R.id.uc_music_item_tvMusic_item_name);
            TextView musicSinger = (TextView) view.findViewById(R.id.uc_music_item_tvMmusic_item_singer);
            TextView musicTime = (TextView) view.findViewById(R.id.uc_music_item_tvMusic_item_time);
            CheckBox cb = (CheckBox) view.findViewById(R.id.uc_music_item_checkBox1);

            final DeviceSettings item = songs.get(position);

            // Shows the extension-less file name and the artist that SongLoader stored in ssid and
            // password, and the duration it stored in updateTime.
            musicName.setText(item.getSsid());
            musicSinger.setText(item.getPassword());
            musicTime.setText(formatTime((int)item.getUpdateTime()));
            // The checked state is set before the listener is attached, so restoring it does not
            // write back into the item.
            if (item.isSelected()) {
                cb.setChecked(true);
            } else {
                cb.setChecked(false);
            }
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // Row toggles write straight into the shared song object, which
                    // getSelectedSongs and applySelection both read.
                    item.setSelected(b);
                }
            });

            return view;
        }

    }

}
