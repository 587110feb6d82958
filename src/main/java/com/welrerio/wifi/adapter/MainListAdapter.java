/*
 * Builds an expandable list whose group headers come from bindParentView and whose child rows come
 * from one of three bind methods, chosen by the group's type. Every tap is forwarded to an
 * ItemActionListener. Scene groups pack two scenes into each child row, so getChildrenCount and
 * bindSceneRow must agree on the row-to-index rule of 2n and 2n+1. The theme code from
 * SettingsStore "AppTheme" (default 1) picks text colours and icon variants. The instance copy of
 * that code is read at construction and reread by refreshTheme, while the static icon helpers read
 * the store on every call. setLoading turns a spinner on or off in every header.
 */
package com.welrerio.wifi.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.all.utils.BitmapUtils;
import com.flux.wifi.R;
import com.welrerio.wifi.COMM.Model.DeviceStateInfoBase;
import com.welrerio.wifi.COMM.Model.LedDeviceInfo;
import com.welrerio.wifi.Common.DeviceUtil;
import com.welrerio.wifi.Common.SettingsStore;
import com.welrerio.wifi.Data.GroupInfo;
import com.welrerio.wifi.Data.SceneItemBean;
import com.welrerio.wifi.Model.GroupLayoutItem;
import com.welrerio.wifi.view.CircleImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Expandable list with one group per GroupLayoutItem; the children of a group are scenes, devices
 * or custom groups depending on its type. The list is held by reference, so callers change
 * it and then call notifyDataSetChanged.
 */
public class MainListAdapter extends BaseExpandableListAdapter {
	private Context context;

	/**
	 * Group list shared with the caller. Each GroupLayoutItem supplies type, title, showHeader and
	 * its children in items.
	 */
	private List<GroupLayoutItem> items;
	/**
	 * May be null. Every callback site checks it first, so with no listener all taps do nothing.
	 */
	private ItemActionListener listener;
	private LayoutInflater inflater;
	/**
	 * Theme code: 2 and 3 pick the dark and light text colours and any other value the base
	 * colours. Icon helpers treat 1 or 2 as one variant and the rest as the other.
	 */
	private int themeStyle = SettingsStore.getInstance().getInt("AppTheme",1);
	/**
	 * When true, bindParentView shows the progress spinner in every group header.
	 */
	private boolean loading=false;

	public MainListAdapter(Context context, List<GroupLayoutItem> items, ItemActionListener listener) {
		this.context = context;
		this.inflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.items = items;
		this.listener = listener;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {

		return this.items.get(groupPosition).items.get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {

		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		// A new row is inflated on every call and convertView is not reused, because the three
		// child types use different layouts. If type matches none of them, the passed
		// convertView is returned as given.
		GroupLayoutItem item = items.get(groupPosition);
		// 场景组布局
		if (item.type == GroupLayoutItem.GroupLayoutType.GroupLayoutType_Scenes) {
			convertView = inflater.inflate(
					R.layout.list_item_main_scenes, null);
			bindSceneRow(convertView, item, childPosition);
		}// 设备组布局
		else if (item.type == GroupLayoutItem.GroupLayoutType.GroupLayoutType_Devices) {
			// The cast relies on device groups holding only LedDeviceInfo children. Any other
			// class in that list makes the cast throw.
			final LedDeviceInfo device = (LedDeviceInfo) item.items.get(childPosition);
			convertView = inflater.inflate(
					R.layout.list_item_main_devices, null);
			this.bindDeviceView(convertView, device);
		}// 自定义分组布局
		else if (item.type == GroupLayoutItem.GroupLayoutType.GroupLayoutType_Group) {
			// Same rule for custom groups: every child must be a GroupInfo.
			final GroupInfo group = (GroupInfo) item.items
					.get(childPosition);
			convertView = inflater.inflate(
					R.layout.list_item_main_groups, null);
			this.bindGroupView(convertView, group, childPosition);
		}

		return convertView;
	}

	/**
	 * 绑定自定义分组视图
	 * @param convertView
	 * @param group
	 * @param position
	 */
	private void bindGroupView(View convertView, final GroupInfo group,final int position) {
		View itemLayout= convertView
				.findViewById(R.id.list_item_main_groups_itemLayout);
		TextView textView = (TextView) convertView
				.findViewById(R.id.list_item_main_groups_tvName);
		ImageButton imageButton = (ImageButton) convertView
				.findViewById(R.id.list_item_main_groups_power);

		// Title shows the name followed by the device count, e.g. a group named A holding 3
		// devices reads "A (3)".
		textView.setText(group.getGroupName()+" ("+group.getDevices().size()+")");
		setContentColor(textView);

		//分组内所有灯都开了,点开灯按钮则关闭,否则打开//
		boolean powerOn=false;
		ArrayList<LedDeviceInfo> _devices=group.getDevices();

		// powerOn ends true only when the group has devices and none of those with a non-null
		// state reports off. Devices whose state is null are not counted. Example: on, on, null
		// gives true; on, off gives false; an empty group gives false.
		if(_devices.size()>0)
		{
			powerOn=true;
			for(LedDeviceInfo _lamp: _devices)
			{
				if(_lamp.getState()!=null && !_lamp.getState().isPowerOn()){ powerOn= false; break; }
			}
		}

		// The helper takes isPowerOff, so the on image appears only when powerOn is true.
		this.setPowerButtonIcon(imageButton, !powerOn);

		// The value sent on tap is the inverse: a group counted as all on requests off, and any
		// other group, including an empty one, requests on.
		final boolean _powerOn=!powerOn;

		imageButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onGroupPowerClick(group, _powerOn);
			}
		});

