/*
 * Gives material screens a WebView helper. bulidWebPage looks up the view with id mybrowser in the
 * current layout, so a subclass must set a layout holding that view before calling it.
 * ChangeWallpaper does nothing here.
 */
package elt.nhcue.gssphd.material;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import elt.nhcue.gssphd.ActivityParent;
import elt.nhcue.gssphd.R;

/**
 * 教材網頁的共用父類別
 */
public class WebViewActivityParent extends ActivityParent {
	protected WebView myBrowser;

	@Override
	public void ChangeWallpaper() {
	}

	// 在本頁的WebView中開啟網頁，連結也留在WebView裡
	protected void bulidWebPage(String url) {
		myBrowser = (WebView) findViewById(R.id.mybrowser);
		myBrowser.getSettings().setJavaScriptEnabled(true);
		myBrowser.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				// Loading the link in the same view and returning true keeps navigation inside
				// this WebView.
				return true;
			}
		});
		myBrowser.loadUrl(url);
	}
}
