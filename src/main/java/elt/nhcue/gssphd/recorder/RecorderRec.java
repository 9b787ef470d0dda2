/*
 * Records one audio clip from the microphone into /sdcard/AndroidGS/ and stores its file name and
 * media type in UserInfo. isStart and isComplete drive the record button: the first press starts
 * recording, the second stops it and enables play and delete, and the third closes the screen.
 * Play hands the file to another app through ACTION_VIEW. Delete, after confirmation, removes the
 * file and returns every button to the ready state. The VoiceVolumeDetecter service is stopped
 * while this screen is created and started again in onStop.
 */
package elt.nhcue.gssphd.recorder;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import elt.nhcue.gssphd.ActivityParent;
import elt.nhcue.gssphd.R;
import elt.nhcue.gssphd.UserInfo;
import elt.nhcue.gssphd.VoiceVolumeDetecter;

import java.io.File;
import java.io.IOException;

public class RecorderRec extends ActivityParent {

	/**
	 * A timestamp in milliseconds, used only inside the temp-file prefix.
	 */
	private long fileName;

	private File myRecAudioDir;
	private File myRecAudioFile;
	private MediaRecorder myMediaRecorder;
	private ImageButton btnRec;
	private ImageButton btnStart;
	private ImageButton btnDelete;
	private TextView recContent;
	/**
	 * States: both false means ready, isStart alone means recording, and isComplete alone means a
	 * clip is finished.
	 */
	private boolean isStart;
	private boolean isComplete;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recorder_view);
		checkScreenKeepOn();
		btnRec = (ImageButton) findViewById(R.id.btnRec);
		btnStart = (ImageButton) findViewById(R.id.btnStart);
		btnDelete = (ImageButton)findViewById(R.id.btnDelete);
		recContent = (TextView) findViewById(R.id.tvContent);
		btnRec.setEnabled(true);
		btnStart.setEnabled(false);
		btnDelete.setEnabled(false);
		btnRec.setOnClickListener(recClick);
		btnStart.setOnClickListener(recPlay);
		btnDelete.setOnClickListener(recDelete);
		isStart = false;
		isComplete = false;

		stopService(new Intent(this, VoiceVolumeDetecter.class));
	}

	private String getMIMEType(File f) {
		String type = "";
		String end = f
				.getName()
				.substring(f.getName().lastIndexOf(".") + 1, f.getName().length())
				.toLowerCase();
		if (end.equals("mp3") || end.equals("aac") || end.equals("aac")
				|| end.equals("amr") || end.equals("mpeg") || end.equals("mp4")) {
			type = "audio";
		} else if (end.equals("jpg") || end.equals("gif") || end.equals("png")
				|| end.equals("jpeg")) {
			type = "image";
		} else {
			type = "*";
		}
		type += "/*";
		return type;
	}

	View.OnClickListener recPlay = new View.OnClickListener() {
		public void onClick(View view) {
			// Does nothing until a recording file exists.
			if ((myRecAudioFile != null) && (myRecAudioFile.exists())) {
				Intent intent = new Intent();
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setAction(android.content.Intent.ACTION_VIEW);
				String type = getMIMEType(myRecAudioFile);
				Uri uri = Uri.fromFile(myRecAudioFile);
				intent.setDataAndType(uri, type);
				startActivity(intent);
			}
		}
	};
	View.OnClickListener recClick = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				if (!isComplete) {
					if (!isStart) {
						isStart = true;
						fileName = System.currentTimeMillis();

						myRecAudioDir = new File("/sdcard/AndroidGS/");
						// createTempFile puts random characters between the prefix and ".amr". For
						// example, user "u" at 1000 ms gives "u_1000…amr". A missing directory
						// throws an IOException into the catch below.
						myRecAudioFile = File.createTempFile(
								String.format(UserInfo.userName+"_%d", fileName),
								".amr", myRecAudioDir);
						myMediaRecorder = new MediaRecorder();
						myMediaRecorder
								.setAudioSource(MediaRecorder.AudioSource.MIC);
						myMediaRecorder
								.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
						myMediaRecorder
								.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
						myMediaRecorder.setOutputFile(myRecAudioFile
								.getAbsolutePath());
						// prepare must come before start; an IOException from it lands in the
						// catch, which resets the recorder.
						myMediaRecorder.prepare();
						myMediaRecorder.start();
						recContent.setText(R.string.recorder_start);
						btnRec.setImageResource(R.drawable.rec_stop);
					} else {
						if (myRecAudioFile != null) {
							myMediaRecorder.stop();
							myMediaRecorder.release();
							myMediaRecorder = null;
							recContent.setText(R.string.recorder_stop);
							UserInfo.mediaName = String.valueOf(myRecAudioFile.getName());
							// Type 2 marks the stored media as this audio recording; delete resets
							// it to 0.
							UserInfo.mediaType = 2;
						}

						btnRec.setEnabled(true);
						btnStart.setEnabled(true);
						btnDelete.setEnabled(true);
						btnRec.setImageResource(R.drawable.rec_back);

						// isStart is always true in this branch, so this sets it false; with
						// isComplete now true, the next press takes the finish() branch.
						isStart = isStart ? false : true;
						isComplete = true;
					}
				} else {
					finish();
				}
			} catch (IOException e) {
				// 準備失敗：釋放錄音器，下次按下重新開始
				if (myMediaRecorder != null) myMediaRecorder.release();
				// Clearing isStart lets the next press try a fresh start; a temp file already
				// created is not removed here.
				myMediaRecorder = null;
				isStart = false;
				ShowAlertDialog(RecorderRec.this,getString(R.string.alert_content_GSSPE002));
				e.printStackTrace();
			}
		}
	};
	View.OnClickListener recDelete = new View.OnClickListener() {
		public void onClick(View view) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(RecorderRec.this);
			dialog.setTitle(R.string.alert_title);
			dialog.setMessage(R.string.alert_recorder_belete_content);
			dialog.setNegativeButton(R.string.alert_recorder_belete_neg_btn, null);
			dialog.setPositiveButton(R.string.alert_recorder_belete_pos_btn, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int i) {
					// 按確定鍵後要做的事情
					if ((myRecAudioFile != null) && (myRecAudioFile.exists())) {
						myRecAudioFile.delete();
						UserInfo.mediaName = null;
						UserInfo.mediaType =0;
						btnRec.setEnabled(true);
						btnStart.setEnabled(false);
						btnDelete.setEnabled(false);
						btnRec.setImageResource(R.drawable.rec_rec);
						recContent.setText(R.string.recorder_ready);
						isStart = false;
						isComplete = false;
					}
				}
			});
			dialog.show();
		}
	};

	@Override
	public void onStop() {
		// Started again on every stop, so the detector runs whenever this screen is not visible.
		startService(new Intent(this, VoiceVolumeDetecter.class));
		super.onStop();
	}

	// 錄音中離開畫面：停止並釋放錄音器，錄音檔才完整
	@Override
	public void onDestroy() {
		// Non-null only while recording; stopping here finalizes the partial file before the
		// recorder is released.
		if (myMediaRecorder != null) {
			try {
				myMediaRecorder.stop();
			} catch (RuntimeException e) { // 剛開始錄音就離開，還沒有資料
				e.printStackTrace();
			}
			myMediaRecorder.release();
			myMediaRecorder = null;
		}
		super.onDestroy();
	}

	@Override
	public void ChangeWallpaper() {
	}
}
