/*
 * Shows the live camera image on a surface and ties the camera's life to the surface's. The holder
 * callbacks open the camera when the surface is created, start the preview once the surface has a
 * size, and stop and release the camera when the surface is destroyed. camera is null outside that
 * span, so cameraFocus may only be called while the surface exists.
 */
package elt.nhcue.gssphd.camera;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * 相機預覽畫面
 */
public class Preview extends SurfaceView implements SurfaceHolder.Callback {
	private static final String TAG = "Preview";

	SurfaceHolder mHolder;
	public Camera camera;

	public Preview(Context context) {
		super(context);
		mHolder = getHolder();
		mHolder.addCallback(this);
		// Push-buffer surfaces are what camera preview needs on older platform versions; newer
		// versions set this themselves and ignore the call.
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	// 畫面建立時開啟相機
	public void surfaceCreated(SurfaceHolder holder) {
		camera = Camera.open();
		try {
			camera.setPreviewDisplay(holder);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		camera.startPreview();
	}

	// 畫面結束時釋放相機
	public void surfaceDestroyed(SurfaceHolder holder) {
		camera.stopPreview();
		camera.release();
		camera = null;
	}

	// 自動對焦
	public void cameraFocus() {
		camera.autoFocus(new Camera.AutoFocusCallback() {
			public void onAutoFocus(boolean success, Camera camera) {
				Log.d(TAG, "onAutoFocus: " + success);
			}
		});
	}
}