		// Long press on the power button is wired only when allBrightnessOrCct is true for the
		// group's devices.
		if (LedDeviceInfo.allBrightnessOrCct(group.getDevices())) {
			imageButton.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {

					if (listener != null)
						listener.onGroupPowerLongClick(group, _powerOn);

					return true;
				}
			});
		}

		// A tap on the row body forwards the group itself, whatever its power state.
		itemLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onGroupClick(group);
			}
		});

		itemLayout.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (listener != null) {
					// position is the child index within the custom-group list. The first row
					// shows the immutable message instead of forwarding the long press. This
					// happens only while a listener is set; with a null listener nothing happens.
					if(position==0) Toast.makeText(context,context.getString(R.string.immutable),Toast.LENGTH_SHORT).show();
					else listener.onGroupLongClick(group);
				}
				return true;
			}
		});
	}

	/**
	 * 绑定场景行视图
	 * @param convertView
	 * @param item
	 * @param position
	 */
	private void bindSceneRow(View convertView, GroupLayoutItem item, int position) {
		// Raw list whose entries are cast to SceneItemBean. Child row n shows the scenes at
		// indexes 2n and 2n+1.
		final List scenes = item.items;

		TextView textView1 = (TextView) convertView
				.findViewById(R.id.list_item_main_scenes_textView1);
		TextView textView2 = (TextView) convertView
				.findViewById(R.id.list_item_main_scenes_textView2);
		View itemLayout1 = convertView
				.findViewById(R.id.list_item_main_scenes_itemLayout1);
		View itemLayout2 = convertView
				.findViewById(R.id.list_item_main_scenes_itemLayout2);
		CircleImageView imageView1 = (CircleImageView) convertView
				.findViewById(R.id.list_item_main_scenes_Icon1);
		CircleImageView imageView2 = (CircleImageView) convertView
				.findViewById(R.id.list_item_main_scenes_Icon2);
		setContentColor(textView1,textView2);
		// Example: with 5 scenes, rows 0, 1 and 2 show indexes 0–1, 2–3 and 4.
		SceneItemBean scene = (SceneItemBean) scenes.get(position * 2);
		textView1.setText(scene.getName());
        Bitmap img = scene.loadThumbnail(context);
		// A null thumbnail leaves the layout's own image. Otherwise the bitmap is scaled to 200 by
		// 200 before being set.
		if (img != null) imageView1.setBitmap(BitmapUtils.scaleBitmap(img,200.0F,200.0F));

		final SceneItemBean scene1 =scene;
		itemLayout1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onSceneClick(scene1);
			}
		});
		itemLayout1.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (listener != null)
					listener.onSceneLongClick(scene1);
				return true;
			}
		});

		// The second slot is filled only when index 2n+1 exists. For row 2 of 5 scenes, 5 < 5
		// fails, so that slot keeps its freshly inflated state with no text, image or listeners.
		if ((position * 2 + 1) < scenes.size()) {
			itemLayout2.setVisibility(View.VISIBLE);
			final SceneItemBean scene2 = (SceneItemBean) scenes
					.get(position * 2 + 1);

            Bitmap img2 = scene2.loadThumbnail(context);
			if (img2 != null) imageView2.setBitmap(BitmapUtils.scaleBitmap(img2,200.0F,200.0F));

			textView2.setText(scene2.getName());
			itemLayout2.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null)
						listener.onSceneClick(scene2);
				}
			});
			itemLayout2.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if (listener != null)
						listener.onSceneLongClick(scene2);
					return true;
				}
			});
		}
	}

	/**
	 * Static so other screens can reuse it. It reads the stored theme on each call rather than the
	 * adapter field, so it follows the store even before refreshTheme runs. Theme 1 or 2 selects
	 * the black images and any other value the white ones. isPowerOff true selects the off image.
	 */
	public static void setPowerButtonIcon(ImageButton imageButton,boolean isPowerOff)
	{
		int themeStyle=SettingsStore.getInstance().getInt("AppTheme",1);

		if(isPowerOff)
		{
			if(themeStyle==1||themeStyle==2)
				imageButton.setImageResource(R.drawable.icon_power_off_black);
			else imageButton.setImageResource(R.drawable.icon_power_off_white);
		}
		else
		{
			if(themeStyle==1||themeStyle==2)
				imageButton.setImageResource(R.drawable.icon_power_on_black);
			else imageButton.setImageResource(R.drawable.icon_power_on_white);
		}
	}

	/**
	 * Picks the image by device type code: 209 gets the digital bulb image; 0x25, 0x33, 0x04 and
	 * 0xA1 get the strip image; every other code gets the generic device image. The tint is
	 * applied afterwards.
	 */
	public static void setDeviceIcon(ImageView imageView,LedDeviceInfo device)
	{
		if(device.getDeviceType()==209)
			imageView.setImageResource(R.drawable.icon_bulb_digital);
		else if(device.getDeviceType() == 0x25||
                device.getDeviceType() == 0x33||
                device.getDeviceType() == 0x04||
                device.getDeviceType() == 0xA1) {
            imageView.setImageResource(R.drawable.icon_strip);
        }
		else imageView.setImageResource(R.drawable.icon_device);

		DeviceStateInfoBase state=device.getState();

		// The tint is grey 0x808080 when the state is null or the device is connecting or offline.
		// Only a connected device with a state is tinted with its display colour.
		if (state != null) {
			if (device.getConnectionStatus() == LedDeviceInfo.Connection_status.Connection_status_Connecting) {
				imageView.setColorFilter(Color.rgb(0x80, 0x80, 0x80));
			} else if (device.getConnectionStatus() == LedDeviceInfo.Connection_status.Connection_status_OffLine) {
				imageView.setColorFilter(Color.rgb(0x80, 0x80, 0x80));
			} else {

				if(state!=null) imageView.setColorFilter(state.getDisplayColor());
				else imageView.setColorFilter(Color.rgb(0x80, 0x80, 0x80));
			}
		} else {
			imageView.setColorFilter(Color.rgb(0x80, 0x80, 0x80));
		}
	}

	/**
	 * 绑定设备行
	 * @param convertView
	 * @param device
	 */
	private void bindDeviceView(View convertView, final LedDeviceInfo device)
	{
		View itemLayout= convertView
				.findViewById(R.id.list_item_main_devices_itemLayout);
		TextView textView = (TextView) convertView
				.findViewById(R.id.list_item_main_devices_tvName);
		TextView textView2 = (TextView) convertView
				.findViewById(R.id.list_item_main_devices_tvDetailed);
		final ImageButton imageButton = (ImageButton) convertView
				.findViewById(R.id.list_item_main_devices_power);
		ImageView imageView = (ImageView) convertView
				.findViewById(R.id.list_item_main_devices_Icon);
		ProgressBar progressBar = (ProgressBar) convertView
				.findViewById(R.id.list_item_main_devices_progressBar);
		setContentColor(textView, textView2);

		// The name comes from DeviceUtil, which receives the context for string lookup.
		textView.setText(DeviceUtil.getDeviceName(device, context));
		DeviceStateInfoBase state = device.getState();

		setDeviceIcon(imageView,device);

		// Models accepted by isHfModelName show only name, icon and the unknown-device text, with
		// button and spinner hidden. The listener setup below sits inside the else branch, so such
		// rows get no tap handlers at all.
		if (LedDeviceInfo.isHfModelName(device.getModel())) {
			progressBar.setVisibility(View.INVISIBLE);
			imageButton.setVisibility(View.INVISIBLE);
			textView2.setText(R.string.unknown_device);
		} else {

			// While connecting, the spinner takes the power button's place and the detail shows
			// the connecting text.
			if(device.getConnectionStatus()== LedDeviceInfo.Connection_status.Connection_status_Connecting) {
				progressBar.setVisibility(View.VISIBLE);
				imageButton.setVisibility(View.INVISIBLE);
				textView2.setText(R.string.setup_connecting);
			}
			else if ( device.getConnectionStatus()== LedDeviceInfo.Connection_status.Connection_status_OffLine)
			{
				progressBar.setVisibility(View.INVISIBLE);
				imageButton.setVisibility(View.INVISIBLE);

				// When offline, the detail depends on localStatus: NotFound gives the offline
				// text, Failed gives the connect-failed text, and any other value gives the
				// connecting text.
				if(device.localStatus== LedDeviceInfo.Connection_Local_status.Connection_Local_status_NotFound){
                    textView2.setText(context.getString(R.string.main_list_Offline));
                }
                else if(device.localStatus== LedDeviceInfo.Connection_Local_status.Connection_Local_status_Failed){
                    textView2.setText(context.getString(R.string.main_list_ConnectFailed));
                }
                else{
                    textView2.setText(context.getString(R.string.main_list_Connecting));
                }
			}
			else {
				// Online: the power button is shown. A null state or an off state gets the off
				// icon and the off text.
				progressBar.setVisibility(View.INVISIBLE);
				imageButton.setVisibility(View.VISIBLE);

				if(state!=null && !state.isPowerOn()) {
                    setPowerButtonIcon(imageButton, true);
                    textView2.setText(context.getString(R.string.main_list_light_off));
                }
				else if(state!=null && state.isPowerOn()){
                    setPowerButtonIcon(imageButton, false);

                    // Detail example for a powered device: the light-on string, then ", ", then
                    // either the dynamic string or the state's own getStatusText.
                    if(state.getStatusMode() == DeviceStateInfoBase.StatusModeType.StatusModeType_Dynamic){
                        textView2.setText(context.getString(R.string.main_list_light_on) + ", "+context.getString(R.string.str_dynamic));
                    }else{
                        textView2.setText(context.getString(R.string.main_list_light_on) + ", " + state.getStatusText(context));
                    }
                }else{
                    setPowerButtonIcon(imageButton, true);
                    textView2.setText(context.getString(R.string.main_list_light_off));
                }


			}

			// Used only when state is null, in which case it is true.
			final boolean powerOn = state == null || !state.isPowerOn();

			// isPowerOn is read at tap time from the state object fetched during binding. Its
			// negation is sent as the requested power, so an on device asks to turn off.
			imageButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null){
					    if (state!=null){
                            listener.onDevicePowerClick(device, !state.isPowerOn());
                        }
                        else{
                            listener.onDevicePowerClick(device, powerOn);
                        }
					}
				}
			});

				// Long press on the power button is wired only for devices isBrightnessOrCctType
				// accepts. It sends the same requested value as a tap.
				if (device.isBrightnessOrCctType()) {
					imageButton.setOnLongClickListener(new OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							if (listener != null)
                            {
                                if(state!=null ){
                                    listener.onDevicePowerLongClick(device, !state.isPowerOn());
                                }
                                else {
                                    listener.onDevicePowerLongClick(device, powerOn);
                                }
                            }
							return true;
						}
					});
				}

				// Row tap and long press are forwarded for every non-HF device, including
				// connecting and offline ones, whose power button is hidden.
				itemLayout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (listener != null)
							listener.onDeviceClick(device);
					}
				});
				itemLayout.setOnLongClickListener(new OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						if (listener != null)
							listener.onDeviceLongClick(device);
						return true;
					}
				});

		}
	}

	/**
	 * 设置标题栏颜色
	 * @param textViews
     */
	private void setTitleColor(TextView... textViews)
	{
		// Uses the instance themeStyle, so it changes only after refreshTheme. 2 gives the dark
		// title colour, 3 the light one, and any other value the base TitleTextColor.
		if(2==themeStyle) {
			for (TextView textView : textViews) {
                textView.setTextColor(context.getResources().getColor(R.color.dark_TitleTextColor));
            }
		}else if(3==themeStyle){
			for (TextView textView : textViews) {
				textView.setTextColor(context.getResources().getColor(R.color.light_TitleTextColor));
			}
		}else{
            for (TextView textView : textViews) {
                textView.setTextColor(context.getResources().getColor(R.color.TitleTextColor));
            }
        }
	}

	/**
	 * 设置正文颜色
	 * @param textViews
     */
	private void setContentColor(TextView... textViews)
	{
		// Same theme mapping as the title colours, applied to the body text colours.
		if(2==themeStyle) {
			for (TextView textView : textViews) {
                textView.setTextColor(context.getResources().getColor(R.color.dark_ContentTextColor1));
            }
		}else if(3==themeStyle){
			for (TextView textView : textViews) {
				textView.setTextColor(context.getResources().getColor(R.color.light_ContentTextColor1));
			}
		}else{
            for (TextView textView : textViews) {
			    textView.setTextColor(context.getResources().getColor(R.color.ContentTextColor1));
		    }
        }
	}

	/**
	 * 绑定父项视图
	 * @param groupItem
	 * @param isExpanded
	 * @param convertView
	 */
	private void bindParentView(final GroupLayoutItem groupItem,
			boolean isExpanded, View convertView) {
		TextView textView = (TextView) convertView
				.findViewById(R.id.list_item_main_parent_textView);
		ImageView groupIndicatorImageView = (ImageView) convertView
				.findViewById(R.id.list_item_main_parent_groupIndicator);
		ImageView imageView = (ImageView) convertView
				.findViewById(R.id.list_item_main_parent_imageView);

		TextView textViewCount= (TextView) convertView
				.findViewById(R.id.list_item_main_parent_tvCount);
		ProgressBar progressBar=(ProgressBar) convertView
				.findViewById(R.id.list_item_main_parent_progressBar);

		// Header title and child count both use the title colours.
		setTitleColor(textViewCount, textView);

		// A type other than these three leaves the image untouched, so a recycled header keeps
		// whatever icon it last showed.
		if (groupItem.type == GroupLayoutItem.GroupLayoutType.GroupLayoutType_Scenes)
			imageView.setImageResource(R.drawable.icon_scene_parent);
		else if (groupItem.type == GroupLayoutItem.GroupLayoutType.GroupLayoutType_Devices)
			imageView.setImageResource(R.drawable.icon_device_parent);
		else if (groupItem.type == GroupLayoutItem.GroupLayoutType.GroupLayoutType_Group)
			imageView.setImageResource(R.drawable.icon_grouo_parent);

		if(loading) progressBar.setVisibility(View.VISIBLE);
		else progressBar.setVisibility(View.INVISIBLE);

		// The indicator shows expand-more when the group is open and chevron-right when it is
		// closed. Theme 1 or 2 uses the white variant and any other theme the black.
		if(isExpanded) {
			if(themeStyle==1||themeStyle==2)
				groupIndicatorImageView.setImageResource(R.drawable.ic_expand_more_white_24dp);
			else	groupIndicatorImageView.setImageResource(R.drawable.ic_expand_more_black_24dp);
		}
		else {
			if(themeStyle==1||themeStyle==2)
				groupIndicatorImageView.setImageResource(R.drawable.ic_chevron_right_white_24dp);
			else	groupIndicatorImageView.setImageResource(R.drawable.ic_chevron_right_black_24dp);
		}

		textView.setText(groupItem.title);
		// The count is the number of entries, not rows: a group of 5 scenes shows "(5)" though it
		// has 3 child rows.
		textViewCount.setText("(" + groupItem.items.size() + ")");
	}

	@Override
	public int getChildrenCount(int groupPosition) {

		GroupLayoutItem item = items.get(groupPosition);
		// 如果item是场景，那么布局是两列，所以行=ceil(items.size()/2)
		// 否则，直接返回items.size()
		int row = 0;
		// Worked: 5 scenes give 5/2+1 = 3 rows, 4 give 2 and 0 give 0. Other group types return
		// one row per entry.
		if (item.type == GroupLayoutItem.GroupLayoutType.GroupLayoutType_Scenes) {
			int itemSize = item.items.size();
			if (itemSize % 2 == 0)
				row = itemSize / 2;
			else
				row = itemSize / 2 + 1;
		} else {
			row = item.items.size();
		}
		return row;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return this.items.get(groupPosition);
	}

	@Override
	public int getGroupCount() {

		return this.items.size();
	}

	@Override
	public long getGroupId(int groupPosition) {

		return groupPosition;
	}

	/**
	 * The two group layouts are recycled apart, so a convertView always has the layout that
	 * showHeader picks.
	 */
	@Override
	public int getGroupTypeCount() {
		return 2;
	}

	@Override
	public int getGroupType(int groupPosition) {
		// 0 selects the header layout and 1 the headerless one. The values must stay below
		// getGroupTypeCount's 2.
		return this.items.get(groupPosition).showHeader ? 0 : 1;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {

		GroupLayoutItem groupItem = this.items.get(groupPosition);
		// showHeader picks the layout when inflating; getGroupType keeps a recycled convertView
		// to the same layout.
		if (convertView == null) {
			if(groupItem.showHeader)
				convertView = inflater
					.inflate(R.layout.list_item_main_parent, null);
			else
				convertView = inflater
						.inflate(R.layout.list_item_main_parent_null, null);
		}
		// Binding runs on new and recycled views alike, so each field it sets is refreshed on
		// every call.
		bindParentView(groupItem, isExpanded, convertView);
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {

		// Children are never selectable through the list. Taps reach the code only through the
		// listeners the bind methods attach to each row.
		return false;
	}

	/**
	 * In the power callbacks, the boolean is the state to request, the inverse of what the row
	 * shows. A device sends !isPowerOn, or true when its state is null. A group sends false only
	 * when every counted device is on.
	 */
	public interface ItemActionListener {
		public void onSceneClick(SceneItemBean scene);
		void onSceneLongClick(SceneItemBean scene);
		public void onDeviceClick(LedDeviceInfo device);
		public void onDevicePowerClick(LedDeviceInfo device,boolean isPowerOn);
		public void onDeviceLongClick(LedDeviceInfo device);
		public void onDevicePowerLongClick(LedDeviceInfo device,boolean isPowerOn);
		public void onGroupClick(GroupInfo group);
		public void onGroupPowerClick(GroupInfo group,boolean isPowerOn);
		public void onGroupLongClick(GroupInfo group);
		public void onGroupPowerLongClick(GroupInfo group,boolean isPowerOn);
	}

	/**
	 * 更新主题
	 */
	public void refreshTheme() {
		// Rereads the stored theme and notifies, so every visible row is rebound with the new
		// colours and indicator icons.
		themeStyle = SettingsStore.getInstance().getInt("AppTheme", 1);
		notifyDataSetChanged();
	}
    public void setLoading(boolean _loading)
	{
		// Notifying makes the list rebind its headers, which shows or hides the spinner in each
		// one.
		this.loading= _loading;
		notifyDataSetChanged();
	}
}
