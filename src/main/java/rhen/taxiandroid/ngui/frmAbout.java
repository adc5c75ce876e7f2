/*
 * Shows the about layout, and its cancel button handler closes the activity.
 */
package rhen.taxiandroid.ngui;

import android.os.Bundle;
import android.view.View;

public class frmAbout extends BaseActivity
{

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.frmabout);
	}

	public void onbtnClickCancel(View v)
	{
		finish();
	}
}
