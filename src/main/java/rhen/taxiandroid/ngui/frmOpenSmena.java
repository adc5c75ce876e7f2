/*
 * Shows the message extra. When a session is bound, the open button calls login(true) on the
 * session and closes the screen.
 */
package rhen.taxiandroid.ngui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class frmOpenSmena extends ServiceBindActivity {

	public static final String EXT_MESSAGE = "message";
	String message;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frmopensmena);

		Bundle extras = getIntent().getExtras();
		message = extras.getString(EXT_MESSAGE);

		TextView textView = (TextView) findViewById(R.id.textView1);
		textView.setText(message);
	}

	public void onClickBtnOpenSmena(View v) {
		// With no session bound, the tap does nothing and the screen stays open.
		if (getSession() != null) {
			getSession().login(true);
			finish();
		}
	}

	public void onClickBtnClose(View v) {
		finish();
	}
}
