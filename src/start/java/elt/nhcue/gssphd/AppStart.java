package elt.nhcue.gssphd;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import gsspstub.GsspServer;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

/**
 * The start: does the Android host's part and no more. Starts the GSSP server stand-in, points the
 * app's server preferences at it, launches the manifest's MAIN/LAUNCHER Activity under Robolectric
 * and prints what that screen shows. Run it with {@code mvn -q test -Dtest=AppStart}.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		GsspServer server = new GsspServer(Paths.get("stubs/gssp-server/gssp-data.txt"));
		server.start(9520, 80);
		try {
			Context context = RuntimeEnvironment.getApplication();
			PreferenceManager.getDefaultSharedPreferences(context).edit()
					.putString("server_ip", "127.0.0.1").putString("server_port", "9520").commit();
			Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
			System.out.println("Screen: " + activity.getTitle());
			printTexts(activity.getWindow().getDecorView());
			Menu menu = new RoboMenu(activity);
			activity.onCreateOptionsMenu(menu);
			for (int i = 0; i < menu.size(); i++)
				System.out.println("Menu: " + menu.getItem(i).getTitle());
		} finally {
			server.stop();
		}
	}

	private static void printTexts(View view) {
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE)
			System.out.println("Text: " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
