/*
 * Shows a dialog with two media choices, each an icon and a label, and opens the photo screen or
 * the voice-recording screen for the row tapped. onCreate inflates the layout and sets the title.
 * It then binds the rows that getPriorityList builds through a SimpleAdapter, whose key array maps
 * each row map's two entries onto the row's two view ids. Taps are routed by row position, so the
 * order of rows in getPriorityList decides which screen each label opens.
 */
package elt.nhcue.gssp.dataobject;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import elt.nhcue.gssphd.R;
import elt.nhcue.gssphd.camera.CameraPic;
import elt.nhcue.gssphd.recorder.RecorderRec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SelectMediaTypeDialog extends Dialog{
	private ListView dlg_priority_lvw = null;
	private Context context;
	private TextView myTitle;

	public SelectMediaTypeDialog(Context context, int theme) {
		super(context,theme);
		this.context = context;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.select_medai_type_title);
		myTitle = (TextView) findViewById(R.id.textView1);
		dlg_priority_lvw = (ListView) findViewById(R.id.dlg_priority_lvw);
		/*自定义Dialog的title*/
		myTitle.setText(context.getText(R.string.select_medai_type_title));
		/*以下设置下拉的listview*/
		SimpleAdapter adapter = new SimpleAdapter(context,getPriorityList(),R.layout.select_media_type_listview,
							new String[]{"list_priority_img", "list_priority_value"},
							new int[]{R.id.list_priority_img, R.id.list_priority_value});
		dlg_priority_lvw.setAdapter(adapter);
		dlg_priority_lvw.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
				Intent intent = new Intent();
				// Position 0 is the photo row because getPriorityList adds it first; any other
				// position, which here can only be 1, opens the recorder.
				if (which == 0) {
					// 拍照
					intent.setClass(context, CameraPic.class);
				} else {
					// 錄音
					intent.setClass(context, RecorderRec.class);
				}
				context.startActivity(intent);
				// dismiss runs after startActivity, so one tap both makes the choice and closes
				// the dialog.
				dismiss();
			}
		});
	}
	
	/**
	 * 生成ListView的数据源
	 */
	private List<HashMap<String, Object>> getPriorityList(){
		// The keys in each map must match the from array given to the SimpleAdapter in onCreate.
		// The image entry holds a drawable id, which the adapter sets on the row's ImageView.
		List<HashMap<String, Object>> priorityList = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> map1 = new HashMap<String, Object>();
		map1.put("list_priority_img", R.drawable.a3);
		map1.put("list_priority_value", context.getString(R.string.select_medai_type_photo));
		priorityList.add(map1);
		HashMap<String, Object> map2 = new HashMap<String, Object>();
		map2.put("list_priority_img", R.drawable.rec_rec);
		map2.put("list_priority_value", context.getString(R.string.select_medai_type_voice));
		priorityList.add(map2);
		return priorityList;
	}
}
