package rhen.taxiandroid.ngui;

/**
 * The root under the frmMessage windows: BaseActivity brings it back while messages are open, and
 * it closes itself once none is.
 */
public class frmMessageRoot extends BaseActivity {

	@Override
	protected void onResume() {
		super.onResume();
		if (frmMessage.getCountActiveMessages() <= 0)
			finish();
	}
}
