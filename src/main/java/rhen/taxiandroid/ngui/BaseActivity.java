/*
 * Base for the app's screens. On creation it takes the shared Session and the application's Prefs
 * and applies the saved screen orientation. While any screen other than frmMessageRoot or
 * frmMessage is resumed, a check is posted to run one second later; if frmMessage reports active
 * messages, it opens frmMessageRoot in a new task. Pausing cancels the pending check, so it fires
 * only if the screen stays in front for that second.
 */
package rhen.taxiandroid.ngui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;

import rhen.taxiandroid.comm.Session;
import rhen.taxiandroid.system.Prefs;

public class BaseActivity extends Activity {
	
	protected Session session;
	protected Prefs prefs;
	
	Handler messageDelayCheck = new Handler();
	
	protected Session getSession() {
		return session;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.session = Session.getInstance();
		this.prefs = ((TaxiApplication)getApplication()).getPrefs();
		// Without Prefs the orientation is left as the manifest declares it.
		if (this.prefs != null) {
			setOrient(this.prefs.getIsAlbumOrient());
		}
	}
	
	/**
	 * A value matching none of the four cases leaves the requested orientation unchanged.
	 */
	private void setOrient(int type) {
		switch (type) {
		case Prefs.PORTRAIT: setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); break;
		case Prefs.LANDSCAPE: setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); break;
		case Prefs.PORTRAIT_REVERSE: setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT); break;
		case Prefs.LANDSCAPE_REVERSE: setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE); break;
		}
	} 	
	
	@Override
	protected void onResume() {
		if (!(this instanceof frmMessageRoot) && !(this instanceof frmMessage)) {
			// Only one check is posted per resume, and it does not repeat while the screen stays
			// open.
			messageDelayCheck.postDelayed(messageCheck, 1000);
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		if (!(this instanceof frmMessageRoot) && !(this instanceof frmMessage)) {
			// Passing null removes every pending post on this handler, so a check scheduled just
			// before pausing never runs.
			messageDelayCheck.removeCallbacksAndMessages(null);
		}
		super.onPause();
	}
	
	private Runnable messageCheck = new Runnable() {
	    public void run() {
	    	if (frmMessage.getCountActiveMessages() > 0) {
				Intent intent = new Intent(getBaseContext(), frmMessageRoot.class);
				// FLAG_ACTIVITY_NEW_TASK is needed because the start goes through the Application
				// context rather than an Activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getApplication().startActivity(intent);
			}
	    }
	};
}
