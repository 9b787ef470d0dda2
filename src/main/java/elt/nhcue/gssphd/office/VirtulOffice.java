/*
 * Runs a team, role and notification office screen: three buttons open choice dialogs, and each
 * choice starts a background thread that connects through the parent's ConnectServer, writes one
 * DataObject with the user's name, password and a request code, and reads one reply. List replies
 * are split on ':' into tempArray and passed through myMessageHandler to the main thread, which
 * builds the next dialog. A team insert therefore runs in order: student list, checked students,
 * team list, then the insert request. selectMode, selectResult, tempArray, tempCheckArray and
 * selectWhich carry the user's choices between these steps, and the volatile isSending flag keeps
 * loading dialogs open until something clears it.
 */
package elt.nhcue.gssphd.office;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import elt.nhcue.gssp.dataobject.DataObject;
import elt.nhcue.gssphd.ActivityParent;
import elt.nhcue.gssphd.R;
import elt.nhcue.gssphd.UserInfo;

public class VirtulOffice extends ActivityParent {
	
	//Status Setting
	private volatile boolean isSending = false;
	
	//Message Save
	private String teamName;
	/**
	 * Holds the items of the list dialog shown most recently: students after RequestStudentList,
	 * then teams or roles once requsetTeamList or requsetRoleList replace it, which is why
	 * selectResult has to be built before those two requests run.
	 */
	private String[] tempArray;
	/**
	 * One flag per student name, the same length as tempArray after RequestStudentList; the
	 * multi-choice dialogs write each toggle into it, so cateSelectStr can read the choice later.
	 */
	private boolean[] tempCheckArray;
	/**
	 * Checked student names joined with ':' by cateSelectStr, e.g. "Ann:Cy", and reused as the
	 * tail of the delete, insert and role messages.
	 */
	private String selectResult;
	/**
	 * Replaced by each create-team dialog and read by createNewTeam; null until that dialog has
	 * been opened once.
	 */
	private EditText myEditText;
	/**
	 * 1 to 3, the notification dialog's item index plus one, sent as the last field of the $60
	 * request.
	 */
	private int NotificationType;
	
	//Class Moudle Setting
	private Button btnModifyTeam;
	private Button btnModifyRole;
	private Button btnNotificaion;
	
	//Dialog Control Setting
	private final int CREATE_STUDENT_DIALOG = 2528;
	/**
	 * Values for Message.what that myMessageHandler switches on; they only need to differ from one
	 * another.
	 */
	private final int CREATE_TEAM_DIALOG = 2529;
	private final int CREATE_ROLE_DIALOG = 25;
	private final int ACTION_COMPLETE = 2530;
	private final int ACTION_FAIL = 2531;
	//Dialog Select Setting
	private int selectWhich = 0;
	
