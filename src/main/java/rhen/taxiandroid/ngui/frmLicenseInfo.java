/*
 * Loads the agreement page from the license_agreement_url string into the screen's WebView. The
 * layout's buttons call the two handlers by name, and each handler ends the screen.
 */
package rhen.taxiandroid.ngui;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

/**
 * The licence agreement: accepting stores it and returns RESULT_OK, rejecting returns without it.
 */
public class frmLicenseInfo extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frmlicenseinfo);
		WebView webView = (WebView) findViewById(R.id.webView);
		webView.loadUrl(getString(R.string.license_agreement_url));
	}

	public void onbtnClickAccept(View v) {
		// Stored before finishing, so ConnectTest sees the next connect skip this screen.
		prefs.writeAcceptLicenseArgeement(true);
		setResult(RESULT_OK);
		finish();
	}

	public void onbtnClickReject(View v) {
		setResult(RESULT_CANCELED);
		finish();
	}
}
