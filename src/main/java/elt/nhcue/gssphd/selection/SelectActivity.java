/*
 * Lets the user pick an activity from a list fetched from the server, then stores that choice and
 * moves on to SelectAction. Each resume, and each press of the update button, runs a worker thread
 * that connects through inherited socket fields and sends a $04 request. It accepts the reply only
 * if it carries $05. A success is handed to myMessageHandler on the main thread, which fills the
 * spinner, sets isReady and releases the socket. A second thread polls isReady to dismiss the
 * loading dialog.
 */
package elt.nhcue.gssphd.selection;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import elt.nhcue.gssp.dataobject.DataObject;
import elt.nhcue.gssphd.ActivityParent;
import elt.nhcue.gssphd.Android_GS;
import elt.nhcue.gssphd.R;
import elt.nhcue.gssphd.UserInfo;

public class SelectActivity extends ActivityParent{
	protected static final int PROGRAM_READY = 7777;
	private static final String TAG = "SelectActivity";
	/**
	 * Written by the worker and the handler and read by the polling thread, so volatile lets the
	 * polling loop see the change.
	 */
	private volatile boolean isReady = false;
	private LinearLayout background;
	private String[] resultStr = null;
	private int i;
	private String tempStr;
	private Button myUpdateBtn;
	private Button mySubmitBtn;

	public static SharedPreferences myPreferences; 
	private final int ACTIVITY_LIST_READY = 2528;

