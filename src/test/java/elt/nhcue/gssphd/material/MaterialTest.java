/*
 * Builds MaterialActivityGroup and, for each of its three tabs, checks that the tab's intent
 * targets the matching MaterialView class. It then builds that view on its own and checks the page
 * its WebView loaded. It also checks that the WebViewClient handles link clicks itself. The tags,
 * views and urls arrays are read in parallel by index, so their orders must match.
 */
package elt.nhcue.gssphd.material;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.TabHost;

import elt.nhcue.gssphd.GsspTestBase;
import elt.nhcue.gssphd.R;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 18: lectures in three tabs, each a web page that keeps its links inside. */
public class MaterialTest extends GsspTestBase {
	/**
	 * This is the common prefix of every tab's page; each entry of urls below is appended to it.
	 */
	private static final String PAGE = "http://www.hcccb.gov.tw/chinese/";

	@Test
	public void threeTabsEachOpenTheirOwnPageAndKeepLinksInside() {
		MaterialActivityGroup group = Robolectric.buildActivity(MaterialActivityGroup.class).setup().get();
		TabHost tabs = group.findViewById(R.id.tabhost);
		String[] tags = { "NTM", "LBM", "ARCH" };
		Class<?>[] views = { MaterialView1.class, MaterialView2.class, MaterialView3.class };
		String[] urls = { "16museum/mus_b01.asp?station=17", "16museum/mus_b01.asp?station=104", "00home/home.asp" };
		for (int i = 0; i < 3; i++) {
			TabHost.TabSpec spec = shadowOf(tabs).getSpecByTag(tags[i]);
			assertEquals(views[i].getName(), shadowOf(spec).getContentAsIntent().getComponent().getClassName());

			// The cast is unchecked because views holds Class<?>, but each entry is an Activity
			// subclass.
			@SuppressWarnings("unchecked")
			Activity view = Robolectric.buildActivity((Class<Activity>) views[i]).setup().get();
			WebView browser = view.findViewById(R.id.mybrowser);
			assertEquals(PAGE + urls[i], shadowOf(browser).getLastLoadedUrl());
			// A true result means the client consumed the navigation. The next line shows that it
			// loaded the link in the same WebView.
			assertTrue(shadowOf(browser).getWebViewClient().shouldOverrideUrlLoading(browser, "http://x.tw/link"));
			assertEquals("http://x.tw/link", shadowOf(browser).getLastLoadedUrl());
		}
	}
}
