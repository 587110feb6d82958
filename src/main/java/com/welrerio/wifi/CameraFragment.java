/*
 * Samples the colour at the centre of the live camera preview and shows it as a swatch and as RGB
 * values. It forwards that colour through the tab activity's sendPreset, either on every frame in
 * auto mode or only while the pick button is held in manual mode. The preview runs only while the
 * fragment is both visible (visibleFlag, from setUserVisibleHint) and resumed (startedFlag, from
 * onResume and onPause). Either flag turning on starts the preview when the other already holds,
 * and hiding or pausing releases the camera. Camera permission is requested once the view exists
 * and the fragment is visible, and request code 111 links that request to
 * onRequestPermissionsResult.
 */
package com.welrerio.wifi;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.all.utils.BitmapUtils;
import com.all.utils.CameraPreview;
import com.all.view.ImagePreviewView;
import com.flux.wifi.R;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.view.RGBView;
import com.welrerio.wifi.view.SegmentedRadioGroup;

public class CameraFragment extends BaseFragment
{

	private TextView noCameraText;
	private LinearLayout containerLayout;
	private RelativeLayout cameraUi;
	private SurfaceView surfaceView;
	private Display display;
	private SegmentedRadioGroup modeGroup;
	private RGBView rgbView;
	private TextView colorText;
	private Camera camera;
	private ImagePreviewView imagePreview;
	private CameraPreview cameraPreview;

	/**
	 * Set in onViewCreated and cleared in onDestroyView; a visibility change asks for permission
	 * only while this is true.
	 */
	private boolean viewCreated = false;
	private boolean visibleFlag = false;
	private boolean startedFlag = false;
	/**
	 * Side of the square image preview in pixels; bindViews replaces it with half the display
	 * width.
	 */
	private int previewSize = 500;
	/**
	 * True only between the pick button's touch down and touch up; in manual mode frames are sent
	 * only during that time.
	 */
	private boolean pickingColor = false;

	/**
	 * Returns null instead of throwing when the camera cannot be opened, for example when it is in
	 * use or permission is missing; startPreview turns null into the no-camera message.
	 */
	public static Camera openCamera()
	{
		Camera camera = null;
		try
		{
			camera = Camera.open();
		} catch (Exception e)
		{
		}
		return camera;
	}

