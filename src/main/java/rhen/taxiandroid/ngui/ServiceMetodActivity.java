package rhen.taxiandroid.ngui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;

public abstract class ServiceMetodActivity extends ServiceBindActivity {
	protected Handler mesHandler = new Handler();
	protected ProgressDialog dialogLoad;
	volatile boolean stopThread = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Posted so the subclass finishes its own onCreate before the task begins.
		mesHandler.post(new Runnable() {
			@Override
			public void run() {
				startBackgroundTask();
			}
		});
	}

	protected void startBackgroundTask() {
		stopThread = false;

		onShowDialog();
		onPreExecute();

		// onBackGroundRun runs off the UI thread; onPreExecute and onBackGroundAfter run on it.
		Thread thrRun = new Thread() {
			@Override
			public void run() {
				onBackGroundRun();
				// If onStop ran before the work finished, and the screen has not started again,
				// onBackGroundAfter is skipped and the dialog is not dismissed here.
				if (!stopThread)
					mesHandler.post(new Runnable() {
						@Override
						public void run() {
							onBackGroundAfter();
							if (dialogLoad != null) {
								try {
									dialogLoad.dismiss();
								} catch (Exception e) {
								}

								dialogLoad = null;
							}
						}
					});
			}
		};

		thrRun.start();
	}

	protected abstract void onPreExecute();

	protected abstract void onBackGroundRun();

	protected abstract void onBackGroundAfter();

	private void onShowDialog() {
		if (dialogLoad == null)
			dialogLoad = new ProgressDialog(this);

		dialogLoad.setMessage("Загрузка данных...");
		dialogLoad.setIndeterminate(true);
		dialogLoad.setCancelable(true);

		dialogLoad.show();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Back before the work finished: its result is applied after all.
		this.stopThread = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		this.stopThread = true;
	}

}
