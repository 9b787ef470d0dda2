/*
 * Shows a camera preview, takes a single JPEG picture, saves it to external storage and then
 * closes itself. onCreate puts a Preview view into the layout and wires a focus button and a
 * capture button. The capture button calls takePicture on the preview's camera, which calls the
 * shutter, raw and JPEG callbacks in turn. The JPEG callback writes the file, records its
 * timestamp and a media type in the shared UserInfo fields, and finishes the activity.
 */
package elt.nhcue.gssphd.camera;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import elt.nhcue.gssphd.Android_GS;
import elt.nhcue.gssphd.R;
import elt.nhcue.gssphd.UserInfo;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class CameraPic extends Activity{	
	private static final String TAG = "CameraPic";
	
	private Preview preview;
	private Button buttonClick;
	private Button btnFocus;
	/**
	 * Set to true after the first takePicture call and never reset, so each activity instance
	 * captures at most once.
	 */
	private boolean takePic;
	/**
	 * Full path of the JPEG written by jpegCallback.
	 */
	private String picName;

	/**
	 * The shutter and raw callbacks only log. They are passed to takePicture so those capture
	 * stages show up in the log.
	 */
	Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
		@Override
		public void onShutter() {
			Log.d(TAG, "onShutter'd");
		}
	};

	Camera.PictureCallback rawCallback = new Camera.PictureCallback()
	{
		@Override
		public void onPictureTaken(byte[] data, Camera camera)
		{
			Log.d(TAG, "onPictureTaken - raw");
		}
	};
	
	/**
	 * Receives the compressed image bytes and writes them unchanged to a new file.
	 */
	Camera.PictureCallback jpegCallback = new Camera.PictureCallback() 
	{
		@Override
		public void onPictureTaken(byte[] data, Camera camera) 
		{
			FileOutputStream outStream = null;
			try {
				preview.setFocusable(false);
				
				long dataTake = System.currentTimeMillis();
				// For example, userName u and time 1234 give /sdcard/AndroidGS/u_1234.jpg. If that
				// directory is missing, the FileOutputStream constructor throws
				// FileNotFoundException and the activity just finishes.
				picName = String.format("/sdcard/AndroidGS/" + UserInfo.userName + "_%d.jpg", dataTake);
				outStream = new FileOutputStream(picName);
				outStream.write(data);
				outStream.close();
				// The same millisecond timestamp becomes the media name and the file name suffix,
				// once the file is written.
				UserInfo.mediaName = String.valueOf(dataTake);
				UserInfo.mediaType = 1;
				
				Toast.makeText(CameraPic.this, R.string.take_pic_finish, Toast.LENGTH_SHORT).show();
				
				// The activity closes after a successful write. If the write fails it closes too,
				// leaving the media name and type as they were.
				preview = null;
				System.gc();
				CameraPic.this.finish();
				
				Log.d(TAG, "onPictureTaken - wrote bytes: " + data.length);
			} 
			catch (FileNotFoundException e) {
				e.printStackTrace();
				CameraPic.this.finish();
			} 
			catch (IOException e) {
				e.printStackTrace();
				// Only write or close can throw here, so outStream is already open and not null.
				try { outStream.close(); } catch (IOException e2) { e2.printStackTrace(); }
				CameraPic.this.finish();
			} 
			// Runs on every path, because finish() only schedules the activity to close.
			Log.d(TAG, "onPictureTaken - jpeg");
		}
	};
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_view);
		checkScreenKeepOn();
		
		takePic = false;
		Log.d(TAG, "CameraPic onCreate");

		preview = new Preview(this);
		((FrameLayout) findViewById(R.id.preview)).addView(preview);
			
		btnFocus = (Button) findViewById(R.id.btnFocus);
		buttonClick = (Button) findViewById(R.id.btnClick);

		btnFocus.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{	
				preview.cameraFocus();
			}
		});

		buttonClick.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Both buttons are disabled before capture and never re-enabled, because the JPEG
				// callback ends the activity.
				btnFocus.setClickable(false);
				buttonClick.setClickable(false);
				if (!takePic){
					preview.camera.takePicture(shutterCallback, rawCallback, jpegCallback);
					takePic = true;
				}
				
			}
		});
		
		Log.d(TAG, "onCreate'd");
	}
	
	// screen keep on
	protected void checkScreenKeepOn() {
		// The window is changed only when the "screen_on" preference is true; the default is
		// false.
		if (Android_GS.myPreferences.getBoolean("screen_on", false)) {
			WindowManager.LayoutParams layout = this.getWindow().getAttributes();
			layout.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
			try {
				// Copies the system brightness (0-255) into this window as a fraction (0-1). If the
				// setting is missing, 100 is used instead.
				layout.screenBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS) / 255f;
			} catch (Settings.SettingNotFoundException e) {
				e.printStackTrace();
				layout.screenBrightness = 100 / 255f;
			}
			// getAttributes returns parameters that take effect only once they are set back on the
			// window.
			this.getWindow().setAttributes(layout);
		}
	}
	
}
