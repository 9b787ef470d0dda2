/*
 * Shows a web page in the shared web view layout and passes its fixed page address to the parent's
 * bulidWebPage on every resume.
 */
package elt.nhcue.gssphd.material;

import android.os.Bundle;

import elt.nhcue.gssphd.R;

public class MaterialView1 extends WebViewActivityParent{
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.materia_web_view);
		checkScreenKeepOn();
	}


	@Override
	public void onResume(){
		super.bulidWebPage("http://www.hcccb.gov.tw/chinese/16museum/mus_b01.asp?station=17");	
		super.onResume();
	}
}
