/*
 * Shows the app's preference screen, built entirely from the preference XML resource.
 */
package elt.nhcue.gssphd.setting;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import elt.nhcue.gssphd.R;

public class AppSettings extends PreferenceActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preference);
	}
}
