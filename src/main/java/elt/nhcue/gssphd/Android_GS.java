/*
 * Runs the login screen and its options menu, authenticating the user against a socket server by
 * exchanging serialized DataObject messages. Tapping Login opens a dialog prefilled from saved
 * preferences, and submitting it starts two threads. One thread polls the volatile isLogin flag to
 * hold a progress dialog open. The other connects, sends the credentials and reads one reply, then
 * either saves the user data and switches activity or posts a failure code to myMessageHandler on
 * the UI thread. The socket fields live only between connectServer and cleanSocketData within that
 * one login attempt.
 */
package elt.nhcue.gssphd;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import elt.nhcue.gssp.dataobject.DataObject;
import elt.nhcue.gssphd.message.c2dm.GSSPC2dm;
import elt.nhcue.gssphd.selection.SelectActivity;
import elt.nhcue.gssphd.setting.AppSettings;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

/**
 * Class Name: Android_GS 
 * Function  : Android main Activity
 */
public class Android_GS extends ActivityParent {
	private static final String TAG = "Android_GS";
	
	protected static final int LOGIN_FAIL_PW = 7777; // 登入失敗訊息代號
	/**
	 * Code for any server reply other than the two recognised ones; the handler shows a generic
	 * alert and closes the connection.
	 */
	protected static final int LOGIN_FAIL = 7878;
    protected static final int LOGIN_NO_CONTENT = 7879; // 使用者未輸入帳號,密碼的訊息代號

    private EditText userName;
    private EditText userPW;
    
    private ObjectInputStream ois = null;
    private ObjectOutputStream oos = null;
    private DataObject sendData = null;
    private DataObject receiveData = null;
    
    private Socket mySocket;
    /**
     * Set true only at the end of the login thread and read by the progress-dialog thread, so it
     * must be volatile for that thread to see the change.
     */
    private volatile boolean isLogin = false;
    
    /**
     * Static so other classes can read settings through Android_GS.myPreferences; it is assigned
     * only in onCreate.
     */
    public static SharedPreferences myPreferences;
   
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        
        setContentView(R.layout.main);
         
        myPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        
        checkScreenKeepOn();
        
        // 取得系統編碼設定
        String encodeProperty = System.getProperty("file.encoding");
        Log.d("Test", "System encoding:" + encodeProperty);
        
