/*
 * Robolectric tests of the menu pages after login. The fixture's settings point web pages at a
 * local cabinet path and turn on card payment, meet orders, breaking news 7, features and the
 * rating coefficient. The tests check which URL each web screen loads and that HTTP auth answers
 * only the cabinet's host and port. They also cover the second menu page toggling sound and
 * cycling the theme, auto flags reaching the server and a server flag showing the predvar panel,
 * and GPS points being sent no faster than the server's interval.
 */
package rhen.taxiandroid.ngui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rhen.taxiandroid.stubs.AppFixture;

/** Main menu pages, theme, web pages, flags for auto and GPS points. */
@RunWith(RobolectricTestRunner.class)
public class MenusTest extends AppFixture {

	/**
	 * Replaces the fixture's default data with one open crew, the city tariff, one rank and the
	 * settings these tests read.
	 */
	@Override
	protected File data() {
		try {
			return dataWith("crew|callsign=123|open=1", "tariff|file=tariff-city.txt", "rank|i=1|n=Центр",
					"setting|INTERVAL_SEND_GPS=500|LIMETAXIPATH=http://127.0.0.1:8080/cabinet|PAYBYCARDENABLED=1|MEETORDER=1|BREAKINGNEWSID=7|SHOWFEATURES=1|SHOWDYNKOEF=1|SHOWDYNKOEFDETAIL=1");
		} catch (Exception e) {
			// dataWith's checked exception is rethrown unchecked, so data() declares none.
			throw new RuntimeException(e);
		}
	}

	/** The page the front web screen loaded. */
	private String page() {
		// Waits for the news screen, then reads the URL its WebView loaded last.
		frmNews news = host.waitForTop(frmNews.class, 5000);
		assertNotNull(host.stackNames(), news);
		return shadowOf((WebView) news.findViewById(R.id.webNews)).getLastLoadedUrl();
	}

	@Test
	public void webPagesOpenAtTheCabinetWithDigestLogin() {
		login();
		// Breaking news and features open once after login, features on top.
		assertEquals("http://127.0.0.1:8080/cabinet/autocabinet/features", page());
		host.click("Закрыть");
		assertEquals("http://127.0.0.1:8080/cabinet/autocabinet/fullnews?idx=7", page());
		frmNews news = host.waitForTop(frmNews.class, 5000);
		final String[] login = new String[2];
		HttpAuthHandler handler = new HttpAuthHandler() {
			@Override
			public void proceed(String user, String password) {
				login[0] = user;
				login[1] = password;
			}
		};
		WebView web = news.findViewById(R.id.webNews);
		shadowOf(web).getWebViewClient().onReceivedHttpAuthRequest(web, handler, "other:80", "Contacts Realm via Digest Authentication");
		shadowOf(web).getWebViewClient().onReceivedHttpAuthRequest(web, handler, "127.0.0:80", "Contacts Realm via Digest Authentication");
		assertEquals(null, login[0]);
		shadowOf(web).getWebViewClient().onReceivedHttpAuthRequest(web, handler, "127.0.0.1:8080", "Contacts Realm via Digest Authentication");
		assertEquals("123", login[0]);
		assertEquals(String.valueOf(session().getPrefs().getDeviceId()), login[1]);
		host.click("Закрыть");

		host.click("Меню");
		host.click("Пополнить баланс картой");
		assertEquals("http://127.0.0.1:8080/cabinet/autocabinet/payment_welcome", page());
		host.click("Закрыть");
		host.click("Меню");
		host.click("Далее");
		host.click("Новости");
		assertEquals("http://127.0.0.1:8080/cabinet/autocabinet/news", page());
		WebView newsPage = host.top().findViewById(R.id.webNews);
		// Refresh reloads the page once.
		host.click("Обновить");
		assertEquals(1, shadowOf(newsPage).getReloadInvocations());
		// Two history entries are pushed so that Back has a page to return to.
		shadowOf(newsPage).pushEntryToHistory("http://127.0.0.1:8080/cabinet/autocabinet/news");
		shadowOf(newsPage).pushEntryToHistory("http://127.0.0.1:8080/cabinet/autocabinet/news?page=2");
		host.click("Назад");
		assertEquals(1, shadowOf(newsPage).getGoBackInvocations());
		host.click("Закрыть");
		// The rating area on the grid opens the coefficient details page.
		host.top().findViewById(R.id.llRating).performClick();
		assertEquals("http://127.0.0.1:8080/cabinet/autocabinet/dynkoefdetails", page());
	}

