/*
 * Exercises the MessageRoom chat screen against the server from GsspTestBase. Messages seeded with
 * ask appear as bubbles, with others' messages on message_left and s1's own on message_right.
 * Sends go to everyone, the team or one chosen user, and loaded and sent messages are also written
 * to the local message_log table. Further tests cover a push broadcast refreshing the open room,
 * the menu clearing the log, reaching the room through login and the selection screens, a stopped
 * server, a burst of 500 messages while typing, and refused input. The room field holds the
 * activity built by the latest open call.
 */
package elt.nhcue.gssphd.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import elt.nhcue.gssphd.Android_GS;
import elt.nhcue.gssphd.C2DMReceiver;
import elt.nhcue.gssphd.GsspTestBase;
import elt.nhcue.gssphd.R;
import elt.nhcue.gssphd.selection.SelectAction;
import elt.nhcue.gssphd.selection.SelectActivity;

import java.time.Duration;
import java.util.Arrays;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 9: the chat room. */
public class MessageRoomTest extends GsspTestBase {
	private MessageRoom room;

	/** Opens the room; waits for the first load's bubbles and for its loading dialog to close, as a user would. */
	private ActivityController<MessageRoom> open(int count, String name, String text, int layout) {
		// visible() is called only after the first load has settled. The controller is returned so
		// callers can drive pause and resume later.
		ActivityController<MessageRoom> controller = Robolectric.buildActivity(MessageRoom.class).create().start().resume();
		room = controller.get();
		bubbles(count, name, text, layout);
		waitForLoadingToClose();
		return controller.visible();
	}

	/**
	 * Counts the alert dialogs shown so far. ProgressDialog extends AlertDialog, so loading
	 * dialogs are excluded; otherwise every load would count as a new alert.
	 */
	private static long alerts() {
		return shownDialogs().filter(d -> d instanceof AlertDialog && !(d instanceof ProgressDialog)).count();
	}

	/** The step ends its loading and shows the fault alert. */
	private static void fails(Runnable step) {
		// The count is taken before the step, so an alert left on screen by an earlier failure
		// cannot satisfy the wait.
		long before = alerts();
		step.run();
		waitFor(() -> alerts() > before && !loading());
	}

	private ListView chat() {
		return room.findViewById(R.id.chatlist);
	}

	/** Waits for the bubble count as the list was told it; checks the last one's author, text and side. */
	private void bubbles(int count, String name, String text, int layout) {
		waitFor(() -> chat().getCount() == count);
		// count - 1 is the newest bubble, so count must be at least 1. Every call here passes 1 or
		// more.
		ChatEntity last = (ChatEntity) chat().getAdapter().getItem(count - 1);
		// The three fields are joined into one string so that a mismatch reports author, text and
		// layout together.
		assertEquals(name + ":" + text + ":" + layout, last.getName() + ":" + last.getText() + ":" + last.getLayoutId());
	}

	private void send(String text, int count) {
		((EditText) room.findViewById(R.id.chat_message_text)).setText(text);
		room.findViewById(R.id.chat_send_btn).performClick();
		// Own messages carry s1, the user signed in by every test, and sit on the right.
		bubbles(count, "s1", text, R.layout.message_right);
	}

	private void chooseType(int position) {
		room.findViewById(R.id.chat_choose_btn).performClick();
		// The type picker is the latest dialog. Position 1 picks the team and position 2 picks one
		// user, as the test below shows.
		ListView types = ShadowDialog.getLatestDialog().findViewById(R.id.dlg_priority_lvw);
		types.performItemClick(null, position, position);
	}

	private String log() {
		StringBuilder rows = new StringBuilder();
		// Reads the room's SQLite log directly, ordered by mid, as "mid uid content owner|" rows.
		// An empty table gives an empty string.
		MessageDBHelper db = new MessageDBHelper(app);
		Cursor c = db.getReadableDatabase()
				.rawQuery("SELECT mid, uid, content, owner FROM message_log ORDER BY mid", null);
		while (c.moveToNext())
			rows.append(c.getInt(0)).append(' ').append(c.getString(1)).append(' ').append(c.getString(2))
					.append(' ').append(c.getString(3)).append('|');
		db.close();
		return rows.toString();
	}

