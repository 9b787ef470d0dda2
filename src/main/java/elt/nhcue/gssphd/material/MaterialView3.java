/*
 * Same as the other material tabs, but on each resume it passes the home page address to
 * bulidWebPage.
 */
package elt.nhcue.gssphd.material;

import android.os.Bundle;

import elt.nhcue.gssphd.R;

public class MaterialView3 extends WebViewActivityParent{
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.materia_web_view);
		checkScreenKeepOn();
	}
	
	@Override
	public void onResume(){		
		super.bulidWebPage("http://www.hcccb.gov.tw/chinese/00home/home.asp");
		super.onResume();
	}
}
