/*
 * Asks the user whether to enable push messaging and, on yes, registers with C2DM and reports the
 * result to the app server before opening SelectActivity. On yes, a progress dialog and a waiter
 * thread are started, and enableC2dm runs a worker thread that gets an auth token, registers,
 * connects, sends the token and registration id, and shows the server's answer. The worker sets
 * isC2DMReady last, which releases the waiter to close the dialog and move on. On no, the device
 * is unregistered and SelectActivity opens at once.
 */
package elt.nhcue.gssphd.message.c2dm;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.google.android.c2dm.C2DMessaging;

import elt.nhcue.gssp.dataobject.DataObject;
import elt.nhcue.gssphd.ActivityParent;
import elt.nhcue.gssphd.R;
import elt.nhcue.gssphd.UserInfo;
import elt.nhcue.gssphd.selection.SelectActivity;

public class GSSPC2dm extends ActivityParent {

	private static final String TAG = "C2DM";
	public static final String SENDER_ID = "sender@mail.example";
	public static final String SENDER_PW = "YOUR_SENDER_PASSWORD";
	public static final String MESSAGE_KEY_ONE = "msg";
	/**
	 * Public and static: this class only clears it in onCreate and reads it in the worker's wait
	 * loop, so something else must set it true to end that wait.
	 */
	public static volatile boolean c2dmRegReady = false;
	/**
	 * Written by the worker thread and polled by the waiter thread; volatile makes the worker's
	 * write visible to the waiter.
	 */
	private volatile boolean isC2DMReady;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		checkScreenKeepOn();
		
		
		// Clears a value left true by an earlier run, so the worker cannot skip the wait for this
		// registration.
		c2dmRegReady = false;
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.alert_title);
		dialog.setMessage(R.string.alert_content_c2dm);
		dialog.setPositiveButton(R.string.c2dm_sending_yes,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				// 按確定鍵後要做的事情
				UserInfo.myC2dm = true;
				final ProgressDialog pausingDialog = ProgressDialog.show(GSSPC2dm.this, getText(R.string.loading_title),getText(R.string.loading_content), true);
				// Waiter thread: checks every 2 seconds until the worker finishes; an interrupt
				// only shows an alert, and then the loop goes on.
				new Thread(){
					public void run() {
						Looper.prepare();
						while(!isC2DMReady){
							try {
								Thread.sleep(2000);
							} catch (InterruptedException e) {
								ShowAlertDialog(GSSPC2dm.this,getString(R.string.alert_content_GSSPE007));
								e.printStackTrace();
							}
						}
						pausingDialog.dismiss();
						Log.d(TAG, "reg c2dm complete");
						switchForwardingActivity();	
					}
				}.start();
				// Started after the waiter, so both threads run at the same time.
				enableC2dm();
			}});
		dialog.setNegativeButton(R.string.c2dm_sending_no,new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialogInterface, int i) {
				// 按拒絕鍵後要做的事情
				UserInfo.myC2dm = false;
				C2DMessaging.unregister(GSSPC2dm.this);
				Log.d(TAG, "un-reg c2dm complete");
				switchForwardingActivity();		
			}});
		dialog.show();
	}

	/**
	 * Called from the waiter thread on yes and from the UI thread on no; finish() removes this
	 * screen so Back does not return to the prompt.
	 */
	private void switchForwardingActivity(){
		Intent intent = new Intent(this,SelectActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
		finish();
	}

	private void enableC2dm(){
		new Thread(){
			@Override
			public void run() {
				Looper.prepare();
				try {
					UserInfo.myAuth = AuthenticationUtil.getToken(SENDER_ID, SENDER_PW);
					// A null or empty token skips registration and clears myC2dm, which ends the
					// wait loop below at once.
					if(UserInfo.myAuth != null && !UserInfo.myAuth.equals("")){
						C2DMessaging.register(GSSPC2dm.this, SENDER_ID);
					}
					else UserInfo.myC2dm = false;
				} catch (Exception e) {
					e.printStackTrace();
					UserInfo.myC2dm = false;
				}
				ConnectServer(GSSPC2dm.this);
				sendData = new DataObject(UserInfo.userName,UserInfo.userPW,"$50");
				// 沒有註冊時(取不到Auth或註冊失敗)不等待,送出空的registrationId
				while(!c2dmRegReady && UserInfo.myC2dm){
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				sendData.setAuth(UserInfo.myAuth);
				sendData.setRegistrationId(UserInfo.myReg_Id);
				try {
					oos.writeObject(sendData);
					oos.flush();
					receiveData =(DataObject)ois.readObject();
				} catch (Exception e) {
					e.printStackTrace();
					receiveData = null;
				}
				// A failed exchange (null) or any code other than "$51" falls through to the
				// generic alert; a content of "true" means success.
				if(receiveData != null && receiveData.getCodeNum().equals("$51")){
					if(receiveData.getContentData().equals("true"))Toast.makeText(GSSPC2dm.this, R.string.c2dm_sending_success, Toast.LENGTH_SHORT).show();
					else Toast.makeText(GSSPC2dm.this, R.string.c2dm_sending_fail, Toast.LENGTH_SHORT).show();
				}
				else{
					ShowAlertDialog(GSSPC2dm.this);
				}
				CleanSocketData();
				// Set only after the socket is cleaned up, so the waiter navigates away after all
				// server work is done.
				isC2DMReady = true;
				// Runs the message queue that Looper.prepare set up, which the Toasts and dialogs
				// created on this thread need.
				Looper.loop();
			}
		}.start();
	}
	@Override
	public void ChangeWallpaper() {
	}
}
