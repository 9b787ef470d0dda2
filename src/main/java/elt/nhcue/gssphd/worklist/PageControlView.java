/*
 * Draws a row of page dots, count of them, with the dot at the current index shown in the focused
 * image. As MyViewGroup's callback, it rebuilds every dot on each page change. setCount must
 * therefore be called before the first rebuild, and an index outside 0 to count - 1 leaves no dot
 * focused.
 */
package elt.nhcue.gssphd.worklist;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import elt.nhcue.gssphd.R;

/**
 * 頁面指示點
 */
public class PageControlView extends LinearLayout implements MyViewGroup.ScrollToScreenCallback {
	private Context context;
	private int count;

	public PageControlView(Context context) {
		super(context);
		this.context = context;
	}

	public PageControlView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void generatePageControl(int currentIndex) {
		this.removeAllViews();
		for (int i = 0; i < count; i++) {
			ImageView imageView = new ImageView(context);
			if (currentIndex == i) {
				imageView.setImageResource(R.drawable.page_indicator_focused);
			} else {
				imageView.setImageResource(R.drawable.page_indicator);
			}
			this.addView(imageView);
		}
	}

	public void callback(int currentIndex) {
		generatePageControl(currentIndex);
	}
}
