/*
 * Controls a two-channel white light. The temperature view sets the cold share of the output
 * (currentRatio, 0 to 1), and the seek bar sets the brightness on a 0–255 scale. sendCctValues
 * splits the brightness into warm and cold values and passes them to the tab activity's
 * sendTwoValues, together with a flag that the seek bar sets false while dragging and true on
 * release. Five DIY preset slots keep a ratio and a brightness in SettingsStore under indexed
 * keys; a long press saves the current values into a slot and a tap applies one. onViewCreated
 * binds the views, redraws the preset swatches, then copies the state of the first available
 * device if it is in CCT mode.
 */
package com.welrerio.wifi;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.all.utils.BitmapUtils;
import com.all.util.ColorUtils;
import com.flux.wifi.R;
import com.welrerio.wifi.COMM.Model.DeviceStateInfoBase;
import com.welrerio.wifi.COMM.Model.LedDeviceInfo;
import com.welrerio.wifi.Common.SettingsStore;
import com.welrerio.wifi.view.BorderTextView;
import com.welrerio.wifi.view.CCTTemperatureView;
import com.welrerio.wifi.view.RoundedImageView;

public class CctFragment extends BaseFragment
{

	private BorderTextView previewColorView;
	private CCTTemperatureView temperatureView;
	private TextView lightValueText;
	private TextView temperatureText;
	private SeekBar lightSeekBar;
	private View layoutCs1;
	private View layoutCs2;
	private View layoutCs3;
	private View layoutCs4;
	private View layoutCs5;
	private TextView textCs1;
	private TextView textCs2;
	private TextView textCs3;
	private TextView textCs4;
	private TextView textCs5;
	private RoundedImageView imageCs1;
	private RoundedImageView imageCs2;
	private RoundedImageView imageCs3;
	private RoundedImageView imageCs4;
	private RoundedImageView imageCs5;

	/**
	 * Cold share of the output; 0.5 matches the 4650k text set in bindViews, the midpoint of 2800
	 * and 6500.
	 */
	private float currentRatio = 0.5f;

