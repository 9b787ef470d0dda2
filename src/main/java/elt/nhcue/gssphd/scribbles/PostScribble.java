/*
 * An Android activity for writing a text post with an optional image or audio attachment and
 * sending it to a server over the inherited object streams. Each onStart shows a loading dialog
 * and starts a thread that requests the board list with code $06; a $07 reply goes to
 * myMessageHandler, which fills the board spinner on the UI thread. The send button starts a
 * worker thread that builds a DataObject from UserInfo.mediaType, writes it and reads the reply,
 * while a watcher thread polls the volatile flags and closes the progress dialog. State is shared
 * through these flags, the static UserInfo fields and the inherited sendData/receiveData fields.
 */
package elt.nhcue.gssphd.scribbles;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import elt.nhcue.gssp.dataobject.DataObject;
import elt.nhcue.gssp.dataobject.SelectMediaTypeDialog;
import elt.nhcue.gssphd.ActivityParent;
import elt.nhcue.gssphd.R;
import elt.nhcue.gssphd.UserInfo;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OptionalDataException;

public class PostScribble extends ActivityParent {
	private EditText etContent;
	private ImageButton btnImage;
	private Button btnSendUp, btnCleanUp;
	private String tempStr, resultStr[];
	/**
	 * isReady is set by the board-list thread and polled by the onStart watcher. isSending is set
	 * by the send thread when it ends, on success or failure. isPosted becomes true only on a $23
	 * reply.
	 */
	private volatile boolean isReady = false, isSending = false, isPosted = false;
	private Bitmap bm;
	private ByteArrayOutputStream baos;
	private byte temp[];
	private int i;
	private Spinner spinner;

	/**
	 * what codes for myMessageHandler; the board-list thread posts BOARD_LIST_READY and the send
	 * watcher posts SEND_DONE.
	 */
	private static final int BOARD_LIST_READY = 2528;
	private static final int SEND_DONE = 2529;
	private static final String TAG = "PostScribble";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate ActionPostScribble!");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.action_post_scribble);
		checkScreenKeepOn();
		btnImage = (ImageButton) findViewById(R.id.btnImage);
		etContent = (EditText) findViewById(R.id.etContent);
		btnSendUp = (Button) findViewById(R.id.btnSendUp);
		btnCleanUp = (Button) findViewById(R.id.btnCleanUp);
		spinner = (Spinner) findViewById(R.id.boardSpinner);

