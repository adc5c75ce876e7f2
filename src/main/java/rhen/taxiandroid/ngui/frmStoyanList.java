/*
 * Shows the session's stoyan records as a grid of StoyanBox cells and keeps it current while the
 * screen is open. onCreate applies the theme, adds a status bar and opens news screens at most
 * once per prefs flag. The onPreExecute override builds the grid and starts a timer that every 500
 * ms, on the UI thread, reloads the list and state storage from the session and refreshes the
 * status bar. Tapping a cell opens frmStoyanMenu, and the menu, alarm and exit flows chain
 * frmMainMenu and frmConfirmation through request codes in onActivityResult. The back key is
 * swallowed and onDestroy stops the timer.
 */
package rhen.taxiandroid.ngui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import rhen.taxiandroid.comm.IService;
import rhen.taxiandroid.comm.Session;
import rhen.taxiandroid.protocol.PacketEkipStateChangeResponse;
import rhen.taxiandroid.protocol.StoyanRecord;
import rhen.taxiandroid.system.CustomExceptionHandler;
import rhen.taxiandroid.system.Prefs;

public class frmStoyanList extends ServiceMetodActivity implements
		IService.IEventListener {

	/**
	 * Adapter whose cells all share one size: screen width divided by the column count, and grid
	 * height divided by the prefs row count, minus one pixel; both counts must be positive since
	 * they are divisors.
	 */
	public class GridStoyanAdapter extends BaseAdapter {

		private Context context;
		private DisplayMetrics _dm;
		private Vector texts;
		private PacketEkipStateChangeResponse stateStorageAdapter;
		private int cntCol, cntRow;
		private int widthCell, heightCell;

		public GridStoyanAdapter(Context context, DisplayMetrics _dm,
				int cntCol) {
			this.context = context;
			this._dm = _dm;
			this.cntCol = cntCol;
			cntRow = prefs.getRowCount();
		}

		/**
		 * Replaces the list and recomputes the cell size from grid_main's layout height, so the
		 * grid's params must already be set, as createStoyanList does before its first call.
		 * Example: 480 px wide with 3 columns gives 160, and a 576 px grid with 4 rows gives 576 /
		 * 4 - 1 = 143. The width comes from the activity's dm, not the _dm passed in.
		 */
		public void setStoyanList(Vector _texts) {
			texts = _texts;
			widthCell = dm.widthPixels / cntCol;
			heightCell = grid_main.getLayoutParams().height / cntRow - 1;
		}

		@Override
		public int getCount() {
			return texts.size();
		}

		@Override
		public long getItemId(int pos) {
			return 0;
		}

		@Override
		public View getView(int pos, View view, ViewGroup parent) {
			// The size is applied only when a cell is inflated; recycled cells keep the params
			// they were created with.
			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.stoyangrid, parent,
						false);
				view.setLayoutParams(new AbsListView.LayoutParams(widthCell,
						heightCell));
			}
			StoyanBox textView = (StoyanBox) view.findViewById(R.id.stoyanbox);

			textView.setStoyanRec((StoyanRecord) texts.elementAt(pos),
					stateStorageAdapter, prefs);
			textView.setTextStoyan();
			// In the day theme, a cell turns gray while the session is not connected.
			if (getSession().getState() != Session.STATE_CONNECTED && prefs.getIsDayTheme())
				textView.setBackgroundColor(getResources().getColor(R.color.Gray));

			return view;
		}

		@Override
		public StoyanRecord getItem(int pos) {
			return (StoyanRecord) texts.elementAt(pos);
		}

		public void setStateStorageAdapter(
				PacketEkipStateChangeResponse stateStorageAdapter) {
			this.stateStorageAdapter = stateStorageAdapter;
		}

		public PacketEkipStateChangeResponse getStateStorageAdapter() {
			return stateStorageAdapter;
		}
	}

	/**
	 * Distinct codes matched in onActivityResult; REQUESTCODE_MAINMENU is paired with
	 * frmMainMenu's own result codes rather than RESULT_OK.
	 */
	final int REQUESTCODE_ALARM = 1;
	final int REQUESTCODE_MAINMENU = 2;
	final int REQUESTCODE_EXIT = 3;
	LinearLayout parentLayout;

	GridView grid_main;

	DisplayMetrics dm;
	Context context;

	StatusBar statusBar;

	GridStoyanAdapter grid;

	/**
	 * Storage handed to the adapter when the grid is built; the timer later gives the adapter
	 * fresh storage directly, so this field keeps the first snapshot.
	 */
	PacketEkipStateChangeResponse stateStorage;

	/**
	 * Created in createStoyanList and cancelled in onDestroy; still null if the grid was never
	 * built.
	 */
	Timer timerProgress;
	
	private Prefs prefs;

	boolean bool = false;

	@Override
	public void onEvent(StoyanRecord stoy) {
		Toast.makeText(context, "addEventListener !!!!!!!!!!!!",
				Toast.LENGTH_LONG).show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Prefs are read before super.onCreate because the theme has to be set before the
		// activity's views are created.
		prefs = ((TaxiApplication) getApplicationContext())
				.getPrefs();
		
		if (prefs.getIsDayTheme()) {
			setTheme(R.style.DayTheme);
		} else{ 
			setTheme(R.style.NightTheme);
		}
		
		super.onCreate(savedInstanceState);
		// The window feature request has to come before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		
		setContentView(R.layout.frmstoyanlist);


		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		context = this;

		statusBar = new StatusBar(this);

		parentLayout = (LinearLayout) findViewById(R.id.parentLayout);

		parentLayout.addView(statusBar);
		// The shown flag is set before any news starts, so these screens open at most once while
		// it stays true; breaking news is skipped when its id is -1, and if both start, the
		// features screen ends on top.
		if (!prefs.getBreakingnewsshowed()) {
			prefs.setBreakingnewsshowed(true);
			if (prefs.getBreakingnewsid() != -1) {
				Intent i = new Intent();
				i.setClass(this, frmNews.class);
				i.putExtra(frmNews.EXT_SHOWTYPE, frmNews.SHOW_BREAKINGNEWS);
				startActivity(i);
			}
			
			if(prefs.isShowFeatures())
			{
				
				Intent intentfeatures = new Intent();
				intentfeatures.setClass(this, frmNews.class);
				intentfeatures.putExtra(frmNews.EXT_SHOWTYPE, frmNews.SHOW_FEATURES);
				startActivity(intentfeatures);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (timerProgress != null)
			timerProgress.cancel();

	}

	private void createStoyanList() {

		int cntCol = prefs.getColCount();

		stateStorage = getSession().getStateStorage();

		grid_main = (GridView) findViewById(R.id.gridView1);

		ViewGroup.LayoutParams vl = grid_main.getLayoutParams();
		// The grid takes the full width and 72% of the screen height, e.g. 800 px gives 576 px,
		// which the adapter then splits into rows.
		vl.height = (int) (dm.heightPixels * 0.72);
		vl.width = dm.widthPixels;
		grid_main.setLayoutParams(vl);
		grid_main.setNumColumns(cntCol);

		grid = new GridStoyanAdapter(context, dm, cntCol);

		grid.setStateStorageAdapter(stateStorage);
		grid.setStoyanList(getSession().getStoyanList());
		grid_main.setAdapter(grid);

		grid_main.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView parent, View v, int pos,
					long id) {

				StoyanRecord stoyRec = grid.getItem(pos);

				Intent i = new Intent();
				i.setClass(context, frmStoyanMenu.class);
				i.putExtra(frmStoyanMenu.EXT_STOYAN_IDX, stoyRec.getIdx());
				i.putExtra(frmStoyanMenu.EXT_STOYAN_NAME, stoyRec.getName());
				// Checked is true only when the session reports a check-in and its current stoyan
				// id equals this record's idx.
				i.putExtra(
						frmStoyanMenu.EXT_STOYAN_CHECKED,
						getSession().getStateStorage().isCheckedOnStoyan()
								&& getSession().getStateStorage()
										.getCurrentStoyanId() == stoyRec
										.getIdx());
				i.putExtra(frmStoyanMenu.EXT_STOYAN_CHECKEDFINISH,stoyRec.isFinishRayon());
				frmStoyanList.this.startActivity(i);
			}
		});

		// The TimerTask runs off the UI thread, so the adapter and status bar updates are posted
		// to grid_main; the first run comes at once (delay 0).
		timerProgress = new Timer();
		timerProgress.schedule(new TimerTask() {

			@Override
			public void run() {
				grid_main.post(new Runnable() {

					@Override
					public void run() {
						grid.setStateStorageAdapter(getSession().getStateStorage());
						grid.setStoyanList(getSession().getStoyanList());
						grid.notifyDataSetChanged();
						statusBar.updateFields();
					}
				});
			}
		}, 0, 500);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Intent i = new Intent();
		i.setClass(context, frmMainMenu.class);

		i.putExtra(frmMainMenu.EXT_PHOTOOSMOTR_BTN, getSession()
				.getStateClient().getStatePhotoOsmotr());

		startActivityForResult(i, REQUESTCODE_MAINMENU);
		return false;
	}

	public void onClickBtnMenu(View view) {
		Intent i = new Intent();
		i.setClass(view.getContext(), frmMainMenu.class);

		i.putExtra(frmMainMenu.EXT_PHOTOOSMOTR_BTN, getSession()
				.getStateClient().getStatePhotoOsmotr());

		startActivityForResult(i, REQUESTCODE_MAINMENU);
	}

	public void onClickBtnAlarm(View view) {
		Intent intent = new Intent();
		intent.setClass(context, frmConfirmation.class);
		intent.putExtra(frmConfirmation.EXT_NAME_BUTTON, "ТРЕВОГА");
		intent.putExtra(frmConfirmation.EXT_TEXT, "ВЫ УВЕРЕНЫ ?");
		intent.putExtra(frmConfirmation.EXT_ICON_ID, R.drawable.alarm_32x8);
		intent.putExtra(frmConfirmation.EXT_VISIBLE_BTN, true);

		startActivityForResult(intent, REQUESTCODE_ALARM);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A confirmed alarm sends the fixed alarm text through the session; the returned flag is
		// not acted on.
		if (resultCode == Activity.RESULT_OK && requestCode == REQUESTCODE_ALARM) {
			// ТРЕВОГА
			if(getSession().sendMessage(true, -2, "ТРЕВОГА! ПРОШУ ПОМОЩИ!!!"))
			{}
		}

		// A confirmed exit stops the Session service, logs the button press and closes the screen.
		if (resultCode == Activity.RESULT_OK && requestCode == REQUESTCODE_EXIT) {
			// ВЫХОД
			stopService(new Intent(getBaseContext(), Session.class));
			CustomExceptionHandler.getLog().Log(false,
							"Нажата кнопка 'ВЫХОД'");
			finish();
		}

		// The main menu asks for exit or alarm through its own result codes, and both go through a
		// confirmation first; onClickBtnAlarm does not use its view argument, so null is accepted.
		if (resultCode == frmMainMenu.RESULT_CODE_EXIT && requestCode == REQUESTCODE_MAINMENU) {
			Intent intent = new Intent();
			intent.setClass(context,
					frmConfirmation.class);
			intent.putExtra(frmConfirmation.EXT_NAME_BUTTON, "ВЫХОД");
			intent.putExtra(frmConfirmation.EXT_TEXT, "ВЫ УВЕРЕНЫ ?");
			intent.putExtra(frmConfirmation.EXT_ICON_ID, R.drawable.close_32x8);
			intent.putExtra(frmConfirmation.EXT_VISIBLE_BTN, true);
			startActivityForResult(intent, REQUESTCODE_EXIT);
		}
		if (resultCode == frmMainMenu.RESULT_CODE_ALARM && requestCode == REQUESTCODE_MAINMENU)
			onClickBtnAlarm(null);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed, so leaving goes through the menu's exit confirmation.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onBackGroundRun() {
		return;
	}

	@Override
	protected void onBackGroundAfter() {
		return;
	}

	@Override
	protected void onPreExecute() {
		// Builds the grid and starts the refresh timer, then fills the status bar.
		createStoyanList();
		statusBar.updateFields();
	}

	public void onClickBtnChangeSounds(View view)
	{
		// Each click flips the free-order sound flag in prefs.
		prefs.setSoundFreeOrder(!prefs.isSoundFreeOrder());
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Raises the sound player's playInForm flag each time this screen comes to the front.
		TaxiApplication.getInstance().getSoundPlayer().playInForm = true;
	}

}
