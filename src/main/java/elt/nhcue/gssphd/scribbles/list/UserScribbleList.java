/*
 * Shows a scrolling list of the scribbles of the user chosen in UserInfo.selectUserId, loaded
 * through the socket streams and request fields inherited from ActivityParent. onStart sends
 * "$114" with that user id on a worker thread and posts LOADING_LIST_READY. The main-thread
 * handler parses the reply with buildScribbleList into dataArray and attaches the adapter.
 * Scrolling to the bottom sends "$115" with the last row's id and the user id, and the reply is
 * appended the same way. The isReady flag lets a second thread hold a progress dialog until each
 * reply is handled, and isEnd stops paging.
 */
package elt.nhcue.gssphd.scribbles.list;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import elt.nhcue.gssp.dataobject.DataObject;
import elt.nhcue.gssphd.ActivityParent;
import elt.nhcue.gssphd.Android_GS;
import elt.nhcue.gssphd.R;
import elt.nhcue.gssphd.UserInfo;
import elt.nhcue.gssphd.scribbles.ScribbleView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class UserScribbleList extends ActivityParent {
	private static final String TAG = "UserScribbleList";

	private ListView list;
	private ImageAndTextListAdapter adapter;
	/**
	 * Rows behind the adapter; the adapter is built over this same list, so rows appended here
	 * show after notifyDataSetChanged.
	 */
	private List<ImageAndText> dataArray;

	/**
	 * Scratch fields reused by buildScribbleList for the record being parsed; they keep the last
	 * record's values afterwards.
	 */
	private String tempListId;
	private String tempListText;
	private String tempListMediaType;
	private String tempListMediaName;
	private String tempStr;

	/**
	 * One past the index of the last visible row, refreshed on every scroll event.
	 */
	private int m_nLastItem = 0;

	private final int LOADING_LATER_READY = 2528;
	private final int LOADING_LIST_READY = 2530;

	/**
	 * False while a request is in flight and set true by the handler when its reply is handled; it
	 * is volatile because the dialog thread reads it.
	 */
	private volatile boolean isReady = false;
	/**
	 * True once no more rows are expected, after a "$34" reply or a batch of fewer than 9 records;
	 * it stays set until onResume.
	 */
	private boolean isEnd = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scribble_list_view);
		checkScreenKeepOn();

		list = (ListView) findViewById(R.id.scribble_list_view_list);

		dataArray = new ArrayList<ImageAndText>();

		list.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Example: first visible 3 with 7 on screen gives 10, equal to the count of a
				// 10-row list whose bottom row is showing.
				m_nLastItem = firstVisibleItem + visibleItemCount;
			}

			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Triggers only when scrolling has come to rest with the bottom row visible and
				// paging is not over, so one gesture starts one request.
				if (m_nLastItem == adapter.getCount()
						&& scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
						&& isEnd == false) {
					// Reset before the threads start, so the waiter cannot see the previous
					// request's true value.
					isReady = false;

					final ProgressDialog pausingDialog = ProgressDialog.show(
							UserScribbleList.this,
							getText(R.string.loading_title),
							getText(R.string.loading_content), true);

					// Waiter thread: checks isReady every 500 ms and dismisses the dialog once it
					// is set; if interrupted it alerts, releases the socket data and finishes the
					// activity, and the loop keeps polling.
					new Thread() {
						public void run() {
							while (!isReady) {
								try {
									Thread.sleep(500);
								} catch (InterruptedException ie) {
									ShowAlertDialog(UserScribbleList.this,
											getString(R.string.alert_content_GSSPE007));

									CleanSocketData();
									finish();
									ie.printStackTrace();
								}
							}
							pausingDialog.dismiss();
						}
					}.start();

					// Loader thread: stores the reply in the inherited receiveData and posts
					// LOADING_LATER_READY, leaving all list changes to the main-thread handler.
					new Thread() {
						public void run() {
							Looper.prepare(); // ConnectServer 失敗時顯示對話框需要 Looper
							// 開啟socket
							ConnectServer(UserScribbleList.this);

							sendData = new DataObject(UserInfo.userName, UserInfo.userPW, "$115");

							// list.getCount() - 1 is the bottom row, whose scribble id starts the
							// request content.
							ImageAndText temp = dataArray.get(list.getCount()
									- 1);

							// Content is the last id and the selected user joined by ':'. Example:
							// id "42" and user "u7" give "42:u7".
							sendData.setContentData(temp.getScrribleId() + ":"
									+ UserInfo.selectUserId);

							try {
								oos.writeObject(sendData);
								oos.flush();
								// A failure of any kind leaves receiveData null, which the handler
								// treats as a failed reply; the message is posted regardless, so
								// the wait always ends.
								receiveData = (DataObject) ois.readObject();
							} catch (IOException ex) {
								ShowAlertDialog(UserScribbleList.this,
										getString(R.string.alert_content_GSSPE002));
								ex.printStackTrace();
								receiveData = null;
							} catch (ClassNotFoundException ex) {
								ShowAlertDialog(UserScribbleList.this,
										getString(R.string.alert_content_GSSPE003));
								ex.printStackTrace();
								receiveData = null;
							} catch (RuntimeException ex) { // 未連線(oos為null)或回覆不是DataObject
								ex.printStackTrace();
								receiveData = null;
							}

							Message msg = new Message();
							msg.what = LOADING_LATER_READY;
							myMessageHandler.sendMessage(msg);
						}
					}.start();
				}
			}
		});

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(final AdapterView<?> parent,
					final View view, final int position, final long id) {
				ImageAndText temp = dataArray.get(position);

				String myURL = temp.getImageUrl();

				Intent it = new Intent();
				Bundle bundle = new Bundle();

				bundle.putString("scribble_id", temp.getScrribleId());

				// my_url comes from the row's image URL: empty for no URL or the text placeholder,
				// "amr" for the voice placeholder, otherwise the URL's last 17 characters.
				// Example: a URL ending in text.png gives "".
				if (temp.getImageUrl() == null
						|| temp.getImageUrl().equals("")) {
					bundle.putString("my_url", "");
				} else if (myURL.substring(myURL.length() - 8, myURL.length())
						.equals("text.png")) {
					bundle.putString("my_url", "");
				} else if (myURL.substring(myURL.length() - 9, myURL.length())
						.equals("voice.png")) {
					bundle.putString("my_url", "amr");
				} else {
					bundle.putString("my_url",
							myURL.substring(myURL.length() - 17,
									myURL.length()));
				}

				it.putExtras(bundle);
				it.setClass(UserScribbleList.this, ScribbleView.class);
				startActivity(it);

				UserScribbleList.this.overridePendingTransition(R.anim.zoom_in,
						R.anim.zoom_out);
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		// Rows are dropped on pause and come back only through the load started in onStart.
		dataArray.clear();
		if (adapter != null) {
			adapter.clear();
		}

		// Only a hint to the runtime to reclaim the dropped rows.
		System.gc();
	}

	@Override
	public void onStart() {
		Log.d(TAG, "(ActionPostScribble)onStart！");
		super.onStart();

		// Same dialog-and-waiter pairing as paging; isReady is not cleared here, so the waiter
		// returns at once if an earlier load left it true.
		final ProgressDialog pausingDialog = ProgressDialog.show(
				UserScribbleList.this, getText(R.string.loading_title),
				getText(R.string.loading_content), true);

		new Thread() {
			public void run() {
				while (!isReady) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException ie) {
						ShowAlertDialog(UserScribbleList.this,
								getString(R.string.alert_content_GSSPE007));

						CleanSocketData();
						finish();
						ie.printStackTrace();
					}
				}
				pausingDialog.dismiss();
			}
		}.start();

		new Thread() {
			public void run() {
				Looper.prepare();
				// 開啟socket
				ConnectServer(UserScribbleList.this);

				// The first request is "$114" with the selected user id as content; the handler
				// still expects "$31" for success.
				sendData = new DataObject(UserInfo.userName, UserInfo.userPW, "$114");

				sendData.setContentData(UserInfo.selectUserId);

				try {
					oos.writeObject(sendData);
					oos.flush();
					receiveData = (DataObject) ois.readObject();
				} catch (IOException ex) {
					ShowAlertDialog(UserScribbleList.this,
							getString(R.string.alert_content_GSSPE002));
					ex.printStackTrace();
					receiveData = null;
				} catch (ClassNotFoundException ex) {
					ShowAlertDialog(UserScribbleList.this,
							getString(R.string.alert_content_GSSPE003));
					ex.printStackTrace();
					receiveData = null;
				} catch (RuntimeException ex) { // 未連線(oos為null)或回覆不是DataObject
					ex.printStackTrace();
					receiveData = null;
				}

				Message msg = new Message();
				msg.what = LOADING_LIST_READY;
				myMessageHandler.sendMessage(msg);

				try {
					Thread.sleep(500);
				} catch (InterruptedException ie) {
					ie.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Created in a field initializer while the activity is constructed on the main thread, so
	 * messages are handled there, where the list views may be changed.
	 */
	Handler myMessageHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOADING_LATER_READY:
				// "$33" means more rows arrived and "$34" ends paging. Anything else, or a null
				// reply, is a failure, and that branch cleans up and returns early.
				if (receiveData != null && receiveData.getCodeNum().equals("$33")) { // success
					loadLaterScribbleList();
				} else if (receiveData != null && receiveData.getCodeNum().equals("$34")) { // index
																		// out-bound()
					isEnd = true;
					isReady = true;
				} else { // failure
					ShowAlertDialog(UserScribbleList.this);

					isReady = true;
					CleanSocketData();
					return;
				}
				CleanSocketData();

				break;

			case LOADING_LIST_READY:
				// A "$31" reply with empty content means this user has no scribbles: a toast is
				// shown and no adapter is created.
				if (receiveData != null && receiveData.getCodeNum().equals("$31")) { // success
					if (receiveData.getContentData() != null
							&& !receiveData.getContentData().equals("")) {
						buildScribbleList();

						// Each successful first load creates a fresh adapter over the same
						// dataArray.
						adapter = new ImageAndTextListAdapter(
								UserScribbleList.this, dataArray,list);
						list.setAdapter(adapter);
					} else {
						Toast.makeText(
								UserScribbleList.this,
								getText(R.string.no_data_for_scribble_list),
								Toast.LENGTH_SHORT).show();
					}
				} else { // failure
					ShowAlertDialog(UserScribbleList.this);
				}

				// Set in every outcome so the dialog is dismissed.
				isReady = true;

				CleanSocketData();
				break;
			}
			super.handleMessage(msg);
		}
	};

	private void buildScribbleList() {

		String tempListString = receiveData.getContentData();

		int index = 0;
		while (tempListString.indexOf(':') > 0) {
			index++;
			tempStr = tempListString.substring(0, tempListString.indexOf(':'));

			// Indexing with tempListString matches tempStr as long as the record's first '|' comes
			// before its ':', because tempStr is that prefix.
			tempListId = tempStr.substring(0, tempListString.indexOf('|'));
			tempStr = tempStr.substring(tempListString.indexOf('|') + 1);
			tempListText = tempStr.substring(0, tempStr.indexOf('|'));
			tempStr = tempStr.substring(tempStr.indexOf('|') + 1);
			tempListMediaType = tempStr.substring(0, tempStr.indexOf('|'));
			tempStr = tempStr.substring(tempStr.indexOf('|') + 1);
			// Everything after the third '|' is the media name, '|' included.
			tempListMediaName = tempStr;

			// Types 0 and 2 map to fixed placeholder images and type 1 to the named file. Other
			// types add no row but still count toward index.
			if (tempListMediaType.equals("0")) { // internet url
				dataArray.add(new ImageAndText(
						"http://"
								+ Android_GS.myPreferences.getString(
										"server_ip", null) + "/gssp_file/"
								+ "text.png", tempListText, tempListId));
			} else if (tempListMediaType.equals("1")) { // internet url
				dataArray.add(new ImageAndText(
						"http://"
								+ Android_GS.myPreferences.getString(
										"server_ip", null) + "/gssp_file/"
								+ tempListMediaName, tempListText, tempListId));
			} else if (tempListMediaType.equals("2")) { // internet url
				dataArray.add(new ImageAndText(
						"http://"
								+ Android_GS.myPreferences.getString(
										"server_ip", null) + "/gssp_file/"
								+ "voice.png", tempListText, tempListId));
			}

			tempListString = tempListString.substring(tempListString
					.indexOf(':') + 1);
		} // while

		// Fewer than 9 records in a batch, such as 4, ends paging; 9 or more leaves isEnd
		// unchanged.
		if(index < 9){
			isEnd = true;
		}
	}

	/**
	 * Adds the next batch to the adapter's rows, refreshes the view and ends the wait; runs only
	 * from the handler on a "$33" reply.
	 */
	private void loadLaterScribbleList() {
		buildScribbleList();

		adapter.notifyDataSetChanged();

		isReady = true;
	}

	@Override
	public void ChangeWallpaper() {
	}

	public void onResume() {
		super.onResume();
		checkValue2UserInfo();
		// Allows paging again each time the screen comes back to the foreground.
		isEnd = false;

		// Without a selected user there is nothing to list, so the screen asks for a new selection
		// and closes.
		if (UserInfo.selectUserId.equals("")) {
			showToast(getApplicationContext(), Toast.LENGTH_SHORT, getText(R.string.select_user_again));
			finish();
		}
	}
}