	private Spinner spinner;

	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "select activity oncreate");
		super.onCreate(savedInstanceState);
		checkScreenKeepOn();
		setContentView(R.layout.select_activity);

		background = (LinearLayout)findViewById(R.id.my_background);
		spinner = (Spinner)findViewById(R.id.Activityspinner);
		myUpdateBtn = (Button)findViewById(R.id.ActivityButton1);
		myUpdateBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				//自定義連線執行緒
				myUpdateBtn.setClickable(false);
				Thread thread = new Thread(){
					public void run(){
						// A looper is prepared because this thread shows a Toast or alert dialog,
						// which Android allows only on a thread with a Looper; Looper.loop at the
						// end keeps it running to display them.
						Looper.prepare();
						ConnectServer(SelectActivity.this);
						sendData = new DataObject(UserInfo.userName, UserInfo.userPW, "$04");
						try {
							oos.writeObject(sendData);
							oos.flush();
							receiveData = (DataObject)ois.readObject();
						} catch (Exception e) {
							e.printStackTrace();
							receiveData = null;
						}

						if(receiveData != null && receiveData.getCodeNum().equals("$05")){
							Message msg = new Message();
							msg.what = ACTIVITY_LIST_READY;
							myMessageHandler.sendMessage(msg);
							Toast.makeText(SelectActivity.this, R.string.update_activity_list_sucess, Toast.LENGTH_SHORT).show();
						}else{
							ShowAlertDialog(SelectActivity.this);
							CleanSocketData();
						}

						Looper.loop();
					}
				};
				//執行連線(Socket)工作執行緒
				thread.start();
			}

		});

		mySubmitBtn = (Button)findViewById(R.id.ActivityButton2);
		mySubmitBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {

				// The chosen activity is saved under key myActivity with a synchronous commit
				// before SelectAction is started.
				SharedPreferences.Editor mEditor = Android_GS.myPreferences.edit();  
				mEditor.putString("myActivity", UserInfo.userActivity );  
				mEditor.commit();
				
				Intent intent = new Intent(SelectActivity.this , SelectAction.class);
				Log.d(TAG, "(SelectActivity)change activity to selectAction...!");
				startActivity(intent);
				overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
			}
		});
	}

	public void onPause(){
		sensorEnd();
		super.onPause();
	}




	public void onResume(){
		// With an empty role the screen closes at once and no request is sent.
		if(UserInfo.userRole.equals("")){
			finishActivity();
			super.onResume();
			return;
		}
		// setNameAndPW2UserInfo is called before the request below reads these fields.
		if(UserInfo.userName.equals("") || UserInfo.userPW.equals("")){
			setNameAndPW2UserInfo();
		}

		sensorInit();
		super.onResume();
		// Reset before the worker starts so the loading dialog stays up until this round's request
		// finishes.
		isReady = false;
		//自定義連線執行緒
		Thread thread = new Thread(){
			public void run(){
				Looper.prepare();
				ConnectServer(SelectActivity.this);

				sendData = new DataObject(UserInfo.userName, UserInfo.userPW, "$04");
				try {
					oos.writeObject(sendData);
					oos.flush();
					receiveData = (DataObject)ois.readObject();
				} catch (Exception e) {
					e.printStackTrace();
					receiveData = null;
				}


				// On success the looper is quit before loop runs, so the thread ends. On failure
				// isReady is set here so the dialog still closes, and the loop keeps running for
				// the alert.
				if(receiveData != null && receiveData.getCodeNum().equals("$05")){
					Message msg = new Message();
					msg.what = ACTIVITY_LIST_READY;
					myMessageHandler.sendMessage(msg);
					Looper.myLooper().quit();//未顯示提示框，Looper.loop()隨即結束
				}else{
					ShowAlertDialog(SelectActivity.this);
					CleanSocketData();
					isReady = true;
				}
				Looper.loop();
			}
		};
		//執行連線(Socket)工作執行緒
		thread.start();

		final ProgressDialog pausingDialog=
			ProgressDialog.show(SelectActivity.this,
					getText(R.string.loading_title), getText(R.string.loading_content) , true);
		Thread pausingThread=new Thread(){
			public void run(){
				// Checks the flag every 500 ms and dismisses the dialog only once a success or a
				// failure has set it.
				while(!isReady){
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				pausingDialog.dismiss();
			}
		};
		pausingThread.start();		
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 0, 0, R.string.menu_back).setIcon(android.R.drawable.ic_menu_directions);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case 0:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	Handler myMessageHandler = new Handler(){
		public void handleMessage(Message msg){
			switch(msg.what){
			case ACTIVITY_LIST_READY:
				// receiveData is read here on the main thread after the worker set it, and
				// CleanSocketData runs only after the spinner has been built from it.
				createSpinnerIndex(receiveData.getContentData());
				isReady = true;
				myUpdateBtn.setClickable(true);
				Log.d(TAG, "SelectActivity : update list success");
				CleanSocketData();
				break;

			case PROGRAM_READY:


				break;
			}
			super.handleMessage(msg);
		}
	};

	// Splits the ':'-separated activity list into the spinner entries
	private void createSpinnerIndex(String spinnerData){
		// The first pass counts separators to size the array. A piece is split off only while a
		// ':' occurs past index 0, so a leading ':' stops splitting there. Example: "a:b:c" loops
		// twice and i becomes 3; the second pass fills "a" and "b", then the tail "c" lands in the
		// last slot.
		tempStr = spinnerData;
		for(i = 0; tempStr.indexOf(':') > 0; i++)
			tempStr = tempStr.substring(tempStr.indexOf(':') + 1);
		i++;
		resultStr = null;
		resultStr = new String[i];
		for (i = 0; spinnerData.indexOf(':') > 0; i++){
			resultStr[i] = spinnerData.substring(0, spinnerData.indexOf(':'));
			spinnerData = spinnerData.substring(spinnerData.indexOf(':') + 1);
		}
		resultStr[i] = spinnerData;
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,R.layout.spinner_template, resultStr);

		adapter.setDropDownViewResource(R.layout.spinner_template);
		spinner.setAdapter(adapter);
		Log.d(TAG, "spinner data complete");
		// Each selection overwrites UserInfo.userActivity, which the submit button then saves.
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			public void onItemSelected(AdapterView<?> spinner, View arg1, int index, long arg3) {
				Log.d(TAG,"Select:" + spinner.getSelectedItem().toString());
				UserInfo.userActivity = spinner.getSelectedItem().toString();
			}
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
	}

	/**
	 * Sets the theme and the matching light or dark background image from UserInfo.isLightState;
	 * any exception is only logged.
	 */
	public void ChangeWallpaper(){		
		try{
			if(UserInfo.isLightState){
				setTheme(android.R.style.Theme_Light);
				background.setBackgroundResource(R.drawable.bg_activity_select_light);
			}else{
				setTheme(android.R.style.Theme_Black);
				background.setBackgroundResource(R.drawable.bg_activity_select_dark);
			}
		}catch (Exception e) {
			Log.d(TAG, "Exception:"+e.toString());
		}
	}
}
