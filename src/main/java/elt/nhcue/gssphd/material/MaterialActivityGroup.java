/*
 * Hosts three tabs with the tags NTM, LBM and ARCH. Each tab runs MaterialView1, 2 or 3 as an
 * embedded activity through this group's local activity manager. onCreate builds all three tabs
 * from the tab layout.
 */
package elt.nhcue.gssphd.material;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import elt.nhcue.gssphd.R;

public class MaterialActivityGroup extends ActivityGroup{
	protected TabHost tabHost;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.material_tab_view);		
		initTabHost();
	}
	
	protected void initTabHost() {

		tabHost = (TabHost) findViewById(R.id.tabhost);
		// Tabs whose content is an Intent need a TabHost set up with a LocalActivityManager, so
		// this call must come before any addTab.
		tabHost.setup(this.getLocalActivityManager());

		Intent tab1 = new Intent(tabHost.getContext(), MaterialView1.class);
		tabHost.addTab(tabHost
				.newTabSpec("NTM")
				.setIndicator("黑蝙蝠中隊", getResources().getDrawable(R.drawable.lecture_1))
				.setContent(tab1));

		Intent tab2 = new Intent(tabHost.getContext(), MaterialView2.class);
		tabHost.addTab(tabHost
				.newTabSpec("LBM")
				.setIndicator("眷村博物館", getResources().getDrawable(R.drawable.lecture_2))
				.setContent(tab2));

		Intent tab3 = new Intent(tabHost.getContext(), MaterialView3.class);
		tabHost.addTab(tabHost
				.newTabSpec("ARCH")
				.setIndicator("新竹市文化局",getResources().getDrawable(R.drawable.lecture_3))
				.setContent(tab3));

		// Moves the content 5 pixels down. For example, a padding of 0 becomes top 5 and bottom
		// -5.
		tabHost.setPadding(tabHost.getPaddingLeft(),
				tabHost.getPaddingTop() + 5, tabHost.getPaddingRight(),
				tabHost.getPaddingBottom() - 5);

		// Hides the strip line drawn under the tab indicators.
		tabHost.getTabWidget().setStripEnabled(false);

	}
}
