/*
 * Holds one chat message: the sender name, the text, the row layout that ChatAdapter inflates and
 * uses to pick the view type, and an int mid returned by getMid.
 */
package elt.nhcue.gssphd.message;

/**
 * 聊天室的一則訊息
 */
public class ChatEntity {
	private String name;
	private String text;
	private int layoutId;	// R.layout.message_left 或 R.layout.message_right
	private int mid;

	public ChatEntity(String name, String text, int layoutId, int mid) {
		this.name = name;
		this.text = text;
		this.layoutId = layoutId;
		this.mid = mid;
	}

	public String getName() {
		return name;
	}

	public String getText() {
		return text;
	}

	public int getLayoutId() {
		return layoutId;
	}

	public int getMid() {
		return mid;
	}
}
