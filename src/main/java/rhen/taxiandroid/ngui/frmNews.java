/*
 * Shows a web page in a WebView. The page is chosen by the "showtype" extra: the preference base
 * path plus a fixed "/autocabinet/" page, with the news page for a missing or unknown type. Links
 * open inside the same WebView. Digest auth challenges from the page's own host are answered with
 * the call sign and device id. A progress dialog shows the load percentage until it reaches 100.
 * The back key and the go-back button step through the WebView history before leaving the screen.
 */
package rhen.taxiandroid.ngui;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import rhen.taxiandroid.system.Prefs;

public class frmNews extends BaseActivity {
	/**
	 * Values for EXT_SHOWTYPE. Each is mapped to a page path in onCreate's switch.
	 */
	public static final int SHOW_NEWS = 0;
	public static final int SHOW_CHANGETARIFF = 1;
	public static final int SHOW_BREAKINGNEWS = 2;
	public static final int SHOW_PAYBYPACRD = 3;
	public static final int SHOW_DYNKOEFDETAIL = 4;
	public static final int SHOW_FEATURES = 5;

	public static final String EXT_SHOWTYPE = "showtype";

	public ProgressDialog dialog;

	/**
	 * Set once in onCreate. The auth handler also reads it to compare hosts.
	 */
	public String WEB_PATH;

	private Prefs prefs;

	private WebView webNews;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.frmnews);

		int showtype = SHOW_NEWS;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			showtype = extras.getInt(EXT_SHOWTYPE, SHOW_NEWS);
		}

		prefs = ((TaxiApplication) getApplicationContext()).getPrefs();

		switch (showtype) {
		case SHOW_CHANGETARIFF:
			WEB_PATH = prefs.getLimetaxiPath() + "/autocabinet/newtp";
			break;
		case SHOW_BREAKINGNEWS:
			// The stored breaking-news id is appended as the idx query parameter.
			WEB_PATH = prefs.getLimetaxiPath() + "/autocabinet/fullnews?idx=" + prefs.getBreakingnewsid();
			break;
		case SHOW_PAYBYPACRD:
			WEB_PATH = prefs.getLimetaxiPath() + "/autocabinet/payment_welcome";
			break;
		case SHOW_DYNKOEFDETAIL:
				WEB_PATH = prefs.getLimetaxiPath() + "/autocabinet/dynkoefdetails";
				break;	
		case SHOW_FEATURES:
			WEB_PATH = prefs.getLimetaxiPath() + "/autocabinet/features";
			break;
		default:
			WEB_PATH = prefs.getLimetaxiPath() + "/autocabinet/news";
		}

		webNews = (WebView) findViewById(R.id.webNews);
		webNews.setWebViewClient(new HelloWebViewClient());
		webNews.getSettings().setJavaScriptEnabled(true);

		loadNews();
	}

	/*Class to added user/password to httprequest*/
	private class HelloWebViewClient extends WebViewClient {
		@Override //Force links to be opened inside WebView and not in Default Browser 
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loading the URL here and returning true keeps every navigation inside this WebView.
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
			// host may carry a port. Only the part before ':' is matched against WEB_PATH's host.
			String[] hostWoPort = host.split(":");
			// Credentials (call sign and device id as decimal strings) are given only for this
			// realm and WEB_PATH's own host. Otherwise the handler is left untouched.
			if ("Contacts Realm via Digest Authentication".equals(realm) && hostWoPort[0].equalsIgnoreCase(Uri.parse(WEB_PATH).getHost()))
				handler.proceed(Integer.toString(prefs.getPozivnoy()), Integer.toString(prefs.getDeviceId()));
		}
	}
	
	public void onClickBtnCansel(View v) {
		finish();
	}
	
	public void onClickBtnRefresh(View v) {
		webNews.reload();
	}
	
	
	public void onClickBtnGoBack(View v) {
	if (webNews.canGoBack())
		webNews.goBack();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A page still loading leaves its progress dialog open.
		if (dialog != null)
			dialog.dismiss();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through history while any exists. Otherwise the default handling closes the
		// screen.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webNews.canGoBack()) {
			webNews.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private boolean loadNews() {

		webNews.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				// The dialog is created on the first progress event and reused, and each event
				// rewrites its text, e.g. "Загрузка страницы...40%". At 100 it is dismissed and
				// cleared, so the next load creates a new one.
				if (!isFinishing()) {
					if (dialog == null)
						dialog = new ProgressDialog(frmNews.this);
					dialog.setMessage("Загрузка страницы..." + progress + "%");
					dialog.setIndeterminate(true);
					dialog.setCancelable(true);
					dialog.show();
					if (progress == 100) {
						dialog.dismiss();
						dialog = null;
					}
				}
			}
		});

		webNews.loadUrl(WEB_PATH);

		return true;
	}
}