	@TargetApi(Build.VERSION_CODES.M)
	private void requestCameraPermission()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			String[] permissions = new String[]{Manifest.permission.CAMERA};
			int permissionCheck = activity.checkSelfPermission( Manifest.permission.CAMERA );
			if (permissionCheck != PackageManager.PERMISSION_GRANTED)
			{
				// Code 111 must match the check in onRequestPermissionsResult.
				requestPermissions( permissions, 111 );
			}
		}
	}

	private void releaseCamera()
	{
		if (cameraPreview != null)
		{
			cameraPreview.stop();
			cameraPreview = null;
		}
		if (camera != null)
		{
			// The frame callback is cleared before stopping and releasing, so no frame reaches
			// processPreviewFrame for a released camera.
			camera.setPreviewCallback( null );
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		if (surfaceView != null)
		{
			// Removing the view lets the next startPreview add a fresh SurfaceView instead of
			// stacking another one.
			containerLayout.removeView( surfaceView );
			surfaceView = null;
		}
	}

	private void startPreview()
	{
		camera = openCamera();
		if (camera == null)
		{
			noCameraText.setVisibility( View.VISIBLE );
			cameraUi.setVisibility( View.GONE );
		} else
		{
			noCameraText.setVisibility( View.GONE );
			cameraUi.setVisibility( View.VISIBLE );

			// A new surface for each start; CameraPreview gets it through the holder callback and
			// delivers frames as bitmaps to the callback below.
			surfaceView = new SurfaceView( getActivity() );
			containerLayout.addView( surfaceView );
			cameraPreview = new CameraPreview( camera );
			surfaceView.getHolder().addCallback( cameraPreview );
			surfaceView.getHolder().setType( SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS );
			cameraPreview.setPreviewCallback( new CameraPreview.PreviewCallback() {

				@Override
				public void onPreviewFrame(CameraPreview cameraPreview, Bitmap source, int orientation, int scalePercent)
				{
					processPreviewFrame( source );
				}

				@Override
				public void onError(CameraPreview cameraPreview, Exception ex)
				{

				}
			} );
			cameraPreview.start();
		}
	}

	private void sendRgbColor(int red, int green, int blue)
	{
		// The swatch and the RGB view are already updated; this only drops the send, with no
		// preset, when any channel equals one of the listed values.
		if (red == 0xdd || green == 0xdd || blue == 0xdd || red == 0xcc || green == 0xcc
				|| blue == 0xcc || red == 0xbb || green == 0xbb || blue == 0xbb || red == 0x99 || green == 0x99
				|| blue == 0x99 || red == 0x88 || green == 0x88 || blue == 0x88 || red == 0x56 || green == 0x56
				|| blue == 0x56)
		{
			return;
		}
		getTabActivity().sendPreset( Color.rgb( red, green, blue ) );
	}

	private void processPreviewFrame(Bitmap source)
	{
		// Only the centre pixel is used, e.g. (320, 240) for a 640×480 frame.
		int color = source.getPixel( source.getWidth() / 2, source.getHeight() / 2 );
		color = BitmapUtils.toOpaqueColor( color );
		colorText.setBackgroundColor( color );
		int red = Color.red( color );
		int green = Color.green( color );
		int blue = Color.blue( color );
		rgbView.setRgb( red, green, blue );
		// Auto sends every frame; manual sends only while pickingColor is true; any other mode
		// sends nothing.
		if (modeGroup.getCheckedRadioButtonId() == R.id.f_camera_radioAuto)
		{
			sendRgbColor( red, green, blue );
		} else
		{
			if (modeGroup.getCheckedRadioButtonId() == R.id.f_camera_radioManual && pickingColor)
			{
				sendRgbColor( red, green, blue );
			}
		}
	}

	private void bindViews(View view)
	{
		display = getActivity().getWindowManager().getDefaultDisplay();
		// E.g. a display 1080 pixels wide gives a 540×540 preview.
		previewSize = display.getWidth() / 2;

		cameraUi = (RelativeLayout)view.findViewById( R.id.f_camera_ui );
		containerLayout = (LinearLayout)view.findViewById( R.id.f_camera_layoutContainer );
		imagePreview = (ImagePreviewView)view.findViewById( R.id.f_camera_imagePreviewView1 );
		imagePreview.setPreviewSize( previewSize, previewSize );
		noCameraText = (TextView)view.findViewById( R.id.f_camera_tvNotCamera );
		modeGroup = (SegmentedRadioGroup)view.findViewById( R.id.f_camera_segmentedRadioGroup1 );
		rgbView = (RGBView)view.findViewById( R.id.f_camera_rbgView1 );
		colorText = (TextView)view.findViewById( R.id.f_camera_tvColor );
		// Manual is the starting mode, so nothing is sent until the pick button is pressed.
		modeGroup.check( R.id.f_camera_radioManual );
		Button colorPixBtn = (Button)view.findViewById( R.id.f_camera_btnColorPix );
		colorPixBtn.setOnTouchListener( new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				switch (event.getAction())
				{
					case MotionEvent.ACTION_DOWN:
						pickingColor = true;
						break;
					case MotionEvent.ACTION_UP:
						pickingColor = false;
						// Color.alpha(255) evaluates to 0, and colour 0 is fully transparent, so
						// releasing the button blanks the swatch.
						colorText.setBackgroundColor( Color.alpha( 255 ) );
						break;
				}
				// Returning false leaves the button's own touch handling in place.
				return false;
			}
		} );
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate( R.layout.fragment_camera, null );
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		if (requestCode == 111)
		{
			if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
			{
				// The dialog appears only when the request was refused and the system would show
				// no rationale, as after the user chose not to be asked again; confirming opens
				// this app's details page in the system settings.
				if (!shouldShowRequestPermissionRationale( Manifest.permission.CAMERA ))
				{
					String title = getString( R.string.permission_apply );
					String contentText = getString( R.string.apply_permission_camera );
					activity.showConfirmDialog( title, contentText, new ActivityBase.ConfirmListener() {
						@Override
						public void onConfirm(boolean confirm)
						{
							if (confirm)
							{
								Uri uri = Uri.parse( "package:" + App.getInstance().packageName );
								Intent intent = new Intent( Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri );
								startActivity( intent );
							}
						}
					} );
				}
			}
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated( view, savedInstanceState );
		bindViews( view );
		viewCreated = true;
		if (visibleFlag)
		{
			requestCameraPermission();
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
		visibleFlag = isVisibleToUser;
		// Hiding always releases the camera; showing starts the preview only if already resumed,
		// and otherwise onResume starts it.
		if (!visibleFlag)
		{
			releaseCamera();
		} else
		{
			if (viewCreated)
			{
				requestCameraPermission();
			}
			if (startedFlag)
			{
				startPreview();
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		startedFlag = true;
		if (visibleFlag)
		{
			startPreview();
		}
	}

	@Override
	public void onPause()
	{
		// Clearing the flag first keeps a later visibility change from restarting the preview
		// while paused.
		startedFlag = false;
		releaseCamera();
		super.onPause();
	}

	@Override
	public void onDestroyView()
	{
		viewCreated = false;
		super.onDestroyView();
	}
}
