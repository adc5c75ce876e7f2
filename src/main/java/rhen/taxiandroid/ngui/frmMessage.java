/*
 * Shows a caption and message passed as intent extras, with a seek bar that fills one step per
 * second up to the "time" extra and then closes the screen. The close button starts disabled and
 * is enabled after 3 seconds, or at once when the "nodelay" extra is true. The static counter lets
 * other code ask how many of these messages are open: it goes up on a fresh create and down when
 * the screen stops while finishing.
 */
package rhen.taxiandroid.ngui;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

/*Окно для вывода сообщений с таймаутом показа*/
public class frmMessage extends BaseActivity {
	public static final String EXT_TIME = "time";
	public static final String EXT_CAPTION = "caption";
	public static final String EXT_MESSAGE = "message";
	public static final String EXT_NODELAY = "nodelay";


	/**
	 * Raised only when the activity is first created, not when it is recreated from saved state,
	 * and lowered only in onStop while finishing, so a recreated screen is counted once.
	 */
	public static volatile int countActiveMessages = 0;

	SeekBar sbProgress;

	Button btnClose;

	/**
	 * Runs both the countdown ticks and the delayed enabling of the close button on the thread
	 * that created the activity.
	 */
	Handler handler = new Handler();

	boolean noDelay = false;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frmmessage);

		Bundle extras = getIntent().getExtras();
		int time = extras.getInt(EXT_TIME);
		String caption = extras.getString(EXT_CAPTION);
		String message = extras.getString(EXT_MESSAGE);
		noDelay = extras.getBoolean(EXT_NODELAY);

		sbProgress = (SeekBar) findViewById(R.id.sbProgress);
		// Example: time 10 gives max 10. The first tick in onStart sets progress to 1, and the
		// tick that reaches 10 closes the screen about 9 seconds later. A time of 0 or 1 closes
		// the screen on the first tick.
		sbProgress.setMax(time);
		sbProgress.setProgress(0);

		TextView tvCaption = (TextView) findViewById(R.id.tvCaption);
		tvCaption.setText(caption);
		tvCaption.setClickable(true);

		TextView tvMessage = (TextView) findViewById(R.id.tvMessage);
		tvMessage.setText(message);
		tvMessage.setClickable(true);

		btnClose = (Button) findViewById(R.id.btnExit);

		if (noDelay)
			btnClose.setEnabled(true);
		else {
			btnClose.setEnabled(false);
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					btnClose.setEnabled(true);
				}
			}, 3000);
		}

		// A restored instance was already counted when it was first created.
		if (savedInstanceState == null) {
			countActiveMessages++;
			Log.d("frmMessage", "new message, countActiveMessages = " + countActiveMessages);
		}

	}

	public void onbtnClickExit(View v) {
		finish();
	}

	@Override
	public void onBackPressed() {
		finish();
		return;
	}

	protected void onStart() {
		super.onStart();
		// onStart resumes the countdown and onStop removes it, so ticking pauses while hidden and
		// keeps the progress already reached. The close button's delayed enabling is kept.
		progressTask.run();
	};

	Runnable progressTask = new Runnable() {
		@Override
		public void run() {
			// Each run adds one step and then either finishes or schedules itself again 1 second
			// later, so only one tick is pending at a time.
			sbProgress.setProgress(sbProgress.getProgress() + 1);
			if (sbProgress.getProgress() >= sbProgress.getMax()) {
				handler.removeCallbacks(progressTask);
				finish();
			} else
				handler.postDelayed(progressTask, 1000);
		}
	};

	@Override
	protected void onStop() {
		// True only after finish() has been called, whether by timeout, the close button or back.
		// A stop caused by going to the background keeps the count.
		if (isFinishing()){
			countActiveMessages--;
			Log.d("frmMessage", "close message, countActiveMessages = " + countActiveMessages);
		}
		handler.removeCallbacks(progressTask);
		super.onStop();
	}

	public static int getCountActiveMessages() {
		return countActiveMessages;
	}
}
