/*
 * Shows a team's work list as swipeable table pages and lets members change it through request
 * codes sent to a server. Each action starts a worker thread that connects, sends a "$" code with
 * a colon-joined payload, checks the reply code in receiveData (or in the returned WorkListArray),
 * and posts a message to myMessageHandler, which updates views and shows toasts on the UI thread.
 * The team role is fetched first in onCreate; its reply stores the role, loads the list and clears
 * isFirstTime, so later resumes reload from preferences. The role decides what a row tap does. The
 * assign flow runs student list, student choice, mission list, mission choice, then the assign
 * request, with tempArray, tempCheckArray, selectResult and selectWhich carrying choices between
 * steps.
 */
package elt.nhcue.gssphd.worklist;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import elt.nhcue.gssp.dataobject.WorkListArray;
import elt.nhcue.gssphd.ActivityParent;
import elt.nhcue.gssphd.Android_GS;
import elt.nhcue.gssphd.R;
import elt.nhcue.gssphd.UserInfo;
import elt.nhcue.gssphd.scribbles.list.UserScribbleList;

import java.util.ArrayList;

/**
 * Several fields below are written on the UI thread and read by worker threads, or the reverse;
 * receiveData, sendData, oos and isDalogLoading are inherited rather than declared here.
 */
public class WorkListActivity extends ActivityParent{
	/**
	 * Set from the tapped row's user column and read by the worker threads that send delete,
	 * complete and cancel requests; the long press also sets it for the scribble list.
	 */
	public String update_user_id;
	/**
	 * Work number from the tapped row's first column, sent after the user id as "user:number";
	 * user "amy" with number 7 gives "amy:7".
	 */
	public String update_mission_num;
	/**
	 * Holds the values parsed from the last list reply: student names during the student step,
	 * then mission names, which replace them once the mission list arrives.
	 */
	private String[] tempArray;
	/**
	 * Check flags kept aligned with tempArray by index; it is sized together with tempArray,
	 * passed to the student dialog, and read by cateSelectStr.
	 */
	private boolean[] tempCheckArray;
	/**
	 * Last work list reply; passed into sendAndReceiveData, replaced by its result, and read by
	 * both table builders.
	 */
	private WorkListArray wla;
	/**
	 * Holds one child view per table page; its current screen index tells the row listeners which
	 * page was tapped.
	 */
	private MyViewGroup viewGroup;
	/**
	 * Page indicator whose count is set from the number of pages after each build.
	 */
	private PageControlView pageControl;
	/**
	 * Input box of the new-mission dialog, read when its positive button is pressed.
	 */
	private EditText myEditText;
	/**
	 * Index into tempArray of the chosen mission; buildMissionDialog resets it to 0 to match the
	 * item the dialog preselects.
	 */
	private int selectWhich;
	/**
	 * Scratch view shared by the table builders and the row listeners; each overwrites it before
	 * use.
	 */
	private View myView;
	/**
	 * Checked student names joined with ":" by cateSelectStr, sent after the mission name in the
	 * assign request.
	 */
	private String selectResult;
	private static final String TAG = "WorkListActivity";
	/**
	 * Only SELECT_ASSIGN_MISSION leads anywhere: buildStudentDialog and buildMissionDialog show
	 * nothing in any other mode.
	 */
	private int selectMode = 0; //select 1->assignMission select 2->unassignMission
	private static final int SELECT_ASSIGN_MISSION = 1;
	private static final int SELECT_UNASSIGN_MISSION = 2;
	/**
	 * Message codes that worker threads post to myMessageHandler; only their being distinct
	 * matters.
	 */
	private static final int BUILD_WORK_LIST = 2528;
	private static final int UPDATE_WROK_LIST = 2529;
	private static final int ACTION_FAIL = 2530;
	private static final int ACTION_SUCCESS = 2531;
	private static final int BUILD_MISSION_LIST_DIALOG = 2532;
	private static final int BUILD_STUDENT_LIST_DIALOG = 2533;
	private static final int ACTION_SUCCESS_AND_UPDATE = 2534;
	private static final int ACTION_DONE = 2535;
	private static final int HASNT_WOKL_LIST = 2536;
	
