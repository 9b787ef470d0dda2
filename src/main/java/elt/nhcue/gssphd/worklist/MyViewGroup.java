/*
 * Lays out its children side by side, one page width each, and lets the user swipe between them,
 * always settling on a whole page. onInterceptTouchEvent takes over a gesture once it turns
 * clearly horizontal. onTouchEvent drags the content and, on release, picks a page from the fling
 * speed or the nearest position. snapToScreen starts a Scroller animation, which computeScroll
 * advances frame by frame. currentScreenIndex is the page shown or being settled on.
 */
package elt.nhcue.gssphd.worklist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * 可左右滑動換頁的ViewGroup，每個子View佔一整頁
 */
public class MyViewGroup extends ViewGroup {
	private static final int TOUCH_STATE_REST = 0;
	private static final int TOUCH_STATE_SCROLLING = 1;
	/**
	 * Fling speed in pixels per second, matching the 1000 ms unit passed to
	 * computeCurrentVelocity; a faster release turns the page however short the drag was.
	 */
	private static final int SNAP_VELOCITY = 600;

	private Scroller scroller;
	private VelocityTracker velocityTracker;
	private int touchState = TOUCH_STATE_REST;
	private int touchSlop;
	private float lastMotionX;
	private float lastMotionY;
	private int currentScreenIndex = 0;
	private ScrollToScreenCallback scrollToScreenCallback;

	public MyViewGroup(Context context) {
		super(context);
		init(context);
	}

	public MyViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		scroller = new Scroller(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int maxHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.measure(childWidthSpec, heightMeasureSpec);
			maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
		}
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// Without an exact height, the group takes its tallest child's height; for example,
		// children of 300 and 500 px under AT_MOST give 500.
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY)
			height = maxHeight;
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int pageWidth = r - l;
		int childLeft = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(childLeft, 0, childLeft + pageWidth, child.getMeasuredHeight());
			childLeft += pageWidth;
		}
		// Re-aligning only when no animation runs keeps the current page in place after a size
		// change without cutting a running snap short.
		if (scroller.isFinished())
			scrollTo(currentScreenIndex * pageWidth, 0);
	}

	// 清空後回到第一頁
	@Override
	public void removeAllViews() {
		super.removeAllViews();
		scroller.abortAnimation();
		currentScreenIndex = 0;
		scrollTo(0, 0);
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		if (action == MotionEvent.ACTION_MOVE && touchState != TOUCH_STATE_REST)
			return true;
		float x = ev.getX();
		float y = ev.getY();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			lastMotionX = x;
			lastMotionY = y;
			// A touch that lands while pages are still moving is claimed at once, so the user can
			// catch the animation.
			touchState = scroller.isFinished() ? TOUCH_STATE_REST : TOUCH_STATE_SCROLLING;
			break;
		case MotionEvent.ACTION_MOVE:
			// 水平移動超過touchSlop才攔截，垂直的留給ListView
			int xDiff = (int) Math.abs(x - lastMotionX);
			int yDiff = (int) Math.abs(y - lastMotionY);
			// With a slop of 16 px, for example, a move of 20 px across and 5 down counts as a
			// swipe, while 10 across and 30 down is left to the child.
			if (xDiff > touchSlop && xDiff > yDiff) {
				touchState = TOUCH_STATE_SCROLLING;
				lastMotionX = x;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			touchState = TOUCH_STATE_REST;
			break;
		}
		return touchState != TOUCH_STATE_REST;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (velocityTracker == null)
			velocityTracker = VelocityTracker.obtain();
		velocityTracker.addMovement(event);

		float x = event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (!scroller.isFinished())
				scroller.abortAnimation();
			lastMotionX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			// A finger moving left by 30 px gives deltaX 30, which scrolls the content right and
			// brings the next page in.
			int deltaX = (int) (lastMotionX - x);
			lastMotionX = x;
			scrollBy(deltaX, 0);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			velocityTracker.computeCurrentVelocity(1000);
			int velocityX = (int) velocityTracker.getXVelocity();
			// Positive velocity means the finger moved right, so the view goes back a page; the
			// index checks stop a fling past the first or last page.
			if (velocityX > SNAP_VELOCITY && currentScreenIndex > 0) {
				snapToScreen(currentScreenIndex - 1);
			} else if (velocityX < -SNAP_VELOCITY && currentScreenIndex < getChildCount() - 1) {
				snapToScreen(currentScreenIndex + 1);
			} else {
				snapToDestination();
			}
			velocityTracker.recycle();
			velocityTracker = null;
			touchState = TOUCH_STATE_REST;
			break;
		}
		return true;
	}

	// 停在離目前位置最近的一頁
	private void snapToDestination() {
		int screenWidth = getWidth();
		// Adding half a width rounds to the nearest page: at width 480, scrollX 700 gives 940 /
		// 480 = 1, and scrollX 730 gives 970 / 480 = 2.
		snapToScreen((getScrollX() + screenWidth / 2) / screenWidth);
	}

	public void snapToScreen(int whichScreen) {
		// Clamps the index to the existing pages; with no children the result is 0.
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		int delta = whichScreen * getWidth() - getScrollX();
		if (delta != 0) {
			// The duration is 2 ms per pixel, so a 240 px move takes 480 ms.
			scroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
		}
		currentScreenIndex = whichScreen;
		invalidate();
		// The callback fires when the snap starts, not when it ends, and it also fires when the
		// page has not changed.
		if (scrollToScreenCallback != null)
			scrollToScreenCallback.callback(currentScreenIndex);
	}

	public int getCurrentScreenIndex() {
		return currentScreenIndex;
	}

	public void setScrollToScreenCallback(ScrollToScreenCallback scrollToScreenCallback) {
		this.scrollToScreenCallback = scrollToScreenCallback;
	}

	public interface ScrollToScreenCallback {
		public void callback(int currentIndex);
	}
}
