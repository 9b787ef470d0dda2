/*
 * Tests the settings screen, the loudness-watch service, the light sensor's effect on the action
 * grid and the keep-screen-on flag. Each test writes shared preferences directly, then builds an
 * activity or service that reads them on creation. It then checks the visible effect: started or
 * stopped services, posted notifications, registered sensor listeners, background colors or window
 * flags. notified() runs the service on a scripted microphone and returns the ticker of the first
 * notification, so the threshold test can try levels just above and just below each limit.
 */
package elt.nhcue.gssphd.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.media.AudioRecord;
import android.hardware.SensorManager;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.view.View;
import android.view.WindowManager;

import elt.nhcue.gssphd.Android_GS;
import elt.nhcue.gssphd.GsspTestBase;
import elt.nhcue.gssphd.R;
import elt.nhcue.gssphd.UserInfo;
import elt.nhcue.gssphd.VoiceVolumeDetecter;
import elt.nhcue.gssphd.recorder.RecorderRec;
import elt.nhcue.gssphd.selection.SelectAction;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 2 (settings), 19 (loudness watch), 20 (light-aware look) and 21 (screen kept on). */
public class SettingsTest extends GsspTestBase {
	/**
	 * Compared against the class names in started and stopped service intents.
	 */
	private static final String DETECTER = VoiceVolumeDetecter.class.getName();

	@Test
	public void settingsScreenStoresEachKeyTheCodeReads() {
		Android_GS main = Robolectric.buildActivity(Android_GS.class).setup().get();
		// Menu item 1 of the main screen opens AppSettings.
		shadowOf(main).clickMenuItem(1);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(AppSettings.class.getName(), intent.getComponent().getClassName());
		AppSettings settings = Robolectric.buildActivity(AppSettings.class, intent).setup().get();

		String[] texts = {"server_ip", "10.0.0.7", "server_port", "9521", "user_id", "s2", "user_password", "s2pw"};
		for (int i = 0; i < texts.length; i += 2) {
			((EditTextPreference) settings.findPreference(texts[i])).setText(texts[i + 1]);
			assertEquals(texts[i + 1], prefs().getString(texts[i], null));
		}
		for (String key : new String[] {"context_aware", "enable_light", "enable_volume", "message", "screen_on"}) {
			((CheckBoxPreference) settings.findPreference(key)).setChecked(true);
			assertTrue(key, prefs().getBoolean(key, false));
		}
		ListPreference volume = (ListPreference) settings.findPreference("volume_type");
		// Three volume levels, stored as the strings "1" to "3".
		assertEquals("[1, 2, 3]", Arrays.toString(volume.getEntryValues()));
		volume.setValue("3");
		assertEquals("3", prefs().getString("volume_type", null));
	}