		btnImage.setOnClickListener(addMediaFile);
		btnSendUp.setOnClickListener(sendContent);
		btnCleanUp.setOnClickListener(cleanContent);
	}

	View.OnClickListener addMediaFile = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			SelectMediaTypeDialog dlg = new SelectMediaTypeDialog(PostScribble.this,
					R.style.dialog_style);
			dlg.show();
		}
	};

	View.OnClickListener sendContent = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A board must be chosen from the spinner first, because onItemSelected is what fills
			// UserInfo.userBoard. All three buttons are then disabled so a second tap cannot start
			// another send; the empty-text and special-word branches turn them back on.
			if (UserInfo.userBoard.equals("")) {
				showToast(PostScribble.this, Toast.LENGTH_SHORT,
						getText(R.string.request_select_board));
			} else {
				btnImage.setClickable(false);
				btnSendUp.setClickable(false);
				btnCleanUp.setClickable(false);
				if (etContent.getText().toString().equals("")) {
					Toast.makeText(PostScribble.this,
							getText(R.string.alert_no_content), Toast.LENGTH_SHORT).show();
					btnImage.setClickable(true);
					btnSendUp.setClickable(true);
					btnCleanUp.setClickable(true);
				} else if (checkSystemSpecilText(etContent.getText().toString())) {

					// The worker prepares a Looper so it can call Looper.loop after raising an
					// alert; loop blocks until the looper quits, so on failure the thread stays
					// alive.
					new Thread() {
						@Override
						public void run() {
							Looper.prepare();
							ConnectServer(PostScribble.this);
							// mediaType 0 sends text only, 1 sends the bitmap loaded in onResume,
							// and 2 sends the audio file /sdcard/AndroidGS/<mediaName>.
							if (UserInfo.mediaType == 0) {
								sendData = new DataObject(UserInfo.userName, UserInfo.userPW,
										"$20");
							} else if (UserInfo.mediaType == 1) {
								// 發送image的動作
								sendData = new DataObject(UserInfo.userName, UserInfo.userPW,
										"$21");
								if (bm == null) {
									ShowAlertDialog(PostScribble.this,
											getString(R.string.alert_content_GSSPE006));
									// isPosted is still false here, so the watcher only dismisses
									// the progress dialog and leaves the activity open.
									isSending = true;
									Looper.loop();
									return;
								}
								baos = new ByteArrayOutputStream();
								// The bitmap decoded in onResume is re-encoded as JPEG at quality
								// 100, and the bytes become the attachment.
								bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
								temp = baos.toByteArray();
								sendData.setFileData(temp);

							} else if (UserInfo.mediaType == 2) {
								// 發送音訊檔的動作
								sendData = new DataObject(UserInfo.userName, UserInfo.userPW,
										"$22");
								int length = 0;
								byte[] buffer = null;
								String myfileName = "/sdcard/AndroidGS/"
										+ UserInfo.mediaName;
								try {
									FileInputStream fin = new FileInputStream(myfileName);
									// The buffer is sized by available() and filled with a single
									// read call.
									length = fin.available();
									buffer = new byte[length];
									fin.read(buffer);
									fin.close();
									sendData.setFileData(buffer);
									buffer = null;
								} catch (Exception e) {
									ShowAlertDialog(PostScribble.this,
											getString(R.string.alert_content_GSSPE005));
									e.printStackTrace();
									isSending = true;
									Looper.loop();
									return;
								}
							}
							// The text is sent as activity:board:text; for example activity A1,
							// board B2 and text hi give "A1:B2:hi".
							sendData.setContentData(UserInfo.userActivity + ":"
									+ UserInfo.userBoard + ":"
									+ etContent.getText().toString());
							try {
								oos.writeObject(sendData);
								oos.flush();
								receiveData = (DataObject) ois.readObject();
							} catch (ClassNotFoundException e) {
								ShowAlertDialog(PostScribble.this,
										getString(R.string.alert_content_GSSPE003));
								e.printStackTrace();
								receiveData = null;
							} catch (OptionalDataException e) {
								e.printStackTrace();
								receiveData = null;
							} catch (IOException e) {
								ShowAlertDialog(PostScribble.this,
										getString(R.string.alert_content_GSSPE002));
								e.printStackTrace();
								receiveData = null;
							} catch (RuntimeException e) { // 未連線(oos為null)或回覆不是DataObject
								e.printStackTrace();
								receiveData = null;
							}
							// Only a non-null reply with code $23 counts as posted; every failed
							// read above leaves receiveData null and lands in the else branch.
							if (receiveData != null && receiveData.getCodeNum().equals("$23")) {
								isPosted = true;
							} else {
								ShowAlertDialog(PostScribble.this);
								CleanSocketData();
							}
							// isPosted is written before the volatile isSending, so a watcher that
							// sees isSending true also sees the final isPosted.
							isSending = true;
							if (isPosted) Looper.myLooper().quit(); // 沒顯示任何東西，執行緒可以結束
							Looper.loop();
						}
					}.start();

					// Shown on the UI thread before the watcher starts; only the watcher dismisses
					// it.
					final ProgressDialog pausingDialog = ProgressDialog.show(
							PostScribble.this, getText(R.string.loading_title),
							getText(R.string.loading_content), true);

					new Thread() {
						@Override
						public void run() {
							// Polls every 500 ms until the send thread sets isSending.
							while (isSending == false) {
								try {
									Thread.sleep(500);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							if (!isPosted) { // 送出失敗：警告框已顯示，只關閉讀取框
								pausingDialog.dismiss();
								return;
							}
							// After a successful post the attachment state is reset, so the next
							// post starts as text only.
							UserInfo.mediaType=0;
							UserInfo.mediaName="";
							pausingDialog.dismiss();
							Message msg = new Message();
							msg.what = SEND_DONE;
							myMessageHandler.sendMessage(msg);
							finish();
						}
					}.start();

				} else {
					btnImage.setClickable(true);
					btnSendUp.setClickable(true);
					btnCleanUp.setClickable(true);
					Toast.makeText(PostScribble.this, getString(R.string.specil_word),
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

	View.OnClickListener cleanContent = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ShowAlertDialog();
		}
	};

	/**
	 * Created while the activity is being built on the main thread, so handleMessage runs on that
	 * thread and can touch the spinner.
	 */
	Handler myMessageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SEND_DONE:
				showToast(PostScribble.this, Toast.LENGTH_SHORT,
						getText(R.string.send_scribble_scuess));
				break;
			case BOARD_LIST_READY:
				// receiveData still holds the $07 reply that the board-list thread stored before
				// it sent this message.
				createSpinnerIndex(receiveData.getContentData());
				Log.d(TAG, "PostScribble : update list success");
				CleanSocketData();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void onPause() {
		// Cleared so the next onStart watcher waits for a fresh board list.
		isReady = false;
		Log.d(TAG, "(ActionPostScribble)onPause！");
		super.onPause();
	}

	@Override
	public void onResume() {
		// Refreshes the attachment preview from UserInfo: type 1 decodes
		// /sdcard/AndroidGS/<userName>_<mediaName>.jpg into bm for sending, type 2 shows a
		// microphone icon, and any value other than 0 to 2 raises an alert.
		if (UserInfo.mediaType == 0) {

		} else if (UserInfo.mediaType == 1) {
			// 秀圖片
			bm = BitmapFactory.decodeFile("/sdcard/AndroidGS/" + UserInfo.userName + "_"
					+ UserInfo.mediaName + ".jpg");
			btnImage.setImageBitmap(bm);
		} else if (UserInfo.mediaType == 2) {
			// 顯示錄音檔圖片
			btnImage.setImageResource(android.R.drawable.ic_btn_speak_now);
		} else {
			ShowAlertDialog(PostScribble.this, getString(R.string.alert_content_GSSPE004));
		}
		Log.d(TAG, "(ActionPostScribble)onResume！");
		super.onResume();
		checkValue2UserInfo();
	}

	@Override
	public void ChangeWallpaper() {
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public void onStart() {
		Log.d(TAG, "(ActionPostScribble)onStart！");
		super.onStart();

		// This runs on every start, so returning to the activity requests the board list again
		// behind a loading dialog.
		final ProgressDialog pausingDialog = ProgressDialog.show(PostScribble.this,
				getText(R.string.loading_title), getText(R.string.loading_content), true);

		new Thread() {
			@Override
			public void run() {
				// An interrupt raises an alert but the loop keeps polling; the dialog closes only
				// once isReady is true.
				while (isReady == false) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						ShowAlertDialog(PostScribble.this,
								getString(R.string.alert_content_GSSPE007));
						e.printStackTrace();
					}
				}
				pausingDialog.dismiss();
			}
		}.start();

		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				ConnectServer(PostScribble.this);
				// The request carries UserInfo.userActivity, and a reply coded $07 holds the board
				// names.
				sendData = new DataObject(UserInfo.userName, UserInfo.userPW, "$06");
				sendData.setContentData(UserInfo.userActivity);
				try {
					oos.writeObject(sendData);
					oos.flush();
					receiveData = (DataObject) ois.readObject();
				} catch (IOException e) {
					ShowAlertDialog(PostScribble.this, getString(R.string.alert_content_GSSPE002));
					e.printStackTrace();
					receiveData = null;
				} catch (ClassNotFoundException e) {
					ShowAlertDialog(PostScribble.this, getString(R.string.alert_content_GSSPE003));
					e.printStackTrace();
					receiveData = null;
				} catch (RuntimeException e) { // 未連線(oos為null)或回覆不是DataObject
					e.printStackTrace();
					receiveData = null;
				}
				Log.d(TAG, "receive object complete");
				if (receiveData != null && receiveData.getCodeNum().equals("$07")) {
					Log.d(TAG, "ready to update spinner");
					Message msg = new Message();
					msg.what = BOARD_LIST_READY;
					myMessageHandler.sendMessage(msg);
					// On failure the activity finishes and the socket data is cleared, and the
					// thread keeps looping after the alert.
					Looper.myLooper().quit(); // 沒顯示任何東西，執行緒可以結束
				} else {
					ShowAlertDialog(PostScribble.this);
					finish();
					CleanSocketData();
				}
				// Set in both branches, so the watcher always dismisses the loading dialog.
				isReady = true;
				Looper.loop();
			}
		}.start();
	}

	/**
	 * Splits a colon-separated list in two passes: the first counts separators to size the array
	 * and the second copies the pieces. For example, "A:B:C" gives i=2 and the entries A, B, C.
	 * Splitting only goes on while the colon is past index 0, so "A::B" gives A and ":B", and an
	 * empty string gives one empty entry.
	 */
	private void createSpinnerIndex(String spinnerData) {
		tempStr = spinnerData;
		i = 0;
		while (tempStr.indexOf(':') > 0) {
			tempStr = tempStr.substring((tempStr.indexOf(':')) + 1);
			i++;
		}
		resultStr = null;
		resultStr = new String[i + 1];
		int number = 0;
		while (spinnerData.indexOf(':') > 0) {
			resultStr[number] = spinnerData.substring(0, spinnerData.indexOf(':'));
			spinnerData = spinnerData.substring((spinnerData.indexOf(':')) + 1);
			number++;
		}
		resultStr[number] = spinnerData;

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, resultStr);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		// Restores the board index chosen earlier, kept in UserInfo.selectBroad.
		spinner.setSelection(UserInfo.selectBroad);
		Log.d(TAG, "spinner data complete");

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// The chosen name becomes UserInfo.userBoard, which the send handler checks and
				// puts into the post's content.
				UserInfo.userBoard = arg0.getSelectedItem().toString();
				UserInfo.selectBroad = arg0.getSelectedItemPosition();
				Log.d(TAG, "(ActionPostScribble)select board" + arg0.getSelectedItem().toString());
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				spinner.setSelection(UserInfo.selectBroad);
			}
		});
	}

	/**
	 * Asks the user to confirm clearing the post. OK resets the attachment type to 0 with a null
	 * name, restores the attachment icon and empties the text; Cancel does nothing.
	 */
	private void ShowAlertDialog() {
		AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(this);
		MyAlertDialog.setTitle(R.string.alert_delete_title);
		MyAlertDialog.setMessage(R.string.alert_delete_content);

		DialogInterface.OnClickListener ClickOK = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				UserInfo.mediaType = 0;
				UserInfo.mediaName = null;
				btnImage.setImageResource(R.drawable.ic_menu_attachment);
				etContent.setText("");
			}
		};

		DialogInterface.OnClickListener ClickCancel = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		};

		MyAlertDialog.setPositiveButton("確認", ClickOK);
		MyAlertDialog.setNegativeButton("取消", ClickCancel);
		MyAlertDialog.show();
	}
}
