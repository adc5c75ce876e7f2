/*
 * Shows the message of the client state held by the session and offers the one action that state
 * allows, or, when started with package extras, reports a conflicting app and offers to open its
 * system settings page. onCreate only wires the views, reads the extras and sets the card payment
 * button. The onPreExecute override reads the client state from the session and builds the screen
 * through refreshForm. The main button's handler switches on the same state, and several actions
 * start frmConfirmation or frmRating for a result that onActivityResult turns into session
 * requests. The back key is swallowed, so the screen closes only by finishing itself.
 */
package rhen.taxiandroid.ngui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import rhen.taxiandroid.protocol.PacketClientStateAddInfoCreditResponse;
import rhen.taxiandroid.protocol.PacketClientStateAddInfoPhotoOsmotrResponse;
import rhen.taxiandroid.protocol.PacketClientStateChangedRequest;
import rhen.taxiandroid.protocol.PacketCreditResponse;
import rhen.taxiandroid.system.Prefs;

public class frmStateClient extends ServiceMetodActivity {

	/**
	 * URI scheme that showInstalledAppDetails uses on API 9 and above to build "package:" followed
	 * by the package name.
	 */
	private static final String SCHEME = "package";
	/**
	 * 调用系统InstalledAppDetails界面所需的Extra名称(API级别低于8)
	 */
	private static final String APP_PKG_NAME_21 = "com.android.settings.ApplicationPkgName";
	/**
	 * 调用系统InstalledAppDetails界面所需的Extra名称(API级别8)
	 */
	private static final String APP_PKG_NAME_22 = "pkg";
	/**
	 * InstalledAppDetails所在包名
	 */
	private static final String APP_DETAILS_PACKAGE_NAME = "com.android.settings";
	/**
	 * InstalledAppDetails类名
	 */
	private static final String APP_DETAILS_CLASS_NAME = "com.android.settings.InstalledAppDetails";
	/**
	 * Found once in onCreate; refreshForm then changes their text, icons and visibility for each
	 * state.
	 */
	Button btnStateClient, btnChangeTariff, btnPhotoosmotr, btnCansel;
	TextView tvStateClient;
	/**
	 * Set in onPreExecute; the state button handler and the rating result read it, so outside
	 * conflicting-app mode they need onPreExecute to have run first.
	 */
	PacketClientStateChangedRequest stateClient;
	int oldStateClient;
	/**
	 * Distinct codes that onActivityResult matches to tell which started screen returned: photo
	 * check confirmation, credit confirmation or rating.
	 */
	public static final int REQUESTCODE_PHOTOOSMOTR = 1;
	public static final int REQUESTCODE_CREDIT = 2;
	public static final int REQUESTCODE_RATING = 3;