	@Test
	public void loginStartsTheLoudnessWatchOnlyWithBothPrefsAndTheRecorderPausesIt() {
		Android_GS main = Robolectric.buildActivity(Android_GS.class).setup().get();
		prefs().edit().putBoolean("context_aware", true).commit();
		// Menu item 0 signs in; the watch starts only when context_aware and enable_volume are
		// both true.
		shadowOf(main).clickMenuItem(0);
		prefs().edit().putBoolean("context_aware", false).putBoolean("enable_volume", true).commit();
		shadowOf(main).clickMenuItem(0);
		// Neither of the two earlier sign-ins queued a service start.
		assertNull(shadowOf(app).getNextStartedService());
		prefs().edit().putBoolean("context_aware", true).commit();
		shadowOf(main).clickMenuItem(0);
		assertEquals(DETECTER, shadowOf(app).getNextStartedService().getComponent().getClassName());

		ActivityController<RecorderRec> recorder = Robolectric.buildActivity(RecorderRec.class).setup();
		// Opening the recorder stops the watch and does not start it again while recording.
		assertEquals(DETECTER, shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertNull(shadowOf(app).getNextStartedService());
		recorder.pause().stop();
		// Leaving the recorder starts the watch again.
		assertEquals(DETECTER, shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void samplesAboveTheChosenThresholdPostANotification() {
		String[] types = {"1", "2", "3"};
		int[] levels = {55, 39, 23}; // squared: 3025 > 3000, 1521 > 1500, 529 > 500; one less stays under
		for (int i = 0; i < types.length; i++) {
			// Written before notified() builds the service, so each run uses the chosen threshold.
			prefs().edit().putString("volume_type", types[i]).commit();
			assertEquals(text(R.string.voice_louder_notification), notified(levels[i]));
			// A level one below posts nothing.
			assertNull(notified(levels[i] - 1));
		}
	}

	@Test
	public void aMicrophoneThatIsNotReadyStopsTheWatchWithoutACrash() {
		Set<Thread> before = threads();
		ServiceController<VoiceVolumeDetecter> service = Robolectric.buildService(VoiceVolumeDetecter.class).create();
		((AudioRecord) ReflectionHelpers.getField(service.get(), "ar")).release(); // not initialized
		// With the recorder released, the service must end its sampling without throwing.
		service.startCommand(0, 1);
		waitForThreadsToEnd(before, VoiceVolumeDetecter.class);
		service.destroy();
	}

	/** Runs the service on a microphone giving +level/-level bytes; the ticker of its first sample's notice. */
	private String notified(int level) {
		Thread[] sampler = new Thread[1];
		// Every read fills the buffer with alternating +level and -level bytes, so each sample has
		// magnitude level; 55 gives 55, -55, 55 and so on.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				for (int i = 0; i < size; i++)
					data[offset + i] = (byte) (i % 2 == 0 ? level : -level);
				// Records the sampling thread so the wait below can watch its state.
				sampler[0] = Thread.currentThread();
				return size;
			}
		});
		ServiceController<VoiceVolumeDetecter> service =
				Robolectric.buildService(VoiceVolumeDetecter.class).create().startCommand(0, 1);
		// A timed wait after at least one read means the first sample has been handled and the
		// thread is sleeping.
		waitFor(() -> sampler[0] != null && sampler[0].getState() == Thread.State.TIMED_WAITING);
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> posted = shadowOf(manager).getAllNotifications();
		String ticker = posted.isEmpty() ? null : posted.get(0).tickerText.toString();
		// Cleared so the next call starts with no notifications.
		manager.cancelAll();
		// Destroyed before the next call sets a new source.
		service.destroy();
		return ticker;
	}

	@Test
	public void lightReadingsAcross70SwitchTheBackground() {
		signIn("s1", "s1pw", "student", "act1");
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// Adds a light sensor so the grid has one to listen to.
		Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
		shadowOf(sensors).addSensor(light);
		prefs().edit().putBoolean("context_aware", true).commit();
		// context_aware alone, then enable_light alone: neither grid registers a listener.
		Robolectric.buildActivity(SelectAction.class).setup();
		prefs().edit().putBoolean("context_aware", false).putBoolean("enable_light", true).commit();
		Robolectric.buildActivity(SelectAction.class).setup();
		assertTrue(shadowOf(sensors).getListeners().isEmpty());

		prefs().edit().putBoolean("context_aware", true).commit();
		ActivityController<SelectAction> grid = Robolectric.buildActivity(SelectAction.class).setup();
		View background = grid.get().findViewById(R.id.my_background);
		// The limit is 70: 71 and 100 count as bright, 50 and 69 as dark.
		float[] readings = {71, 50, 69, 100};
		boolean[] bright = {true, false, false, true};
		// A bright first reading leaves the background unset; dark readings paint it black, and a
		// bright one after them paints it white.
		int[] colors = {0, Color.BLACK, Color.BLACK, Color.WHITE}; // 0: never set
		for (int i = 0; i < readings.length; i++) {
			shadowOf(sensors).sendSensorEventToListeners(
					SensorEventBuilder.newBuilder().setSensor(light).setValues(new float[] {readings[i]}).build());
			assertEquals(bright[i], UserInfo.isLightState);
			ColorDrawable drawn = (ColorDrawable) background.getBackground();
			assertEquals(colors[i], drawn == null ? 0 : drawn.getColor());
		}
		// Pausing the grid unregisters its listener.
		grid.pause();
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
	}

	@Test
	public void screenOnKeepsTheWindowOn() {
		prefs().edit().putBoolean("screen_on", true).commit();
		assertTrue(keepsScreenOn());
		prefs().edit().putBoolean("screen_on", false).commit();
		assertFalse(keepsScreenOn());
	}

	private static boolean keepsScreenOn() {
		Android_GS main = Robolectric.buildActivity(Android_GS.class).setup().get();
		// Reads the flag from the window of a newly created main screen.
		return (main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
	}
}