	private String readable(String user) throws Exception {
		// Asks the server as this user with the "$52" request and returns the reply content. As
		// the assertions show, that content is "id:author:text|" for each message the user can
		// read.
		return ask(user, user + "pw", "$52", "0").getContentData();
	}

	@Test
	public void messagesLoadAndGoToAllTheTeamOrOneUser() throws Exception {
		// Seeds message 1 from s2 and message 2 from t1 with s3 as a fourth field. s1's room then
		// shows two bubbles, ending with hello, and the t1 message is not among them.
		ask("s2", "s2pw", "$55", "s2:hello:1");
		ask("t1", "t1pw", "$55", "t1:secret:3:s3");
		signIn("s1", "s1pw", "student", "act1");
		// A snapshot of the live threads, handed to waitForThreadsToEnd with MessageRoom.class at
		// the end of the test.
		Set<Thread> before = threads();
		open(2, "s2", "hello", R.layout.message_left);
		// Only the loaded message is logged, not the welcome bubble; its owner column is the
		// signed-in s1.
		assertEquals("1 s2 hello s1|", log());

		send("to all", 3);
		chooseType(1);
		assertEquals(text(R.string.chat_room_chose_team), ((TextView) room.findViewById(R.id.chat_send_type)).getText());
		send("to team", 4);
		chooseType(2);
		// The user list comes from the server, so the test waits until the showing alert has a
		// list before clicking.
		waitFor(() -> alert() != null && alert().isShowing() && alert().getListView() != null);
		AlertDialog users = alert();
		// The item is clicked at the position of its label, so the order of the user list does not
		// matter.
		shadowOf(users).clickOnItem(Arrays.asList(shadowOf(users).getItems()).indexOf("s3"));
		assertEquals(text(R.string.chat_room_chose_one) + "s3",
				((TextView) room.findViewById(R.id.chat_send_type)).getText().toString());
		send("to s3", 5);
		assertEquals("", ((EditText) room.findViewById(R.id.chat_message_text)).getText().toString());
		assertEquals("1 s2 hello s1|3 s1 to all s1|4 s1 to team s1|5 s1 to s3 s1|", log());

		// s2 sees the team message but not the one sent to s3. s3 misses the team message but sees
		// t1's message and the one sent to it. t1 sees its own message and the messages sent to
		// all.
		assertEquals("1:s2:hello|3:s1:to all|4:s1:to team|5:s1:to s3|", readable("s1"));
		assertEquals("1:s2:hello|3:s1:to all|4:s1:to team|", readable("s2"));
		assertEquals("1:s2:hello|2:t1:secret|3:s1:to all|5:s1:to s3|", readable("s3"));
		assertEquals("1:s2:hello|2:t1:secret|3:s1:to all|", readable("t1"));
		waitForThreadsToEnd(before, MessageRoom.class);
	}

	@Test
	public void pushRefreshesTheRoomTheLogReopensAndTheMenuClearsIt() throws Exception {
		ask("s2", "s2pw", "$55", "s2:first:1");
		signIn("s1", "s1pw", "student", "act1");
		// pause().resume() reloads the room, and the count stays 2, so a reload adds no duplicate
		// bubbles.
		open(2, "s2", "first", R.layout.message_left).pause().resume();
		waitForLoadingToClose();
		assertEquals(2, chat().getCount());
		ask("s2", "s2pw", "$55", "s2:second:2");
		Set<Thread> before = threads();
		// The broadcast that a push would send makes the open room fetch the new message without a
		// reopen.
		app.sendBroadcast(new Intent(C2DMReceiver.BROADCAST_ACTION));
		bubbles(3, "s2", "second", R.layout.message_left);
		assertEquals("1 s2 first s1|2 s2 second s1|", log());
		waitForThreadsToEnd(before, MessageRoom.class);

		// After finish, the reopened room shows the same three bubbles again.
		room.finish();
		open(3, "s2", "second", R.layout.message_left);
		// Menu item 0 asks for confirmation. After the positive answer and a run of the main
		// looper, message_log is empty and the room is finishing.
		shadowOf(room).clickMenuItem(0);
		alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", log());
		assertTrue(room.isFinishing());
	}

