/*
 * Tests PostScribble, the note screen, together with its camera and recorder screens. A text note
 * goes to the chosen board. A photo or voice clip attached through the media dialog is stored
 * under /sdcard/AndroidGS/ and uploaded with the note, and bad input or a failed send is reported.
 * UserInfo carries the chosen board and the attached media's type and name between screens. Two
 * Robolectric shadows, enabled per test through @Config, replace the camera's picture call and the
 * recorder's prepare.
 */
package elt.nhcue.gssphd.scribbles;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import elt.nhcue.gssphd.GsspTestBase;
import elt.nhcue.gssphd.R;
import elt.nhcue.gssphd.UserInfo;
import elt.nhcue.gssphd.camera.CameraPic;
import elt.nhcue.gssphd.recorder.RecorderRec;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSurfaceView;

/** Jobs 10 (text note), 11 (photo note) and 12 (voice note). */
public class PostScribbleTest extends GsspTestBase {
	/**
	 * The JPEG bytes that JpegCamera hands to the picture callback; the photo test sets them
	 * before the camera opens.
	 */
	static byte[] jpeg;

	/** The camera: hands the picture callback a real JPEG (Robolectric's hands it no bytes). */
	@Implements(Camera.class)
	public static class JpegCamera extends ShadowCamera {
		@Implementation
		protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback raw, Camera.PictureCallback pic) {
			// Only the final JPEG callback is called; the shutter and raw callbacks get nothing.
			pic.onPictureTaken(jpeg, null);
		}
	}

	/** The microphone: busy at the first prepare when told (Robolectric's never is); keeps the newest recorder. */
	@Implements(MediaRecorder.class)
	public static class BusyMic extends ShadowMediaRecorder {
		/**
		 * A one-shot flag: it is cleared at the first prepare, so a retry succeeds.
		 */
		static boolean busy;
		/**
		 * The last recorder prepared, kept so the test can check that it was released.
		 */
		static BusyMic last;

		@Implementation
		protected void prepare() {
			last = this;
			if (busy) {
				busy = false;
				// raise lets prepare throw the checked IOException even though its signature
				// declares none. The cast to T is erased, so the IOException itself is thrown.
				BusyMic.<RuntimeException>raise(new IOException("busy"));
			}
			super.prepare();
		}

		@SuppressWarnings("unchecked")
		static <T extends Throwable> void raise(Throwable t) throws T {
			throw (T) t;
		}
	}

	private ActivityController<PostScribble> screen;
	private PostScribble post;

	/**
	 * Signs in s1 first. The note screen loads its boards during setup, behind a loading dialog.
	 */
	private void open() {
		signIn("s1", "s1pw", "student", "act1");
		screen = Robolectric.buildActivity(PostScribble.class).setup();
		post = screen.get();
	}

	private void send(String content) {
		((EditText) post.findViewById(R.id.etContent)).setText(content);
		post.findViewById(R.id.btnSendUp).performClick();
	}

	private void click(android.app.Activity a, int button) {
		a.findViewById(button).performClick();
	}

	/** Attach, choose an entry of the media dialog; the note screen goes to the back. */
	private Intent attach(int item) {
		// Waits for the boards' loading dialog first, so the latest dialog read below is the media
		// chooser.
		loaded();
		click(post, R.id.btnImage);
		ListView types = ShadowDialog.getLatestDialog().findViewById(R.id.dlg_priority_lvw);
		shadowOf(types).performItemClick(item);
		// Pausing and stopping send the note screen to the back; restart() in sendAgain brings it
		// back.
		screen.pause().stop();
		return shadowOf(post).getNextStartedActivity();
	}

	/** Back on the note screen, sends it and returns the newest note the stand-in holds. */
	private String[] sendAgain(String content) throws Exception {
		screen.restart().resume();
		loaded();
		send(content);
		waitFor(() -> text(R.string.send_scribble_scuess).equals(toast()));
		assertTrue(post.isFinishing());
		// The reply is split on both '|' and ':'. The tests read index 1 as the text, 2 as the
		// media type and 3 as the stored file's name.
		return ask("s1", "s1pw", "$30", "").getContentData().split("[|:]");
	}

	/** Waits, as a user must, until the loading dialog (the boards) has closed. */
	private static void loaded() {
		// This takes the latest dialog at call time. Called right after the screen opens, that is
		// the loading dialog.
		Dialog loading = ShadowDialog.getLatestDialog();
		waitFor(() -> !loading.isShowing());
	}

	/** ... and until the first board is chosen. */
	private static void boards() {
		loaded();
		// b1 is the first of the two boards the server offers.
		waitFor(() -> UserInfo.userBoard.equals("b1"));
	}

	private static void answer(int button) {
		alert().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static byte[] served(String name) throws Exception {
		// Fetches an uploaded file back from the server's gssp_file path.
		try (InputStream in = new URL("http://127.0.0.1/gssp_file/" + name).openStream()) {
			return in.readAllBytes();
		}
	}

	/** The send failed: an alert says why, the loading dialog has closed, nothing says it was posted. */
	private void failed(int why) {
		String alert = text(why);
		// Searches every dialog shown, so the alert is found whichever dialog was shown last. A
		// null message becomes "null" and never matches.
		waitFor(() -> shownDialogs().anyMatch(d -> d instanceof AlertDialog && d.isShowing()
				&& !(d instanceof ProgressDialog) && alert.equals("" + shadowOf((AlertDialog) d).getMessage())));
		waitForLoadingToClose();
		// The last toast shown must not be the success toast.
		assertNotEquals(text(R.string.send_scribble_scuess), toast());
		assertFalse(post.isFinishing());
	}

	@Test
	public void textNoteIsPostedToTheChosenBoard() throws Exception {
		open();
		Spinner boards = post.findViewById(R.id.boardSpinner);
		// The boards arrive from the server, so the test waits for both entries.
		waitFor(() -> boards.getCount() == 2);
		assertEquals("b1", boards.getItemAtPosition(0));
		assertEquals("b2", boards.getItemAtPosition(1));
		boards.setSelection(1);
		waitFor(() -> UserInfo.userBoard.equals("b2"));

		send("hello all");
		waitFor(() -> text(R.string.send_scribble_scuess).equals(toast()));
		assertTrue(post.isFinishing());
		// The note as read back: message 1, its text, media type 0 and an empty file field.
		assertEquals("1|hello all|0|:", ask("s1", "s1pw", "$30", "").getContentData());
	}

	@Test
	public void aNoteThatCannotBeSentSaysSo() throws Exception {
		ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device: no file, no picture
		UserInfo.mediaType = 1; // the photo taken is gone
		UserInfo.mediaName = "gone";
		open();
		// boards() waits for b1, so the send gets past the board check and fails only on the
		// missing file.
		boards();
		send("photo");
		failed(R.string.alert_content_GSSPE006);
		UserInfo.mediaType = 2; // and so is the voice
		open();
		boards();
		send("voice");
		failed(R.string.alert_content_GSSPE005);
		// Neither failed note reached the server.
		assertEquals("", ask("s1", "s1pw", "$30", "").getContentData());

		UserInfo.mediaType = 0; // a text note, and the server goes away
		open();
		boards();
		server.stop();
		send("text");
		failed(R.string.alert_content_GSSPE001);
	}

	@Test
	public void noBoardEmptyTextAndMarkersAreRefusedAndCleanAsksFirst() throws Exception {
		synchronized (server) { // the stand-in holds back the boards: none is chosen yet
			open();
			send("hello");
			assertEquals(text(R.string.request_select_board), toast());
		}
		// Leaving the synchronized block lets the boards through, and then b1 is chosen.
		waitFor(() -> UserInfo.userBoard.equals("b1"));
		// Each refusal is checked straight after the click with no wait, and none of them reaches
		// the server.
		send("");
		assertEquals(text(R.string.alert_no_content), toast());
		send("a:b");
		assertEquals(text(R.string.specil_word), toast());
		send("a|b");
		assertEquals(text(R.string.specil_word), toast());
		assertEquals("", ask("s1", "s1pw", "$30", "").getContentData());

		// Clean asks first: the text stays until the positive answer clears it.
		click(post, R.id.btnCleanUp);
		EditText content = post.findViewById(R.id.etContent);
		assertEquals("a|b", content.getText().toString());
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals("", content.getText().toString());
	}

	@Test
	@Config(shadows = JpegCamera.class)
	public void photoIsTakenShownAndPostedWithItsBytes() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The test makes an 8x6 JPEG, so the preview's width and the uploaded picture's height can
		// be checked against known sizes.
		Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		jpeg = out.toByteArray();
		open();
		Intent intent = attach(0);
		assertEquals(CameraPic.class.getName(), intent.getComponent().getClassName());

		CameraPic camera = Robolectric.buildActivity(CameraPic.class, intent).setup().get();
		// The preview is the frame's first child. Its fake holder's callbacks are fired by hand so
		// the camera sees a created surface before the shutter is pressed.
		SurfaceView preview = (SurfaceView) ((FrameLayout) camera.findViewById(R.id.preview)).getChildAt(0);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
		click(camera, R.id.btnClick);
		assertTrue(camera.isFinishing());
		// Media type 1 marks a photo, stored as s1_ plus UserInfo.mediaName plus .jpg.
		assertEquals(1, UserInfo.mediaType);
		File picture = new File("/sdcard/AndroidGS/s1_" + UserInfo.mediaName + ".jpg");
		assertArrayEquals(jpeg, Files.readAllBytes(picture.toPath()));

		String[] note = sendAgain("my photo");
		ImageButton attached = post.findViewById(R.id.btnImage);
		// The attach button now shows the photo, 8 pixels wide as it was made.
		assertEquals(8, ((BitmapDrawable) attached.getDrawable()).getBitmap().getWidth());
		assertEquals("my photo", note[1]);
		assertEquals("1", note[2]);
		byte[] sent = served(note[3]);
		// The uploaded file decodes to the original 6-pixel height.
		assertEquals(6, BitmapFactory.decodeByteArray(sent, 0, sent.length).getHeight());
	}

	@Test
	public void voiceIsRecordedPlayedDeletedAndPostedWithItsBytes() throws Exception {
		open();
		Intent intent = attach(1);
		assertEquals(RecorderRec.class.getName(), intent.getComponent().getClassName());

		RecorderRec recorder = Robolectric.buildActivity(RecorderRec.class, intent).setup().get();
		// record writes known text into the recording file, so its bytes can be compared after the
		// upload.
		File voice = record(recorder, "first take");
		click(recorder, R.id.btnStart);
		Intent play = shadowOf(recorder).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals(Uri.fromFile(voice), play.getData());
		assertEquals("audio/*", play.getType());

		click(recorder, R.id.btnDelete);
		// Declining the delete keeps the voice at type 2; confirming it resets the type to 0.
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(2, UserInfo.mediaType);
		click(recorder, R.id.btnDelete);
		answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, UserInfo.mediaType);

		voice = record(recorder, "second take");
		// A further btnRec after the take finishes the recorder screen, as the next assertion
		// checks.
		click(recorder, R.id.btnRec);
		assertTrue(recorder.isFinishing());
		String[] note = sendAgain("my voice");
		assertEquals("my voice", note[1]);
		assertEquals("2", note[2]);
		// The server holds exactly the bytes written into the second take's file.
		assertArrayEquals(Files.readAllBytes(voice.toPath()), served(note[3]));
	}

	@Test
	@Config(shadows = BusyMic.class)
	public void aFailedStartCanBeRetriedAndLeavingStopsTheRecording() {
		signIn("s1", "s1pw", "student", "act1");
		ActivityController<RecorderRec> rec = Robolectric.buildActivity(RecorderRec.class).setup();
		// The first prepare fails and gives the GSSPE002 alert. The flag is then cleared, so the
		// second press records.
		BusyMic.busy = true;
		click(rec.get(), R.id.btnRec);
		assertEquals(text(R.string.alert_content_GSSPE002), "" + shadowOf(alert()).getMessage());
		alert().cancel();
		click(rec.get(), R.id.btnRec); // again: now it records
		TextView state = rec.get().findViewById(R.id.tvContent);
		assertEquals(text(R.string.recorder_start), state.getText().toString());
		// Leaving while a recording runs must release the recorder.
		rec.pause().stop().destroy(); // left while recording
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, BusyMic.last.getState());
	}

	/** Starts and stops a recording; the microphone's sound goes into the file. */
	private File record(RecorderRec recorder, String sound) throws Exception {
		// The first press starts and the second stops. The stopped take sets media type 2 and a
		// file name starting with s1_.
		click(recorder, R.id.btnRec);
		click(recorder, R.id.btnRec);
		assertEquals(2, UserInfo.mediaType);
		File file = new File("/sdcard/AndroidGS/" + UserInfo.mediaName);
		assertTrue(file.getName().startsWith("s1_"));
		// Known text goes into the file so its bytes can be compared with the upload.
		Files.write(file.toPath(), sound.getBytes());
		return file;
	}
}