	View.OnLongClickListener longClickListener = new View.OnLongClickListener()
	{
		@Override
		public boolean onLongClick(View v)
		{
			if (v.getId() == R.id.f_cct_temp_layoutfish_cs1)
			{
				saveDiyPreset( 1, imageCs1, textCs1 );
			} else if (v.getId() == R.id.f_cct_temp_layoutfish_cs2)
			{
				saveDiyPreset( 2, imageCs2, textCs2 );
			} else if (v.getId() == R.id.f_cct_temp_layoutfish_cs3)
			{
				saveDiyPreset( 3, imageCs3, textCs3 );
			} else if (v.getId() == R.id.f_cct_temp_layoutfish_cs4)
			{
				saveDiyPreset( 4, imageCs4, textCs4 );
			} else if (v.getId() == R.id.f_cct_temp_layoutfish_cs5)
			{
				saveDiyPreset( 5, imageCs5, textCs5 );
			}
			// Returning true consumes the long press, so the tap listener does not also apply the
			// slot just saved.
			return true;
		}
	};

	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v)
		{
			if (v.getId() == R.id.f_cct_temp_layoutfish_cs1)
			{
				applyDiyPreset( 1 );
			} else if (v.getId() == R.id.f_cct_temp_layoutfish_cs2)
			{
				applyDiyPreset( 2 );
			} else if (v.getId() == R.id.f_cct_temp_layoutfish_cs3)
			{
				applyDiyPreset( 3 );
			} else if (v.getId() == R.id.f_cct_temp_layoutfish_cs4)
			{
				applyDiyPreset( 4 );
			} else if (v.getId() == R.id.f_cct_temp_layoutfish_cs5)
			{
				applyDiyPreset( 5 );
			}
		}
	};

	SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener()
	{
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
			// Progress 0–255 becomes 0–1; e.g. 128 gives 0.502, shown as 50%.
			float ratio = progress / 255.0f;
			lightValueText.setText(
					String.valueOf( Math.round( ratio * 100.0f ) ) + "%" );
			// Changes made in code through setProgress report fromUser false and send nothing.
			if (fromUser)
			{
				sendCctValues( currentRatio, ratio, false );
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar)
		{

		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar)
		{
			float ratio = seekBar.getProgress() / 255.0f;
			lightValueText.setText(
					String.valueOf( Math.round( ratio * 100.0f ) ) + "%" );
			// On release the same values are sent again with the flag true, while drag updates
			// carry it false.
			sendCctValues( currentRatio, ratio, true );
		}
	};

	CCTTemperatureView.OnTemperatureListener temperatureListener = new CCTTemperatureView.OnTemperatureListener() {
		@Override
		public void onTemperatureChanged(float floatValue, boolean fromUser)
		{
			float valueLight = lightSeekBar.getProgress() / 255.0f;
			// The zero-brightness branch avoids 0/0, since both channels would round to 0.
			if (valueLight > 0.0f)
			{
				//有亮度值的检测值
				int w = Math.round( (1.0f - floatValue) * valueLight * 255.0f );
				int c = Math.round( floatValue * valueLight * 255.0f );
				// The ratio is rebuilt from the rounded channels so it matches what is sent; e.g.
				// position 0.3 at brightness 0.5 gives w = round(89.25) = 89, c = round(38.25) =
				// 38, ratio 38/127 ≈ 0.299.
				currentRatio = c * 1.0f / (w + c);
			} else
			{
				//亮度值为0的拟合值
				currentRatio = floatValue;
			}
			updateKelvinPreview( currentRatio );
			// Preview and send both use the rebuilt ratio, and the view's own fromUser value is
			// passed on as the flag.
			sendCctValues( currentRatio, valueLight, fromUser );
		}
	};

	private void restoreDiyPresets()
	{
		loadDiyPreset( 1, imageCs1, textCs1 );
		loadDiyPreset( 2, imageCs2, textCs2 );
		loadDiyPreset( 3, imageCs3, textCs3 );
		loadDiyPreset( 4, imageCs4, textCs4 );
		loadDiyPreset( 5, imageCs5, textCs5 );
	}

	private void restoreCctState()
	{
		// With no device, no state or another mode, nothing is restored and the views keep their
		// defaults.
		LedDeviceInfo device = LedDeviceInfo.findAvailableDevice( getTabActivity().getDevices() );
		if (device != null)
		{
			DeviceStateInfoBase state = device.getState();
			if (state != null && state.getStatusMode() == DeviceStateInfoBase.StatusModeType.StatusModeType_CCT)
			{
				int warmWhite = state.getWarmWhite();
				int coldWhite = state.getColdWhite();
				// Cold share of the total; e.g. warm 100 and cold 50 give 50/150 ≈ 0.333. When
				// both are zero the current ratio is kept instead of dividing by zero.
				float floatValue = (coldWhite + warmWhite) > 0 ? coldWhite * 1.0f / (coldWhite + warmWhite) : currentRatio;
				updateKelvinPreview( floatValue );
				temperatureView.setProgress( floatValue );

				// Brightness is the channel sum: dividing by 255 and rounding back gives the sum
				// again, e.g. 150.
				float ratio = (warmWhite + coldWhite) / 255.0f;
				int lightValue = Math.round( ratio * 255.0f );
				lightSeekBar.setProgress( lightValue );
			}
		}
	}

	private void updateKelvinPreview(float currentRatio)
	{
		// The parameter hides the field of the same name; the result is cast to int, so the text
		// shows whole kelvins.
		int kelvin = (int)ColorUtils.mapRange( 0f, 1.0f, 2800, 6500, currentRatio );
		int color = ColorUtils.colorTemperatureToColor( kelvin );
		previewColorView.setBackgroundColor( color );
		temperatureText.setText( kelvin + "k" );
	}

	private void sendCctValues(float currentRatio, float sourceValue, boolean onlyLocal)
	{
		// E.g. ratio 0.25 at brightness 0.8 gives w = round(153) = 153 and c = round(51) = 51, so
		// the pair adds up to about brightness × 255.
		int w = Math.round( (1.0f - currentRatio) * sourceValue * 255.0f );
		int c = Math.round( currentRatio * sourceValue * 255.0f );
		getTabActivity().sendTwoValues( w, c, onlyLocal );
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate( R.layout.fragment_cct_temp, null );
		return view;
	}

	private void saveDiyPreset(int presetIndex, ImageView imagePresetView, TextView textPresetView)
	{
		// Keys carry the slot number, e.g. F_CCT_TEMP_DIY_PROGRESS_3 and F_CCT_TEMP_DIY_LIGHT_3;
		// reloading right after redraws that slot's swatch.
		SettingsStore.getInstance().saveFloat( "F_CCT_TEMP_DIY_PROGRESS_" + presetIndex, currentRatio );
		SettingsStore.getInstance().saveInt( "F_CCT_TEMP_DIY_LIGHT_" + presetIndex, lightSeekBar.getProgress() );
		loadDiyPreset( presetIndex, imagePresetView, textPresetView );
	}

	private void loadDiyPreset(int presetIndex, ImageView imageView, TextView textView)
	{
		float progress = SettingsStore.getInstance().getFloat( "F_CCT_TEMP_DIY_PROGRESS_" + presetIndex, -1.0f );
		int light = SettingsStore.getInstance().getInt( "F_CCT_TEMP_DIY_LIGHT_" + presetIndex, -1 );
		// Computed before the unset check, so an unset -1 also passes through mapRange, but the
		// result is used only when both values are stored.
		int kelvin = (int)ColorUtils.mapRange( 0f, 1.0f, 2800, 6500, progress );
		// -1 marks an unset slot; it gets a transparent 200×200 swatch and its percentage text is
		// left unchanged.
		if (progress == -1.0f || light == -1)
		{
			imageView.setImageBitmap( BitmapUtils.createColorBitmap( 200, 200, Color.TRANSPARENT ) );
		} else
		{
			int color = ColorUtils.colorTemperatureToColor( kelvin );
			imageView.setImageBitmap( BitmapUtils.createColorBitmap( 200, 200, color ) );
			textView.setText( String.valueOf( Math.round( (float)light / 255.0f * 100 ) ) + "%" );
		}
	}

	private void bindViews(View view)
	{
		previewColorView = (BorderTextView)view.findViewById( R.id.f_cct_temp_previewColor );
		temperatureView = (CCTTemperatureView)view.findViewById( R.id.f_cct_temp_colorTemperatureView1 );
		lightValueText = (TextView)view.findViewById( R.id.f_cct_temp_tvLightValue );
		temperatureText = (TextView)view.findViewById( R.id.f_cct_temp_tvTemperatureValue );
		// Matches the default ratio of 0.5 until device state or a preset changes it.
		temperatureText.setText( "4650k" );
		lightSeekBar = (SeekBar)view.findViewById( R.id.f_cct_temp_seekBarLight );

		textCs1 = (TextView)view.findViewById( R.id.f_cct_temp_tvfish_cs1 );
		textCs2 = (TextView)view.findViewById( R.id.f_cct_temp_tvfish_cs2 );
		textCs3 = (TextView)view.findViewById( R.id.f_cct_temp_tvfish_cs3 );
		textCs4 = (TextView)view.findViewById( R.id.f_cct_temp_tvfish_cs4 );
		textCs5 = (TextView)view.findViewById( R.id.f_cct_temp_tvfish_cs5 );
		layoutCs1 = view.findViewById( R.id.f_cct_temp_layoutfish_cs1 );
		layoutCs2 = view.findViewById( R.id.f_cct_temp_layoutfish_cs2 );
		layoutCs3 = view.findViewById( R.id.f_cct_temp_layoutfish_cs3 );
		layoutCs4 = view.findViewById( R.id.f_cct_temp_layoutfish_cs4 );
		layoutCs5 = view.findViewById( R.id.f_cct_temp_layoutfish_cs5 );
		imageCs1 = (RoundedImageView)view.findViewById( R.id.f_cct_temp_ivfish_cs1 );
		imageCs2 = (RoundedImageView)view.findViewById( R.id.f_cct_temp_ivfish_cs2 );
		imageCs3 = (RoundedImageView)view.findViewById( R.id.f_cct_temp_ivfish_cs3 );
		imageCs4 = (RoundedImageView)view.findViewById( R.id.f_cct_temp_ivfish_cs4 );
		imageCs5 = (RoundedImageView)view.findViewById( R.id.f_cct_temp_ivfish_cs5 );

		temperatureView.setOnTemperatureListener( temperatureListener );
		lightSeekBar.setOnSeekBarChangeListener( seekBarListener );

		layoutCs1.setOnClickListener( clickListener );
		layoutCs2.setOnClickListener( clickListener );
		layoutCs3.setOnClickListener( clickListener );
		layoutCs4.setOnClickListener( clickListener );
		layoutCs5.setOnClickListener( clickListener );
		layoutCs1.setOnLongClickListener( longClickListener );
		layoutCs2.setOnLongClickListener( longClickListener );
		layoutCs3.setOnLongClickListener( longClickListener );
		layoutCs4.setOnLongClickListener( longClickListener );
		layoutCs5.setOnLongClickListener( longClickListener );
	}

	private void applyDiyPreset(int presetIndex)
	{
		float progress = SettingsStore.getInstance().getFloat( "F_CCT_TEMP_DIY_PROGRESS_" + presetIndex, -1.0f );
		int light = SettingsStore.getInstance().getInt( "F_CCT_TEMP_DIY_LIGHT_" + presetIndex, -1 );
		// An unset slot only shows a hint toast and changes nothing.
		if (progress == -1.0f || light == -1)
		{
			Toast.makeText( getActivity(), R.string.rgbVCtrller_DIY_note, Toast.LENGTH_SHORT ).show();
		} else
		{
			currentRatio = progress;
			updateKelvinPreview( currentRatio );
			lightValueText.setText( String.valueOf( Math.round( (float)light / 255.0f * 100.0f ) ) + "%" );
			// This setProgress reports fromUser false, so the seek bar listener updates its text
			// but sends nothing; the single send below carries the flag true.
			lightSeekBar.setProgress( light );
			temperatureView.setProgress( progress );
			float sourceValue = (float)light / 255.0f;
			sendCctValues( progress, sourceValue, true );
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated( view, savedInstanceState );
		bindViews( view );
		// Both steps write into views, so they must follow bindViews.
		restoreDiyPresets();
		restoreCctState();
	}
}
