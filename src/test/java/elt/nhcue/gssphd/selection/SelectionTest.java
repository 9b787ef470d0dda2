/*
 * Tests the screen that picks the learning activity and the action grid that follows it. The
 * activity screen fills its spinner from the server in the background, so tests wait on the
 * adapter, on toasts or on a count of fault alerts rather than on fixed times. The grid test maps
 * each position to the screen it starts and checks that students and teachers are each refused one
 * position.
 */
package elt.nhcue.gssphd.selection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import elt.nhcue.gssphd.GsspTestBase;
import elt.nhcue.gssphd.R;
import elt.nhcue.gssphd.UserInfo;
import elt.nhcue.gssphd.material.MaterialActivityGroup;
import elt.nhcue.gssphd.message.MessageRoom;
import elt.nhcue.gssphd.office.VirtulOffice;
import elt.nhcue.gssphd.scribbles.PostScribble;
import elt.nhcue.gssphd.scribbles.list.ScribbleList;
import elt.nhcue.gssphd.worklist.WorkListActivity;

import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Jobs 7 (choose the learning activity) and 8 (the action grid). */
public class SelectionTest extends GsspTestBase {

	@Test
	public void spinnerListsTheActivitiesAndSubmitOpensTheGrid() {
		signIn("s1", "s1pw", "student", "");
		// A snapshot of live threads, so the end check can wait for the ones this screen starts.
		Set<Thread> before = threads();
		SelectActivity select = Robolectric.buildActivity(SelectActivity.class).setup().get();
		Spinner spinner = select.findViewById(R.id.Activityspinner);
		waitFor(() -> spinner.getAdapter() != null);
		waitForThreadsToEnd(before, SelectActivity.class);
		SpinnerAdapter first = spinner.getAdapter();
		// The server lists exactly two activities for s1.
		assertEquals(2, first.getCount());
		assertEquals("act1", first.getItem(0));
		assertEquals("act2", first.getItem(1));

		View update = select.findViewById(R.id.ActivityButton1);
		update.performClick();
		// The button stays disabled while a refresh is in flight and is enabled again when the
		// reply arrives.
		assertFalse(update.isClickable()); // until the list is back
		// A new adapter object plus the success toast show that the refresh finished.
		waitFor(() -> spinner.getAdapter() != first && text(R.string.update_activity_list_sucess).equals(toast()));
		assertTrue(update.isClickable());
		assertEquals("act2", spinner.getAdapter().getItem(1));
		spinner.setSelection(1);
		// The selection reaches UserInfo.userActivity asynchronously, hence the wait.
		waitFor(() -> "act2".equals(UserInfo.userActivity));

		select.findViewById(R.id.ActivityButton2).performClick();
		// Submitting stores the choice under myActivity before it starts the grid.
		assertEquals("act2", prefs().getString("myActivity", null));
		Intent started = shadowOf(select).getNextStartedActivity();
		assertEquals(SelectAction.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void aRefusedListRequestShowsTheAlert() {
		// A wrong password, so the server refuses the list request.
		signIn("s1", "wrong", "student", "");
		Robolectric.buildActivity(SelectActivity.class).setup();
		String refused = text(R.string.alert_content_GSSPE001);
		// ProgressDialog extends AlertDialog, so it is excluded to match only the fault alert.
		waitFor(() -> shownDialogs().anyMatch(d -> d instanceof AlertDialog
				&& !(d instanceof ProgressDialog) && refused.equals("" + shadowOf((AlertDialog) d).getMessage())
				&& d.isShowing())); // shown to the end on the app's thread before the test lets go
	}

	@Test
	public void aLostServerShowsTheAlertAndEndsTheLoading() {
		signIn("s1", "s1pw", "student", "");
		server.stop();
		SelectActivity select = Robolectric.buildActivity(SelectActivity.class).setup().get();
		// Exactly one fault alert from the first load, and the loading dialog gone.
		waitFor(() -> faults() == 1 && !loading());
		select.findViewById(R.id.ActivityButton1).performClick();
		// A manual refresh against the stopped server adds a second fault alert.
		waitFor(() -> faults() == 2);
	}

	private long faults() {
		String fault = text(R.string.alert_content_GSSPE001);
		// Counts every matching alert created so far, whether still showing or dismissed.
		return shownDialogs().filter(d -> d instanceof AlertDialog
				&& !(d instanceof ProgressDialog) && fault.equals("" + shadowOf((AlertDialog) d).getMessage())).count();
	}

	@Test
	public void gridOpensEachEntryAndKeepsTheRoleZones() {
		signIn("s1", "s1pw", "student", "act1");
		SelectAction grid = Robolectric.buildActivity(SelectAction.class).setup().get();
		Class<?>[] opens = {MessageRoom.class, WorkListActivity.class, PostScribble.class, ScribbleList.class,
				MaterialActivityGroup.class};
		// As a student, positions 0-4 start these screens in order.
		for (int i = 0; i < opens.length; i++)
			assertEquals(opens[i].getName(), click(grid, i));
		// Position 5 starts nothing for a student.
		assertNull(click(grid, 5));
		assertEquals(text(R.string.access_deny), toast());

		signIn("t1", "t1pw", "teacher", "act1");
		grid = Robolectric.buildActivity(SelectAction.class).setup().get();
		// A teacher is refused position 1 but can open position 5.
		assertNull(click(grid, 1));
		assertEquals(text(R.string.access_deny_zone), toast());
		assertEquals(VirtulOffice.class.getName(), click(grid, 5));
	}

	private static String click(SelectAction grid, int position) {
		((GridView) grid.findViewById(R.id.GridView01)).performItemClick(null, position, position);
		Intent started = shadowOf(grid).getNextStartedActivity();
		// Null when the click started nothing.
		return started == null ? null : started.getComponent().getClassName();
	}
}
