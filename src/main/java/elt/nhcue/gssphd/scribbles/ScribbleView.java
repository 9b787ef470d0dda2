/*
 * Shows one scribble loaded from a server. onResume sends a request with the scribble id over the
 * inherited object streams on a worker thread. Depending on the my_url extra, it then hides the
 * media area, wires a voice button, or downloads a photo over HTTP on a second thread. Both
 * workers post to myMessageHandler on the main thread, which parses the reply, shows and saves the
 * photo, and sets the readiness flags that a third thread polls before dismissing the progress
 * dialog. The options menu appends a comment, which SendMessageComment sends with code $58 before
 * closing the screen.
 */
package elt.nhcue.gssphd.scribbles;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import elt.nhcue.gssp.dataobject.DataObject;
import elt.nhcue.gssphd.ActivityParent;
import elt.nhcue.gssphd.Android_GS;
import elt.nhcue.gssphd.R;
import elt.nhcue.gssphd.UserInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class ScribbleView extends ActivityParent {

	/************************************
	 * 
	 * Define variables
	 */
	private String scribble_id;
	/**
	 * Copied from the my_url extra: empty means text only, "amr" means a voice clip, and any other
	 * value is a photo file name under /gssp_file/full/.
	 */
	private String myURL;
	private ImageView myPhotoView;
	private Bitmap bitmap;
	private ImageButton myVoiceButton;
	private TextView myTextView;
	private TextView myAuthorTextView;
	private EditText myComment;
	private LinearLayout myPhotoLL;
	private LinearLayout myVoiceLL;
	private String created_by;
	private String text_string;
	private String created_at;
	private String is_frozen;
	private String media_name;

	/**
	 * Both flags are written by worker threads or the handler and read by the polling thread, so
	 * they are volatile; the dialog stays up until both are true.
	 */
	private volatile boolean isPhotoReady = false;
	private volatile boolean isDataReady = false;

	private final static String TAG = "ScribbleView";
	/**
	 * Comment text built in the dialog's OK listener and read by the sending thread.
	 */
	private String tempContent;
	/**
	 * Set true by the sending thread once the reply is handled or fails; the waiting thread
	 * finishes the activity only after that.
	 */
	private volatile boolean isReady;

	/*************************************
	 * 
	 * The state code definition.
	 */

	private final int LOADING_READY = 2528;
	/**
	 * Values for Message.what that myMessageHandler switches on; they only need to differ from one
	 * another.
	 */
	private final int PHOTO_READY = 2529;
	private final int COMMENT_FAIL = 2530;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scribble_view);

		checkScreenKeepOn();

		myPhotoView = (ImageView) findViewById(R.id.scribble_view_imageView);
		myVoiceButton = (ImageButton) findViewById(R.id.scribble_view_imageButton);
		myTextView = (TextView) findViewById(R.id.scribble_view_editText);
		myAuthorTextView = (TextView) findViewById(R.id.scribble_view_textView);
		myPhotoLL = (LinearLayout) findViewById(R.id.scribble_view_photo_linearLayout);
		myVoiceLL = (LinearLayout) findViewById(R.id.scribble_view_voice_linearLayout);

	}

	@Override
	public void onPause() {
		super.onPause();
		// Leaving the screen ends the activity, so each visit runs onResume again with fresh
		// extras and a fresh load.
		finish();
	}

	@Override
	public void onResume() {

		checkValue2UserInfo();

		myPhotoView.setOnClickListener(imageClick);
		// Cleared before the workers start so the poller cannot dismiss the dialog using flags
		// left from an earlier run.
		isPhotoReady = false;
		isDataReady = false;

		Bundle bundle = this.getIntent().getExtras();
		// The intent must carry extras; if getExtras returned null, these calls would throw before
		// any thread starts.
		scribble_id = bundle.getString("scribble_id");
		myURL = bundle.getString("my_url");

		new Thread() {
			@Override
			public void run() {

				// On success the loop is quit before Looper.loop(), so this thread ends; on the
				// error paths quit is not called, so loop() keeps the thread alive.
				Looper.prepare();

				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}

				ConnectServer(ScribbleView.this);

				// The request code follows myURL: "$39" when it is empty, "$36" otherwise; the
				// content is the bare scribble id in both cases.
				if (myURL.equals("")) {
					sendData = new DataObject(UserInfo.userName,
							UserInfo.userPW, "$39");
				} else {
					sendData = new DataObject(UserInfo.userName,
							UserInfo.userPW, "$36");
				}
				sendData.setContentData(scribble_id);

				try {
					/****************************************** 建立物件資料流 */

					oos.writeObject(sendData); // 送出資料到 Server 端
					oos.flush();
					receiveData = (DataObject) ois.readObject(); // 接收來自 Server
																	// 端的資料
					Looper.myLooper().quit(); // 本執行緒未顯示對話框，迴圈不必持續

				} catch (IOException e) {
					ShowAlertDialog(ScribbleView.this,
							getString(R.string.alert_content_GSSPE002));
					e.printStackTrace();
					receiveData = null;
				} catch (ClassNotFoundException e) {
					ShowAlertDialog(ScribbleView.this,
							getString(R.string.alert_content_GSSPE003));
					e.printStackTrace();
					receiveData = null;
				} catch (RuntimeException e) { // 未連線(oos為null)或回覆不是DataObject
					e.printStackTrace();
					receiveData = null;
				}

				// Posted on every path, including failures with receiveData null, so the handler
				// always sets isDataReady.
				Message msg = new Message();
				msg.what = LOADING_READY;
				myMessageHandler.sendMessage(msg);
				Looper.loop();
			}
		}.start();

		// This branch runs on the main thread while the data thread is still working, so only the
		// photo flag is settled here.
		if (myURL.equals("")) {// 代表已更新為文字版，不須再取得圖片

			isPhotoReady = true;
			myPhotoLL.setVisibility(View.GONE);
			myVoiceLL.setVisibility(View.GONE);

		} else if (myURL.equals("amr")) {

			isPhotoReady = true;
			myPhotoLL.setVisibility(View.GONE);
			myVoiceButton.setOnClickListener(playVoice);

		} else { // 表示是取得圖片

			myVoiceLL.setVisibility(View.GONE);

			new Thread() {
				@Override
				public void run() {
					Looper.prepare();

					URL url;
					try {
						// If no server_ip is stored, getString returns null and the literal text
						// "null" becomes the host.
						url = new URL("http://"
								+ Android_GS.myPreferences.getString(
										"server_ip", null)
								+ "/gssp_file/full/" + myURL);

						URLConnection conn = url.openConnection();
						HttpURLConnection httpConn = (HttpURLConnection) conn;
						httpConn.setRequestMethod("GET");
						httpConn.connect();
						// A non-OK response posts no PHOTO_READY message, so the flag is set here
						// instead, or the poller would never stop.
						if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
							InputStream inputStream = httpConn.getInputStream();
							// decodeStream returns null when the body is not a decodable image;
							// the handler then skips saving the file.
							bitmap = BitmapFactory.decodeStream(inputStream);
							inputStream.close();

							Message msg = new Message();
							msg.what = PHOTO_READY;
							myMessageHandler.sendMessage(msg);
						} else {
							isPhotoReady = true; // 取不到圖片也結束讀取
						}

					} catch (MalformedURLException e1) {
						isPhotoReady = true;
						e1.printStackTrace();
					} catch (IOException e) {
						isPhotoReady = true;
						e.printStackTrace();
					}

					// quit before loop, so loop() returns at once and the thread ends.
					Looper.myLooper().quit(); // 本執行緒未顯示對話框
					Looper.loop();
				}
			}.start();
		}

		final ProgressDialog pausingDialog = ProgressDialog.show(this,
				getText(R.string.loading_title),
				getText(R.string.loading_content), true);
		// Polls both flags every 500 ms and dismisses the dialog from this background thread once
		// both are true.
		new Thread() {
			public void run() {
				while (!(isPhotoReady && isDataReady)) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						ShowAlertDialog(ScribbleView.this,
								getString(R.string.alert_content_GSSPE007));
						e.printStackTrace();
					}
				}

				pausingDialog.dismiss();
			}
		}.start();

		super.onResume();
	}

	/************************************************
	 * 
	 * 點擊進行圖片檢視
	 */
	View.OnClickListener imageClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
			// Opens the copy saved by the PHOTO_READY branch at this fixed path.
			File imageFile = new File("/sdcard/AndroidGS/temp.jpg");
			intent.setDataAndType(Uri.fromFile(imageFile), "image/*");
			startActivity(intent);
		}
	};

	/************************************************
	 * 
	 * 點擊進行聲音播放
	 */
	View.OnClickListener playVoice = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// media_name is filled only when getScribbleData has parsed a "$37" reply; before that
			// it is null.
			String url = "http://"
					+ Android_GS.myPreferences.getString("server_ip", null)
					+ "/gssp_file/" + media_name;
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			startActivity(i);
		}
	};

	/**
	 * Splits the reply on colons into five fields, and the last field takes the whole remainder.
	 * For "amy:hi:t1:0:a.amr" that gives created_by "amy", text "hi", created_at "t1", is_frozen
	 * "0", media_name "a.amr". Fewer than four colons makes indexOf return -1, and substring then
	 * throws.
	 */
	private void getScribbleData() {// 對回傳的資料進行處理

		String temp = receiveData.getContentData();

		created_by = temp.substring(0, temp.indexOf(':'));
		temp = temp.substring(temp.indexOf(':') + 1);
		text_string = temp.substring(0, temp.indexOf(':'));
		temp = temp.substring(temp.indexOf(':') + 1);
		created_at = temp.substring(0, temp.indexOf(':'));
		temp = temp.substring(temp.indexOf(':') + 1);
		is_frozen = temp.substring(0, temp.indexOf(':'));
		temp = temp.substring(temp.indexOf(':') + 1);
		media_name = temp;

		Log.d(TAG, "scribble:" + "(created_by)" + created_by
				+ "(text_string)" + text_string + "(created_at)" + created_at
				+ "(is_frozen)" + is_frozen + "(media_name)" + media_name);
		// Only the text and the author are displayed; the other fields are logged or used by
		// playVoice.
		myTextView.setText(text_string);
		myAuthorTextView.setText("Author : " + created_by);
	}

	@Override
	public void ChangeWallpaper() {
		// Do nothing
	}

	/*****************************************************
	 * 
	 * Add menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 0 is the id handled by case 0 in onOptionsItemSelected.
		menu.add(0, 0, 0, R.string.menu_add_comment).setIcon(
				android.R.drawable.ic_menu_edit);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case 0:

			LayoutInflater factory = LayoutInflater.from(this);
			View textEntryView = factory.inflate(R.layout.scribble_add_comment,
					null);
			myComment = (EditText) textEntryView
					.findViewById(R.id.add_comment_text);

			new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_menu_add)
					.setTitle(R.string.scribble_add_comment_title)
					.setView(textEntryView)
					.setPositiveButton(R.string.scribble_add_comment_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									// Appends a blank line and "user(comment)" to the shown text.
									// For text "hi", user "bob" and comment "ok" the result is
									// "hi\n\nbob(ok)".
									tempContent = myTextView.getText()
											.toString()
											+ "\n\n"
											+ UserInfo.userName
											+ "("
											+ myComment.getText().toString()
											+ ")";
									SendMessageComment();

								}
							})
					.setNegativeButton(R.string.scribble_add_comment_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create().show();

			break;
		}

		return super.onOptionsItemSelected(item);
	}

	private void SendMessageComment() {


		// When checkSystemSpecilText returns true, the comment is sent; otherwise a toast is shown
		// and the screen closes without sending.
		if (checkSystemSpecilText(tempContent)){

		// Cleared before the waiter starts, so it cannot finish the activity using an earlier true
		// value.
		isReady = false;

		final ProgressDialog pausingDialog = ProgressDialog.show(this,
				getText(R.string.loading_title),
				getText(R.string.loading_content), true);
		new Thread() {
			public void run() {
				while (!isReady) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						ShowAlertDialog(ScribbleView.this,
								getString(R.string.alert_content_GSSPE007));
						e.printStackTrace();
					}
				}

				pausingDialog.dismiss();
				// finish runs only after isReady is set, so the activity stays open until the send
				// attempt ends.
				finish(); // 送出完成後才關閉畫面
			}
		}.start();

		new Thread() {
			public void run() {

				Looper.prepare();

				ConnectServer(ScribbleView.this);
				sendData = new DataObject(UserInfo.userName, UserInfo.userPW,
						"$58");
				// Sends "scribbleId:fullText" with code $58, where the full text already contains
				// the appended comment.
				sendData.setContentData(scribble_id + ":" + tempContent);

				try {
					oos.writeObject(sendData); // 送出資料到 Server 端
					oos.flush();
					receiveData = (DataObject) ois.readObject(); // 接收來自 Server
																	// 端的資料

					if (receiveData.getContentData().equals("N")) {
						Message msg = new Message();
						msg.what = COMMENT_FAIL;
						myMessageHandler.sendMessage(msg);
					}
					Looper.myLooper().quit(); // 本執行緒未顯示對話框，迴圈不必持續
				} catch (Exception e) { // 送出失敗與伺服器回覆 N 一樣告知使用者
					myMessageHandler.sendEmptyMessage(COMMENT_FAIL);
					e.printStackTrace();
				}
				// The socket data is cleaned on both outcomes, and isReady is set only after that.
				CleanSocketData();

				// Lets the waiting thread dismiss the progress dialog
				isReady = true;

				Looper.loop();
			}
		}.start();

		}else{
			Toast.makeText(this, getString(R.string.specil_word), Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	/************************************************
	 * Handler for UI works
	 */

	Handler myMessageHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOADING_READY:

				// "$37" carries scribble data to parse, "$38" changes nothing on screen, and a
				// null reply or any other code shows an alert.
				if (receiveData != null && receiveData.getCodeNum().equals("$37")) {

					getScribbleData();

				} else if (receiveData != null && receiveData.getCodeNum().equals("$38")) {
					// Do nothing
				} else {
					ShowAlertDialog(ScribbleView.this);
				}

				// Set even on failure, so the loading dialog still closes.
				isDataReady = true;
				break;
			case PHOTO_READY:

				// Called even when bitmap is null, which leaves the view without an image.
				myPhotoView.setImageBitmap(bitmap);
				isPhotoReady = true;
				if (bitmap == null) // 內容無法解碼為圖片，不存檔
					break;

				// Each decoded photo overwrites the same file as a quality-100 JPEG, and
				// imageClick opens that file.
				File file = new File("/sdcard/AndroidGS/temp.jpg");
				FileOutputStream fOut = null;
				try {
					fOut = new FileOutputStream(file);

					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
					fOut.flush();
					fOut.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
					try {
						// fOut is non-null here: the constructor only throws
						// FileNotFoundException, which the branch above catches.
						fOut.close(); // 寫入失敗也關閉檔案
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
				break;

			case COMMENT_FAIL:

				Toast.makeText(ScribbleView.this,
						R.string.scribble_add_comment_fail, Toast.LENGTH_SHORT)
						.show();

				break;
			}
			super.handleMessage(msg);
		}
	};
}
