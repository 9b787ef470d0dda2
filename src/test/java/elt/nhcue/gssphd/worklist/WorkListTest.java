/*
 * Exercises the team work list as a leader and as a member, through menus, list dialogs, taps,
 * long presses and swipes on the paging view. open() signs in, builds the screen and waits until
 * the team role is known and the loading dialog is gone; the fields controller, screen and pages
 * hold that screen for the helpers. Requests run in the background, so each step waits for a
 * toast, a new dialog or a page count, and toastIs() clears toasts so the same text can be awaited
 * again. The tests expect one page per assigned user and a last page with all rows, with a dot per
 * page that follows the page shown.
 */
package elt.nhcue.gssphd.worklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import elt.nhcue.gssp.dataobject.DataObject;
import elt.nhcue.gssphd.GsspTestBase;
import elt.nhcue.gssphd.R;
import elt.nhcue.gssphd.UserInfo;
import elt.nhcue.gssphd.scribbles.list.UserScribbleList;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.time.Duration;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 16: the team work list, as leader s1 and member s2 of teamA in act1. */
public class WorkListTest extends GsspTestBase {
	/**
	 * Set by open(); the helpers read these fields, so each test must call open() first.
	 */
	private ActivityController<WorkListActivity> controller;
	private WorkListActivity screen;
	private MyViewGroup pages;

	private void open(String user) {
		signIn(user, user + "pw", "student", "act1");
		controller = Robolectric.buildActivity(WorkListActivity.class).setup();
		screen = controller.get();
		pages = screen.findViewById(R.id.myViewGroup);
		// Expects a dialog to have been shown, since getLatestDialog() is used without a null
		// check.
		waitFor(() -> !UserInfo.teamRole.isEmpty() && !ShadowDialog.getLatestDialog().isShowing());
	}

	private void toastIs(int id) {
		waitFor(() -> text(id).equals(toast()));
		// Cleared so a later toastIs() with the same text waits for a new toast.
		ShadowToast.reset();
	}

	/** The next list or question dialog after {@code old}, past any loading dialog. */
	private static AlertDialog next(AlertDialog old) {
		// List and question dialogs can follow a ProgressDialog, which is also an AlertDialog, so
		// that one is skipped.
		waitFor(() -> alert() != old && !(alert() instanceof ProgressDialog));
		return alert();
	}

