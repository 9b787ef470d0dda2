package elt.nhcue.gssphd.scribbles.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import elt.nhcue.gssp.dataobject.DataObject;
import elt.nhcue.gssphd.GsspTestBase;
import elt.nhcue.gssphd.R;
import elt.nhcue.gssphd.UserInfo;
import elt.nhcue.gssphd.scribbles.ScribbleView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 13 (note board), 14 (reading a note) and 15 (a member's notes). */
public class ScribbleListTest extends GsspTestBase {

	/** Posts a note to act1/b1 as PostScribble does ($20 text, $21 photo, $22 voice); returns its id. */
	private static String post(String user, String code, String text, byte[] file) throws Exception {
		// The request and its reply share one connection; the reply's content is the new note's
		// id, which the tests pass on as scribble_id.
		try (Socket socket = new Socket("127.0.0.1", 9520)) {
			ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
			ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
			// The password is the user id plus "pw", matching the accounts signIn uses in these
			// tests; the content puts act1 and b1 before the text.
			DataObject request = new DataObject(user, user + "pw", code);
			request.setContentData("act1:b1:" + text);
			// Null for text notes; photo and voice notes carry their bytes here.
			request.setFileData(file);
			out.writeObject(request);
			out.flush();
			return ((DataObject) in.readObject()).getContentData();
		}
	}

	private static byte[] jpeg() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// An 8x6 bitmap, so a decoded copy can be recognized by its width of 8.
		Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/** The notes the stand-in holds, newest first, split into id, text, mediaType, mediaName. */
	private static String[] notes() throws Exception {
		// Every note splits into four parts, so index 4k+3 is the media name of the k-th newest
		// note: notes[3] for the newest, notes[7] for the next.
		return ask("s1", "s1pw", "$30", "").getContentData().split("[|:]");
	}

	/** The user scrolls to the last row and lets go. */
	private static void scrollToEnd(ListView list) {
		AbsListView.OnScrollListener listener = shadowOf(list).getOnScrollListener();
		// Reports the last three rows as visible, so first visible plus visible count equals the
		// total; with 10 rows that is onScroll(list, 7, 3, 10).
		listener.onScroll(list, list.getCount() - 3, 3, list.getCount());
		// The idle state follows the scroll, as when a finger lifts on a device; the tests expect
		// a page request only after both calls.
		listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	private static BitmapDrawable image(ListView list, int row) {
		// getChildAt counts laid-out child views, not adapter positions, so this reads only rows
		// currently on screen.
		return (BitmapDrawable) ((ImageView) list.getChildAt(row).findViewById(R.id.scrrible_list_image)).getDrawable();
	}

	private static String text(ListView list, int row) {
		// Reads the adapter item, so it also works for rows that are not laid out.
		return ((ImageAndText) list.getItemAtPosition(row)).getText();
	}

	private static Intent tap(Activity screen, ListView list, int row) {
		// Returns the Intent the tap started, or null if it started none.
		shadowOf(list).performItemClick(row);
		return shadowOf(screen).getNextStartedActivity();
	}

	@Test
	public void boardListsNotesWithImagesLoadsOlderAndOpensThem() throws Exception {
		// 18 text notes, then a voice note and a photo note make 20, so the photo is newest with
		// id 20, and text note 18 has id 18.
		for (int i = 1; i <= 18; i++)
			post("s2", "$20", "note " + i, null);
		post("s2", "$22", "voice", "amr".getBytes());
		post("s2", "$21", "photo", jpeg());
		String[] notes = notes();
		signIn("s1", "s1pw", "student", "act1");
		ScribbleList screen = Robolectric.buildActivity(ScribbleList.class).setup().get();
		ListView list = screen.findViewById(R.id.scribble_list_view_list);

		// First page, rows 0-9: photo, voice, then note 18 down to note 11. Images load
		// separately, so the wait also covers the first three rows' drawables.
		waitFor(() -> list.getCount() == 10 && list.getChildCount() > 2 && image(list, 0) != null
				&& image(list, 1) != null && image(list, 2) != null);
		assertEquals("photo", text(list, 0));
		assertEquals("note 11", text(list, 9));
		// A width of 8 shows that row 0 holds the decoded jpeg() bitmap.
		assertEquals(8, image(list, 0).getBitmap().getWidth());

		scrollToEnd(list);
		// The second page brings the other ten, ending at note 1.
		waitFor(() -> list.getCount() == 20);
		assertEquals("note 1", text(list, 19));
		scrollToEnd(list); // nothing older: $34
		// The $34 request still opened a loading dialog, and it must close.
		Dialog loading = ShadowDialog.getLatestDialog();
		waitFor(() -> !loading.isShowing());
		scrollToEnd(list);
		// After the $34 answer, a further scroll opens no new dialog and asks for nothing.
		assertSame(loading, ShadowDialog.getLatestDialog());
		assertEquals(20, list.getCount());

		Intent photo = tap(screen, list, 0);
		assertEquals(ScribbleView.class.getName(), photo.getComponent().getClassName());
		assertEquals("20", photo.getStringExtra("scribble_id"));
		// A photo's my_url is the media name the server stored, notes[3] for the newest note.
		assertEquals(notes[3], photo.getStringExtra("my_url"));
		assertEquals(17, notes[3].length());
		assertEquals("amr", tap(screen, list, 1).getStringExtra("my_url"));
		Intent text = tap(screen, list, 2);
		assertEquals("18", text.getStringExtra("scribble_id"));
		// A plain text note passes an empty my_url.
		assertEquals("", text.getStringExtra("my_url"));
	}

	@Test
	public void emptyBoardSaysSoAndAShortOneAsksForNoMore() throws Exception {
		signIn("s1", "s1pw", "student", "act1");
		Robolectric.buildActivity(ScribbleList.class).setup();
		// With no notes, the board shows the no-data toast.
		waitFor(() -> text(R.string.no_data_for_scribble_list).equals(toast()));

		for (int i = 1; i <= 3; i++)
			post("s2", "$20", "note " + i, null);
		ScribbleList screen = Robolectric.buildActivity(ScribbleList.class).setup().get();
		ListView list = screen.findViewById(R.id.scribble_list_view_list);
		waitFor(() -> list.getCount() == 3);
		Dialog loading = ShadowDialog.getLatestDialog();
		scrollToEnd(list);
		// Three notes fill less than a page of ten, so scrolling to the end starts no load and
		// opens no new dialog.
		assertSame(loading, ShadowDialog.getLatestDialog());
	}

	private ScribbleView start(String id, String url) {
		Intent intent = new Intent(app, ScribbleView.class).putExtra("scribble_id", id).putExtra("my_url", url);
		return Robolectric.buildActivity(ScribbleView.class, intent).setup().get();
	}

	private ScribbleView open(String id, String url, String text) {
		ScribbleView view = start(id, url);
		// The note text arrives from the server in the background, hence the wait; every note
		// opened here was posted by s1.
		waitFor(() -> text.equals(shown(view, R.id.scribble_view_editText)));
		assertEquals("Author : s1", shown(view, R.id.scribble_view_textView));
		return view;
	}

	private static String shown(Activity view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The note's text as the stand-in holds it. */
	private static String noteText(String id) {
		try {
			// The reply content splits on ':' with the note text as its second part.
			return ask("s2", "s2pw", "$39", id).getContentData().split(":")[1];
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Adds a comment through the menu. */
	private static void comment(ScribbleView view, String comment) {
		// Menu item 0 opens the comment dialog. The note screen finishes after OK, and comment()
		// waits for that whether the comment is accepted or refused.
		shadowOf(view).clickMenuItem(0);
		AlertDialog dialog = alert();
		((EditText) dialog.findViewById(R.id.add_comment_text)).setText(comment);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(view::isFinishing);
	}

	@Test
	public void noteShowsTextPhotoAndVoiceAndTakesAComment() throws Exception {
		// Posted as s1, so open() finds "Author : s1"; the screens are then viewed as s2.
		String textId = post("s1", "$20", "hello", null);
		String photoId = post("s1", "$21", "look", jpeg());
		String voiceId = post("s1", "$22", "listen", "amr".getBytes());
		String[] notes = notes();
		signIn("s2", "s2pw", "student", "act1");
		Set<Thread> before = threads();

		// Deleted first, so a decodable file here afterwards proves this photo screen wrote it.
		File saved = new File("/sdcard/AndroidGS/temp.jpg");
		saved.delete();
		// Notes come newest first (voice, photo, text), so notes[7] is the photo's media name.
		ScribbleView photo = open(photoId, notes[7], "look");
		ImageView shownPhoto = photo.findViewById(R.id.scribble_view_imageView);
		waitFor(() -> shownPhoto.getDrawable() != null);
		assertEquals(8, BitmapFactory.decodeFile(saved.getPath()).getWidth());

		ScribbleView voice = open(voiceId, "amr", "listen");
		voice.findViewById(R.id.scribble_view_imageButton).performClick();
		Intent play = shadowOf(voice).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		// The player gets the server file URL built from the voice note's stored name, notes[3].
		assertEquals("http://127.0.0.1/gssp_file/" + notes[3], play.getDataString());

		ScribbleView text = open(textId, "", "hello");
		comment(text, "nice");
		// The comment is appended after a blank line as commenter(comment).
		waitFor(() -> noteText(textId).equals("hello\n\ns2(nice)"));
		waitForThreadsToEnd(before, ScribbleView.class);
	}

	@Test
	public void commentWithAMarkerIsRefused() throws Exception {
		String id = post("s1", "$20", "hello", null);
		signIn("s2", "s2pw", "student", "act1");
		// The ':' makes the comment fail with the specil_word toast, and the note text stays as it
		// was.
		comment(open(id, "", "hello"), "a:b");
		assertEquals(text(R.string.specil_word), toast());
		assertEquals("hello", noteText(id));
	}

	@Test
	public void memberListShowsOnlyThatUsersNotes() throws Exception {
		// Interleaves 11 notes from each user, so the member list has to leave out s1's.
		for (int i = 1; i <= 11; i++) {
			post("s2", "$20", "s2 note " + i, null);
			post("s1", "$20", "s1 note " + i, null);
		}
		signIn("s1", "s1pw", "student", "act1");
		// The member list reads the chosen user from this static field.
		UserInfo.selectUserId = "s2";
		UserScribbleList screen = Robolectric.buildActivity(UserScribbleList.class).setup().get();
		ListView list = screen.findViewById(R.id.scribble_list_view_list);

		waitFor(() -> list.getCount() == 10);
		assertEquals("s2 note 11", text(list, 0));
		// Newest first: s2 note 11 to s2 note 2 fill page one, and s2 note 1 comes with the next
		// page.
		assertEquals("s2 note 2", text(list, 9));
		scrollToEnd(list);
		waitFor(() -> list.getCount() == 11);
		assertEquals("s2 note 1", text(list, 10));
	}

	@Test
	public void memberListWithoutAChosenUserCloses() {
		signIn("s1", "s1pw", "student", "act1");
		UserScribbleList screen = Robolectric.buildActivity(UserScribbleList.class).setup().get();
		// With no selectUserId set, the screen toasts and finishes at once.
		assertTrue(ShadowToast.showedToast(text(R.string.select_user_again)));
		assertTrue(screen.isFinishing());
	}

	/** The loading dialog has closed and the latest alert is a new server-fault alert. */
	private void closesWithAlert(AlertDialog earlier) {
		waitForLoadingToClose();
		// Requires a new alert object, so an alert left over from an earlier step cannot pass the
		// check.
		assertNotSame(earlier, alert());
		assertEquals(text(R.string.alert_content_GSSPE001), shadowOf(alert()).getMessage());
	}

	private ListView list(Class<? extends Activity> screen) {
		ListView list = Robolectric.buildActivity(screen).setup().get().findViewById(R.id.scribble_list_view_list);
		// Waits for the first page and its dialog to close, so any later failure comes from
		// scrolling alone.
		waitFor(() -> list.getCount() == 10);
		waitForLoadingToClose();
		return list;
	}

	private void scrollFails(ListView list) {
		AlertDialog earlier = alert();
		scrollToEnd(list);
		closesWithAlert(earlier);
	}

	@Test
	public void listsCloseTheirLoadingDialogWhenAScrollOrLoadFails() throws Exception {
		// Exactly ten notes, so each list's first page holds all of them.
		for (int i = 1; i <= 10; i++)
			post("s2", "$20", "note " + i, null);
		signIn("s1", "s1pw", "student", "act1");
		UserInfo.selectUserId = "s2";
		ListView board = list(ScribbleList.class), member = list(UserScribbleList.class);
		// A second member list that is never scrolled, because member stops asking after its $34
		// answer below.
		ListView member2 = list(UserScribbleList.class);
		// The requests carry UserInfo.userPW, so every request made from here on is refused.
		UserInfo.userPW = "changed"; // the server answers $02
		scrollFails(board);
		scrollFails(member);
		UserInfo.userPW = "s1pw";
		scrollToEnd(member); // nothing older: $34
		waitForLoadingToClose();

		// With the server down, both scrolls and first loads fail on the connection.
		server.stop();
		scrollFails(board);
		scrollFails(member2);
		// A fresh screen of each kind fails on its first load and must still close its dialog and
		// show the alert.
		for (Class<? extends Activity> screen : java.util.List.of(ScribbleList.class, UserScribbleList.class)) {
			AlertDialog earlier = alert();
			Robolectric.buildActivity(screen).setup();
			closesWithAlert(earlier);
		}
	}

	@Test
	public void noteLoadingEndsWhenItsPhotoOrTheServerFails() throws Exception {
		// A photo note whose bytes do not decode as an image.
		String id = post("s1", "$21", "look", "not a photo".getBytes());
		String[] notes = notes();
		signIn("s2", "s2pw", "student", "act1");
		ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device: no bitmap from bytes that are no image
		// The bad bytes give no bitmap, yet loading must still end.
		open(id, notes[3], "look");
		waitForLoadingToClose();
		open(id, "1300000000000.jpg", "look"); // no such photo
		waitForLoadingToClose();
		server.stop();
		AlertDialog earlier = alert();
		// start() rather than open(), because with the server down the note text never arrives.
		start(id, notes[3]);
		closesWithAlert(earlier);
	}
}
