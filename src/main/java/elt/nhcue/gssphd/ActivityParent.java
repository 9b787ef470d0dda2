/*
 * Base class for the app's screens, holding the work they share. That covers a socket with object
 * streams for request-reply exchanges of DataObject messages, alerts, toasts, zoom transitions,
 * credentials copied from shared preferences into UserInfo, a light sensor that flips the
 * wallpaper state, and the screen-on setting. An exchange calls ConnectServer, then
 * sendAndReceiveData, then CleanSocketData; the socket, streams and the last request and reply are
 * fields shared by these calls. Each alert built here ends the whole process when its button is
 * pressed.
 */
package elt.nhcue.gssphd;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import elt.nhcue.gssp.dataobject.DataObject;
import elt.nhcue.gssp.dataobject.WorkListArray;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public abstract class ActivityParent extends Activity {
	protected Socket socket;
	protected ObjectInputStream ois = null;
	protected ObjectOutputStream oos = null;
	protected DataObject receiveData, sendData;
	
	/*注册服务器错误时，符号需要数据时使用*/
	private Context mContext;
	protected static final int SPECIL_WORD = 920103;
	
	/*传感器 */
	Sensor myLightSensor;
	SensorManager mySensorManager;
	
	/*进度条线程，值为true时进行读取*/
	protected boolean isDalogLoading = false;
	
	public abstract void ChangeWallpaper();
	
	/**
	 * 为公用的进行Socket时使用
	 */
	protected void ConnectServer (Context mContext) {
		// The context is kept so that CleanSocketData can show its alert on the same screen.
		this.mContext = mContext;
		try {
			socket = new Socket();
			// The address and port come from preferences only when both are set, and otherwise
			// from string resources. A non-numeric port makes parseInt throw, and that lands in
			// the catch below like a refused connection.
			if (Android_GS.myPreferences.getString("server_ip", null) != null 
					&& Android_GS.myPreferences.getString("server_port", null) != null) {
				socket.connect(new InetSocketAddress(Android_GS.myPreferences.getString("server_ip", null), Integer.parseInt(Android_GS.myPreferences.getString("server_port", null))));
			} else {
				socket.connect(new InetSocketAddress(getString(R.string.cnt_ip),Integer.parseInt(getString(R.string.cnt_port))));
			}
			// The output stream is created first because the ObjectInputStream constructor blocks
			// until the peer's stream header arrives.
			oos = new ObjectOutputStream(socket.getOutputStream());
			ois = new ObjectInputStream(socket.getInputStream());
		} catch (Exception e) {
			// After a failure the streams stay null, so a later sendAndReceiveData fails and gets
			// no reply.
			ShowAlertDialog(mContext,getString(R.string.alert_content_GSSPE002));
			e.printStackTrace();
			Toast.makeText(mContext,R.string.service_connect_error , Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * 为清理Socket各种数据时使用
	 */
	protected void CleanSocketData () {
		// The streams and socket are closed and set to null so the next ConnectServer starts with
		// fresh objects.
		try {
			receiveData = null;
			sendData = null;
			if (ois != null) ois.close();
			if (oos != null) oos.close();
			if (socket != null) socket.close(); // 已清理過時不再關閉
			ois = null;
			oos = null;
			socket = null;
			// 垃圾回收
			System.gc();
		} catch (IOException e) {
			ShowAlertDialog(mContext,getString(R.string.alert_content_GSSPE002));
			e.printStackTrace();
		}
	}
	
	/**
	 * 显示提示框
	 */
	public void ShowAlertDialog(Context mContext) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
		dialog.setTitle(R.string.alert_title);
		dialog.setMessage(R.string.alert_content_GSSPE001);
		// The only button ends the app, so this alert is meant for errors the screen cannot
		// recover from.
		dialog.setPositiveButton(R.string.alert_title_btn, new DialogInterface.OnClickListener (){
			public void onClick(DialogInterface dialoginterface, int i) {
				finishApp();
			}
		});
		dialog.show();
	}
	
	/**
	 * 显示提示框（自定义内容）
	 */
	public void ShowAlertDialog(Context mContext,String alertContent) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
		dialog.setTitle(R.string.alert_title);
		dialog.setMessage(alertContent);
		dialog.setPositiveButton(R.string.alert_title_btn, new DialogInterface.OnClickListener (){
			public void onClick(DialogInterface dialoginterface, int i) {
				finishApp();
			}
		});
		dialog.show();
	}
	
	/**
	 * 为转换Activity时的动画准备
	 */
	protected void changeActivity(Intent i){
		startActivity(i);
		overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
	}
	
	/**
	 * 为返回上一级Activity时使用
	 */
	protected void finishActivity(){
		finish();
		overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
	}
	
	/**
	 * 为关闭整个程序时使用
	 */
	protected void finishApp(){
		// Background processes of this package are killed and then the current process, so the
		// finish call below is reached only if the kill does not take effect at once.
		ActivityManager man = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
		man.killBackgroundProcesses(getPackageName());
		android.os.Process.killProcess(android.os.Process.myPid());
		// 关闭当前activity
		finish();
		overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
	}
	
	/**
	 * 将现在正在使用的用户信息存入UserInfo，以便使用
	 */
	protected void setValue2UserInfo() {
		// Only the preferences lookup depends on this test; the three statements after it run on
		// every call.
		if (Android_GS.myPreferences == null)
			Android_GS.myPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			UserInfo.userRole = Android_GS.myPreferences.getString("myRole", null);
			UserInfo.userActivity = Android_GS.myPreferences.getString("myActivity", null);
			setNameAndPW2UserInfo();
	}
	
	/**
	 * 将现在正在使用的用户的名字和密码存入UserInfo，以便使用
	 */
	protected void setNameAndPW2UserInfo() {
		UserInfo.userName = Android_GS.myPreferences.getString("user_id", null);
		UserInfo.userPW = Android_GS.myPreferences.getString("user_password", null);
	}
	
	/**
	 * 每次跳转之前验证UserInfo保存的记录是否为空
	 */
	protected void checkValue2UserInfo(){
		// Empty credentials are reloaded from preferences. An empty or null activity then closes
		// this screen.
		if(UserInfo.userName.equals("") || UserInfo.userPW.equals(""))
			setValue2UserInfo();
		if(UserInfo.userActivity == null || UserInfo.userActivity.equals(""))
			finishActivity();
	}
	
	/**
	 * 光线传感器监听，根据亮度切换壁纸
	 */
	SensorEventListener lightSensorEventListener = new SensorEventListener() {
		public void onSensorChanged(SensorEvent event) {
			// The 70 threshold gives two states. For example, with the state bright, a reading of
			// 50 sets it dark and changes the wallpaper once, and later readings below 70 do
			// nothing until one reaches 70 or more.
			if (UserInfo.isLightState) {
				if (event.values[0] <= 70) {
					UserInfo.isLightState = false;
					ChangeWallpaper();
				}
			} else {
				if (event.values[0] >= 70) {
					UserInfo.isLightState = true;
					ChangeWallpaper();
				}
			}
		}
		public void onAccuracyChanged(Sensor sensor, int accuracy) {}
	};
	
	public void sensorInit(){
		// The listener is registered only when both the context_aware and enable_light preferences
		// are on and the device has a light sensor.
		if(Android_GS.myPreferences.getBoolean("context_aware", false) && 
				Android_GS.myPreferences.getBoolean("enable_light", false)){
			mySensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			myLightSensor = mySensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
			if (myLightSensor == null) {
				Log.d("SENSOR", "Sensor Error!");
			} else {
				mySensorManager.registerListener(lightSensorEventListener,myLightSensor, SensorManager.SENSOR_DELAY_NORMAL);
			}
		}
	}
	
	public void sensorEnd(){
		if(Android_GS.myPreferences.getBoolean("context_aware", false) && 
				Android_GS.myPreferences.getBoolean("enable_light", false) && myLightSensor != null){
		            mySensorManager.unregisterListener(lightSensorEventListener);
		}
	}
	
	/**
	 * 为常用toast提供显示
	 */
	public void showToast(Context mContext, int mode, CharSequence mText){
		// Any mode other than the two Toast length constants shows nothing.
		switch(mode){
			case Toast.LENGTH_SHORT:
				Toast.makeText(mContext, mText, Toast.LENGTH_SHORT).show();
				break;
			case Toast.LENGTH_LONG:
				Toast.makeText(mContext, mText, Toast.LENGTH_LONG).show();
				break;
		}
	}
	
	/**
	 * 显示读取中对话框，isDalogLoading变为false时关闭
	 */
	public void showLoadingDialog(Context mContext){
		// The caller closes the dialog by setting isDalogLoading to false. The thread checks the
		// flag once a second, so the dialog stays up to about a second longer.
		isDalogLoading = true;
		final ProgressDialog pausingDialog = ProgressDialog.show(mContext, getText(R.string.loading_title), getText(R.string.loading_content),true);
		new Thread(){
			public void run() {
				while (isDalogLoading) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				pausingDialog.dismiss();
			}
		}.start();
	}
	
	/**
	 * 复合的sendData和receiveData
	 * @param commandNum
	 */
	public void sendAndReceiveData(String commandNum, String contentData){		
		// The request carries the credentials held in UserInfo, so setValue2UserInfo or
		// setNameAndPW2UserInfo must have run first. The caller reads the reply from receiveData
		// after this returns.
		sendData = new DataObject(UserInfo.userName, UserInfo.userPW, commandNum);
		sendData.setContentData(contentData);
		try {
			oos.writeObject(sendData);
			oos.flush();
			receiveData = (DataObject) ois.readObject();
		} catch (Exception e) {
			// not connected, the stream failed or the reply is of another class: no reply
			e.printStackTrace();
			receiveData = null;
		}
	}

	/**
	 * Writes a request built from the UserInfo credentials and the command number, and expects a
	 * WorkListArray as the reply. It returns null on any write, read or cast failure.
	 */
	public WorkListArray sendAndReceiveData(WorkListArray wla, DataObject sendData, String commandNum){		
		DataObject sendData1 = new DataObject(UserInfo.userName, UserInfo.userPW, commandNum);
		try {
			oos.writeObject(sendData1);
			oos.flush();
			return (WorkListArray) ois.readObject();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 保持屏幕常亮
	 */
	protected void checkScreenKeepOn(){
		if(Android_GS.myPreferences.getBoolean("screen_on", false)){
			WindowManager.LayoutParams params = getWindow().getAttributes();
			params.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
			// The system brightness setting runs from 0 to 255 and is scaled to the 0–1 window
			// value. If it cannot be read, 100 is used, giving about 0.39.
			int light = 100;
			try {
				light = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
			} catch (Exception e) {
				e.printStackTrace();
			}
			params.screenBrightness = light / 255f;
			getWindow().setAttributes(params);
		}
	}
	
	/**
	 * 为判断是否包含GSSP系统特殊内容使用
	 */
	protected boolean checkSystemSpecilText(String str){
		// Returns true only when the text has neither ':' nor '|'. For example, "hello" gives true
		// and "a:b" gives false.
		int checkNum1 = str.indexOf(":");
		int checkNum2 = str.indexOf("|");
		if(checkNum1<0&&checkNum2<0)
			return true;
		else return false;
	}
	
}
