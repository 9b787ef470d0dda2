/*
 * Feeds chat messages to a ListView, inflating each row from the layout id stored in its
 * ChatEntity and filling the name and text fields. Rows fall into two view types, so a recycled
 * row is only handed back for an entry of the same type. Each data change also scrolls the list to
 * its newest entry.
 */
package elt.nhcue.gssphd.message;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import elt.nhcue.gssphd.R;

import java.util.List;

public class ChatAdapter extends BaseAdapter {
	private List<ChatEntity> chatList;
	private ListView listView;
	private LayoutInflater inflater;

	public ChatAdapter(Context context, List<ChatEntity> chatList, ListView listView) {
		this.chatList = chatList;
		this.listView = listView;
		this.inflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return chatList.size();
	}

	public Object getItem(int position) {
		return chatList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	// 左邊(別人)與右邊(自己)兩種版面
	@Override
	public int getItemViewType(int position) {
		// Type 1 is message_right; every other layout id counts as type 0, which fits the two
		// types getViewTypeCount declares.
		if (chatList.get(position).getLayoutId() == R.layout.message_right)
			return 1;
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ChatEntity entity = chatList.get(position);
		// A recycled view was inflated for the same view type, so only its two texts need
		// refilling.
		if (convertView == null) {
			convertView = inflater.inflate(entity.getLayoutId(), parent, false);
		}
		TextView txvName = (TextView) convertView.findViewById(R.id.txvName);
		TextView txvInfo = (TextView) convertView.findViewById(R.id.txvInfo);
		txvName.setText(entity.getName());
		txvInfo.setText(entity.getText());
		return convertView;
	}

	// 有新訊息時捲到最後一則
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		// Selecting the last position keeps the newest message in view; with an empty list the
		// position passed is -1.
		listView.setSelection(getCount() - 1);
	}
}
