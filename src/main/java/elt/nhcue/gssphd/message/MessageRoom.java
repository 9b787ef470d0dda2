/*
 * Runs a chat room screen that merges a local SQLite message log with messages fetched from a
 * server over the object streams inherited from ActivityParent. On resume it redraws up to 100
 * logged messages, then a worker thread sends code $52 with the highest known message id, parses
 * the $53 reply, posts each entry to myMessageHandler and stores it in message_log. Sending uses
 * code $55 and, on success, repeats the same fetch so the sent line appears with its server id.
 * The volatile isUpdate flag links the threads: a second thread keeps a progress dialog open while
 * it is true, and the handler clears it once the list is refreshed.
 */
package elt.nhcue.gssphd.message;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import elt.nhcue.gssp.dataobject.DataObject;
import elt.nhcue.gssp.dataobject.SelectChatTypeDialog;
import elt.nhcue.gssphd.ActivityParent;
import elt.nhcue.gssphd.Android_GS;
import elt.nhcue.gssphd.C2DMReceiver;
import elt.nhcue.gssphd.R;
import elt.nhcue.gssphd.UserInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Background work runs on plain threads that each prepare a Looper, so ShowAlertDialog can run on
 * them. Every change to dataArray and the adapter happens on the UI thread through
 * myMessageHandler.
 */
public class MessageRoom extends ActivityParent {

	private static final String TAG = "MessageRoom";
	private LinearLayout background;
	private ListView chatlist = null;
	private List<ChatEntity> dataArray;
	private ChatAdapter chatAdapter;
	private MessageDBHelper helper;// 訊息資料庫
	/**
	 * Button & Text
	 */
	private Button mySelectBtn;
	/**
	 * mySendType doubles as state: its text decides the recipient type that selectSend encodes
	 * into the outgoing message.
	 */
	private Button mySendBtn;
	private TextView mySendType;
	private EditText myMessageText;
	/**
	 * What codes for myMessageHandler; CREATE_USER_DIALOG plays the same role even though it is
	 * not static.
	 */
	private static final int MESSAGE_COME = 2528;
	private static final int MESSAGE_SEND = 2529;
	private final int CREATE_USER_DIALOG = 2530;
	private static final int MESSAGE_ADD = 2531;

	/**
	 * 更新系統變數
	 */
	private volatile boolean isUpdate = false;
	/**
	 * Highest message id known locally; it is sent with every $52 request and updated from both
	 * the database and each parsed server batch.
	 */
	private int my_mid = 0;
	/**
	 * Scratch fields used only by the parsing loop in handleNewMessage; temp_mid keeps its last
	 * value between calls.
	 */
	private int temp_mid;
	private String temp_str;
	private String temp_uid;
	private String temp_content;
	private String temp_message_str;
	/**
	 * 對話框物件
	 */
	private String[] tempArray;

	/** ---------------------------- 按鈕事件 ---------------------------- **/
	View.OnClickListener selectChoose = new View.OnClickListener() {
		public void onClick(View v) {
			// The dialog reports 1 for everyone, 2 for the team, and any other value starts
			// RequestUserList, whose dialog later sets the label to one chosen user.
			SelectChatTypeDialog dlg = new SelectChatTypeDialog(
					MessageRoom.this, R.style.dialog_style,
					new SelectChatTypeDialog.ChatTypeDialogListener() {
						public void updateMessageRoomUI(int choose) {
							if (choose == 1) {
								mySendType.setText(getText(R.string.chat_room_chose_all));
							} else if (choose == 2) {
								mySendType.setText(getText(R.string.chat_room_chose_team));
							} else {
								RequestUserList();
							}
						}
					});
			dlg.show();
		}
	};