        // 建立辨識AP的相關檔案資料夾        
        String path = "/sdcard/AndroidGS/";
        // mkdirs also creates any missing parent directories; its result is ignored, so a failure
        // surfaces only when the folder is used.
        File gs_folder = new File(path);
        if(!gs_folder.exists()){
            gs_folder.mkdirs();
        }
    }

  //　布置選單，並指定選單的內容。接著，選單的內容，會顯示於選單按鈕彈出的清單中。
    @Override 
    public boolean onCreateOptionsMenu(Menu menu) {
    	// Item ids 0, 1 and 2 are the values matched by the switch in onOptionsItemSelected, so
    	// they must change together.
    	menu.add(0, 0, 0, R.string.menu_login).setIcon(android.R.drawable.ic_menu_edit);
    	menu.add(0, 1, 1, R.string.menu_setting).setIcon(android.R.drawable.ic_menu_preferences);
    	menu.add(0, 2, 2, R.string.menu_exit).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
    	
        return super.onCreateOptionsMenu(menu);
    }
  
    @Override 
    public boolean onOptionsItemSelected(MenuItem item) {
	  Intent intent = new Intent();
      switch (item.getItemId()) {
      case 0:
       	    
      	// The voice detector service starts only when both preference switches are on; either one
      	// off skips it.
      	if(Android_GS.myPreferences.getBoolean("context_aware", false)
      			&& Android_GS.myPreferences.getBoolean("enable_volume", false)){      		      		
      		startService(new Intent(Android_GS.this, VoiceVolumeDetecter.class));
      		Log.d(TAG, "START VOICE DETECTER");
      	}
      	      	
      	//取得layout的view物件
      	View textEntryView = LayoutInflater.from(this).inflate(R.layout.alert_dialog_text_entry, null);
      	userName = (EditText)textEntryView.findViewById(R.id.username_edit);
      	userPW = (EditText)textEntryView.findViewById(R.id.password_edit);
    	// 從設定檔讀取先前已儲存資料
      	userName.setText(myPreferences.getString("user_id", null));
      	userPW.setText(myPreferences.getString("user_password", null));
      	// 設定Dialog相關內容
        new AlertDialog.Builder(this)
            .setIcon(R.drawable.alert_dialog_icon)
            .setTitle(R.string.login_title)
            .setView(textEntryView)
            .setPositiveButton(R.string.login_positiveButton, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    /* 處理當按下positive button時事件 */
                	clickSubmit();                	
                }
            })
            .setNegativeButton(R.string.login_negativeButton, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    /* 按下negative button時不做任何處理 */
                }
            })
            .create().show();
        break;
      case 1:
          intent.setClass(Android_GS.this, AppSettings.class);
          Log.d(TAG, "(Android_GS)change activity to AppSettings activity!");
          changeActivity(intent);
          break;
      case 2:
        // 需判斷目前在何種連線狀態
          if(socket!=null){
          	try {
  				if(socket.getKeepAlive() == true){	
  					CleanSocketData();
  				}
  			} catch (SocketException e) {
  				e.printStackTrace();
  			}
          }
    	  finish(); // 結束主程式          
          stopService(new Intent(Android_GS.this, VoiceVolumeDetecter.class));
    	  ActivityManager MyManager= (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE); 
	      MyManager.killBackgroundProcesses(getPackageName());
	      android.os.Process.killProcess(android.os.Process.myPid());
          break;
      }
      return super.onOptionsItemSelected(item);

    }
    
    /**
     * Created as a field initializer, so it is bound to the UI thread's looper, and the login
     * thread posts codes here so dialogs and toasts run on that thread.
     */
    Handler myMessageHandler = new Handler() {
	       public void handleMessage(Message msg) {
	           switch (msg.what) {
	           case LOGIN_FAIL_PW:  // 伺服器認證登入失敗訊號            	   
	               //顯示警告訊息
	        	   ShowAlertDialog(Android_GS.this, getString(R.string.login_logineError));
	               // For failure replies the socket is still open, so it is closed here after the
	               // alert.
	               cleanSocketData();
	               break;
	           case LOGIN_FAIL:     // 伺服器端異常訊號
	        	   ShowAlertDialog(Android_GS.this);
	        	   cleanSocketData();
	               break;
	           // No cleanup here, because the login thread already closed the socket before
	           // sending this code.
	           case LOGIN_NO_CONTENT:
	        	   Toast.makeText(Android_GS.this, R.string.login_untypeState, Toast.LENGTH_SHORT).show();
	               break;
	           }
	           super.handleMessage(msg);
	       }
	};
	
	private void connectServer(){
		try { // 與遠端伺服器嘗試取得連線
            // A fresh unconnected Socket is made first, so on any failure below mySocket is
            // non-null and isConnected() returns false for the caller.
            mySocket = new Socket();
            
            // 判斷是否有輸入位址及PORT
            if(myPreferences.getString("server_ip", null) != null && myPreferences.getString("server_port", null) != null){
            	Log.d(TAG, myPreferences.getString("server_ip", null) + ":" + myPreferences.getString("server_port", null));
            	mySocket.connect(new InetSocketAddress(
        				myPreferences.getString("server_ip", null), 
        				Integer.parseInt(myPreferences.getString("server_port", null))));	
            }else{
		        // 讓程式連到預設的IP與PORT
		        mySocket.connect(new InetSocketAddress(getString(R.string.cnt_ip), Integer.parseInt(getString(R.string.cnt_port))));
            }
		    Log.d(TAG, "(Android_GS)socket connect success!");
            // The output stream is built before the input stream because the ObjectInputStream
            // constructor blocks until the peer's stream header arrives.
            oos = new ObjectOutputStream(mySocket.getOutputStream());
            ois = new ObjectInputStream(mySocket.getInputStream());
            Log.d(TAG, "(Android_GS)getInput/OutputStream success!");
        }catch (Exception e) { // 連線失敗,或PORT不是數字
        	ShowAlertDialog(Android_GS.this, getString(R.string.alert_content_GSSPE002));
            e.printStackTrace();   			
			Toast.makeText(Android_GS.this, R.string.service_connect_error, Toast.LENGTH_SHORT).show();
        }
	}
	
    /**
     * Expects a finished connectServer, since it closes ois, oos and mySocket without null checks;
     * any IOException stops the remaining steps.
     */
    private void cleanSocketData(){
    	try {
    		receiveData = null;
            sendData = null;
    		ois.close();
    		oos.close();
    		mySocket.close();
    		ois = null;
    		oos = null;
    		mySocket = null;
    		System.gc();
    	} catch (IOException e) {
			e.printStackTrace();
		}
    }
    
    @Override
    public void onResume(){
    	
    	// Clearing the flag on return to this screen keeps a leftover true from a past login from
    	// letting a new progress dialog close at once.
    	isLogin = false;
    	super.onResume();
    }
    
    
  //Google Account  
    private static final String AUTH_TOKEN_TYPE = "ah";
    /**
     * future.getResult() blocks, so this must run off the UI thread. A null return means the
     * request was cancelled or failed, and an exception means the reply bundle held no token.
     */
    private String getAuthToken(Context context, Account account)
	    throws PendingAuthException {
	    String authToken = null;
	
	    AccountManager accountManager = AccountManager.get(context);
	
	    try {
	        AccountManagerFuture<Bundle> future =
	            accountManager.getAuthToken(account, AUTH_TOKEN_TYPE, false, null, null);
	
	        Bundle bundle = future.getResult();
	
	        authToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);
	        
	        // With notifyAuthFailure false, a reply without a token is passed to the caller inside
	        // PendingAuthException instead of being treated as a failure.
	        if (authToken == null) {
        	    throw new PendingAuthException(bundle);
	        }
	    } catch (OperationCanceledException e) {
	        Log.w(TAG, e.getMessage());
	    } catch (AuthenticatorException e) {
	        Log.w(TAG, e.getMessage());
	    } catch (IOException e) {
	        Log.w(TAG, e.getMessage());
	    }
	
	    return authToken;
    }
	
    /**
     * Inner class that carries the AccountManager reply bundle out of getAuthToken.
     */
    public class PendingAuthException extends Exception {
	    private static final long serialVersionUID = 1L;
	    private final Bundle mAccountManagerBundle;
	
	    public PendingAuthException(Bundle accountManagerBundle) {
	        mAccountManagerBundle = accountManagerBundle;
	    }
	
	    public Bundle getAccountManagerBundle() {
	        return mAccountManagerBundle;
	    }
    }
    
 // 當使用者按下登入鈕,連接伺服器進行身分認證
    public void clickSubmit() {
    	// 顯示讀取中視窗,直到登入流程結束(登入執行緒最後設isLogin為true)
    	isLogin = false;
       	// The dialog is dismissed by the polling thread below, not by the login thread.
       	final ProgressDialog pausingDialog = ProgressDialog.show(Android_GS.this, getText(R.string.loading_title), getText(R.string.loading_content), true);
       	
		new Thread() {
			public void run(){	
				Looper.prepare();
		        // Polls every 500 ms. An interrupt shows an alert but does not end the loop, which
		        // exits only when isLogin becomes true.
		        while(!isLogin){
		           	  try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						ShowAlertDialog(Android_GS.this, getString(R.string.alert_content_GSSPE007));
						e.printStackTrace();
					}
		        }
				pausingDialog.dismiss();
				// Quitting before loop() makes loop() return at once, so this thread ends after
				// dismissing the dialog.
				Looper.myLooper().quit(); // 沒有要處理的訊息,讓執行緒結束
		        Looper.loop();
			}
		}.start();
		
		new Thread() {
			public void run(){
				Looper.prepare();
				// 嘗試取得遠端伺服器之連線
		   		connectServer();   		
		   		
		   		// False when connectServer failed, because it leaves an unconnected socket behind.
		   		if(mySocket.isConnected()){ // 判斷是否與伺服器連線成功 		   			
			    	// Both fields must be non-empty. For example, a user name with an empty
			    	// password goes to the else branch, which closes the socket and posts
			    	// LOGIN_NO_CONTENT.
			    	if(userName.getText().toString().length() > 0 && userPW.getText().toString().length() > 0){ // 判斷是否有已經輸入帳號,密碼
			    		UserInfo.userName = userName.getText().toString();
			    		UserInfo.userPW = userPW.getText().toString();		
	   	                try{	   	
			    		    // 建立資料實體
	   	                	sendData = new DataObject(UserInfo.userName, UserInfo.userPW, "$01");
	       	                //將資料物件寫入通訊管道
			    		    oos.writeObject(sendData);
			                oos.flush();
			                // 接收伺服器傳回訊號(驗證資料)
			                receiveData = (DataObject)ois.readObject();
		                
			                // One reply is read per attempt, and its code chooses the branch:
			                // wrong credentials, success with the role in the content data, or
			                // anything else as LOGIN_FAIL.
			                if(receiveData.getCodeNum().equals("$02")){ // 當使用者帳號,密碼有誤
			                	Message msg = new Message();
			                	msg.what = LOGIN_FAIL_PW;
			                	myMessageHandler.sendMessage(msg);
			                }else if(receiveData.getCodeNum().equals("$03")){ // 當使用者帳號,密碼無誤,並取得使用者權限
			                	// 取得使用者權限
			                	UserInfo.userRole = receiveData.getContentData();
			                	// 置換Activity
			                	
			                	//取得editor物件
		                	    SharedPreferences.Editor mEditor = myPreferences.edit();
		                	    // 設定myRole的值
		                	    mEditor.putString("myRole", UserInfo.userRole);
		                	    mEditor.putString("user_id", UserInfo.userName);
		                	    mEditor.putString("user_password", UserInfo.userPW);
		                	    // 呼叫commit()，把資料寫到preference裡面
		                	    mEditor.commit();

			                	// The connection is closed before leaving, since the next activity
			                	// does not use these streams.
			                	cleanSocketData();
			                    Intent intent = new Intent();
			                    // With the message preference on, the next screen is GSSPC2dm;
			                    // otherwise it is SelectActivity.
			                    if(myPreferences.getBoolean("message", false)){
			                    	intent.setClass(Android_GS.this, GSSPC2dm.class);
			                    }else{
				                    intent.setClass(Android_GS.this, SelectActivity.class);
			                    }
				                changeActivity(intent);
			                }else{ 
			                 	Message msg = new Message();
			                 	msg.what = LOGIN_FAIL;
			                 	myMessageHandler.sendMessage(msg);
			                }
			            }catch (IOException e) {
			            	ShowAlertDialog(Android_GS.this, getString(R.string.alert_content_GSSPE002));
			            	cleanSocketData();
			            	e.printStackTrace();
			     			Log.d(TAG, "(Android_GS)Get io exception!");		     			
			            } catch (ClassNotFoundException e) {
			            	ShowAlertDialog(Android_GS.this, getString(R.string.alert_content_GSSPE003));
			            	cleanSocketData();
			                e.printStackTrace();
			                Log.d(TAG, "(Android_GS)ClassNotFoundException!");
			            }    	    	
			    	}else{ // 使用者未輸入帳號,密碼
			    		cleanSocketData();
			           	Message msg = new Message();
			         	msg.what = LOGIN_NO_CONTENT;
			         	myMessageHandler.sendMessage(msg);
			    	}
		   		}else{ // 與伺服器連線失敗
		   			Toast.makeText(Android_GS.this, R.string.service_connect_error, Toast.LENGTH_SHORT).show();
		   			Log.d(TAG, "(Android_GS)connect server error!");
		   		}
		   		// Set on every path, including the exception paths, so the progress dialog always
		   		// closes once this thread finishes.
		   		isLogin = true;
			}
		}.start();
  	}

	public void onStop(){
		super.onStop();
	}
	
	@Override
	public void ChangeWallpaper() {
		
	}
	
}