	private Prefs prefs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.frmstateclient);

		prefs = ((TaxiApplication) getApplicationContext())
				.getPrefs();

		btnStateClient = (Button) findViewById(R.id.btnStateClient);
		btnPhotoosmotr = (Button) findViewById(R.id.btnPhotoosmotr);
		btnChangeTariff = (Button) findViewById(R.id.btnChangeTariff);

		btnCansel = (Button) findViewById(R.id.btnCansel);

		tvStateClient = (TextView) findViewById(R.id.tvStateClient);

		// checkPrg switches the whole screen into conflicting-app mode; it turns true only when
		// the starting intent has extras, and then pkgname and appname take them, each null if its
		// key is absent.
		checkPrg = false;
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			pkgname = bundle.getString(EXT_PKGNAME);
			appname = bundle.getString(EXT_APPNAME);
			checkPrg= true;
		}			
		// The card payment button follows the prefs flag, and onClickBtnPayByCard checks the same
		// flag again before acting.
		if(prefs.isPayByCardEnabled())
			((Button)findViewById(R.id.btnPayByCard)).setVisibility(View.VISIBLE);
		else
			((Button)findViewById(R.id.btnPayByCard)).setVisibility(View.GONE);	
	}

	/**
	 * In conflicting-app mode opens the other app's settings page; otherwise acts on the current
	 * state: login for NO_SMENA, a confirmation for the photo and finance blocks, exit for
	 * cancelled or unreserved orders, rating or exit for card payment, and return to tax for the
	 * no-tax variant. States with no case here, such as BLOCK_OTHER, do nothing.
	 */
	public void onClickBtnStateClient(View view) {
		if(checkPrg)
		// Открываем настройку приложения
		{
			showInstalledAppDetails(this, pkgname);
		} else {
			switch (stateClient.getState()) {
			case PacketClientStateChangedRequest.CLIENT_STATE_NO_SMENA:
				getSession().login(true);
				break;
			case PacketClientStateChangedRequest.CLIENT_STATE_BLOCK_PHOTO:
				PacketClientStateAddInfoPhotoOsmotrResponse infoPhoto = getSession()
						.getInfoPhotoosmotr();
				Intent intentPhotoosmotr = new Intent();
				intentPhotoosmotr.setClass(this, frmConfirmation.class);
				intentPhotoosmotr.putExtra(frmConfirmation.EXT_NAME_BUTTON, "Фотоосмотр");
				// Turns each literal backslash-n pair in the message into a real line break, so
				// the characters a, \, n, b show as "a" and "b" on two lines.
				intentPhotoosmotr.putExtra(frmConfirmation.EXT_TEXT, infoPhoto.getMessage().replace("\\n", "\n"));
				intentPhotoosmotr.putExtra(frmConfirmation.EXT_ICON_ID, R.drawable.shoot);
				intentPhotoosmotr.putExtra(frmConfirmation.EXT_VISIBLE_BTN, infoPhoto
						.isSuccessful());
				startActivityForResult(intentPhotoosmotr, REQUESTCODE_PHOTOOSMOTR);
				break;
			case PacketClientStateChangedRequest.CLIENT_STATE_BLOCK_FINANCE:
				PacketClientStateAddInfoCreditResponse infoCredit = getSession()
						.getInfoCredit();
				Intent intentCredit = new Intent();
				intentCredit.setClass(this, frmConfirmation.class);
				intentCredit.putExtra(frmConfirmation.EXT_NAME_BUTTON, "Взять");
				intentCredit.putExtra(frmConfirmation.EXT_TEXT, infoCredit.getMessage().replace("\\n", "\n"));
				intentCredit.putExtra(frmConfirmation.EXT_ICON_ID, R.drawable.accept);
				intentCredit.putExtra(frmConfirmation.EXT_VISIBLE_BTN, infoCredit.isSuccessful());
				startActivityForResult(intentCredit, REQUESTCODE_CREDIT);
				break;
			case PacketClientStateChangedRequest.CLIENT_STATE_ORDER_CANCEL:
				getSession().sendExit();
				break;
			case PacketClientStateChangedRequest.CLIENT_STATE_ORDER_PRED_RESERVE_NO:
				getSession().sendExit();
				break;
			case PacketClientStateChangedRequest.CLIENT_STATE_BLOCK_CARDPAYMENT:
				// Rating is offered only when prefs ask for it and the state carries an order with
				// a positive idx, because onActivityResult sends the rating against that idx; in
				// every other case the exit is sent at once.
				if (prefs.getAskRating()
						&& stateClient.getOrderRecord() != null
						&& stateClient.getOrderRecord().getIdx() > 0) {
					Intent i = new Intent();
					i.setClass(this, frmRating.class);
					startActivityForResult(i, REQUESTCODE_RATING);
				} else {
					getSession().sendExit();
				}
				break;
			case PacketClientStateChangedRequest.CLIENT_STATE_ORDER_PRED_RESERVE_NO_TAX:
				getSession().sendReturnToTax();
				break;
			}

		}
	}

	/**
	 * Same confirmation flow as the BLOCK_PHOTO case of the state button, reachable in NO_SMENA
	 * and BLOCK_FINANCE, where refreshForm leaves this button visible.
	 */
	public void onClickBtnPhotoosmotr(View view) {
		PacketClientStateAddInfoPhotoOsmotrResponse infoPhoto = getSession()
				.getInfoPhotoosmotr();
		Intent intentPhotoosmotr = new Intent();
		intentPhotoosmotr.setClass(this, frmConfirmation.class);
		intentPhotoosmotr.putExtra(frmConfirmation.EXT_NAME_BUTTON, "Фотоосмотр");
		intentPhotoosmotr.putExtra(frmConfirmation.EXT_TEXT, infoPhoto.getMessage().replace("\\n", "\n"));
		intentPhotoosmotr.putExtra(frmConfirmation.EXT_ICON_ID, R.drawable.shoot);
		intentPhotoosmotr.putExtra(frmConfirmation.EXT_VISIBLE_BTN, infoPhoto.isSuccessful());
		startActivityForResult(intentPhotoosmotr, REQUESTCODE_PHOTOOSMOTR);
	}

	public void onClickBtnChangeTariff(View view) {
		Intent i = new Intent();
		i.setClass(this, frmNews.class);
		i.putExtra(frmNews.EXT_SHOWTYPE, frmNews.SHOW_CHANGETARIFF);
		startActivity(i);
	}

	/**
	 * Disconnects the session before finishing, so leaving through this button also drops the
	 * connection.
	 */
	public void onClickBtnExit(View view) {
		getSession().disconnect();
		Toast.makeText(this, "ВЫХОД", Toast.LENGTH_LONG).show();
		finish();
	}

	/**
	 * isCheckShowed is raised when the settings page is opened and cleared once this window gets
	 * focus back, that is, after the user returns.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus && isCheckShowed)
			isCheckShowed = false;
	}
	
	/**
	 * In conflicting-app mode shows the app name and turns the main button into a settings button;
	 * otherwise shows the state's message and sets the buttons for that state. CLIENT_STATE_OK
	 * needs no screen, so the activity finishes, and states without a case keep the views as they
	 * were.
	 */
	private void refreshForm() {
		if(checkPrg) {
			tvStateClient.setText("Ошибка при запуске программы. Обнаружено несовместимое приложение '"+appname+"'.");
			btnStateClient.setText("Настройка");
			btnStateClient.setVisibility(View.VISIBLE);
			btnPhotoosmotr.setVisibility(View.INVISIBLE);
			btnChangeTariff.setVisibility(View.INVISIBLE);
		} else {	
			tvStateClient.setText(stateClient.getMessage());
			switch (stateClient.getState()) {
			case PacketClientStateChangedRequest.CLIENT_STATE_OK:
				finish();
				break;
			case PacketClientStateChangedRequest.CLIENT_STATE_NO_SMENA:
				// The icon goes above the text here (second argument), while the finance and order
				// states put it on the left (first argument).
				btnStateClient.setCompoundDrawablesWithIntrinsicBounds(null,
						getResources().getDrawable(R.drawable.accept), null, null);
				btnStateClient.setText("Открыть смену");
				btnStateClient.setVisibility(View.VISIBLE);
				btnPhotoosmotr.setVisibility(View.VISIBLE);
				btnChangeTariff.setVisibility(View.VISIBLE);
				break;
			case PacketClientStateChangedRequest.CLIENT_STATE_BLOCK_PHOTO:
				btnStateClient.setCompoundDrawablesWithIntrinsicBounds(null,
						getResources().getDrawable(R.drawable.shoot), null, null);
				btnStateClient.setText("Пройти фотоосмотр");
				btnStateClient.setVisibility(View.VISIBLE);
				btnPhotoosmotr.setVisibility(View.GONE);
				btnChangeTariff.setVisibility(View.VISIBLE);
				break;
			// Both of these blocked states offer no action here, so all three state buttons are
			// hidden.
			case PacketClientStateChangedRequest.CLIENT_STATE_BLOCK_OTHER:
				btnStateClient.setVisibility(View.INVISIBLE);
				btnPhotoosmotr.setVisibility(View.INVISIBLE);
				btnChangeTariff.setVisibility(View.INVISIBLE);
				break;
			case PacketClientStateChangedRequest.CLIENT_STATE_BLOCK_PHOTO_CONFIRM:
				btnStateClient.setVisibility(View.INVISIBLE);
				btnPhotoosmotr.setVisibility(View.INVISIBLE);
				btnChangeTariff.setVisibility(View.INVISIBLE);
				break;
			case PacketClientStateChangedRequest.CLIENT_STATE_BLOCK_FINANCE:
				btnStateClient.setCompoundDrawablesWithIntrinsicBounds(
						getResources().getDrawable(R.drawable.accept), null, null, null);
				btnStateClient.setText("Обещанный платёж");
				btnStateClient.setVisibility(View.VISIBLE);
				btnPhotoosmotr.setVisibility(View.VISIBLE);
				btnChangeTariff.setVisibility(View.VISIBLE);
				break;
			case PacketClientStateChangedRequest.CLIENT_STATE_ORDER_CANCEL:
				btnStateClient.setCompoundDrawablesWithIntrinsicBounds(
						getResources().getDrawable(R.drawable.prev_32x8), null, null, null);
				btnStateClient.setText("Закрыть");
				btnStateClient.setVisibility(View.VISIBLE);
				btnPhotoosmotr.setVisibility(View.GONE);
				btnChangeTariff.setVisibility(View.GONE);
				// btnCansel is hidden as well, leaving the main button as the only one of the four
				// shown.
				btnCansel.setVisibility(View.INVISIBLE);
				break;
			case PacketClientStateChangedRequest.CLIENT_STATE_ORDER_PRED_RESERVE_NO:
			case PacketClientStateChangedRequest.CLIENT_STATE_ORDER_PRED_RESERVE_NO_TAX:
				btnStateClient.setCompoundDrawablesWithIntrinsicBounds(
						getResources().getDrawable(R.drawable.prev_32x8), null, null, null);
				btnStateClient.setText("Закрыть");
				btnStateClient.setVisibility(View.VISIBLE);
				btnPhotoosmotr.setVisibility(View.GONE);
				btnChangeTariff.setVisibility(View.GONE);
				btnCansel.setVisibility(View.INVISIBLE);
				break;
			// The icon is left as the layout or an earlier state set it; only visibility and text
			// change.
			case PacketClientStateChangedRequest.CLIENT_STATE_BLOCK_CARDPAYMENT:
				btnStateClient.setVisibility(View.VISIBLE);
				btnPhotoosmotr.setVisibility(View.INVISIBLE);
				btnChangeTariff.setVisibility(View.INVISIBLE);
				btnStateClient.setText("ПОДТВЕРЖДАЮ");
				break;

			}
		}
	}
	
	/**
	 * Opens frmNews in card payment mode while the prefs flag is on; otherwise the click does
	 * nothing.
	 */
	public void onClickBtnPayByCard(View view) {
		if(prefs.isPayByCardEnabled())
		{
			Intent i = new Intent();
			i.setClass(this, frmNews.class);
			i.putExtra(frmNews.EXT_SHOWTYPE, frmNews.SHOW_PAYBYPACRD);
			startActivity(i);
		}
	}	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A confirmed photo check opens frmPhotoOsmotr and closes this screen, so returning does
		// not land here.
		if (resultCode == Activity.RESULT_OK && requestCode == REQUESTCODE_PHOTOOSMOTR) {
			// ФОТООСМОТР
			Intent intent = new Intent();
			intent.setClass(this, frmPhotoOsmotr.class);
			startActivity(intent);
			finish();
		}
		// A confirmed credit sends the request at once and shows the response message in place of
		// the state message; the screen stays open so it can be read.
		if (resultCode == Activity.RESULT_OK && requestCode == REQUESTCODE_CREDIT) {
			// Взять на кредит
			PacketCreditResponse pack = getSession().sendCreditRequest();
			tvStateClient.setText(pack.getMessage());
		}
		if (resultCode == Activity.RESULT_OK && requestCode == REQUESTCODE_RATING) {
			// The rating comes in the "rate" extra, and 0 is sent if it is missing; it goes out
			// against the order idx that was checked before frmRating started, then the exit
			// follows.
			int rating = data.getIntExtra("rate", 0);
			getSession().sendRating(stateClient.getOrderRecord().getIdx(),
					rating);
			getSession().sendExit();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed, so this screen cannot be dismissed with the back key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * No background work here; the onPreExecute override loads the state instead.
	 */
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
		// Reads the current client state from the session and rebuilds the screen from it;
		// oldStateClient keeps the state value seen at this moment.
		stateClient = getSession().getStateClient();
		oldStateClient = stateClient.getState();
		refreshForm();
	}
	
	/**
	 * Defaults to false and onCreate resets it; both refreshForm and the state button handler
	 * branch on it.
	 */
	private boolean checkPrg = false;
	/**
	 * Intent extra keys that start this screen in conflicting-app mode, carrying the package name
	 * and display name of the other app.
	 */
	public static final String EXT_PKGNAME = "pkgname";
	public static final String EXT_APPNAME = "appname";
	private String pkgname = "";
	private String appname = "";
	private boolean isCheckShowed = false;
	
	/**
	 * 调用系统InstalledAppDetails界面显示已安装应用程序的详细信息
	 * 
	 * @param packageName
	 *            应用程序的包名
	 */
	private void showInstalledAppDetails(Context context, String packageName) {
		Intent intent = new Intent();
		// API 9 and above use the public app details action with a package URI; older versions
		// address the settings app's details activity by class name and pass the package as an
		// extra whose key differs between API 8 and lower.
		final int apiLevel = Build.VERSION.SDK_INT;
		if (apiLevel >= 9) { // ApiLevel 9 以上，使用SDK提供的接口
			intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			Uri uri = Uri.fromParts(SCHEME, packageName, null);
			intent.setData(uri);
		} else { // ApiLevel 9 以下，使用非公开的接口
			// ApiLevel 8 和更低版本中，InstalledAppDetails使用的APP_PKG_NAME不同。
			final String appPkgName = (apiLevel == 8 ? APP_PKG_NAME_22
					: APP_PKG_NAME_21);
			intent.setAction(Intent.ACTION_VIEW);
			intent.setClassName(APP_DETAILS_PACKAGE_NAME,
					APP_DETAILS_CLASS_NAME);
			intent.putExtra(appPkgName, packageName);
		}
		// Started through the given context rather than necessarily this activity; the flag is
		// raised afterwards so onWindowFocusChanged can clear it on return.
		context.startActivity(intent);
		isCheckShowed = true;
	}
}
