/*
 * Drives the main screen's login dialog through the inherited login helper and checks where each
 * outcome leads. A successful sign-in starts SelectActivity, or GSSPC2dm when the "message"
 * preference is set, and records the role both in preferences and in UserInfo. A wrong password,
 * an empty field and a stopped server each surface their own alert or toast. Every test starts
 * from a fresh Android_GS built in openMain.
 */
package elt.nhcue.gssphd;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import elt.nhcue.gssphd.message.c2dm.GSSPC2dm;
import elt.nhcue.gssphd.selection.SelectActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 3: menu Login -> dialog -> clickSubmit. */
public class LoginTest extends GsspTestBase {
	private Android_GS main;

	@Before
	public void openMain() {
		main = Robolectric.buildActivity(Android_GS.class).setup().get();
	}

	/**
	 * Waits until the activity has started another one, then consumes that intent so a later call
	 * sees the next start. It returns the target's class name.
	 */
	private String started() {
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent next = shadowOf(main).getNextStartedActivity();
		return next.getComponent().getClassName();
	}

	private String alertText() {
		return String.valueOf(shadowOf(alert()).getMessage());
	}

	@Test
	public void storedIdLogsInStoresRoleAndOpensSelectActivity() {
		// These are stored credentials, and login is passed nulls. The assertions below show that
		// the dialog's two fields are filled from these preferences.
		prefs().edit().putString("user_id", "t1").putString("user_password", "t1pw").commit();
		EditText[] fields = login(main, null, null);

		assertEquals("t1", fields[0].getText().toString());
		assertEquals("t1pw", fields[1].getText().toString());
		assertEquals(SelectActivity.class.getName(), started());
		assertEquals("teacher", prefs().getString("myRole", null));
		assertEquals("teacher", UserInfo.userRole);

		// With the message flag set, the same login leads to the push opt-in screen instead. The
		// first intent was already consumed by started(), so this call reads the second one.
		prefs().edit().putBoolean("message", true).commit();
		login(main, "s1", "s1pw");
		assertEquals(GSSPC2dm.class.getName(), started());
		assertEquals("student", prefs().getString("myRole", null));
		assertEquals("s1", UserInfo.userName);
	}

	@Test
	public void wrongPasswordEmptyFieldAndNoServerAreReported() {
		login(main, "s1", "bad");
		waitFor(() -> text(R.string.login_logineError).equals(alertText()));
		// The failed attempt's loading dialog must close before the next login, so the next step
		// starts from a settled screen.
		waitForLoadingToClose();

		login(main, "s1", "");
		waitFor(() -> text(R.string.login_untypeState).equals(toast()));

		// With the server stopped, a toast and the GSSPE002 alert both appear, and no activity is
		// started.
		server.stop();
		login(main, "s1", "s1pw");
		waitFor(() -> text(R.string.service_connect_error).equals(toast()));
		waitFor(() -> text(R.string.alert_content_GSSPE002).equals(alertText()));
		assertEquals(null, shadowOf(main).peekNextStartedActivity());
	}
}
