/*
 * Covers the push flow. On Yes, GSSPC2dm's opt-in dialog sends a REGISTER intent to the push
 * service, then passes the registration id and auth token to the server and opens SelectActivity;
 * on No, it unregisters. C2DMReceiver turns received pushes into notifications or into a
 * room-refresh broadcast. deliver plays the push service's part: it sends the intent to the
 * receiver and runs the intent service that the receiver starts. The gssp.clientlogin system
 * property points the sign-in at a local path for a test and is cleared after each test.
 */
package elt.nhcue.gssphd.message.c2dm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;

import elt.nhcue.gssphd.C2DMReceiver;
import elt.nhcue.gssphd.GsspTestBase;
import elt.nhcue.gssphd.R;
import elt.nhcue.gssphd.UserInfo;
import elt.nhcue.gssphd.message.MessageRoom;
import elt.nhcue.gssphd.selection.SelectActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 5 (push opt-in, GSSPC2dm) and 6 (push receipt, C2DMReceiver.onMessage). */
public class PushTest extends GsspTestBase {

	@After
	public void clearClientLogin() {
		// System properties outlive the test instance, so a URL set by one test is cleared here
		// before the next test runs.
		System.clearProperty("gssp.clientlogin");
	}

	/** Hands an intent to the library's receiver as the push service would, then runs the service it starts. */
	private void deliver(Intent intent) {
		// idle() runs the ordered broadcast on the main looper, after which the service started by
		// the receiver can be read.
		app.sendOrderedBroadcast(intent.addCategory("elt.nhcue.gssphd"), null);
		shadowOf(Looper.getMainLooper()).idle();
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(C2DMReceiver.class.getName(), service.getComponent().getClassName());
		// onHandleIntent is called directly, so the service's work runs synchronously on the test
		// thread.
		Robolectric.buildIntentService(C2DMReceiver.class, service).create().get().onHandleIntent(service);
	}

	private GSSPC2dm openOptIn() {
		signIn("s1", "s1pw", "student", "act1");
		return Robolectric.buildActivity(GSSPC2dm.class).setup().get();
	}

	@Test
	public void yesRegistersAndSendsAuthAndRegistrationToTheServer() {
		// Points the client login at the local server's ClientLogin path, so a token is obtained.
		System.setProperty("gssp.clientlogin", "http://127.0.0.1/accounts/ClientLogin");
		GSSPC2dm optIn = openOptIn();
		alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		waitFor(() -> shadowOf(app).peekNextStartedService() != null);
		Intent register = shadowOf(app).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		assertEquals(GSSPC2dm.SENDER_ID, register.getStringExtra("sender"));
		// Plays the push service's answer to REGISTER, carrying the id that must end up on the
		// server.
		deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-s1"));

		waitFor(() -> text(R.string.c2dm_sending_success).equals(toast()));
		assertEquals("reg-s1", server.registrationOf("s1"));
		assertNotNull(server.authOf("s1"));
		// The token sent to the server is the same one the app kept in UserInfo.myAuth.
		assertEquals(UserInfo.myAuth, server.authOf("s1"));
		waitFor(() -> shadowOf(optIn).peekNextStartedActivity() != null);
		assertEquals(SelectActivity.class.getName(), shadowOf(optIn).getNextStartedActivity().getComponent().getClassName());
	}

	/** Presses Yes: the opt-in ends in SelectActivity, its loading dialog closed. */
	private void yesEndsInSelectActivity() {
		GSSPC2dm optIn = openOptIn();
		alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> shadowOf(optIn).peekNextStartedActivity() != null);
		assertEquals(SelectActivity.class.getName(), shadowOf(optIn).getNextStartedActivity().getComponent().getClassName());
		waitForLoadingToClose();
	}

	@Test
	public void noTokenOrNoServerStillEndsTheOptIn() {
		System.setProperty("gssp.clientlogin", "http://127.0.0.1/accounts/none"); // 404: no sign-in token
		yesEndsInSelectActivity();
		// Without a token, the app shows only a toast, and the opt-in still reaches
		// SelectActivity.
		assertEquals(text(R.string.c2dm_sending_fail), toast());
		// With the server stopped, a second Yes shows the GSSPE001 alert and still reaches
		// SelectActivity.
		server.stop();
		yesEndsInSelectActivity();
		assertEquals(text(R.string.alert_content_GSSPE001), String.valueOf(shadowOf(alert()).getMessage()));
	}

	@Test
	public void noUnregistersAndOpensSelectActivity() {
		GSSPC2dm optIn = openOptIn();
		AlertDialog dialog = alert();
		// The button's click hands its message to the dialog's handler; this thread dispatches that same message
		// itself, so that a click that did not return could not block the test's main thread.
		Message no = ReflectionHelpers.getField(ReflectionHelpers.getField(dialog, "mAlert"), "mButtonNegativeMessage");
		new Thread(() -> {
			Looper.prepare();
			// Message.obtain(no) dispatches a copy, leaving the message stored in the dialog
			// untouched.
			no.getTarget().dispatchMessage(Message.obtain(no));
		}).start();

		waitFor(() -> shadowOf(optIn).peekNextStartedActivity() != null);
		assertEquals(SelectActivity.class.getName(), shadowOf(optIn).getNextStartedActivity().getComponent().getClassName());
		// No also sends an UNREGISTER request to the push service.
		assertEquals("com.google.android.c2dm.intent.UNREGISTER", shadowOf(app).getNextStartedService().getAction());
	}

	/**
	 * Delivers a RECEIVE intent carrying msg and returns the notification the manager holds under
	 * id.
	 */
	private Notification push(String msg, int id) {
		deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("msg", msg));
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getNotification(id);
	}

	private String content(Notification n) {
		return String.valueOf(shadowOf(n).getContentText());
	}

	@Test
	public void pushesBecomeNoticesWorkRequestsOrChatUpdates() {
		String base = text(R.string.office_notificaion_base);
		// e1, e2 and e3 share notification id 1, so each replaces the last; r uses id 2.
		assertEquals(base + text(R.string.office_notificaion_1), content(push("e1", 1)));
		assertEquals(base + text(R.string.office_notificaion_2), content(push("e2", 1)));
		assertEquals(base + text(R.string.office_notificaion_3), content(push("e3", 1)));
		assertEquals(text(R.string.request_do_work), content(push("r", 2)));

		// With the room marked open, a chat push is only broadcast to the room. With it closed,
		// the same push posts notification 0, whose intent opens MessageRoom.
		UserInfo.isMessageRoomStart = true;
		push("12", 0);
		assertTrue(shadowOf(app).getBroadcastIntents().stream()
				.anyMatch(i -> C2DMReceiver.BROADCAST_ACTION.equals(i.getAction())));

		UserInfo.isMessageRoomStart = false;
		Notification chat = push("12", 0);
		assertEquals(text(R.string.c2dm_notification_content), content(chat));
		assertEquals(MessageRoom.class.getName(),
				shadowOf(chat.contentIntent).getSavedIntent().getComponent().getClassName());
	}
}
