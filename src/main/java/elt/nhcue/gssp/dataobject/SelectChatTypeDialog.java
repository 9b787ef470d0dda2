/*
 * Shows a dialog whose title and three-row list let the user pick a chat message type, and hands
 * the choice to a listener as code 1, 2 or 3. getPriorityList builds one map per row, and onCreate
 * binds the maps' two keys to the row layout's image and text views. The listener used is the one
 * passed to the three-argument constructor.
 */
package elt.nhcue.gssp.dataobject;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import elt.nhcue.gssphd.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SelectChatTypeDialog extends Dialog{
	private ListView dlg_priority_lvw = null;
	private Context context;
	private TextView myTitle;
	private ChatTypeDialogListener listener;
	public SelectChatTypeDialog(Context context) {
		super(context);
		this.context = context;
	}
	
	/**
	 * The theme is passed on to Dialog, and listener is stored for the click handler built in
	 * onCreate.
	 */
	public SelectChatTypeDialog(final Context context, int theme, ChatTypeDialogListener listener) {
		super(context,theme);
		this.context = context;
		this.listener = listener;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.select_medai_type_title);
		myTitle = (TextView) findViewById(R.id.textView1);
		dlg_priority_lvw = (ListView) findViewById(R.id.dlg_priority_lvw);
		/*自定义Dialog的title*/
		myTitle.setText(context.getText(R.string.chat_room_chose_dialog_title));
		/*以下设置下拉的listview*/
		SimpleAdapter adapter = new SimpleAdapter(context,getPriorityList(),R.layout.select_media_type_listview,
							new String[]{"list_priority_img", "list_priority_value"},
							new int[]{R.id.list_priority_img, R.id.list_priority_value});
		// The adapter's key array must use the same strings that getPriorityList puts into each
		// map, or the rows show no image or text.
		dlg_priority_lvw.setAdapter(adapter);
		dlg_priority_lvw.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
				// The list position maps to a code one higher: row 0 gives 1, row 1 gives 2, and
				// any other row, which can only be row 2, gives 3. Each branch closes the dialog
				// after telling the listener.
				if (which == 0) {
					listener.updateMessageRoomUI(1);
					dismiss();
				} else if (which == 1) {
					listener.updateMessageRoomUI(2);
					dismiss();
				} else {
					listener.updateMessageRoomUI(3);
					dismiss();
				}
			}
		});
	}
	
	/**
	 * 生成ListView的数据源
	 */
	private List<HashMap<String, Object>> getPriorityList(){
		// The order of the three maps fixes which row each position stands for, so reordering them
		// changes the codes the click handler sends.
		List<HashMap<String, Object>> priorityList = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> map1 = new HashMap<String, Object>();
		map1.put("list_priority_img", R.drawable.send_type_all);
		map1.put("list_priority_value", context.getString(R.string.chat_room_chose_dialog_1));
		priorityList.add(map1);
		HashMap<String, Object> map2 = new HashMap<String, Object>();
		map2.put("list_priority_img", R.drawable.send_type_team);
		map2.put("list_priority_value", context.getString(R.string.chat_room_chose_dialog_2));
		priorityList.add(map2);
		HashMap<String, Object> map3 = new HashMap<String, Object>();
		map3.put("list_priority_img", R.drawable.send_type_one);
		map3.put("list_priority_value", context.getString(R.string.chat_room_chose_dialog_3));
		priorityList.add(map3);
		return priorityList;
	}
	
	public interface ChatTypeDialogListener {
		public void updateMessageRoomUI(int code);
	}
}
