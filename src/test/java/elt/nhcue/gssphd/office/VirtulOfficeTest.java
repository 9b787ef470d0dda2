/*
 * Drives the teacher's VirtulOffice as t1 through its dialogs and checks the results by asking the
 * server as each student. The actions covered are creating a team, adding and removing members,
 * setting and cancelling team roles, and pushing notices to a student with a registration id. A
 * stopped server must end each request with the GSSPE002 alert and a closed loading dialog.
 * Helpers wait on dialog titles and toasts, and each test ends by waiting for VirtulOffice's
 * threads.
 */
package elt.nhcue.gssphd.office;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;

import elt.nhcue.gssp.dataobject.DataObject;
import elt.nhcue.gssphd.GsspTestBase;
import elt.nhcue.gssphd.R;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Job 17: the teacher's virtual office. */
public class VirtulOfficeTest extends GsspTestBase {
	private VirtulOffice office;

	@Before
	public void openOffice() {
		signIn("t1", "t1pw", "teacher", "act1");
		office = Robolectric.buildActivity(VirtulOffice.class).setup().get();
	}

	/**
	 * Presses a button, then picks an item in the chooser alert that it opens.
	 */
	private void choose(int button, int item) {
		office.findViewById(button).performClick();
		shadowOf(alert()).clickOnItem(item);
	}

	private AlertDialog dialog(int title) {
		// Matching the title keeps a previous dialog that is still showing from being taken for
		// the expected one.
		waitFor(() -> alert().isShowing() && text(title).equals(String.valueOf(shadowOf(alert()).getTitle())));
		return alert();
	}

	private void ok(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs the click's handler work on the main looper before the caller checks the
		// outcome.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void tick(int title, String... students) {
		AlertDialog dialog = dialog(title);
		List<CharSequence> items = Arrays.asList(shadowOf(dialog).getItems());
		for (String student : students)
			dialog.getListView().performItemClick(null, items.indexOf(student), 0);
		ok(dialog);
	}

	private void toastIs(int id) {
		waitFor(() -> text(id).equals(toast()));
		// The reset keeps the next toastIs from being satisfied by this toast.
		ShadowToast.reset();
	}

	private void createTeam(String name, int toast) {
		// In the team menu, item 2 creates a team, item 0 adds members and item 1 removes them, as
		// the dialogs each one opens show.
		choose(R.id.office_modify_team_btn, 2);
		AlertDialog dialog = dialog(R.string.office_create_team_title);
		((EditText) shadowOf(dialog).getView()).setText(name);
		ok(dialog);
		toastIs(toast);
	}

	/** The loading dialog closes and the fault alert is the last dialog shown. */
	private void closedWithAlert() {
		waitForLoadingToClose();
		assertEquals(text(R.string.alert_content_GSSPE002), shadowOf(alert()).getMessage().toString());
	}

	private static String team(String student) throws Exception {
		DataObject reply = ask(student, student + "pw", "$106", "act1");
		// Joins the reply code and content into one string, for example "$107 s1:s3", or "$108 "
		// once s3 is removed.
		return reply.getCodeNum() + " " + reply.getContentData();
	}

	@Test
	public void teamsAreCreatedFilledAndEmptied() throws Exception {
		Set<Thread> before = threads();
		createTeam("teamB", R.string.office_action_success);
		// The teacher's team list now holds teamA and the new teamB, so creating teamB again
		// fails.
		assertEquals("teamA:teamB", ask("t1", "t1pw", "$64", "").getContentData());
		createTeam("teamB", R.string.office_action_fail);

		choose(R.id.office_modify_team_btn, 0);
		tick(R.string.office_student_dialog_title, "s1", "s3");
		// The ticked s1 and s3 are added to the team at item 1, after which s3's reply lists both
		// of them.
		shadowOf(dialog(R.string.office_team_add_dialog_title)).clickOnItem(1);
		toastIs(R.string.office_action_success);
		assertEquals("$107 s1:s3", team("s3"));
		assertEquals("$107 s2", team("s2"));

		choose(R.id.office_modify_team_btn, 1);
		tick(R.string.office_team_delete_title, "s3");
		toastIs(R.string.office_action_success);
		assertEquals("$108 ", team("s3"));
		assertEquals("$107 s1", team("s1"));

		choose(R.id.office_modify_team_btn, 1);
		// Confirming with no one ticked gives office_select_nothing.
		tick(R.string.office_team_delete_title);
		toastIs(R.string.office_select_nothing);
		waitForLoadingToClose();
		waitForThreadsToEnd(before, VirtulOffice.class);
	}

	@Test
	public void aServerGoneAwayGivesTheAlertAndClosesTheLoadingDialog() {
		choose(R.id.office_modify_team_btn, 1);
		dialog(R.string.office_team_delete_title);
		// The server stops while the delete dialog is open, so the request made on OK is the one
		// that fails.
		server.stop();
		tick(R.string.office_team_delete_title, "s3"); // $70
		closedWithAlert();
		choose(R.id.office_modify_team_btn, 2);
		AlertDialog name = dialog(R.string.office_create_team_title);
		((EditText) shadowOf(name).getView()).setText("teamB");
		ok(name); // $73
		closedWithAlert();
		choose(R.id.office_modify_team_btn, 0); // $61
		closedWithAlert();
	}

	@Test
	public void teamRolesAreSetAndCancelled() throws Exception {
		Set<Thread> before = threads();
		// Role item 0 sets a role. With s3 ticked and team item 1 chosen, s3 holds team_role_2 in
		// act1.
		choose(R.id.office_modify_role_btn, 0);
		tick(R.string.office_role_1, "s3");
		shadowOf(dialog(R.string.office_team_add_dialog_title)).clickOnItem(1);
		toastIs(R.string.office_action_success);
		assertEquals(text(R.string.team_role_2), ask("s3", "s3pw", "$109", "act1").getContentData());

		// Role item 1 cancels a role. s1 loses its role in act1, while its role in act2 stays.
		choose(R.id.office_modify_role_btn, 1);
		tick(R.string.office_role_2, "s1");
		toastIs(R.string.office_action_success);
		assertEquals("", ask("s1", "s1pw", "$109", "act1").getContentData());
		assertEquals(text(R.string.team_role_1), ask("s1", "s1pw", "$109", "act2").getContentData());
		waitForThreadsToEnd(before, VirtulOffice.class);
	}

	@Test
	public void noticesArePushedToRegisteredStudents() throws Exception {
		Set<Thread> before = threads();
		// Registers s1's push id directly over the server's object socket on port 9520. Reading
		// the reply makes sure the registration is done before the office sends anything.
		try (Socket socket = new Socket("127.0.0.1", 9520)) {
			ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
			ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
			DataObject register = new DataObject("s1", "s1pw", "$50");
			register.setRegistrationId("reg-s1");
			out.writeObject(register);
			out.flush();
			in.readObject();
		}
		for (int i = 0; i < 3; i++) {
			// Notice item i is pushed to the registered student as e(i+1); the server's push list
			// keeps them in order.
			choose(R.id.office_notificaion_btn, i);
			int count = i + 1;
			waitFor(() -> server.pushes().size() == count);
			assertEquals("push s1 reg-s1: e" + count, server.pushes().get(i));
		}
		waitForThreadsToEnd(before, VirtulOffice.class);
	}
}
