/*
 * Runs as a started Android service that samples the microphone and raises a vibrating
 * notification when the sound level passes a threshold. onCreate builds the recorder. onStart
 * picks the threshold from the "volume_type" preference and starts a worker thread that reads one
 * buffer about every eight seconds. onDestroy, or the thread itself when the recorder failed to
 * initialize, calls readyToStop, which clears the shared volatile isRun flag and releases the
 * recorder.
 */
package elt.nhcue.gssphd;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.IBinder;
import android.util.Log;

public class VoiceVolumeDetecter extends Service {

	private static final String TAG = "VoiceVolumeDetecter";

	// sample rate of the microphone recording
	protected static int SAMPLE_RATE_IN_HZ = 8000;

 
	
	protected int result ;

	protected AudioRecord ar;
	/**
	 * Minimum buffer size in bytes; the same value sizes the recorder and each read.
	 */
	protected int bs;
	/**
	 * Volatile because the worker thread polls it while readyToStop clears it from another thread.
	 */
	protected volatile boolean isRun = false;
	protected int threshold;
	


	
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind; the service is driven only by start and stop.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
        // get the minimum size of audio buffer
        bs = AudioRecord.getMinBufferSize(SAMPLE_RATE_IN_HZ,
                AudioFormat.CHANNEL_CONFIGURATION_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        // record audio from the microphone
        ar = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE_IN_HZ,
                AudioFormat.CHANNEL_CONFIGURATION_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bs);
	}
	
	// start the recording
    @Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		Log.d(TAG,"ready to start");
		
		// A missing preference defaults to "1", so the high threshold applies.
		String selectType = Android_GS.myPreferences.getString("volume_type", "1");
		
		
		
		if (selectType.equals("1"))
		{
			threshold = Integer.valueOf(getString(R.string.voice_louder_threshold_high));
		}
		else if (selectType.equals("2"))
		{
			threshold = Integer.valueOf(getString(R.string.voice_louder_threshold));
		}
		else
		{
			threshold = Integer.valueOf(getString(R.string.voice_louder_threshold_low));
		}
		Log.d(TAG,"voice detect threshold is "+threshold);
		
		
		new Thread() {
			public void run() {
				//check the mic state
				if(ar.getState() != AudioRecord.STATE_INITIALIZED) {
					Log.d("MIC","NOT READY");
					readyToStop();
					return;
				}
				Log.d(TAG,"READY");
				ar.startRecording();
				byte[] buffer = new byte[bs];
				isRun = true;                
				while (isRun) {
					// Reads raw bytes, so each 16-bit sample enters the sum as two separate signed
					// bytes.
					int r = ar.read(buffer, 0, bs);
					int v = 0;
					// mean energy of the r bytes read; zero or a negative error code reads nothing
					// and gives 0
					for (int i = 0; i < r; i++) {
						v += buffer[i] * buffer[i];
					}
					// For example, bytes 10 and -10 give v = 200 and r = 2, so result = 100.
					result = (int) ((float) v / (float) r);
					Log.d(TAG, String.valueOf(result));
					if(result > threshold){
						showNotification();
					}
					try {
						// Clearing isRun takes effect only when this sleep ends, so the thread can
						// keep running up to eight seconds after a stop.
						Thread.sleep(8000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}
	
	@Override
	public void onDestroy() {
		readyToStop();
		super.onDestroy();
	}
	
	/**
	 * Release the resources used by recording.
	 */
	public void readyToStop() {
		isRun = false;
		Log.d(TAG,"ready to stop");
		// stop() throws on a recorder that never initialized or is already released
		if (ar.getState() == AudioRecord.STATE_INITIALIZED)
			ar.stop();
		ar.release();
	}
	
	private void showNotification() {
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);

        int icon = R.drawable.icon;
        CharSequence tickerText = getText(R.string.voice_louder_notification);
        long when = System.currentTimeMillis();
        Notification notification = new Notification(icon, tickerText, when);
      
        // Assigning replaces any earlier flags; the notification disappears once tapped.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        
        Context context = this;
        CharSequence contentTitle = getString(R.string.app_name);
        CharSequence contentText = getText(R.string.voice_louder_notification);
        Intent notificationIntent = new Intent();
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
        // A fixed id makes each new alert replace the previous one instead of adding another.
        int NOTIFICATION_ID = 0;
        mNotificationManager.notify(NOTIFICATION_ID, notification);
	}


 

}
