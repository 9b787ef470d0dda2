/*
 * Handles cloud-to-device messages, registration results and errors for the app. Incoming messages
 * are sorted by the text of their msg extra into office-status notifications, a work-request
 * notification, or a chat message. A chat message is broadcast when UserInfo.isMessageRoomStart is
 * true and otherwise becomes a notification that opens MessageRoom. Registration and error
 * callbacks record their outcome in static flags on UserInfo and GSSPC2dm.
 */
package elt.nhcue.gssphd;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.c2dm.C2DMBaseReceiver;

import elt.nhcue.gssphd.message.MessageRoom;
import elt.nhcue.gssphd.message.c2dm.GSSPC2dm;

public class C2DMReceiver extends C2DMBaseReceiver {

	private static final String TAG = "C2DM";
	public static String BROADCAST_ACTION= "elt.nhcue.gssphd.message.MessageRoom.MESSAGE_COME"; 
	
	/**
	 * The platform creates services through the no-argument constructor, so this is the one that
	 * fixes the sender id.
	 */
	public C2DMReceiver() {
        super("c2dm-sender@example.com");
    }
 
	public C2DMReceiver(String senderId) {
        super(senderId);

    }
	
	// Called when a cloud message has been received.  
	@Override
	protected void onMessage(Context context, Intent intent) {
		Log.v(TAG, "C2DMReceiver message");
		Bundle extras = intent.getExtras();
		String result;
		if (extras != null) {
			result = (String) extras.get("msg");
			Log.v(TAG, "The received msg = " + result);
			
			// The e test runs before the r test, so a text holding both goes to the office branch.
			// For example, "re1" becomes "1" after the first e and shows office_notificaion_1.
			if(result.indexOf("e")>=0){
				result = result.substring(result.indexOf("e")+1);
				// Any suffix other than "1" or "2", including an empty one, shows the third office
				// text; all three use id 1, so each replaces the last.
				if(result.equals("1")){
					sendNotification(getText(R.string.office_notificaion_base) + getString(R.string.office_notificaion_1), 1);
				}else if(result.equals("2")){
					sendNotification(getText(R.string.office_notificaion_base) + getString(R.string.office_notificaion_2), 1);
				}else{
					sendNotification(getText(R.string.office_notificaion_base) + getString(R.string.office_notificaion_3), 1);
				}
			}else if(result.indexOf("r")>=0){
				sendNotification(getString(R.string.request_do_work), 2);				
			}else{			
				// When the message room is open, it is told through a broadcast instead of a
				// notification.
				if(UserInfo.isMessageRoomStart){
					Intent notifyIntent = new Intent();
			        notifyIntent.setAction(BROADCAST_ACTION);
			        this.sendBroadcast(notifyIntent);
				}else{
					NotificationManager mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

					//設定Notification
					Notification noti = new Notification(R.drawable.icon, getText(R.string.c2dm_notification_content), System.currentTimeMillis());
					noti.flags = Notification.FLAG_AUTO_CANCEL;
					noti.defaults|=Notification.DEFAULT_VIBRATE;
					noti.ledARGB = 0xff00ff00;
					noti.ledOnMS = 300; //Set led blink
					noti.ledOffMS = 1000; //Set led blink
					noti.flags |= Notification.FLAG_SHOW_LIGHTS;
					
					//當使用者點選設定的Notification選項後，所要採取的動作
					Intent i = new Intent();
					i.setClass(this, MessageRoom.class);
					PendingIntent contentIntent = PendingIntent.getActivity(this, 0, i, 0);		
					noti.setLatestEventInfo(this, getString(R.string.app_name), getText(R.string.c2dm_notification_content), contentIntent);
					// 設定Notification編號
					mNM.notify(0, noti);
				}
			}
		}
	}
	
	// Called on registration error. This is called in the context of a Service - no dialog or UI.  
	@Override  
	public void onError(Context context, String errorId) {  
		Log.v(TAG, "C2DMReceiver error");  
		// Clearing this flag records that registration did not succeed.
		UserInfo.myC2dm = false;
	}  
	 
	// Called when a registration token has been received.  
	@Override  
	public void onRegistration(Context context, String registrationId) {  
		 UserInfo.myReg_Id = registrationId;
		 // Set after the registration id is stored, so any reader that sees the flag true also
		 // finds myReg_Id filled.
		 GSSPC2dm.c2dmRegReady = true;
		 Log.v(TAG, "C2DMReceiver Register");  
	}  
		 
	// Called when the device has been unregistered.  
	@Override  
	public void onUnregistered(Context context) {  
		super.onUnregistered(context);  
		Log.v(TAG, "C2DMReceiver UnRegister");  
	}  
	
	/**
	 * Builds an auto-cancelling notification that vibrates and blinks a green LED, 300 ms on and
	 * 1000 ms off. Reusing mId replaces the earlier notification that has the same id.
	 */
	private void sendNotification(String result, int mId){
		NotificationManager mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		//設定Notification
		Notification noti = new Notification(R.drawable.icon, result, System.currentTimeMillis());
		noti.flags = Notification.FLAG_AUTO_CANCEL;
		noti.defaults|=Notification.DEFAULT_VIBRATE;
		noti.ledARGB = 0xff00ff00;
		noti.ledOnMS = 300; //Set led blink
		noti.ledOffMS = 1000; //Set led blink
		noti.flags |= Notification.FLAG_SHOW_LIGHTS;
		
		//當使用者點選設定的Notification選項後，所要採取的動作
		Intent i = new Intent();
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, i, 0);		
		noti.setLatestEventInfo(this, getString(R.string.app_name), result, contentIntent);
		// 設定Notification編號
		mNM.notify(mId, noti);
	}
	
	/**
	 * Callback contract for receiving the broadcast intent sent when a chat message arrives.
	 */
	public interface Listener {

        public void onMessageCome(Intent notifyIntent);

    }
}