	private static void ok(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work the click posted before the test reads any results.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ListView list(int page) {
		return pages.getChildAt(page).findViewById(R.id.ListView01);
	}

	/** A cell as TableAdapter draws it: its text, or for the check cell its drawable id. */
	private Object cell(int page, int row, int col) {
		ListView list = list(page);
		// Builds a fresh row view with no recycled view. Column 3 is an ImageView holding the
		// check drawable; the other columns are TextViews.
		View cell = ((ViewGroup) list.getAdapter().getView(row, null, list)).getChildAt(col);
		return cell instanceof TextView ? ((TextView) cell).getText().toString()
				: shadowOf(((ImageView) cell).getDrawable()).getCreatedFromResId();
	}

	private void dots(int count, int focused) {
		ViewGroup control = screen.findViewById(R.id.pageControl);
		assertEquals(count, control.getChildCount());
		// Exactly one dot uses the focused drawable, at the index of the page shown.
		for (int i = 0; i < count; i++)
			assertEquals(i == focused ? R.drawable.page_indicator_focused : R.drawable.page_indicator,
					shadowOf(((ImageView) control.getChildAt(i)).getDrawable()).getCreatedFromResId());
	}

	/** Menu 1, then one item of the leader's edit dialog; the dialog that follows. */
	private AlertDialog edit(int item) {
		shadowOf(screen).clickMenuItem(1);
		AlertDialog choice = alert();
		// Item 0 adds a mission, and item 1 assigns members.
		shadowOf(choice).clickOnItem(item);
		return next(choice);
	}

	/** A finger held on a row past the long-press time, then lifted, as on a device. */
	private static void longPress(ListView list, int row) {
		// getChildAt counts laid-out rows, so the adapter position is shifted by the first visible
		// one.
		View child = list.getChildAt(row - list.getFirstVisiblePosition());
		float x = child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Holding for one second passes the platform's long-press timeout, so the press is long
		// before the finger lifts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void addMission(String name) {
		AlertDialog input = edit(0);
		((EditText) shadowOf(input).getView()).setText(name);
		ok(input);
	}

	@Test
	public void leaderAddsAndAssignsMissionsPagesThroughThemAndDeletesARow() throws Exception {
		Set<Thread> before = threads();
		open("s1");
		assertEquals(text(R.string.team_role_1), UserInfo.teamRole);
		assertEquals(0, pages.getChildCount());

		// A ':' in the name is refused, and adding the same name a second time fails.
		addMission("m:1");
		toastIs(R.string.specil_word);
		addMission("m1");
		toastIs(R.string.work_list_dialog_success);
		addMission("m1");
		toastIs(R.string.work_list_dialog_fail);
		// Only m1 was stored.
		assertEquals("m1", ask("s1", "s1pw", "$103", "act1").getContentData());

		// Assign: members ($106, nothing ticked is refused), then the mission ($103), then $99.
		AlertDialog members = edit(1);
		assertEquals("s2", shadowOf(members).getItems()[1]);
		ok(members);
		toastIs(R.string.office_select_nothing);
		members = edit(1);
		// Ticks both members before confirming.
		members.getListView().performItemClick(null, 0, 0);
		members.getListView().performItemClick(null, 1, 1);
		ok(members);
		AlertDialog missions = next(members);
		assertEquals("m1", shadowOf(missions).getItems()[0]);
		ok(missions);
		toastIs(R.string.work_list_dialog_success);

		// One page per user and the all-rows page last, one dot per page following the page shown.
		waitFor(() -> pages.getChildCount() == 3);
		// On a user's page, row 1 holds the user in column 1, the mission in column 2 and the
		// check drawable in column 3, which stays off until the work is done.
		assertEquals("s1", cell(0, 1, 1));
		assertEquals("s2", cell(1, 1, 1));
		assertEquals("m1", cell(1, 1, 2));
		assertEquals(R.drawable.btn_check_off, cell(1, 1, 3));
		assertEquals(3, list(2).getAdapter().getCount());
		dots(3, 0);
		long t = SystemClock.uptimeMillis();
		// Down at x 250, five moves of 40 pixels 10 ms apart, then up at x 50: a fast 200-pixel
		// left swipe that turns one page.
		pages.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 250, 100, 0));
		for (int i = 1; i <= 5; i++) // a quick swipe to the left
			pages.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 250 - i * 40, 100, 0));
		pages.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 50, 100, 0));
		assertEquals(1, pages.getCurrentScreenIndex());
		dots(3, 1);

		// On the page shown, a long press asks (and only that), then opens that user's notes; a tap
		// asks, then deletes that row ($100) and reloads.
		longPress(list(1), 1);
		// The long press only asks; nothing starts before OK.
		assertTrue(shadowOf(alert()).getMessage().toString().startsWith(text(R.string.work_list_user_scribble_1)));
		ok(alert());
		Intent started = shadowOf(screen).getNextStartedActivity();
		assertEquals(UserScribbleList.class.getName(), started.getComponent().getClassName());
		// OK stores the chosen user for the member list and starts it.
		assertEquals("s2", UserInfo.selectUserId);
		list(1).performItemClick(null, 1, 1);
		// A tap on the same row asks to delete it, naming user and mission.
		assertTrue(shadowOf(alert()).getMessage().toString().contains("s2:m1"));
		ok(alert());
		toastIs(R.string.work_list_dialog_success);
		// With s2's row gone, only s1's page and the all-rows page remain.
		waitFor(() -> pages.getChildCount() == 2);
		assertEquals("s1", cell(0, 1, 1));
		assertEquals(2, list(1).getAdapter().getCount());
		dots(2, 0);

		// Coming back rebuilds the pages; do-work is for members only.
		controller.pause().resume();
		waitFor(() -> pages.getChildCount() == 2);
		// Menu 3 is for members, so the leader is refused.
		shadowOf(screen).clickMenuItem(3);
		toastIs(R.string.team_role_access_deny_1);
		waitForThreadsToEnd(before, WorkListActivity.class);
	}

	@Test
	public void aServerGoneAwayGivesTheAlertAndClosesTheLoadingDialog() throws Exception {
		open("s1");
		server.stop();
		// The add request fails on the connection, and the loading dialog must still close.
		addMission("m1"); // $96
		waitForLoadingToClose();
		assertEquals(text(R.string.alert_content_GSSPE001), shadowOf(alert()).getMessage().toString());
	}

	@Test
	public void memberMarksARowDoneAndNotDoneAsksForWorkRefreshesAndGoesBack() throws Exception {
		// Before the screen opens, s1 creates m1 and assigns it to s2; the $99 content takes
		// mission:user.
		ask("s1", "s1pw", "$96", "m1");
		ask("s1", "s1pw", "$99", "m1:s2");
		// s1 registers reg1 so a later request can be pushed to the leader.
		DataObject register = new DataObject("s1", "s1pw", "$50");
		register.setRegistrationId("reg1");
		try (Socket socket = new Socket("127.0.0.1", 9520)) {
			new ObjectOutputStream(socket.getOutputStream()).writeObject(register);
			new ObjectInputStream(socket.getInputStream()).readObject();
		}
		Set<Thread> before = threads();
		open("s2");
		assertEquals(text(R.string.team_role_2), UserInfo.teamRole);
		waitFor(() -> pages.getChildCount() == 2);
		assertEquals(R.drawable.btn_check_off, cell(0, 1, 3));

		list(0).performItemClick(null, 1, 1);
		// OK on a row that is not done marks it done.
		ok(alert()); // $93
		toastIs(R.string.work_list_update_state_success);
		waitFor(() -> pages.getChildCount() == 2 && cell(0, 1, 3).equals(R.drawable.btn_check_on));
		list(0).performItemClick(null, 1, 1);
		// A done row asks a different question, and OK marks it not done again.
		assertTrue(shadowOf(alert()).getMessage().toString().startsWith(text(R.string.work_list_commit_dialog_message5)));
		ok(alert()); // $111
		toastIs(R.string.work_list_update_state_success);
		waitFor(() -> pages.getChildCount() == 2 && cell(0, 1, 3).equals(R.drawable.btn_check_off));

		// Menu 3 asks the leader for work, and the server records one push to s1's registration.
		shadowOf(screen).clickMenuItem(3);
		ok(alert()); // $112
		toastIs(R.string.work_list_dialog_success);
		assertEquals("push s1 reg1: r", server.pushes().get(0));
		// Menu 1 is for leaders only.
		shadowOf(screen).clickMenuItem(1);
		toastIs(R.string.team_role_access_deny);

		// After m1 is also assigned to s1, menu 0 refreshes and shows a page for each of the two
		// users plus the all-rows page.
		ask("s1", "s1pw", "$99", "m1:s1");
		shadowOf(screen).clickMenuItem(0);
		waitFor(() -> pages.getChildCount() == 3);
		// Menu 2 closes the screen.
		shadowOf(screen).clickMenuItem(2);
		assertTrue(screen.isFinishing());
		waitForThreadsToEnd(before, WorkListActivity.class);
	}
}