	@Test
	public void aTypedLoginSendsAsThatUserAndTheRoomReopens() throws Exception {
		// Follows the user's whole path: login, the activity spinner filled, ActivityButton2, then
		// the first grid item, which must start MessageRoom.
		Android_GS main = Robolectric.buildActivity(Android_GS.class).setup().get();
		login(main, "s1", "s1pw");
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		SelectActivity select = Robolectric.buildActivity(SelectActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		waitFor(() -> ((Spinner) select.findViewById(R.id.Activityspinner)).getAdapter() != null);
		select.findViewById(R.id.ActivityButton2).performClick();
		SelectAction grid = Robolectric.buildActivity(SelectAction.class, shadowOf(select).getNextStartedActivity()).setup().get();
		((GridView) grid.findViewById(R.id.GridView01)).performItemClick(null, 0, 0);
		assertEquals(MessageRoom.class.getName(), shadowOf(grid).getNextStartedActivity().getComponent().getClassName());

		// The room is then built directly rather than from the grid's intent. With nothing on the
		// server, it shows only the welcome bubble.
		open(1, text(R.string.app_name), text(R.string.welcome_message_room), R.layout.message_left);
		send("hi", 2);
		assertEquals("1:s1:hi|", readable("s1"));
		room.finish();
		// After the reopen, the sent message comes back on the right because it is s1's own.
		open(2, "s1", "hi", R.layout.message_right);
	}

	@Test
	public void aLostServerShowsTheAlertAndEndsTheLoading() throws Exception {
		ask("s2", "s2pw", "$55", "s2:hello:1");
		signIn("s1", "s1pw", "student", "act1");
		ActivityController<MessageRoom> controller = open(2, "s2", "hello", R.layout.message_left);
		// After the stop, each step must raise a new alert and close its loading dialog. The steps
		// are a reload, a send, and the one-user picker, which needs the user list.
		server.stop();
		fails(() -> controller.pause().resume());
		((EditText) room.findViewById(R.id.chat_message_text)).setText("hi");
		fails(() -> room.findViewById(R.id.chat_send_btn).performClick());
		fails(() -> chooseType(2));
		// Nothing changed: no bubble was added, and the typed text is kept for another try.
		assertEquals(2, chat().getCount());
		assertEquals("hi", ((EditText) room.findViewById(R.id.chat_message_text)).getText().toString());
	}

	@Test
	public void manyMessagesArriveWhileTheUserTypes() throws Exception {
		signIn("s1", "s1pw", "student", "act1");
		open(1, text(R.string.app_name), text(R.string.welcome_message_room), R.layout.message_left);
		// All 500 messages wait on the server before the single broadcast, so one refresh must
		// bring every one of them in.
		for (int i = 0; i < 500; i++)
			ask("s2", "s2pw", "$55", "s2:m" + i + ":1");
		EditText typed = room.findViewById(R.id.chat_message_text);
		app.sendBroadcast(new Intent(C2DMReceiver.BROADCAST_ACTION));
		long end = System.currentTimeMillis() + 15000; // lines come and go: the screen is laid out again meanwhile
		// Alternating between one-line and three-line text changes the field's height while
		// bubbles arrive. Each round gives the main looper 20 ms, up to 15 s of wall time in all.
		for (int i = 0; chat().getCount() < 501 && System.currentTimeMillis() < end; i++) {
			typed.setText(i % 2 == 0 ? "a" : "a\nb\nc");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		// 501 is the welcome bubble plus 500 messages, and the last must be m499.
		bubbles(501, "s2", "m499", R.layout.message_left);
	}

	@Test
	public void emptyTextAndSystemSignsAreRefused() throws Exception {
		signIn("s1", "s1pw", "student", "act1");
		open(1, text(R.string.app_name), text(R.string.welcome_message_room), R.layout.message_left);
		// Empty text gets alert_no_content, and text containing ':' or '|' gets specil_word. These
		// are the separators seen in the server replies above.
		String[] texts = { "", "a:b", "a|b" };
		int[] toasts = { R.string.alert_no_content, R.string.specil_word, R.string.specil_word };
		for (int i = 0; i < 3; i++) {
			((EditText) room.findViewById(R.id.chat_message_text)).setText(texts[i]);
			room.findViewById(R.id.chat_send_btn).performClick();
			int toast = toasts[i];
			waitFor(() -> text(toast).equals(toast()));
			// Clearing the toast makes the next round wait for its own toast rather than match
			// this one.
			ShadowToast.reset();
		}
		// None of the refused texts reached the server, and the room stays open.
		assertEquals("", readable("s1"));
		assertFalse(room.isFinishing());
	}
}
