/*
 * Checks the launcher screen Android_GS. Its layout's second child shows the hello string, and its
 * options menu holds login, setting and exit in that order. Creating the screen makes the
 * /sdcard/AndroidGS/ folder. The exit test checks, as Robolectric's shadows record it, that the
 * exit item finishes the activity, stops VoiceVolumeDetecter and kills the process.
 */
package elt.nhcue.gssphd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowProcess;

/** Jobs 1 (main screen) and 4 (exit). */
public class MainScreenTest extends GsspTestBase {

	@Test
	public void mainScreenShowsItsLayoutAndMenuAndMakesTheFolder() {
		// The folder is emptied and removed first, so the final isDirectory check proves that the
		// activity's setup created it. File.delete only removes an empty directory, which is why
		// the loop clears the files before deleting the folder.
		File folder = new File("/sdcard/AndroidGS/");
		File[] old = folder.listFiles();
		for (int i = 0; old != null && i < old.length; i++)
			old[i].delete();
		folder.delete();
		Android_GS main = Robolectric.buildActivity(Android_GS.class).setup().get();

		ViewGroup content = main.findViewById(android.R.id.content);
		ViewGroup layout = (ViewGroup) content.getChildAt(0);
		assertEquals(text(R.string.hello), ((TextView) layout.getChildAt(1)).getText().toString());
		// A RoboMenu is filled by calling onCreateOptionsMenu directly, so the item count and
		// titles can be read back.
		Menu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		assertEquals(3, menu.size());
		assertEquals(text(R.string.menu_login), menu.getItem(0).getTitle());
		assertEquals(text(R.string.menu_setting), menu.getItem(1).getTitle());
		assertEquals(text(R.string.menu_exit), menu.getItem(2).getTitle());
		assertTrue(folder.isDirectory());
	}

	@Test
	public void exitFinishesAndStopsTheLoudnessService() {
		Android_GS main = Robolectric.buildActivity(Android_GS.class).setup().get();
		// This is the exit item. The assertions that follow read what Robolectric recorded of the
		// exit path.
		shadowOf(main).clickMenuItem(2);

		assertTrue(main.isFinishing());
		Intent stopped = shadowOf(app).getNextStoppedService();
		assertEquals(VoiceVolumeDetecter.class.getName(), stopped.getComponent().getClassName());
		// ShadowProcess only records the kill, so the test JVM keeps running.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}
}
