/*
 * Shows a six-cell grid of icon-and-label shortcuts and opens a different screen for each cell
 * through the inherited changeActivity call. onCreate pairs the icon and label arrays by index
 * into maps, and a SimpleAdapter binds them to the action_list cell layout. The item listener
 * branches on the clicked position. Two cells check UserInfo first: the work list needs the
 * student role, and the virtual office needs the admin name or the teacher role. onResume and
 * onPause start and stop the inherited sensor handling.
 */
package elt.nhcue.gssphd.selection;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import elt.nhcue.gssphd.ActivityParent;
import elt.nhcue.gssphd.R;
import elt.nhcue.gssphd.UserInfo;
import elt.nhcue.gssphd.material.MaterialActivityGroup;
import elt.nhcue.gssphd.message.MessageRoom;
import elt.nhcue.gssphd.office.VirtulOffice;
import elt.nhcue.gssphd.scribbles.PostScribble;
import elt.nhcue.gssphd.scribbles.list.ScribbleList;
import elt.nhcue.gssphd.worklist.WorkListActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class SelectAction extends ActivityParent{
	private static final String TAG = "SelectAction";
	private LinearLayout background;

	/**
	 * Icons are matched to labels by index, so reordering one array without the other mislabels
	 * the grid cells and breaks the position checks in the click listener.
	 */
	private Integer[] imageArray={
			R.drawable.a1,
			R.drawable.a6,
			R.drawable.a5,
			R.drawable.a4,
			R.drawable.a3,
			R.drawable.a2,
			R.drawable.a6
	};

	private String[] textArray={
			"學生大廳",
			"小組工作表",
			"便利貼",
			"討論版",
			"演講聽",
			"虛擬辦公室"
	};


	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("Test", "(SelectAction)onCreate!");
		super.onCreate(savedInstanceState);
		checkScreenKeepOn();
		setContentView(R.layout.select_action);

		background = (LinearLayout)findViewById(R.id.my_background);

		GridView gridview=(GridView) findViewById(R.id.GridView01);
		ArrayList<HashMap<String, Object>> lstImageItem = new ArrayList<HashMap<String, Object>>();

		// Only indices 0 to 5 are read, giving exactly six cells; the keys put here must match the
		// from-array passed to the adapter below.
		for(int count=0;count<6;count++){
			HashMap<String,Object> map=new HashMap<String,Object>();
			map.put("icon_image",imageArray[count]);
			map.put("icon_text",textArray[count]);
			lstImageItem.add(map);
		}


		SimpleAdapter saImageItems = new SimpleAdapter(this,
				lstImageItem,//數據來源
				R.layout.action_list,//action_list的XML實現

				//動態數組與ImageItem對應的子項
				new String[] {"icon_image","icon_text"},

				//action_list裡面的圖示與文字 ID
				new int[] {R.id.icon_image,R.id.icon_text});

		gridview.setAdapter(saImageItems);
		gridview.setOnItemClickListener(new ItemClickListener());         


	}

	public void onPause(){
		Log.d(TAG, "(SelectAction)onPause!");
		sensorEnd();
		super.onPause();		
	}

	public void onResume(){
		Log.d(TAG, "(SelectAction)onResume!");
		super.onResume();
		sensorInit();
		checkValue2UserInfo();
	}

	/**
	 * Picks the light or dark theme and a plain white or black background from the shared
	 * UserInfo.isLightState flag.
	 */
	public void ChangeWallpaper(){
		if(UserInfo.isLightState){
			setTheme(android.R.style.Theme_Light);
			background.setBackgroundColor(Color.WHITE);
		}else{
			setTheme(android.R.style.Theme_Black);
			background.setBackgroundColor(Color.BLACK);
		}
	}

	class ItemClickListener implements AdapterView.OnItemClickListener {

		/**
		 * Position order follows textArray: 0 message room, 1 work list, 2 post scribble (the
		 * final else), 3 scribble list, 4 material group, 5 virtual office.
		 */
		public void onItemClick(AdapterView<?> a, View v, int position, long id) {
			Intent intent = new Intent();
			if(position==4){
				intent.setClass(SelectAction.this, MaterialActivityGroup.class);
				changeActivity(intent);
			}else if(position==0){
				intent.setClass(SelectAction.this, MessageRoom.class);
				Log.d(TAG, "(SelectAction)change activity to ActionPostScribble");
				changeActivity(intent);
			} else if(position==3){
				intent.setClass(SelectAction.this, ScribbleList.class);
				Log.d(TAG, "(SelectAction)change activity to ActionPostScribble");
				changeActivity(intent);
			} else if(position==1){
				// When no role is cached yet, setValue2UserInfo is called before the role
				// comparison below.
				if(UserInfo.userRole == null){
					setValue2UserInfo();
				}
				if(UserInfo.userRole.equals("student")){
					intent.setClass(SelectAction.this, WorkListActivity.class);
					changeActivity(intent);
				}else{
					Toast.makeText(SelectAction.this, getText(R.string.access_deny_zone), Toast.LENGTH_SHORT).show();
				}
			} else if(position==5){
				// The user named admin gets in whatever the role, as does any teacher; everyone
				// else gets a short denial toast and stays on this grid.
				if(UserInfo.userName.equals("admin") || UserInfo.userRole.equals("teacher")){
					intent.setClass(SelectAction.this, VirtulOffice.class);
					Log.d(TAG, "(SelectAction)change activity to ActionPostScribble");
					changeActivity(intent);
				}else{
					Toast.makeText(SelectAction.this, R.string.access_deny, Toast.LENGTH_SHORT).show();
				}
			}else{
				intent.setClass(SelectAction.this, PostScribble.class);
				Log.d(TAG, "(SelectAction)change activity to ActionPostScribble");
				changeActivity(intent);
			}
		}
	}
}