	/**
	 * Set before every RequestStudentList so that the student dialog built later takes its title
	 * and positive listener from it; it keeps its value until the next option is picked.
	 */
	private int selectMode = 0;
	//This COnstance Say 1=Modify 2=Delete 3=Set Teacher Role 4=Cancel Teacher Role
	
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.office_view);
        checkScreenKeepOn();
        
        //Match Button
        btnModifyTeam = (Button)findViewById(R.id.office_modify_team_btn);
        btnModifyRole = (Button)findViewById(R.id.office_modify_role_btn);
        btnNotificaion = (Button)findViewById(R.id.office_notificaion_btn);
        
        //Set Listener
        btnModifyTeam.setOnClickListener(chooseModifyTeam);
        btnModifyRole.setOnClickListener(chooseModifyRole);
        btnNotificaion.setOnClickListener(chooseNotificaion);
    }
    
    /**
     * Opens the team options with no item preselected (index -1); a tap goes to
     * selectTeamModifyControl.
     */
    View.OnClickListener chooseModifyTeam = new View.OnClickListener(){
    	public void onClick(View v) {
    		new AlertDialog.Builder(VirtulOffice.this)
				.setTitle(getText(R.string.office_modify_team_btn))
					.setNegativeButton(R.string.office_cancel_btn, null)
						.setSingleChoiceItems(new String[]{getString(R.string.office_team_modify_1_1),getString(R.string.office_team_modify_1_2),getString(R.string.office_team_modify_1_3)}, -1,selectTeamModifyControl)
							.show();
    	}
    };
    
    /**
     * Two role options; a tap goes to selectRoleModifyControl.
     */
    View.OnClickListener chooseModifyRole = new View.OnClickListener(){
    	public void onClick(View v) {
    		new AlertDialog.Builder(VirtulOffice.this)
				.setTitle(getText(R.string.office_modify_role_btn))
					.setNegativeButton(R.string.office_cancel_btn, null)
						.setSingleChoiceItems(new String[]{getString(R.string.office_role_1),getString(R.string.office_role_2)}, -1,selectRoleModifyControl)
							.show();
    	}
    };
    
    /**
     * Three notification kinds; a tap sends at once through selectNotificaionControl.
     */
    View.OnClickListener chooseNotificaion = new View.OnClickListener(){
    	public void onClick(View v) {
    		new AlertDialog.Builder(VirtulOffice.this)
				.setTitle(getText(R.string.office_notificaion_btn))
					.setNegativeButton(R.string.office_cancel_btn, null)
						.setSingleChoiceItems(new String[]{getString(R.string.office_notificaion_1),getString(R.string.office_notificaion_2),getString(R.string.office_notificaion_3)}, -1,selectNotificaionControl)
							.show();
    	}
    };
    
    DialogInterface.OnClickListener createNewTeam = new DialogInterface.OnClickListener(){

		// Positive button of the create-team dialog; an empty name is dropped with no message, and
		// the name is sent only when checkSystemSpecilText returns true, otherwise a toast is
		// shown.
		public void onClick(DialogInterface dialog, int which) {
			if(myEditText!=null){
				teamName = myEditText.getText().toString();
				if(!teamName.equals("")){
					//Add Security
					if(checkSystemSpecilText(teamName))
						sendAddTeamMessage();
					else
						Toast.makeText(VirtulOffice.this, getString(R.string.specil_word), Toast.LENGTH_SHORT).show();
				}	
			}			
		}
    };
    
    
    
    DialogInterface.OnClickListener selectRoleModifyControl = new DialogInterface.OnClickListener() {
		
		// Both items show the loading dialog and store the mode so the later student dialog knows
		// whether it sets or cancels the teacher role; the dialog is dismissed by hand because
		// tapping a single-choice item does not close it.
		public void onClick(DialogInterface dialog, int which) {
			switch(which){
				case 0:
					LoadingDialogShow();
					selectMode = 3;
					RequestStudentList();
					dialog.dismiss();
					break;
				case 1:
					LoadingDialogShow();
					selectMode = 4;
					RequestStudentList();
					dialog.dismiss();
					break;
			}
		}
	};
    
	DialogInterface.OnClickListener selectTeamModifyControl = new DialogInterface.OnClickListener() {
		
		// Items 0 and 1 fetch the student list with mode 1 or 2; item 2 skips the server and opens
		// the name entry dialog.
		public void onClick(DialogInterface dialog, int which) {
			switch(which){
				case 0:
					LoadingDialogShow();
					selectMode = 1;					
					RequestStudentList();
					dialog.dismiss();
					break;
				case 1:
					LoadingDialogShow();
					selectMode = 2;
					RequestStudentList();
					dialog.dismiss();
					break;
				case 2:
					createCreateTeamDialig();
					dialog.dismiss();
					break;
			}
		}
	};
	
	DialogInterface.OnClickListener insertStudent2Team = new DialogInterface.OnClickListener() {
		
		// Runs after the team list dialog; which is the tapped team's index in tempArray, stored
		// so the worker thread can read the team name.
		public void onClick(DialogInterface dialog, int which) {
			LoadingDialogShow();
			selectWhich = which;
			sendInsertStudent2TeamMessage();
			dialog.dismiss();
		}
	};
    
    DialogInterface.OnClickListener roleControl = new DialogInterface.OnClickListener() {
		
		// Runs after the role list dialog; which indexes the role names now held in tempArray.
		public void onClick(DialogInterface dialog, int which) {
			LoadingDialogShow();
			selectWhich = which;
			sendRoleAddMessage();
			dialog.dismiss();
		}

	};
    
	DialogInterface.OnClickListener selectNotificaionControl = new DialogInterface.OnClickListener() {
		
		// Maps item 0, 1, 2 to NotificationType 1, 2, 3 and sends immediately, with no
		// confirmation step.
		public void onClick(DialogInterface dialog, int which) {
			switch(which){
				case 0:
					NotificationType = 1;
					sendNotificationMessage();
					dialog.dismiss();
					break;
				case 1:
					NotificationType = 2;
					sendNotificationMessage();
					dialog.dismiss();
					break;
				case 2:
					NotificationType = 3;
					sendNotificationMessage();
					dialog.dismiss();
					break;
			}
		}
	};
  
	DialogInterface.OnMultiChoiceClickListener selectMutilStudentControl = new DialogInterface.OnMultiChoiceClickListener() {
		
		// Empty because the dialog itself records each toggle in tempCheckArray.
		public void onClick(DialogInterface dialog, int which, boolean isChecked) {

		}
	};
    
	DialogInterface.OnClickListener DeleteStudentControl = new DialogInterface.OnClickListener() {

		// Positive button of the delete dialog; nothing is sent when cateSelectStr finds no
		// checked student.
		public void onClick(DialogInterface dialog, int which) {
			if(cateSelectStr())
				sendDeleteStudentTeamMessage();
		}
	};
	
	DialogInterface.OnClickListener selectStudentControl = new DialogInterface.OnClickListener() {		
		// Positive button in mode 1: the checked names are saved in selectResult first, then the
		// team list is fetched so one team can be chosen for them.
		public void onClick(DialogInterface dialog, int which) {
			if(cateSelectStr())
				requsetTeamList();
		}
	};
	
	DialogInterface.OnClickListener selectStudentRoleControl = new DialogInterface.OnClickListener() {
		
		// Shared by modes 3 and 4: mode 3 fetches a role list before sending, while mode 4 cancels
		// the role for the checked students straight away.
		public void onClick(DialogInterface dialog, int which) {
			if(cateSelectStr()){
				if(selectMode == 3)
					requsetRoleList();
				else if(selectMode==4)
					sendRoleCancelMessage();
			}
		}
	};
    
    /**
     * Created with the activity, so its messages are handled on the main thread; the worker
     * threads post here instead of building dialogs or toasts themselves.
     */
    Handler myMessageHandler = new Handler(){

		/* (non-Javadoc)
		 * @see android.os.Handler#handleMessage(android.os.Message)
		 */
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
				case CREATE_TEAM_DIALOG:
					createTeamDialog();
					break;
				case CREATE_STUDENT_DIALOG:
					createStudentDialog();
					break;
				case ACTION_COMPLETE:
					Toast.makeText(VirtulOffice.this, R.string.office_action_success, Toast.LENGTH_SHORT).show();
					break;
				case ACTION_FAIL:
					Toast.makeText(VirtulOffice.this, R.string.office_action_fail, Toast.LENGTH_SHORT).show();
					break;
				case CREATE_ROLE_DIALOG:
					createRoleDialog();
					break;
			}
			super.handleMessage(msg);
			
		}
    	
    };
    
    /**
     * A new EditText each time, so createNewTeam always reads the field of the dialog just shown.
     */
    private void createCreateTeamDialig(){    	
    	myEditText = new EditText(this);
    	new AlertDialog.Builder(this)
			.setTitle(getText(R.string.office_create_team_title))
				.setIcon(android.R.drawable.ic_dialog_info)  
					.setView(myEditText)
						.setPositiveButton(getText(R.string.office_ok_btn), createNewTeam)
							.setNegativeButton(getText(R.string.office_cancel_btn),null)
								.show();
    }
    
    /**
     * The four branches differ only in title and positive listener, and any other mode shows
     * nothing; passing tempCheckArray makes the dialog start from its flags, all false right after
     * RequestStudentList allocates them.
     */
    private void createStudentDialog(){
    	if(selectMode==1)
			new AlertDialog.Builder(this)
				.setTitle(getText(R.string.office_student_dialog_title))	   
	    			.setPositiveButton(R.string.office_ok_btn, selectStudentControl)
	    				.setNegativeButton(R.string.office_cancel_btn, null)
	    					.setMultiChoiceItems(tempArray, tempCheckArray, selectMutilStudentControl)
	    						.show();
		else if (selectMode==2)
			new AlertDialog.Builder(this)
				.setTitle(getText(R.string.office_team_delete_title))	   
	    			.setPositiveButton(R.string.office_ok_btn, DeleteStudentControl)
	    				.setNegativeButton(R.string.office_cancel_btn, null)
	    					.setMultiChoiceItems(tempArray, tempCheckArray, selectMutilStudentControl)
	    						.show();
		else if(selectMode == 3)
			new AlertDialog.Builder(this)
				.setTitle(getText(R.string.office_role_1))	   
	    			.setPositiveButton(R.string.office_ok_btn, selectStudentRoleControl)
	    				.setNegativeButton(R.string.office_cancel_btn, null)
	    					.setMultiChoiceItems(tempArray, tempCheckArray, selectMutilStudentControl)
	    						.show();
		else if(selectMode == 4)
			new AlertDialog.Builder(this)
				.setTitle(getText(R.string.office_role_2))	   
					.setPositiveButton(R.string.office_ok_btn, selectStudentRoleControl)
						.setNegativeButton(R.string.office_cancel_btn, null)
							.setMultiChoiceItems(tempArray, tempCheckArray, selectMutilStudentControl)
								.show();
	
    }
    
    /**
     * Single choice over the team names just loaded into tempArray; a tap sends the insert without
     * a confirm button.
     */
    private void createTeamDialog(){
    	new AlertDialog.Builder(this)
			.setTitle(getText(R.string.office_team_add_dialog_title))
				.setSingleChoiceItems(tempArray, -1, insertStudent2Team)
					.setNegativeButton(R.string.office_cancel_btn, null)
						.show();
    }
    
    /**
     * Same shape as createTeamDialog but over the role names, reusing its title.
     */
    private void createRoleDialog(){
    	new AlertDialog.Builder(this)
			.setTitle(getText(R.string.office_team_add_dialog_title))
				.setSingleChoiceItems(tempArray, -1, roleControl)
					.setNegativeButton(R.string.office_cancel_btn, null)
						.show();
    }
    
    /**
     * Request $70 carries only the checked names; reply $71 leads to the success toast and $72 to
     * the failure toast through the handler.
     */
    private void sendDeleteStudentTeamMessage(){
    	LoadingDialogShow();
    	new Thread(){

			/* (non-Javadoc)
			 * @see java.lang.Thread#run()
			 */
			@Override
			public void run() {
				// Gives the worker a message queue; branches that call quit make the Looper.loop
				// at the end return at once so the thread finishes, while the ShowAlertDialog
				// branch does not quit and leaves the thread in that loop.
				Looper.prepare();
				ConnectServer(VirtulOffice.this);
				sendData = new DataObject(UserInfo.userName,UserInfo.userPW,"$70");
				sendData.setContentData(selectResult);
				try {			
					oos.writeObject(sendData);
					oos.flush();
					receiveData = (DataObject)ois.readObject();
					Message msg = new Message();
					if(receiveData.getCodeNum().equals("$71")){
						msg.what = ACTION_COMPLETE;
						myMessageHandler.sendMessage(msg);
						Looper.myLooper().quit();
					}else if(receiveData.getCodeNum().equals("$72")){
						msg.what = ACTION_FAIL;
						myMessageHandler.sendMessage(msg);
						Looper.myLooper().quit();
					}else{
						ShowAlertDialog(VirtulOffice.this);
					}
					// Clearing the flag ends the polling threads of LoadingDialogShow, which then
					// dismiss their dialogs.
					isSending=false;
					CleanSocketData();
				} catch (Exception e) {
					// not connected, the stream failed or the reply is of another class
					ShowAlertDialog(VirtulOffice.this,getString(R.string.alert_content_GSSPE002));
					e.printStackTrace();
					isSending=false;
					CleanSocketData();
				}
				Looper.loop();
			}
    		
    	}.start();
    }
    
    /**
     * Request $73 carries the typed team name; $74 means success and $75 failure.
     */
    private void sendAddTeamMessage(){
    	LoadingDialogShow();
    	new Thread(){

			/* (non-Javadoc)
			 * @see java.lang.Thread#run()
			 */
			@Override
			public void run() {
				Looper.prepare();
				ConnectServer(VirtulOffice.this);
				sendData = new DataObject(UserInfo.userName,UserInfo.userPW,"$73");
				sendData.setContentData(teamName);
				try {			
					oos.writeObject(sendData);
					oos.flush();
					receiveData = (DataObject)ois.readObject();
					Message msg = new Message();
					if(receiveData.getCodeNum().equals("$74")){
						msg.what = ACTION_COMPLETE;
						myMessageHandler.sendMessage(msg);
						Looper.myLooper().quit();
					}else if(receiveData.getCodeNum().equals("$75")){
						msg.what = ACTION_FAIL;
						myMessageHandler.sendMessage(msg);
						Looper.myLooper().quit();
					}else{
						ShowAlertDialog(VirtulOffice.this);
					}
					isSending=false;
					CleanSocketData();
				} catch (Exception e) {
					// not connected, the stream failed or the reply is of another class
					ShowAlertDialog(VirtulOffice.this,getString(R.string.alert_content_GSSPE002));
					e.printStackTrace();
					isSending=false;
					CleanSocketData();
				}
				Looper.loop();
			}
    		
    	}.start();
    }
    
    /**
     * Request $67 puts the chosen team before the students, e.g. team "T1" with "Ann:Cy" gives
     * "T1:Ann:Cy"; $68 means success and $69 failure.
     */
    private void sendInsertStudent2TeamMessage(){
    	LoadingDialogShow();
    	new Thread(){

			/* (non-Javadoc)
			 * @see java.lang.Thread#run()
			 */
			@Override
			public void run() {
				Looper.prepare();
				ConnectServer(VirtulOffice.this);
				sendData = new DataObject(UserInfo.userName,UserInfo.userPW,"$67");
				sendData.setContentData(tempArray[selectWhich] + ":" +selectResult);
				try {			
					oos.writeObject(sendData);
					oos.flush();
					receiveData = (DataObject)ois.readObject();
					Message msg = new Message();
					if(receiveData.getCodeNum().equals("$68")){
						msg.what = ACTION_COMPLETE;
						myMessageHandler.sendMessage(msg);
						Looper.myLooper().quit();
					}else if(receiveData.getCodeNum().equals("$69")){
						msg.what = ACTION_FAIL;
						myMessageHandler.sendMessage(msg);
						Looper.myLooper().quit();
					}else{
						ShowAlertDialog(VirtulOffice.this);
					}
					isSending=false;
					CleanSocketData();
				} catch (Exception e) {
					// not connected, the stream failed or the reply is of another class
					ShowAlertDialog(VirtulOffice.this,getString(R.string.alert_content_GSSPE002));
					e.printStackTrace();
					isSending=false;
					CleanSocketData();
				}
				Looper.loop();
			}
    		
    	}.start();
    }
    
    /**
     * Request $82 carries role, activity and students, e.g. role "R1", activity "A" and "Ann:Cy"
     * give "R1:A:Ann:Cy"; replies $84 and $85 lead to the success and failure toasts.
     */
    private void sendRoleAddMessage(){
    	LoadingDialogShow();
    	new Thread(){

			/* (non-Javadoc)
			 * @see java.lang.Thread#run()
			 */
			@SuppressWarnings("static-access")
			@Override
			public void run() {
				Looper.prepare();
				ConnectServer(VirtulOffice.this);
				sendData = new DataObject(UserInfo.userName,UserInfo.userPW,"$82");
				sendData.setContentData(tempArray[selectWhich] + ":" +UserInfo.userActivity + ":" + selectResult);
				try {			
					oos.writeObject(sendData);
					oos.flush();
					receiveData = (DataObject)ois.readObject();
					Message msg = new Message();
					if(receiveData.getCodeNum().equals("$84")){
						msg.what = ACTION_COMPLETE;
						myMessageHandler.sendMessage(msg);
						Looper.myLooper().quit();
					}else if(receiveData.getCodeNum().equals("$85")){
						msg.what = ACTION_FAIL;
						myMessageHandler.sendMessage(msg);
						Looper.myLooper().quit();
					}else{
						ShowAlertDialog(VirtulOffice.this);
					}
					isSending=false;
					CleanSocketData();
				} catch (Exception e) {
					// not connected, the stream failed or the reply is of another class
					ShowAlertDialog(VirtulOffice.this,getString(R.string.alert_content_GSSPE002));
					e.printStackTrace();
					isSending=false;
					CleanSocketData();
				}
				Looper.loop();
			}
    		
    	}.start();
    }
    
    /**
     * Request $83 has no role field, only the activity and the checked students, e.g. "A:Ann:Cy",
     * and uses the same $84 and $85 replies as the add request.
     */
    private void sendRoleCancelMessage(){
    	LoadingDialogShow();
    	new Thread(){

			/* (non-Javadoc)
			 * @see java.lang.Thread#run()
			 */
			@SuppressWarnings("static-access")
			@Override
			public void run() {
				Looper.prepare();
				ConnectServer(VirtulOffice.this);
				sendData = new DataObject(UserInfo.userName,UserInfo.userPW,"$83");
				sendData.setContentData(UserInfo.userActivity + ":" +selectResult);
				try {			
					oos.writeObject(sendData);
					oos.flush();
					receiveData = (DataObject)ois.readObject();
					Message msg = new Message();
					if(receiveData.getCodeNum().equals("$84")){
						msg.what = ACTION_COMPLETE;
						myMessageHandler.sendMessage(msg);
						Looper.myLooper().quit();
					}else if(receiveData.getCodeNum().equals("$85")){
						msg.what = ACTION_FAIL;
						myMessageHandler.sendMessage(msg);
						Looper.myLooper().quit();
					}else{
						ShowAlertDialog(VirtulOffice.this);
					}
					isSending=false;
					CleanSocketData();
				} catch (Exception e) {
					// not connected, the stream failed or the reply is of another class
					ShowAlertDialog(VirtulOffice.this,getString(R.string.alert_content_GSSPE002));
					e.printStackTrace();
					isSending=false;
					CleanSocketData();
				}
				Looper.loop();
			}
    		
    	}.start();
    }
    
    /**
     * Request $60 carries the activity then the type, e.g. type 2 gives "A:2"; the reply is read
     * but its code is not checked and no toast follows, so the user only sees the loading dialog
     * close.
     */
    private void sendNotificationMessage(){
    	LoadingDialogShow();
    	new Thread(){

			/* (non-Javadoc)
			 * @see java.lang.Thread#run()
			 */
			@SuppressWarnings("static-access")
			@Override
			public void run() {
				Looper.prepare();
				ConnectServer(VirtulOffice.this);
				sendData = new DataObject(UserInfo.userName,UserInfo.userPW,"$60");
				sendData.setContentData(UserInfo.userActivity +":" + String.valueOf(NotificationType));
				try {			
					oos.writeObject(sendData);
					oos.flush();
					receiveData = (DataObject)ois.readObject();
					isSending=false;
					CleanSocketData();
					Looper.myLooper().quit();
				} catch (Exception e) {
					// not connected, the stream failed or the reply is of another class
					ShowAlertDialog(VirtulOffice.this,getString(R.string.alert_content_GSSPE002));
					e.printStackTrace();
					isSending=false;
					CleanSocketData();
				}
				Looper.loop();
			}
    		
    	}.start();
    }
    
    /**
     * Run Loading Dialog To provide user Waiting the Sever Message.
     */
	protected void LoadingDialogShow() {
		// Each call shows its own indeterminate progress dialog and sets isSending before the
		// poller starts, so the poller cannot see a stale false.
		final ProgressDialog pausingDialog = ProgressDialog.show(VirtulOffice.this, getText(R.string.loading_title), getText(R.string.loading_content), true);
		isSending = true;
		new Thread(){

			/* (non-Javadoc)
			 * @see java.lang.Thread#run()
			 */
			@Override
			public void run() {
				// Polls every 500 ms; every call starts a separate poller and all watch the one
				// flag, so a single reset closes each loading dialog open at that moment, such as
				// the two shown by insertStudent2Team and sendInsertStudent2TeamMessage.
				while(isSending){
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				pausingDialog.dismiss();
			}
			
		}.start();
	}

	/**
	 * Request StudentList for select Student Dialog.
	 * Request $61
	 * Return $62 Success $63 Not Found
	 */
	private void RequestStudentList(){
		// Sends the user's activity as content; on $62 the names fill both arrays and the student
		// dialog is posted, while $63 ends quietly.
		new Thread(){

			/* (non-Javadoc)
			 * @see java.lang.Thread#run()
			 */
			@SuppressWarnings("static-access")
			@Override
			public void run() {
				Looper.prepare();
				ConnectServer(VirtulOffice.this);
				sendData = new DataObject(UserInfo.userName,UserInfo.userPW,"$61");
				sendData.setContentData(UserInfo.userActivity);
				try {			
					oos.writeObject(sendData);
					oos.flush();
					receiveData = (DataObject)ois.readObject();
					if(receiveData.getCodeNum().equals("$62")){
						String str = receiveData.getContentData();
						// An empty or null list ends the request without a dialog; otherwise both
						// arrays are sized from the same ':' count before filling, so they stay
						// the same length.
						if(str != null && !str.equals("")){
							int count = vauleCount(str);
							tempArray = new String[count];
							tempCheckArray = new boolean[count];
							setVaule2Array(str);
							Message msg = new Message();
							msg.what = CREATE_STUDENT_DIALOG;
							myMessageHandler.sendMessage(msg);
						}else{
							isSending=false;
							CleanSocketData();
						}
						Looper.myLooper().quit();
							
					}
					else if(receiveData.getCodeNum().equals("$63")){
						//Not found, nothing to show
						Looper.myLooper().quit();
						
					}else{
						ShowAlertDialog(VirtulOffice.this);
					}
					isSending=false;
					CleanSocketData();
				} catch (Exception e) {
					// not connected, the stream failed or the reply is of another class
					ShowAlertDialog(VirtulOffice.this,getString(R.string.alert_content_GSSPE002));
					e.printStackTrace();
					isSending=false;
					CleanSocketData();
				}
				Looper.loop();
			}
			
		}.start();
	}

	/**
	 * Request Team List to show Team For select.
	 * Request $64
	 * Return $65 Success
	 */
	private void requsetTeamList(){
		// Request $64 sends no content; only tempArray is replaced, and tempCheckArray keeps the
		// student flags.
		new Thread(){

			/* (non-Javadoc)
			 * @see java.lang.Thread#run()
			 */
			@Override
			public void run() {
				Looper.prepare();
				ConnectServer(VirtulOffice.this);
				sendData = new DataObject(UserInfo.userName,UserInfo.userPW,"$64");
				try {			
					oos.writeObject(sendData);
					oos.flush();
					receiveData = (DataObject)ois.readObject();
					if(receiveData.getCodeNum().equals("$65")){
						String str = receiveData.getContentData();
						if(str != null && !str.equals("")){
							int count = vauleCount(str);
							tempArray = new String[count];
							setVaule2Array(str);
							Message msg = new Message();
							msg.what = CREATE_TEAM_DIALOG;
							myMessageHandler.sendMessage(msg);
						}else{
							isSending=false;
							CleanSocketData();
						}
						Looper.myLooper().quit();
							
					}
					else if(!receiveData.getCodeNum().equals("$65")){
						ShowAlertDialog(VirtulOffice.this);
					}
					isSending=false;
					CleanSocketData();
				} catch (Exception e) {
					// not connected, the stream failed or the reply is of another class
					ShowAlertDialog(VirtulOffice.this,getString(R.string.alert_content_GSSPE002));
					e.printStackTrace();
					isSending=false;
					CleanSocketData();
				}
				Looper.loop();
			}
			
		}.start();
	}
	
	/**
	 * To Request Student List for teacher role
	 * Request $79 RETURNS TRUE $80 FALSE $81
	 */
	private void requsetRoleList(){
		// Request $79 sends no content; $80 fills tempArray with role names for createRoleDialog,
		// and $81 ends quietly.
		new Thread(){

			/* (non-Javadoc)
			 * @see java.lang.Thread#run()
			 */
			@Override
			public void run() {
				Looper.prepare();
				ConnectServer(VirtulOffice.this);
				sendData = new DataObject(UserInfo.userName,UserInfo.userPW,"$79");
				try {			
					oos.writeObject(sendData);
					oos.flush();
					receiveData = (DataObject)ois.readObject();
					if(receiveData.getCodeNum().equals("$80")){
						String str = receiveData.getContentData();
						if(str != null && !str.equals("")){
							int count = vauleCount(str);
							tempArray = new String[count];
							setVaule2Array(str);
							Message msg = new Message();
							msg.what = CREATE_ROLE_DIALOG;
							myMessageHandler.sendMessage(msg);
						}else{
							isSending=false;
							CleanSocketData();
						}
						Looper.myLooper().quit();
							
					}
					else if(receiveData.getCodeNum().equals("$81")){
						//Not found, nothing to show
						Looper.myLooper().quit();
						
					}else{
						ShowAlertDialog(VirtulOffice.this);
					}
					isSending=false;
					CleanSocketData();
				} catch (Exception e) {
					// not connected, the stream failed or the reply is of another class
					ShowAlertDialog(VirtulOffice.this,getString(R.string.alert_content_GSSPE002));
					e.printStackTrace();
					isSending=false;
					CleanSocketData();
				}
				Looper.loop();
			}
			
		}.start();
	}

	
	/**
	 * Why I use this method.
	 * Cause I use Spilt String by ":" to get specil Value in one String.
	 * So I need to count how many value is in on String.
	 * @param str Original String.
	 * @return Total Number of Value in String.
	 */
	private int vauleCount(String str){
		// Starts at 1 because n separators give n+1 values: "a:b:c" cuts to "b:c", then "c", for
		// 3. The test is > 0, not >= 0, so a ':' at the very start of the remainder stops
		// counting, and "a::b" gives 2.
		int count = 1;
		while(str.indexOf(":")>0){
			str = str.substring(str.indexOf(":")+1);
			count++;
		}
		return count;
	}
	
	/**
	 * Why I use this method.
	 * Cause I use Spilt String by ":" to get specil Value in one String.
	 * So I need to set all Value in array data type to get management easy.
	 * @param str The Original String to deal split.
	 */
	private void setVaule2Array(String str){
		// Uses the same > 0 test as vauleCount so it writes exactly count slots: "a:b:c" fills "a"
		// and "b" in the loop and "c" after it, and "a::b" fills "a" and ":b". tempArray must
		// already be sized by vauleCount.
		int count = 0;
		String temp;
		while(str.indexOf(":")>0){
			temp = str.substring(0,str.indexOf(":"));
			tempArray[count] = temp;
			str = str.substring(str.indexOf(":")+1);
			count++;
		}
		tempArray[count] = str;
	}
    
    /**
     * check all the check box if have been selected .
     * Combine all the select String to One.
     * @return true have one select|| false don't have action.
     */
    private boolean cateSelectStr(){
    	// Shows the loading dialog before any request is sent; when nothing is checked it clears
    	// isSending so that dialog closes again, shows a toast and returns false.
    	boolean result = false;
    	LoadingDialogShow();
    	selectResult = "";
		// Names Ann, Bob, Cy with flags true, false, true build ":Ann:Cy", and the substring below
		// drops the leading ':' to give "Ann:Cy"; tempCheckArray must be at least as long as
		// tempArray.
		for(int i=0;i<tempArray.length;i++){
			if(tempCheckArray[i])
				selectResult += ":"+tempArray[i];
		}
		if(selectResult.equals("")){
			isSending = false;
			selectNothing();
		}else{
			selectResult = selectResult.substring(1);
			result = true;
		}
		return result;
    }    
    
    private void selectNothing(){
    	Toast.makeText(this, getText(R.string.office_select_nothing), Toast.LENGTH_SHORT).show();	
    }

    @Override
    public void ChangeWallpaper() {

    }
    
    @Override
    public void onResume(){
    	// Runs on every return to the foreground, so checkValue2UserInfo repeats each time, not
    	// only after onCreate.
    	super.onResume();
    	checkValue2UserInfo();
    }

}