	@Test
	public void secondPageSwitchesSoundAndTheme() {
		login();
		host.waitFor(() -> host.top() instanceof frmStoyanList, 5000);
		// The news pages opened after login are closed one by one until the grid is on top.
		while (host.top() instanceof frmNews)
			host.click("Закрыть");
		frmStoyanList grid = (frmStoyanList) host.top();
		host.click("Меню");
		host.click("Далее");
		host.click("Звук свободных заказов");
		// Sound for free orders starts on, so one click turns it off.
		assertFalse(session().getPrefs().isSoundFreeOrder());
		host.click("Меню");
		host.click("Далее");
		host.click("Тема");
		assertEquals("night", session().getPrefs().getCurrThemeMode());
		// Switching to night rebuilds the grid, so a new instance must appear on top.
		assertTrue(host.waitFor(() -> host.top() instanceof frmStoyanList && host.top() != grid, 5000));
		assertFalse(session().getPrefs().getIsDayTheme());
		// Auto follows the sun at the GPS position: Moscow at noon in December is day.
		host.click("Меню");
		host.click("Далее");
		host.click("Тема");
		assertEquals("auto", session().getPrefs().getCurrThemeMode());
		host.pump(600);
		// The fix carries its own time, so the day check does not depend on the test's clock.
		host.gpsFix(55.75, 37.62, 0f, 5f, 8, 1797415200000L);
		assertTrue(host.waitFor(() -> session().getPrefs().getIsDayTheme(), 5000));
	}

	@Test
	public void flagsForAutoAreSentAndTheServersFlagIsShown() {
		login();
		while (host.top() instanceof frmNews)
			host.click("Закрыть");
		host.click("Меню");
		host.click("Далее");
		host.click("Далее");
		host.click("Заказы по пути");
		// Заказы по пути sends flag type 0 with value true and also stores it in prefs.
		assertTrue(host.waitFor(() -> received().contains("flagtype=0") && received().contains("flagvalue=true"), 3000));
		assertTrue(session().getPrefs().isMeetOrderForAuto());
		host.click("Меню");
		host.click("Далее");
		host.click("Далее");
		host.click("Предварительные заказы для авто");
		assertTrue(host.waitFor(() -> received().contains("flagtype=1"), 3000));

		// A flag from the dispatcher marks an incomplete order, and the grid then shows the
		// predvar panel.
		dispatcher("flag 1");
		assertTrue(host.waitFor(() -> session().getStateClient().isHasNotCompleteOrder()
				&& host.top().findViewById(R.id.rlPredvar).getVisibility() == View.VISIBLE, 5000));
	}

	@Test
	public void gpsPointsAreSentAtTheServersInterval() {
		login();
		host.gpsFix(55.75, 37.62, 0f, 5f, 8);
		// Pumping past the 500 ms interval lets the first fix be sent.
		host.pump(1500);
		assertTrue(host.waitFor(() -> server.lastPosition != null && server.lastPosition.getLatitude() == 55.75, 3000));
		// Position packets, prefix 0x28, are counted before the second fix. Right after that fix
		// the count must not change, because the interval has not passed, yet the new point
		// arrives within the wait.
		long sent = server.received.stream().filter(s -> s.startsWith("0x28")).count();
		host.gpsFix(55.76, 37.62, 0f, 5f, 8);
		assertEquals("not before the interval", sent, server.received.stream().filter(s -> s.startsWith("0x28")).count());
		assertTrue(host.waitFor(() -> server.lastPosition.getLatitude() == 55.76, 3000));
	}
}