	/**
	 * Stays true until the team role reply is handled, so the first onResume does not load the
	 * list before the role is known; later resumes do reload it.
	 */
	private boolean isFirstTime = true;
	//==========================================================
	//onCreate
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Sets up the screen and starts the role request, whose reply triggers the first list
		// load.
		super.onCreate(savedInstanceState);
		checkScreenKeepOn();
		// The thread is started before the layout is set; its reply is handled on the UI thread
		// through ACTION_DONE, which reads viewGroup and pageControl.
		requestTeamRole();
		setContentView(R.layout.work_list_view);
		// Page container and page indicator, filled in by the handler when a list reply is built.
		viewGroup = (MyViewGroup) findViewById(R.id.myViewGroup);
		pageControl = (PageControlView) findViewById(R.id.pageControl);
	}
	//==========================================================
	//onResume
	@Override
	public void onResume() {
		// Refreshes user data, drops the old pages and, after the first load, requests the list
		// again.
		checkValue2UserInfo();
		// Pages are not kept across a pause; onPause drops them too, and they are rebuilt only
		// from a fresh request.
		viewGroup.removeAllViews();
		
		if(!isFirstTime){
			// Reads back the role that ACTION_DONE saved, so a resume uses the last role the
			// server gave.
			UserInfo.teamRole = Android_GS.myPreferences.getString("myTeamRole",null);
			updateWorkList();
		}
		super.onResume();
	}
	//==========================================================
	//updateWorkList
	private void updateWorkList(){
		// Skips a second loading dialog when one is already marked open, as when an update reply
		// chains straight into this reload.
		if(!isDalogLoading)
			showLoadingDialog(this);
		requestWorkListData();
	}
	//==========================================================
	//requestWorkListData
	private void requestWorkListData(){		
		// Fetches the work list on a worker thread and reports the outcome to the handler.
		new Thread() {  
				  public void run() {  
					  Looper.prepare();
					  ConnectServer(WorkListActivity.this);
					  // Sends "$90" with the inherited sendData and replaces wla with the reply
					  // object, which may be null.
					  wla = sendAndReceiveData(wla, sendData,"$90");  					  	
					  if(wla!=null)  {  					  			
						  // "$91" carries a list; page building and socket cleanup are both left
						  // to the UI thread through BUILD_WORK_LIST.
						  if(wla.getCodeNum().equals("$91")){//Request work list
							  Message msg = new Message();
							  msg.what=BUILD_WORK_LIST;
							  myMessageHandler.sendMessage(msg);
							  Looper.myLooper().quit();
						  }else if(wla.getCodeNum().equals("$92")){
							  Log.d(TAG,"request work list fail");
							  CleanSocketData();
							  isDalogLoading = false;
							  Looper.myLooper().quit();
						  }else{
							  // Any other reply code shows an alert from this worker thread, which
							  // is why its looper is left running.
							  ShowAlertDialog(WorkListActivity.this);
							  CleanSocketData();
							  isDalogLoading = false;
						  }
					  }else{
						  // A failed connect has shown its alert on this thread's looper; else nothing was shown.
						  if(oos!=null) Looper.myLooper().quit();
						  // No list object came back, so the handler tells the user there is no
						  // list.
						  Message msg = new Message();
						  msg.what=HASNT_WOKL_LIST;
						  myMessageHandler.sendMessage(msg);
					  } 
					  // Looper.loop() blocks this worker thread. A branch that showed nothing on this
					  // thread quits its looper first, so the thread then ends; after an alert it keeps
					  // looping for that dialog. Every branch must finish its work before this line.
					  Looper.loop();
				  }  
		}.start(); 
	}
	//==========================================================
	//buildViewGroupAndWorkList
	private void buildViewGroupAndWorkList(){
		// An empty list builds no pages, so the page control later gets a count of zero.
		if(wla.workList.length>=1){
			darwTable();
			darwAllDataTable();
		}
	}
	//==========================================================
	//darwTable
	public void darwTable() {	
	    // Builds one page per run of consecutive rows that share a user id.
	    TableAdapter.TableCell[] titles = new TableAdapter.TableCell[4];
	    // Column widths start from a quarter of the screen width less 20 plus fixed offsets; at
	    // 480 pixels the base is 100, giving widths 33, 116, 229 and 102.
	    int defaultWidth = (this.getWindowManager().getDefaultDisplay().getWidth()/titles.length) - 20;
	    titles[0] = new TableAdapter.TableCell("#", defaultWidth + 8 -75, ViewGroup.LayoutParams.MATCH_PARENT,0);
	    titles[1] = new TableAdapter.TableCell(getString(R.string.work_list_table_2),defaultWidth + 16, ViewGroup.LayoutParams.MATCH_PARENT,0);
	    titles[2] = new TableAdapter.TableCell(getString(R.string.work_list_table_3), defaultWidth + 24 + 105, ViewGroup.LayoutParams.MATCH_PARENT,0);
	    titles[3] = new TableAdapter.TableCell(getString(R.string.work_list_table_4), defaultWidth + 32 - 30, ViewGroup.LayoutParams.MATCH_PARENT,0);
	    // userRowCount is the first row of the current page, thisUserRowCount that page's row
	    // count, and viewCount numbers pages from 1.
	    int userRowCount = 0;
	    String tempName = wla.workList[userRowCount].getUserId();
	    int thisUserRowCount = 0;
	    int viewCount = 0;
	    // The do-while body runs at least once; buildViewGroupAndWorkList calls this only when the
	    // list has a row.
	    do{
	    	viewCount++;
	    	//===
	    	myView = View.inflate(WorkListActivity.this, R.layout.work_list_table_view,null);
	    	ListView myListView = (ListView) myView.findViewById(R.id.ListView01);
	    	//===
	    	ArrayList<TableAdapter.TableRow> table = new ArrayList<TableAdapter.TableRow>();
	    	tempName = wla.workList[userRowCount].getUserId();
	    	thisUserRowCount = 0;
	    	// Counts the run of rows sharing the first row's user id; the count reaches at least
	    	// one because the first row matches itself, and the break stops at the list end. Rows
	    	// of one user must be adjacent to share a page: ids a, a, b, a give three pages of 2,
	    	// 1 and 1 rows.
	    	while(tempName.equals(wla.workList[userRowCount+thisUserRowCount].getUserId())){
	    		thisUserRowCount++;
	    		if(userRowCount+thisUserRowCount==wla.workList.length)
	    			break;
	    	}
			// Every page starts with the title row, so list position 0 never holds work; both
			// listeners rely on that.
			table.add(new TableAdapter.TableRow(titles));
			for (int i = 0; i < thisUserRowCount; i++) {
				TableAdapter.TableCell[] cells = new TableAdapter.TableCell[] { null, null, null, null};
				// Data rows alternate cell type 2 and 3, starting with 2; the done column pairs
				// type 4 with 2 and type 5 with 3.
				int cellType=(i+1)%2==0?3:2;
				cells[0] = new TableAdapter.TableCell(String.valueOf(wla.workList[userRowCount+i].getWorkNum()),titles[0].width, 60,cellType);
				cells[1] = new TableAdapter.TableCell(wla.workList[userRowCount+i].getUserId(),titles[1].width, 60,cellType);
				cells[2] = new TableAdapter.TableCell(wla.workList[userRowCount+i].getMissionName(),titles[2].width, ViewGroup.LayoutParams.MATCH_PARENT,cellType);
				// The done column holds a drawable id, which the click listener later compares to
				// tell done from not done.
				if(wla.workList[userRowCount+i].getIsDone().equals("true")){
					if(cellType==3)
						cells[3] = new TableAdapter.TableCell(R.drawable.btn_check_on,titles[3].width, 60,5);
					else
						cells[3] = new TableAdapter.TableCell(R.drawable.btn_check_on,titles[3].width, 60,4);
				}else{
					if(cellType==3)
						cells[3] = new TableAdapter.TableCell(R.drawable.btn_check_off,titles[3].width, 60,5);
					else
						cells[3] = new TableAdapter.TableCell(R.drawable.btn_check_off,titles[3].width, 60,4);
				}
				table.add(new TableAdapter.TableRow(cells));
			}
			TableAdapter tableAdapter = new TableAdapter(this, table);
			myListView.setAdapter(tableAdapter);
			
			ViewGroup.LayoutParams params = myListView.getLayoutParams();
			// List height is the screen height less a fifth of it; 800 pixels become 640.
			params.height = this.getWindowManager().getDefaultDisplay().getHeight();
			params.height = params.height - params.height/5;
			myListView.setLayoutParams(params);
			myListView.setOnItemClickListener(listViewClickListener);
			myListView.setOnItemLongClickListener(listViewLongClickListener);
			
			// Pages alternate backgrounds: odd pages dark, even pages light.
			if(viewCount%2==0)
				myListView.setBackgroundResource(R.drawable.bg_work_list_light);
			else
				myListView.setBackgroundResource(R.drawable.bg_work_list_dark);
			viewGroup.addView(myView);
			// Moves to the first row after this run; a run of 3 starting at row 0 makes the next
			// page start at row 3.
			userRowCount+=thisUserRowCount-1;
			userRowCount++;
	    }while(userRowCount < wla.workList.length);
	    
	}
	//==========================================================
	//darwAllDataTable
	public void darwAllDataTable() {	
	    // Builds one extra page holding every row of the list.
	    TableAdapter.TableCell[] titles = new TableAdapter.TableCell[4];
	    // Base width here is a quarter of the screen less 10; at 480 pixels that is 110, giving
	    // widths 43, 126, 209 and 142.
	    int defaultWidth = (this.getWindowManager().getDefaultDisplay().getWidth()/titles.length) - 10;
	    titles[0] = new TableAdapter.TableCell("#", defaultWidth + 8 -75, ViewGroup.LayoutParams.MATCH_PARENT,0);
	    titles[1] = new TableAdapter.TableCell(getString(R.string.work_list_table_2),defaultWidth + 16, ViewGroup.LayoutParams.MATCH_PARENT,0);
	    titles[2] = new TableAdapter.TableCell(getString(R.string.work_list_table_3), defaultWidth + 24 + 75, ViewGroup.LayoutParams.MATCH_PARENT,0);
	    titles[3] = new TableAdapter.TableCell(getString(R.string.work_list_table_4), defaultWidth + 32, ViewGroup.LayoutParams.MATCH_PARENT,0);
	    myView = View.inflate(this, R.layout.work_list_table_view,null);
	    ListView myListView = (ListView) myView.findViewById(R.id.ListView01);
	    ArrayList<TableAdapter.TableRow> table = new ArrayList<TableAdapter.TableRow>();
	    table.add(new TableAdapter.TableRow(titles));
	    for (int i = 0; i < wla.workList.length; i++) {
			TableAdapter.TableCell[] cells = new TableAdapter.TableCell[] { null, null, null, null};
			// Shading alternates by index in the whole list, not per user as on the user pages.
			int cellType=(i+1)%2==0?3:2;
			cells[0] = new TableAdapter.TableCell(String.valueOf(wla.workList[i].getWorkNum()),titles[0].width, 60,cellType);
			cells[1] = new TableAdapter.TableCell(wla.workList[i].getUserId(),titles[1].width, 60,cellType);
			// Unlike the per-user pages, the mission cell here has a fixed height of 60.
			cells[2] = new TableAdapter.TableCell(wla.workList[i].getMissionName(),titles[2].width, 60,cellType);
			if(wla.workList[i].getIsDone().equals("true")){
				if(cellType==3)
					cells[3] = new TableAdapter.TableCell(R.drawable.btn_check_on,titles[3].width, 60,5);
				else
					cells[3] = new TableAdapter.TableCell(R.drawable.btn_check_on,titles[3].width, 60,4);
			}else{
				if(cellType==3)
					cells[3] = new TableAdapter.TableCell(R.drawable.btn_check_off,titles[3].width, 60,5);
				else
					cells[3] = new TableAdapter.TableCell(R.drawable.btn_check_off,titles[3].width, 60,4);
			}
			table.add(new TableAdapter.TableRow(cells));
		}
		TableAdapter tableAdapter = new TableAdapter(this, table);
		myListView.setAdapter(tableAdapter);
		
		ViewGroup.LayoutParams params = myListView.getLayoutParams();
		params.height = this.getWindowManager().getDefaultDisplay().getHeight();
		params.height = params.height - params.height/5;
		myListView.setLayoutParams(params);
		myListView.setOnItemClickListener(listViewClickListener);
		myListView.setOnItemLongClickListener(listViewLongClickListener);
		// Added after all user pages, so this page is always the last one.
		viewGroup.addView(myView);
	}
	//==========================================================
	//listViewLongClickListener
	AdapterView.OnItemLongClickListener listViewLongClickListener = new AdapterView.OnItemLongClickListener() {
		// A long press on any data row offers to open that row's user in the scribble list, for
		// every role.
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, final View view, final int position,long id) {
			if(position==0)
				return true;
			// The row is read through the adapter of the page viewGroup currently shows, not from
			// the parent argument.
			myView = viewGroup.getChildAt(viewGroup.getCurrentScreenIndex());
	    	ListView myListView = (ListView) myView.findViewById(R.id.ListView01);
	    	TableAdapter myTableAdapter = (TableAdapter) myListView.getAdapter();
	    	final TableAdapter.TableRow tr = myTableAdapter.getItem(position);
	    	update_user_id = tr.getCellValue(1).value.toString();
			new AlertDialog.Builder(WorkListActivity.this)     
			.setTitle(getText(R.string.work_list_commit_dialog_title))
			.setMessage(getText(R.string.work_list_user_scribble_1)+update_user_id+getText(R.string.work_list_user_scribble_2))
			.setPositiveButton(getText(R.string.work_list_ok_btn), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The chosen user is passed through UserInfo for the scribble list screen.
				UserInfo.selectUserId = update_user_id;
				Intent myIntent = new Intent();
				myIntent.setClass(WorkListActivity.this,UserScribbleList.class);
				changeActivity(myIntent);
			}})
			.setNegativeButton(getText(R.string.work_list_cancel_btn),null)
			.show(); 
			// The long press is consumed, so the item click does not open its dialog as well.
			return true;
		}
	};
	//==========================================================
	//listViewClickListener
	AdapterView.OnItemClickListener listViewClickListener = new AdapterView.OnItemClickListener() {
		// A row tap picks its action by role; a role matching neither known role gets no dialog.
		@Override
		public void onItemClick(final AdapterView<?> parent, final View view, final int position, long id) {
			// Position 0 is the title row, which holds no work to delete or mark.
			if(position==0)
				return;
			// As with the long press, the row comes from the page currently shown.
			myView = viewGroup.getChildAt(viewGroup.getCurrentScreenIndex());
	    	ListView myListView = (ListView) myView.findViewById(R.id.ListView01);
	    	TableAdapter myTableAdapter = (TableAdapter) myListView.getAdapter();
	    	final TableAdapter.TableRow tr = myTableAdapter.getItem(position);
	    	// First team role: confirm deleting this row's work, shown by user and mission name.
	    	if(UserInfo.teamRole.equals(getString(R.string.team_role_1))){
				update_user_id = tr.getCellValue(1).value.toString();
				update_mission_num = tr.getCellValue(0).value.toString();
				new AlertDialog.Builder(WorkListActivity.this)     
				.setTitle(getText(R.string.warming))
				.setMessage(getText(R.string.work_list_commit_dialog_message3)+tr.getCellValue(1).value.toString()+":"+tr.getCellValue(2).value.toString()+getText(R.string.work_list_commit_dialog_message2))
				.setPositiveButton(getText(R.string.work_list_commit_dialog_delete_ok),sendDeleteState)
				.setNegativeButton(getText(R.string.work_list_cancel_btn), null)
				.show();
	    	}else if(UserInfo.teamRole.equals(getString(R.string.team_role_2))) {
				update_user_id = tr.getCellValue(1).value.toString();
				update_mission_num = tr.getCellValue(0).value.toString();
				// The done cell's value is compared with the unchecked drawable id as a string:
				// unchecked offers completing the work, checked offers cancelling it.
				if(tr.getCellValue(3).value.toString().equals(String.valueOf(R.drawable.btn_check_off))){
					new AlertDialog.Builder(WorkListActivity.this)     
					.setTitle(getText(R.string.work_list_commit_dialog_title))
					.setMessage(getText(R.string.work_list_commit_dialog_message1)+tr.getCellValue(2).value.toString()+getText(R.string.work_list_commit_dialog_message2))
					.setPositiveButton(getText(R.string.work_list_commit_complete_dialog_ok),sendUpdateCompleteState)
					.setNegativeButton(getText(R.string.work_list_cancel_btn), null)
					.show();
				}else{
					new AlertDialog.Builder(WorkListActivity.this)     
					.setTitle(getText(R.string.work_list_commit_dialog_title))
					.setMessage(getText(R.string.work_list_commit_dialog_message5)+tr.getCellValue(2).value.toString()+getText(R.string.work_list_commit_dialog_message2))
					.setPositiveButton(getText(R.string.work_list_commit_cancel_dialog_ok),sendUpdateCancalState)
					.setNegativeButton(getText(R.string.work_list_cancel_btn), null)
					.show();
				}
	    	}
		}
	};
	//==========================================================
	//sendDeleteState
	DialogInterface.OnClickListener sendDeleteState = new DialogInterface.OnClickListener(){
		// Deletes the selected work: sends "$100" with "user:number"; "$101" reloads the list with
		// a success toast and "$102" shows the failure toast.
		public void onClick(DialogInterface dialoginterface, int i) {
			showLoadingDialog(WorkListActivity.this);
			new Thread() {  
				  public void run() {  
					  Looper.prepare();
					  ConnectServer(WorkListActivity.this);
					  sendAndReceiveData("$100",update_user_id+":"+update_mission_num);  					  	
					  if(receiveData!=null && receiveData.getCodeNum().equals("$101")){//Delete work success
						  Message msg = new Message();
						  msg.what=ACTION_SUCCESS_AND_UPDATE;
						  myMessageHandler.sendMessage(msg);
						  // Success and failure quit this thread's looper before the loop call, so
						  // the thread ends; the alert branch keeps looping.
						  Looper.myLooper().quit();
						  
					  }else if(receiveData!=null && receiveData.getCodeNum().equals("$102")){
						  Message msg = new Message();
						  msg.what=ACTION_FAIL;
						  myMessageHandler.sendMessage(msg);
						  Looper.myLooper().quit();
					  }else{
						  ShowAlertDialog(WorkListActivity.this);
						  CleanSocketData();
						  isDalogLoading = false;
					  }
					  Looper.loop(); 
				  }  
			}.start();  
		}
	};
	//==========================================================
	//sendUpdateCompleteState
	DialogInterface.OnClickListener sendUpdateCompleteState = new DialogInterface.OnClickListener(){
		// Marks the selected work done with "$93" and the "user:number" payload; "$94" leads to a
		// toast and a reload.
		public void onClick(DialogInterface dialoginterface, int i) {
			showLoadingDialog(WorkListActivity.this);
			new Thread() {  
				  public void run() {  
					  Looper.prepare();
					  ConnectServer(WorkListActivity.this);
					  sendAndReceiveData("$93",update_user_id+":"+update_mission_num);  					  	
					  if(receiveData!=null && receiveData.getCodeNum().equals("$94")){//Update work success
						  Message msg = new Message();
						  msg.what=UPDATE_WROK_LIST;
						  myMessageHandler.sendMessage(msg);
						  Looper.myLooper().quit();
					  }else if(receiveData!=null && receiveData.getCodeNum().equals("$95")){
						  // "$95" only cleans up, with no message to the user.
						  CleanSocketData();
						  isDalogLoading = false;
						  Looper.myLooper().quit();
					  }else{
						  ShowAlertDialog(WorkListActivity.this);
						  CleanSocketData();
						  isDalogLoading = false;
					  }
					  Looper.loop(); 
				  }  
			}.start();  
		}
	};
	//==========================================================
	//sendUpdateCancalState
	DialogInterface.OnClickListener sendUpdateCancalState = new DialogInterface.OnClickListener(){
		// Marks the selected work not done with "$111"; the replies are read with the same "$94"
		// and "$95" codes as the complete request.
		public void onClick(DialogInterface dialoginterface, int i) {
			showLoadingDialog(WorkListActivity.this);
			new Thread() {  
				  public void run() {  
					  Looper.prepare();
					  ConnectServer(WorkListActivity.this);
					  sendAndReceiveData("$111",update_user_id+":"+update_mission_num);  					  	
					  if(receiveData!=null && receiveData.getCodeNum().equals("$94")){//Update work success
						  Message msg = new Message();
						  msg.what=UPDATE_WROK_LIST;
						  myMessageHandler.sendMessage(msg);
						  Looper.myLooper().quit();
					  }else if(receiveData!=null && receiveData.getCodeNum().equals("$95")){
						  CleanSocketData();
						  isDalogLoading = false;
						  Looper.myLooper().quit();
					  }else{
						  ShowAlertDialog(WorkListActivity.this);
						  CleanSocketData();
						  isDalogLoading = false;
					  }
					  Looper.loop(); 
				  }  
			}.start();  
		}
	};
	//==========================================================
	//onCreateOptionsMenu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids are 0 refresh, 1 mission edit, 2 back and 3 send work; the order argument
		// places send work before back.
		menu.add(0, 0, 0, R.string.menu_work_list_refresh).setIcon(R.drawable.ic_menu_refresh);
		menu.add(0, 1, 1, R.string.menu_work_list_notify).setIcon(android.R.drawable.ic_menu_edit);
		menu.add(0, 3, 2, R.string.menu_send_do_work).setIcon(R.drawable.ic_menu_notifiction);
		menu.add(0, 2, 3, R.string.menu_back).setIcon(android.R.drawable.ic_menu_directions);
		return super.onCreateOptionsMenu(menu);
	}
	//==========================================================
	//onOptionsItemSelected
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Ids match those given in onCreateOptionsMenu.
		switch (item.getItemId()) 
		{			
			case 0://refresh
				// Pages are dropped before the reload so the new list does not add to the old
				// pages.
				viewGroup.removeAllViews();
				updateWorkList();
				break;
			case 1://assign mission
				// Only the first team role may edit missions; others get a denial toast.
				if(UserInfo.teamRole.equals(getString(R.string.team_role_1))){
					new AlertDialog.Builder(WorkListActivity.this)     
					.setTitle(getText(R.string.work_list_add_dialog_title))
					.setNegativeButton(R.string.work_list_cancel_btn,null)
					.setSingleChoiceItems(new String[]{getString(R.string.work_list_add_dialog_item_1),getString(R.string.work_list_add_dialog_item_2)}, -1, selectEditMissionCtrl)
					.show();
				}else{
					Toast.makeText(WorkListActivity.this, R.string.team_role_access_deny, Toast.LENGTH_SHORT).show();
				}
				break;
			case 2://back activity
				finishActivity();
				break;
			case 3://send do work
				Log.d(TAG,"send doing work!");
				// Only the second team role may send its work, after a confirmation dialog.
				if(UserInfo.teamRole.equals(getString(R.string.team_role_2))){
					new AlertDialog.Builder(WorkListActivity.this)     
					.setTitle(getText(R.string.work_list_commit_dialog_title))
					.setNegativeButton(R.string.work_list_cancel_btn, null)
					.setMessage(R.string.work_list_send_work_content)
					.setPositiveButton(R.string.work_list_ok_btn, new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialoginterface, int i){
							sendDoWork();
						}
					})
					.show();
				}else{
					Toast.makeText(WorkListActivity.this, R.string.team_role_access_deny_1, Toast.LENGTH_SHORT).show();
				}
					
				break;	
		}
		return super.onOptionsItemSelected(item);
	}
	//==========================================================
	//selectEditMissionCtrl
	DialogInterface.OnClickListener selectEditMissionCtrl = new DialogInterface.OnClickListener(){
		// Handles the mission edit choice: item 0 opens a name box for a new mission, item 1
		// starts the assign flow with the student list.
		public void onClick(DialogInterface dialog, int which) {
			switch (which){
	            case 0:
	            	dialog.dismiss();
	            	myEditText = new EditText(WorkListActivity.this);  
	            	new AlertDialog.Builder(WorkListActivity.this)   
	            	.setTitle(getText(R.string.work_list_add_mission_dialog_title))
	            	.setIcon(android.R.drawable.ic_dialog_info)
	            	.setView(myEditText)
	            	.setPositiveButton(getText(R.string.office_ok_btn), createNewMission)
	            	.setNegativeButton(getText(R.string.office_cancel_btn), null)
	            	.show();
	            	break;
	            case 1:
	            	// The mode must be set before the request, since the student and mission
	            	// dialogs check it when their replies arrive.
	            	selectMode = SELECT_ASSIGN_MISSION;
	            	requestStudentList();
	            	dialog.dismiss();
	            	break;
	            case 2:
	            	selectMode = SELECT_UNASSIGN_MISSION;
	            	requestStudentList();
	            	break;
	            default:
	            	break;
	        }
		}
	};
	//==========================================================
	//createNewMission
	DialogInterface.OnClickListener createNewMission = new DialogInterface.OnClickListener(){
		// Sends a non-empty name that passes checkSystemSpecilText; a name that fails it shows a
		// toast instead, and an empty name only dismisses.
		public void onClick(DialogInterface dialog, int which) {
			if(myEditText!=null){
				String missionName = myEditText.getText().toString();
				if(!missionName.equals("")){
					if(checkSystemSpecilText(missionName)){
						sendAddMissionMessage(missionName);
						dialog.dismiss();
					}else{
						Toast.makeText(WorkListActivity.this,getString(R.string.specil_word), Toast.LENGTH_SHORT).show();	
					}
				}else{
					dialog.dismiss();
				}
			}
		}
	};
	//==========================================================
	//sendAddMissionMessage
	private void sendAddMissionMessage(final String missionName){
		// Adds a mission with "$96" and the name as payload; "$97" gives the success toast and
		// "$98" the failure toast.
		showLoadingDialog(this);
		new Thread() {  
			  public void run() {  
				  Looper.prepare();
				  ConnectServer(WorkListActivity.this);
				  sendAndReceiveData("$96",missionName);  					  	
				  Message msg = new Message();
				  // The same looper rule applies here: the two known codes quit before the loop
				  // call, the alert branch does not.
				  if(receiveData!=null && receiveData.getCodeNum().equals("$97")){//Add mission success
					  
					  msg.what=ACTION_SUCCESS;
					  myMessageHandler.sendMessage(msg);
					  Looper.myLooper().quit();
				  }else if(receiveData!=null && receiveData.getCodeNum().equals("$98")){//fail
					  msg.what=ACTION_FAIL;
					  myMessageHandler.sendMessage(msg);
					  Looper.myLooper().quit();
				  }else{
					  ShowAlertDialog(WorkListActivity.this);
					  CleanSocketData();
					  isDalogLoading = false;
				  } 
				  Looper.loop(); 
			  }  
		}.start();  
	}
	//==========================================================
	//selectMutilItemControl
	DialogInterface.OnMultiChoiceClickListener selectMutilItemControl = new DialogInterface.OnMultiChoiceClickListener(){
		// Does nothing; the checks are read later from tempCheckArray by cateSelectStr.
		public void onClick(DialogInterface dialog, int which, boolean isChecked)
		{
			;
		}
	};
	//==========================================================
	//buildStudentDialog
	private void buildStudentDialog(){
		// Shows the fetched students as checkboxes backed by tempArray and tempCheckArray.
		if(selectMode==SELECT_ASSIGN_MISSION){
			new AlertDialog.Builder(WorkListActivity.this)     
			.setTitle(getText(R.string.work_list_assign_mission_title))
			.setPositiveButton(R.string.work_list_ok_btn, selectAssignStudentControl)
			.setNegativeButton(R.string.work_list_cancel_btn, null)
			.setMultiChoiceItems(tempArray, tempCheckArray, selectMutilItemControl)
			.show();
		}
	}
	//==========================================================
	//selectAssignStudentControl
	DialogInterface.OnClickListener selectAssignStudentControl = new DialogInterface.OnClickListener(){
		// Continues to the mission list only when at least one student was checked.
		public void onClick(DialogInterface dialog, int which)
		{
			if(cateSelectStr()!=false){
				requestAllMissionList();
			}
		}
	};
	//==========================================================
	//cateSelectStr
	private boolean cateSelectStr(){
		// Joins the checked names with ":" into selectResult and returns false when none is
		// checked. Checked "amy" and "bob" first give ":amy:bob", and dropping the leading colon
		// gives "amy:bob".
		boolean isSelect=true;
		selectResult = "";
		for(int i=0; i<tempArray.length; i++){
			if(tempCheckArray[i]){
				selectResult = selectResult + ":" + tempArray[i];
			}
		}
		// With nothing checked, the user is told and the loading flag is cleared.
		if(selectResult.equals("")){
			isSelect=false;
			isDalogLoading = false;
			selectNothing();
		}else{
			selectResult = selectResult.substring(1);
		}
		return isSelect;
	}
	//==========================================================
	//requestAllMissionList
	private void requestAllMissionList(){
		// Fetches the mission list with "$103" and the user's activity; this must run after
		// cateSelectStr, because the reply replaces tempArray and tempCheckArray.
		showLoadingDialog(this);
		new Thread() {  
			  public void run() {  
				  Looper.prepare();			 
				  ConnectServer(WorkListActivity.this);
				  sendAndReceiveData("$103",UserInfo.userActivity);  	
				  Message msg = new Message();
				  if(receiveData!=null && receiveData.getCodeNum().equals("$105")){//mission list success
					  String temp = receiveData.getContentData();
					  // An empty mission list clears the loading flag and the socket but posts no
					  // message, so no dialog follows.
					  if(temp!=null&&!temp.equals("")){
						  int valueCount = vauleCount(temp);
						  tempArray = new String[valueCount];
						  tempCheckArray = new boolean[valueCount];
						  setVaule2Array(temp);
						  msg.what=BUILD_MISSION_LIST_DIALOG;
						  myMessageHandler.sendMessage(msg);
					  }else{
						  isDalogLoading = false;
						  CleanSocketData();
					  }
					  Looper.myLooper().quit();
				  }else if(receiveData!=null && receiveData.getCodeNum().equals("$106")){//fail
					  msg.what=ACTION_FAIL;
					  myMessageHandler.sendMessage(msg);
					  Looper.myLooper().quit();
				  }else{
					  ShowAlertDialog(WorkListActivity.this);
					  CleanSocketData();
					  isDalogLoading = false;
				  }			
				  Looper.loop(); 
			  }  
		}.start();
	}
	//==========================================================
	//buildMissionDialog
	private void buildMissionDialog(){
		// Shows the missions as a single choice with the first preselected.
		if(selectMode==SELECT_ASSIGN_MISSION){
			selectWhich = 0;
			new AlertDialog.Builder(WorkListActivity.this)     
			.setTitle(getText(R.string.work_list_assign_mission_title))
			.setPositiveButton(R.string.work_list_ok_btn, SendAssignMissionControl)
			.setNegativeButton(R.string.work_list_cancel_btn, null)
			.setSingleChoiceItems(tempArray, 0, AssignMissionControl)
			.show();
		}
	}
	//==========================================================
	//AssignMissionControl
	DialogInterface.OnClickListener AssignMissionControl = new DialogInterface.OnClickListener(){
		// Records the tapped mission until the positive button sends it.
		public void onClick(DialogInterface dialog, int which) {
			selectWhich = which;
		}
	};
	//==========================================================
	//SendAssignMissionControl
	DialogInterface.OnClickListener SendAssignMissionControl = new DialogInterface.OnClickListener(){
		// Sends "$99" with the chosen mission then the students, e.g. "m1:amy:bob"; "$101" reloads
		// the list with a toast and "$102" only cleans up.
		public void onClick(DialogInterface dialog, int which) {
			new Thread() {  
				  public void run() {  
					  Looper.prepare();
					  ConnectServer(WorkListActivity.this);
					  sendAndReceiveData("$99",tempArray[selectWhich]+":"+selectResult); 
					  if(receiveData!=null && receiveData.getCodeNum().equals("$101")){//assign mission success
						  Message msg = new Message();
						  msg.what=ACTION_SUCCESS_AND_UPDATE;
						  myMessageHandler.sendMessage(msg);
						  Looper.myLooper().quit();
					  }else if(receiveData!=null && receiveData.getCodeNum().equals("$102")){
						  CleanSocketData();
						  isDalogLoading = false;
						  Looper.myLooper().quit();
					  }else{
						  ShowAlertDialog(WorkListActivity.this);
						  CleanSocketData();
						  isDalogLoading = false;
					  }
					  Looper.loop();
				  }  
		   }.start();
		   // The dialog is dismissed on the UI thread right after the worker starts, without
		   // waiting for its reply.
		   dialog.dismiss();
		}
	};
	//==========================================================
	//requestStudentList
	private void requestStudentList(){
		// Fetches the student list with "$106" and the user's activity; "$107" fills tempArray
		// with names and opens the student dialog.
		showLoadingDialog(this);
		new Thread() {  
			  public void run() {  
				  Looper.prepare();
				  ConnectServer(WorkListActivity.this);
				  sendAndReceiveData("$106",UserInfo.userActivity);  	
				  Message msg = new Message();
				  if(receiveData!=null && receiveData.getCodeNum().equals("$107")){//student list success
					  String temp = receiveData.getContentData();
					  // An empty student list clears the loading flag and the socket but posts no
					  // message, so no dialog follows.
					  if(temp!=null&&!temp.equals("")){
						  int valueCount = vauleCount(temp);
						  tempArray = new String[valueCount];
						  tempCheckArray = new boolean[valueCount];
						  setVaule2Array(temp);
						  msg.what=BUILD_STUDENT_LIST_DIALOG;
						  myMessageHandler.sendMessage(msg);
					  }else{
						  isDalogLoading = false;
						  CleanSocketData();
					  }
					  Looper.myLooper().quit();
				  }else if(receiveData!=null && receiveData.getCodeNum().equals("$108")){
					  msg.what=ACTION_FAIL;
					  myMessageHandler.sendMessage(msg);
					  Looper.myLooper().quit();
				  }else{
					  ShowAlertDialog(WorkListActivity.this);
					  CleanSocketData();
					  isDalogLoading = false;
				  }			
				  Looper.loop(); 
			  }  
		}.start();
	}
	//==========================================================
	//Handler
	Handler myMessageHandler = new Handler(){  
		// Created with the activity, so the Handler runs on the main thread's looper; every worker
		// thread reaches the views only through it.
		@Override  
		public void handleMessage(Message msg)   {   
			switch (msg.what)  {  	
				// Builds the pages, sets the indicator to the page count, starts it at page 0 and
				// links it to page scrolls.
				case BUILD_WORK_LIST:
					buildViewGroupAndWorkList();
					pageControl.setCount(viewGroup.getChildCount());
					pageControl.generatePageControl(0);
					viewGroup.setScrollToScreenCallback(pageControl);
			   		isDalogLoading = false;
			   		CleanSocketData();
			   		break;
				// The loading flag is not cleared before the reload, so updateWorkList's check
				// decides whether another loading dialog appears.
				case UPDATE_WROK_LIST:
					CleanSocketData();
					Toast.makeText(WorkListActivity.this,getText(R.string.work_list_update_state_success), Toast.LENGTH_SHORT).show();
					viewGroup.removeAllViews();
					updateWorkList();
				   	break;
				case ACTION_FAIL:	
					isDalogLoading = false;
					CleanSocketData();
					Toast.makeText(WorkListActivity.this,R.string.work_list_dialog_fail,Toast.LENGTH_SHORT).show();
					break;
				case ACTION_SUCCESS:	
					isDalogLoading = false;
					CleanSocketData();
					Toast.makeText(WorkListActivity.this,R.string.work_list_dialog_success,Toast.LENGTH_SHORT).show();
					break;
				case BUILD_MISSION_LIST_DIALOG:
			   		buildMissionDialog();
			   		isDalogLoading = false;
			   		CleanSocketData();
					break;
				case BUILD_STUDENT_LIST_DIALOG:
					buildStudentDialog();
			   		isDalogLoading = false;
			   		CleanSocketData();
					break;
				// Reloads after a successful delete or assign; as with UPDATE_WROK_LIST, the
				// loading flag is left for updateWorkList to check.
				case ACTION_SUCCESS_AND_UPDATE:
					CleanSocketData();
					viewGroup.removeAllViews();
					updateWorkList();
					Toast.makeText(WorkListActivity.this,R.string.work_list_dialog_success,Toast.LENGTH_SHORT).show();
					break;
				case ACTION_DONE:
					// Saves the role fetched by requestTeamRole, reads it back into UserInfo,
					// loads the list, and lets later resumes reload it.
					SharedPreferences.Editor mEditor = Android_GS.myPreferences.edit();
					mEditor.putString("myTeamRole", UserInfo.teamRole);
					mEditor.commit();
					CleanSocketData();
					UserInfo.teamRole = Android_GS.myPreferences.getString("myTeamRole",null);
					updateWorkList();
					isFirstTime = false;
					break;
				// No work list object came back; the long toast tells the user there is no list.
				case HASNT_WOKL_LIST:
					isDalogLoading = false;
					CleanSocketData();
					Toast.makeText(WorkListActivity.this,getText(R.string.work_list_hasnt_list), Toast.LENGTH_LONG).show();
			}   
			super.handleMessage(msg);   
		}
	};
	//==========================================================
	//vauleCount
	private int vauleCount(String temp){
		// Counts colon-separated values, e.g. "a:b:c" gives 3. The loop stops at a colon at index
		// 0, so ":a" counts as one value.
		int count=1;
		while(temp.indexOf(":")>0){
			temp = temp.substring(temp.indexOf(":")+1);
			count++;
		}
		return count;
	}
	//==========================================================
	//setVaule2Array
	private void setVaule2Array(String temp){
		// Fills tempArray with the same split as vauleCount; both use the same loop condition, so
		// the writes never exceed the array size. "a:b:c" stores a, b, then c as the last value.
		int count=0;
		while(temp.indexOf(":")>0){
			String tempResult = temp.substring(0,temp.indexOf(":"));
			tempArray[count] = tempResult;
			temp = temp.substring(temp.indexOf(":")+1);
			count++;
		}
		tempArray[count] = temp;
	}
	//==========================================================
	//selectNothing
	private void selectNothing(){
		// Tells the user no student was checked.
		Toast.makeText(this,getText(R.string.office_select_nothing),Toast.LENGTH_SHORT).show();
	}
	//==========================================================
	//ChangeWallpaper
	@Override
	public void ChangeWallpaper() {}
	//==========================================================
	//requestTeamRole
	private void requestTeamRole(){
		// Fetches the role with "$109" and the user's activity; "$110" sets it from the reply
		// content when that is not null and posts ACTION_DONE, and any other reply shows an alert.
		showLoadingDialog(this);
		new Thread() {  
			  public void run() {  
				  Looper.prepare();
				  ConnectServer(WorkListActivity.this);
				  sendAndReceiveData("$109",UserInfo.userActivity);  	
				  Message msg = new Message();
				  if(receiveData!=null && receiveData.getCodeNum().equals("$110")){
					  if(receiveData.getContentData()!=null){
						  UserInfo.teamRole = receiveData.getContentData();
					  }
					  msg.what=ACTION_DONE;
					  myMessageHandler.sendMessage(msg);
					  Looper.myLooper().quit();
				  }else{
					  ShowAlertDialog(WorkListActivity.this);
					  CleanSocketData();
					  isDalogLoading = false;
				  }			
				  Looper.loop(); 
			  }  
		}.start();
	}
	//==========================================================
	//sendDoWork
	private void sendDoWork(){
		// Sends "$112" with an empty payload; "$113" shows the success toast and any other reply
		// shows an alert.
		showLoadingDialog(this);
		new Thread() {  
			  public void run() {  
				  Looper.prepare();
				  ConnectServer(WorkListActivity.this);
				  sendAndReceiveData("$112","");  	
				  if(receiveData!=null && receiveData.getCodeNum().equals("$113")){
					  Message msg = new Message();
					  msg.what=ACTION_SUCCESS;
					  myMessageHandler.sendMessage(msg);
					  Looper.myLooper().quit();
				  }else{
					  ShowAlertDialog(WorkListActivity.this);
					  CleanSocketData();
					  isDalogLoading = false;
				  }			
				  Looper.loop(); 
			  }  
		}.start();
	}
	//==========================================================
	//onPause
	@Override
	public void onPause() {
		// Drops all pages; onResume rebuilds them from a fresh request.
		viewGroup.removeAllViews();
		super.onPause();
	}
	//==========================================================
}