	View.OnClickListener selectSend = new View.OnClickListener() {
		public void onClick(View v) {
			String text = myMessageText.getText().toString();
			// An empty box only shows a toast; otherwise checkSystemSpecilText must return true
			// before anything is sent, and false posts SPECIL_WORD instead.
			if ((text.equals("")) || text == null) {
				showToast(MessageRoom.this, Toast.LENGTH_SHORT, getText(R.string.alert_no_content));
			} else if (checkSystemSpecilText(text)) {
				// Set before the polling thread starts, so the loop below does not end at once;
				// every branch of the sender thread or the handler must clear it to close the
				// dialog.
				isUpdate = true;
				final ProgressDialog pausingDialog = ProgressDialog
						.show(MessageRoom.this,
								getText(R.string.loading_title),
								getText(R.string.loading_content), true);
				new Thread() {
					public void run() {
						while (isUpdate) {
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								ShowAlertDialog(
										MessageRoom.this,
										getString(R.string.alert_content_GSSPE007));
								e.printStackTrace();
							}
						}
						pausingDialog.dismiss();
					}
				}.start();
				new Thread() {
					public void run() {
						Looper.prepare();
						ConnectServer(MessageRoom.this);
						sendData = new DataObject(UserInfo.userName,
								UserInfo.userPW, "$55");
						String tempData = "";
						// Payload is "<user_id>:<text>:<type>", for example "u7:hello:1" for
						// everyone or "u7:hello:2" for the team.
						tempData = tempData
								+ Android_GS.myPreferences.getString("user_id",
										null) + ":" + myMessageText.getText()
								+ ":";
						if (mySendType.getText().equals(
								getText(R.string.chat_room_chose_all))) {
							tempData = tempData + "1";
						} else if (mySendType.getText().equals(
								getText(R.string.chat_room_chose_team))) {
							tempData = tempData + "2";
						} else {
							// A single recipient is sent as "3:" followed by the label text after
							// its first three characters.
							tempData = tempData
									+ "3:"
									+ mySendType.getText()
											.toString()
											.substring(3);
						}
						sendData.setContentData(tempData);
						try {
							oos.writeObject(sendData);
							oos.flush();
							receiveData = (DataObject) ois.readObject();
						} catch (IOException e) {
							ShowAlertDialog(MessageRoom.this,
									getString(R.string.alert_content_GSSPE002));
							e.printStackTrace();
							receiveData = null;
						} catch (ClassNotFoundException e) {
							ShowAlertDialog(MessageRoom.this,
									getString(R.string.alert_content_GSSPE003));
							e.printStackTrace();
							receiveData = null;
						} catch (RuntimeException e) { // 未連線(oos為null)或回覆不是DataObject
							e.printStackTrace();
							receiveData = null;
						}
						// $56 means accepted, $57 rejected, and anything else (including a null
						// from a failed exchange) shows a generic alert.
						if (receiveData != null && receiveData.getCodeNum().equals("$56")) {
							Log.d(TAG, "Sending new message success!");
							// The send connection is cleaned first, and the short pause comes
							// before the fetch, because requestServerData opens its own connection
							// through the same shared fields.
							CleanSocketData();
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							requestServerData();
							handleNewMessage();
							Message msg = new Message();
							msg.what = MESSAGE_SEND;
							myMessageHandler.sendMessage(msg);
							// handleNewMessage quits this Looper on a $53 or $54 reply, so the
							// loop returns at once and the thread ends; after an alert it keeps
							// running.
							Looper.loop();
						} else if (receiveData != null && receiveData.getCodeNum().equals("$57")) {
							Log.d(TAG, "Sending new message fail!");
							CleanSocketData();
							// Clearing the flag here is what closes the progress dialog on a
							// rejected send, since no handler message is posted.
							isUpdate = false;

						} else {
							ShowAlertDialog(MessageRoom.this);
							Log.d(TAG, "Wrong code number at sending new message!");
							CleanSocketData();
							isUpdate = false;
							Looper.loop();// 提示框在此執行緒上，需持續處理訊息

						}
					}
				}.start();
			} else {
				Message msg = new Message();
				msg.what = SPECIL_WORD;
				myMessageHandler.sendMessage(msg);
			}
		}
	};

	public Handler myMessageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs on the UI thread. MESSAGE_ADD entries from one fetch are queued before that
			// fetch's MESSAGE_COME or MESSAGE_SEND, so the flag is cleared only after every new
			// line has been added.
			switch (msg.what) {
			case MESSAGE_COME:
				// Shows my_mid, the id of the newest message after the fetch.
				Toast.makeText(MessageRoom.this, String.valueOf(my_mid),
						Toast.LENGTH_SHORT).show();
				chatAdapter.notifyDataSetChanged();
				isUpdate = false;
				break;
			case MESSAGE_SEND:
				Toast.makeText(MessageRoom.this, String.valueOf(my_mid),
						Toast.LENGTH_SHORT).show();
				chatAdapter.notifyDataSetChanged();
				isUpdate = false;
				myMessageText.setText("");
				break;
			case MESSAGE_ADD:
				dataArray.add((ChatEntity) msg.obj);
				chatAdapter.notifyDataSetChanged();
				break;
			case CREATE_USER_DIALOG:
				createUserDialog();
				isUpdate = false;
				break;
			case SPECIL_WORD:
				Toast.makeText(MessageRoom.this, getString(R.string.specil_word),
						Toast.LENGTH_SHORT).show();
				break;
			}
			super.handleMessage(msg);
		}
	};

	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Push broadcasts that arrive while a fetch or send is running are ignored; the
			// running fetch uses my_mid, so later messages are picked up by the next request.
			if (!isUpdate) {
				isUpdate = true;
				new Thread() {
					public void run() {
						Looper.prepare();
						requestServerData();
						handleNewMessage();
						Message msg = new Message();
						msg.what = MESSAGE_COME;
						myMessageHandler.sendMessage(msg);
						Looper.loop();
					}
				}.start();
			}
		}
	};

	/** ---------------------------- 建構子 ---------------------------- **/
	public MessageRoom() {
	}

	/** ---------------------------- 重載事件 ---------------------------- **/
	/**
	 * 畫面建構
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_room_view);
		checkScreenKeepOn();
		background = (LinearLayout) findViewById(R.id.my_background);
		chatlist = (ListView) findViewById(R.id.chatlist);
		mySelectBtn = (Button) findViewById(R.id.chat_choose_btn);
		mySendBtn = (Button) findViewById(R.id.chat_send_btn);
		mySendType = (TextView) findViewById(R.id.chat_send_type);
		myMessageText = (EditText) findViewById(R.id.chat_message_text);
		mySelectBtn.setOnClickListener(selectChoose);
		mySendBtn.setOnClickListener(selectSend);

		// The welcome entry sits at index 0 and is never reloaded; queryAndPrintMessageLogs relies
		// on it being there.
		dataArray = new ArrayList<ChatEntity>();
		ChatEntity welcome = new ChatEntity(getString(R.string.app_name),
				getString(R.string.welcome_message_room), R.layout.message_left, 0);
		dataArray.add(welcome);
		chatAdapter = new ChatAdapter(this, dataArray, chatlist);
		chatlist.setAdapter(chatAdapter);

		helper = new MessageDBHelper(this);

		// Calls setValue2UserInfo when either stored credential is empty, since every request
		// sends both.
		if (UserInfo.userName.equals("") || UserInfo.userPW.equals("")) {
			setValue2UserInfo();
		}
		Log.d(TAG, "onCreate");
	}

	/** ---------------------------- 自訂Method ---------------------------- **/
	private void addMessageLog(int mid, String uid, String content,
			String userId) {
		// Keeps the owner column so one database can hold logs for several accounts; insertOrThrow
		// raises an exception instead of silently skipping a failed row.
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("mid", mid);
		values.put("uid", uid);
		values.put("content", content);
		values.put("owner", userId);
		db.insertOrThrow("message_log", null, values);
	}

	private void queryAndPrintMessageLogs() {

		dataArray.subList(1, dataArray.size()).clear();// 保留歡迎訊息，重新載入
		SQLiteDatabase db = helper.getReadableDatabase();
		// Takes the 100 highest ids in descending order; walking back from the last row then
		// appends them oldest first.
		Cursor cursor = db.query("message_log", new String[] { "mid", "uid",
				"content", "owner" }, null, null, null, null, "mid DESC", "100");

		// 必需托管，游標資源才會被回收
		startManagingCursor(cursor);
		cursor.moveToFirst();
		if (cursor.getCount() > 0) {
			cursor.moveToLast();
			// Only rows whose owner is the current user_id are shown; the sender uid picks the
			// right-hand layout for own messages and the left one for others.
			if (cursor.getString(3).equals(
					Android_GS.myPreferences.getString("user_id", null))) {
				if (cursor.getString(1).equals(
						Android_GS.myPreferences.getString("user_id", null))) {
					dataArray.add(new ChatEntity(cursor.getString(1), cursor
							.getString(2), R.layout.message_right, cursor
							.getInt(0)));
				} else {
					dataArray.add(new ChatEntity(cursor.getString(1), cursor
							.getString(2), R.layout.message_left, cursor
							.getInt(0)));
				}
			}

			while (cursor.moveToPrevious()) {
				if (cursor.getString(3).equals(
						Android_GS.myPreferences.getString("user_id", null))) {
					if (cursor.getString(1).equals(
							Android_GS.myPreferences.getString("user_id", null))) {
						dataArray.add(new ChatEntity(cursor.getString(1),
								cursor.getString(2), R.layout.message_right,
								cursor.getInt(0)));
					} else {
						dataArray.add(new ChatEntity(cursor.getString(1),
								cursor.getString(2), R.layout.message_left,
								cursor.getInt(0)));
					}
				}
			}

			// The first row holds the highest id, so for logged ids 5, 7 and 9 the list shows 5,
			// 7, 9 and my_mid becomes 9. This row is taken whatever its owner.
			cursor.moveToFirst();
			my_mid = cursor.getInt(0);
		} else {
			// With no logged rows the next request asks from id 0.
			my_mid = 0;
		}
	}

	public void onResume() {
		// The receiver is registered here and removed in onPause, so pushes only refresh the
		// screen while it is in the foreground.
		IntentFilter filter = new IntentFilter();
		filter.addAction(C2DMReceiver.BROADCAST_ACTION);
		registerReceiver(receiver, filter);
		super.onResume();
		sensorInit();
		UserInfo.isMessageRoomStart = true;
		// Local history is redrawn before the server fetch, which then appends only what the
		// server returns for my_mid.
		queryAndPrintMessageLogs();
		// Set before the polling thread starts so it stays open until MESSAGE_COME clears the
		// flag.
		isUpdate = true;
		final ProgressDialog pausingDialog = ProgressDialog.show(this,
				getText(R.string.loading_title), getText(R.string.loading_content),
				true);
		new Thread() {
			public void run() {
				while (isUpdate) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						ShowAlertDialog(MessageRoom.this,
								getString(R.string.alert_content_GSSPE007));
						e.printStackTrace();
					}
				}
				pausingDialog.dismiss();
			}
		}.start();
		new Thread() {
			public void run() {
				Looper.prepare();
				requestServerData();
				handleNewMessage();
				Message msg = new Message();
				msg.what = MESSAGE_COME;
				myMessageHandler.sendMessage(msg);
				Looper.loop();
			}
		}.start();

	}

	public void onPause() {
		unregisterReceiver(receiver);
		UserInfo.isMessageRoomStart = false;
		sensorEnd();
		super.onPause();
	}

	/**
	 * Must run on a thread with a prepared Looper: failures call ShowAlertDialog and leave
	 * receiveData null, which handleNewMessage treats as a wrong code.
	 */
	private void requestServerData() {
		ConnectServer(this);
		sendData = new DataObject(UserInfo.userName, UserInfo.userPW, "$52");
		sendData.setContentData(String.valueOf(my_mid));
		try {
			oos.writeObject(sendData);
			oos.flush();
			receiveData = (DataObject) ois.readObject();
		} catch (IOException e) {
			ShowAlertDialog(this, getString(R.string.alert_content_GSSPE002));
			e.printStackTrace();
			receiveData = null;
		} catch (ClassNotFoundException e) {
			ShowAlertDialog(this, getString(R.string.alert_content_GSSPE003));
			e.printStackTrace();
			receiveData = null;
		} catch (RuntimeException e) { // 未連線(oos為null)或回覆不是DataObject
			e.printStackTrace();
			receiveData = null;
		}
	}

	private void handleNewMessage() {
		// The reply is records of the form "mid:uid:content|", for example "12:al:hi|13:bo:a:b|".
		if (receiveData != null && receiveData.getCodeNum().equals("$53")) {
			Log.d(TAG, "Requset new message success!");
			if (receiveData.getContentData() == null
					|| receiveData.getContentData().equals("")) {
				Log.d(TAG, "ContentData is null!");
			} else {
				temp_message_str = receiveData.getContentData();
				// That example yields mid 12 from uid al with text "hi", then mid 13 from uid bo
				// with text "a:b", since only the first two colons split a record. The loop stops
				// once no '|' remains beyond index 1, so a record without a trailing '|' is not
				// read, and my_mid ends as 13.
				while (temp_message_str.indexOf('|') > 1) {
					temp_str = temp_message_str.substring(0,
							temp_message_str.indexOf('|'));
					temp_mid = Integer.parseInt(temp_str.substring(0,
							temp_str.indexOf(':')));
					temp_str = temp_str.substring(temp_str.indexOf(':') + 1);
					temp_uid = temp_str.substring(0, temp_str.indexOf(':'));
					temp_str = temp_str.substring(temp_str.indexOf(':') + 1);
					temp_content = temp_str;
					if (temp_uid.equals(Android_GS.myPreferences.getString(
							"user_id", null))) {
						// The entry goes through the handler because dataArray backs the adapter,
						// while the database insert below runs on this worker thread.
						myMessageHandler.obtainMessage(MESSAGE_ADD, new ChatEntity(temp_uid, temp_content,
								R.layout.message_right, temp_mid)).sendToTarget();
					} else {
						myMessageHandler.obtainMessage(MESSAGE_ADD, new ChatEntity(temp_uid, temp_content,
								R.layout.message_left, temp_mid)).sendToTarget();
					}

					addMessageLog(
							temp_mid,
							temp_uid,
							temp_content,
							Android_GS.myPreferences.getString("user_id", null));
					temp_message_str = temp_message_str.substring(temp_message_str
							.indexOf('|') + 1);
				}
				// If no record was parsed, my_mid takes whatever temp_mid held from an earlier
				// batch.
				my_mid = temp_mid;
			}
			Looper.myLooper().quit();// 未顯示提示框，Looper.loop()隨即結束
		} else if (receiveData != null && receiveData.getCodeNum().equals("$54")) {
			Log.d(TAG, "Requset new message fail!");
			Looper.myLooper().quit();
		} else {
			// On this path the Looper is not quit, so the caller's Looper.loop keeps serving the
			// alert.
			ShowAlertDialog(this);
			Log.d(TAG, "Wrong code number at request new message!");
		}
		CleanSocketData();
	}

	private void RequestUserList() {
		final ProgressDialog pausingDialog = ProgressDialog.show(this,
				getText(R.string.loading_title), getText(R.string.loading_content),
				true);
		isUpdate = true;
		new Thread() {
			public void run() {
				while (isUpdate) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				pausingDialog.dismiss();
			}
		}.start();
		new Thread() {
			public void run() {
				Looper.prepare();
				ConnectServer(MessageRoom.this);
				sendData = new DataObject(UserInfo.userName, UserInfo.userPW,
						"$76");
				// Asks for the users of UserInfo.userActivity; a $77 reply holds colon-separated
				// names.
				sendData.setContentData(UserInfo.userActivity);
				try {
					oos.writeObject(sendData);
					oos.flush();
					receiveData = (DataObject) ois.readObject();
					// A null reply or any stream failure ends up in the catch block below, which
					// alerts and clears the flags.
					if (receiveData.getCodeNum().equals("$77")) {
						String str = receiveData.getContentData();
						if (str == null || str.equals("")) {
							isUpdate = false;
							CleanSocketData();
						} else {
							// The array is sized and filled before CREATE_USER_DIALOG is posted,
							// so the dialog on the UI thread sees the full list.
							int count = vauleCount(str);
							tempArray = new String[count];
							setVaule2Array(str);
							Message msg = new Message();
							msg.what = CREATE_USER_DIALOG;
							myMessageHandler.sendMessage(msg);
						}
						Looper.myLooper().quit();// 未顯示提示框，Looper.loop()隨即結束
					} else if (receiveData.getCodeNum().equals("$78")) {
						Looper.myLooper().quit();
					} else {
						ShowAlertDialog(MessageRoom.this);
					}
					// Cleared again after every branch, so the progress dialog closes even when
					// the list was empty or the server answered $78.
					isUpdate = false;
					CleanSocketData();
				} catch (Exception e) {
					ShowAlertDialog(MessageRoom.this,
							getString(R.string.alert_content_GSSPE002));
					e.printStackTrace();
					isUpdate = false;
					CleanSocketData();
				}
				Looper.loop();
			}
		}.start();
	}

	/**
	 * A single-choice list with nothing preselected (-1); tapping a name is handled by
	 * selectUserControl, and Cancel leaves the label unchanged.
	 */
	private void createUserDialog() {
		new AlertDialog.Builder(MessageRoom.this)
				.setTitle(getText(R.string.chat_room_user_dialog_title))
				.setNegativeButton(R.string.office_cancel_btn, null)
				.setSingleChoiceItems(tempArray, -1, selectUserControl).show();
	}

	DialogInterface.OnClickListener selectUserControl = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			// The chosen name is added after the single-user label text, which selectSend later
			// reads back to build the "3:" payload.
			mySendType.setText(getText(R.string.chat_room_chose_one).toString() + tempArray[which]);
			dialog.dismiss();
		}
	};

	/**
	 * Counts colon-separated parts: "a:b:c" finds two colons and returns 3. The ">0" test stops at
	 * a leading colon, matching setVaule2Array so both agree on the size.
	 */
	private int vauleCount(String str) {
		int count = 1;
		while (str.indexOf(":") > 0) {
			str = str.substring(str.indexOf(":") + 1);
			count++;
		}
		return count;
	}

	/**
	 * Fills tempArray in order with the same splitting rule, so "a:b:c" gives {"a", "b", "c"},
	 * with the last part stored after the loop.
	 */
	private void setVaule2Array(String str) {
		int count = 0;
		String temp;
		while (str.indexOf(":") > 0) {
			temp = str.substring(0, str.indexOf(":"));
			tempArray[count] = temp;
			count++;
			str = str.substring(str.indexOf(":") + 1);
		}
		tempArray[count] = str;

	}

	/**
	 * 確認視窗
	 */
	DialogInterface.OnClickListener submitRebuildDB = new DialogInterface.OnClickListener() {
		// Clears message_log for every owner, not only the current user, then leaves the screen.
		public void onClick(DialogInterface dialog, int whichButton) {
			DeleteDB();
			finishActivity();
		}
	};

	private void DeleteDB() {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.delete("message_log", null, null);
	}

	/**
	 * Menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 0 and 1 are the ones matched in onOptionsItemSelected.
		menu.add(0, 0, 0, R.string.chat_room_menu_rebuild).setIcon(android.R.drawable.ic_menu_delete);
		menu.add(0, 1, 1, R.string.menu_back).setIcon(android.R.drawable.ic_menu_directions);
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			// Deletion only happens when the positive button runs submitRebuildDB; the negative
			// button just closes the dialog.
			new AlertDialog.Builder(this)
					.setTitle(getText(R.string.warming))
					.setMessage(getText(R.string.chat_room_rebuild_content))
					.setIcon(android.R.drawable.ic_menu_delete)
					.setPositiveButton(
							getText(R.string.chat_room_rebuild_btn_ok),
							submitRebuildDB)
					.setNegativeButton(
							getText(R.string.chat_room_rebuild_btn_cancel),
							null).show();
			break;
		case 1:
			finishActivity();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	public void ChangeWallpaper() {
		try {
			// The light or dark theme and background are picked from UserInfo.isLightState; any
			// failure is only logged and leaves the current look unchanged.
			if (UserInfo.isLightState) {

				setTheme(android.R.style.Theme_Light);
				background
						.setBackgroundResource(R.drawable.bg_message_light);
			} else {

				setTheme(android.R.style.Theme_Black);
				background.setBackgroundResource(R.drawable.bg_message_dark);
			}
		} catch (Exception e) {
			Log.d(TAG, "Exception:" + e.toString());
		}
	}

}
