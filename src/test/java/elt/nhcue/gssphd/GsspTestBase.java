package elt.nhcue.gssphd;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import elt.nhcue.gssp.dataobject.DataObject;

import gsspstub.GsspServer;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Starts the GSSP server stand-in with its starting data for each test, and points the app at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class GsspTestBase {
	protected GsspServer server;
	protected Application app;

	@Before
	public void startServer() throws Exception {
		server = new GsspServer(Paths.get("stubs/gssp-server/gssp-data.txt"));
		server.start(9520, 80);
		app = RuntimeEnvironment.getApplication();
		Android_GS.myPreferences = PreferenceManager.getDefaultSharedPreferences(app);
		prefs().edit().clear().putString("server_ip", "127.0.0.1").putString("server_port", "9520").commit();
		UserInfo.userName = UserInfo.userPW = UserInfo.userRole = UserInfo.userActivity = "";
		UserInfo.userBoard = UserInfo.mediaName = UserInfo.teamRole = UserInfo.selectUserId = "";
		UserInfo.myAuth = UserInfo.myReg_Id = "";
		UserInfo.mediaType = UserInfo.selectBroad = 0;
		UserInfo.isLightState = true;
		UserInfo.isMessageRoomStart = UserInfo.myC2dm = false;
	}

	@After
	public void stopServer() throws InterruptedException {
		server.stop();
		// The app shows some dialogs from its own looper threads: close them before Robolectric resets
		// its displays, or a late frame on such a thread fails and the reset waits for it for ever.
		shownDialogs().forEach(Dialog::dismiss);
		for (int i = 0; i < 100 && shownDialogs().anyMatch(Dialog::isShowing); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	protected SharedPreferences prefs() {
		return Android_GS.myPreferences;
	}

	/** The user as the login and SelectActivity leave them: stored in the preferences and in UserInfo. */
	protected void signIn(String user, String password, String role, String activity) {
		prefs().edit().putString("user_id", user).putString("user_password", password)
				.putString("myRole", role).putString("myActivity", activity).commit();
		UserInfo.userName = user;
		UserInfo.userPW = password;
		UserInfo.userRole = role;
		UserInfo.userActivity = activity;
	}

	/** Opens the login dialog from the main screen's menu, types (null: keeps what is shown) and presses Login. */
	protected static EditText[] login(Android_GS main, String user, String password) {
		shadowOf(main).clickMenuItem(0);
		AlertDialog dialog = alert();
		EditText[] fields = { dialog.findViewById(R.id.username_edit), dialog.findViewById(R.id.password_edit) };
		if (user != null) {
			fields[0].setText(user);
			fields[1].setText(password);
		}
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return fields;
	}

	/** Lets the main looper run until the condition holds (the app works on threads and Handlers). */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The threads alive now, to tell the ones a step starts from the ones left by earlier tests. */
	protected static Set<Thread> threads() {
		return new HashSet<>(Thread.getAllStackTraces().keySet());
	}

	/** Waits until no thread started since {@code before} runs code of {@code owner} (its inner classes too). */
	protected static void waitForThreadsToEnd(Set<Thread> before, Class<?> owner) {
		waitFor(() -> Thread.getAllStackTraces().entrySet().stream().noneMatch(e -> !before.contains(e.getKey())
				&& Arrays.stream(e.getValue()).anyMatch(f -> f.getClassName().startsWith(owner.getName()))));
	}

	/** Waits until no loading dialog is left showing. */
	protected static void waitForLoadingToClose() {
		waitFor(() -> !loading());
	}

	/** Whether a loading dialog is showing. */
	protected static boolean loading() {
		return shownDialogs().anyMatch(d -> d instanceof ProgressDialog && d.isShowing());
	}

	/**
	 * The dialogs shown so far. A screen's worker thread may show one meanwhile and add it to the host's list, so
	 * the list is copied in one step (toArray), not iterated; a slot the copy caught before its dialog was stored is
	 * left out.
	 */
	protected static Stream<Dialog> shownDialogs() {
		return new ArrayList<>(ShadowDialog.getShownDialogs()).stream().filter(Objects::nonNull);
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected static AlertDialog alert() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** One request to the stand-in, as the app sends it, for reading back what a screen stored. */
	protected static DataObject ask(String user, String password, String code, String content) throws Exception {
		try (Socket socket = new Socket("127.0.0.1", 9520)) {
			ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
			ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
			DataObject request = new DataObject(user, password, code);
			request.setContentData(content);
			out.writeObject(request);
			out.flush();
			return (DataObject) in.readObject();
		}
	}

	protected String text(int id) {
		return app.getString(id);
	}
}
