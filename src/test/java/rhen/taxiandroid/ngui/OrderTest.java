/*
 * Drives the order flows end to end under Robolectric. Each test logs in through the shared
 * fixture, clicks through screens by their visible text and pushes events from the test
 * DispatchServer with dispatcher(...) commands. It then checks the top activity, the screen text,
 * the packets logged in received() and the session state. Tests that need other data stop the
 * server, build a new one from their own data lines and set pref_port1 to its port before calling
 * login(). Messages open on top of the forms, so a test closes each one with closeMessage(), which
 * returns it as "caption: text", before it expects the next form on top.
 */
package rhen.taxiandroid.ngui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import rhen.taxiandroid.stubs.AppFixture;

/** Orders as a driver takes them, against the dispatch stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OrderTest extends AppFixture {

	/**
	 * Walks the whole free-order path: rank menu, order list, offer form, minute list,
	 * confirmation message and accepted-order form, in that order.
	 */
	@Test
	public void freeOrderFromRankIsTakenWithMinutes() {
		login();
		host.click("Центр");
		assertTrue(host.top() instanceof frmStoyanMenu);
		host.click("Свободные заказы");
		frmFreeOrderList list = host.waitForTop(frmFreeOrderList.class, 5000);
		assertNotNull(list);
		// The list fills from the server asynchronously, so the test waits for a known pickup
		// address before it reads the screen text.
		host.waitFor(() -> host.screenText().contains("ул. Ленина, 1"), 5000);
		String text = host.screenText();
		assertTrue(text, text.contains("250 руб.") && text.contains("ул. Садовая, 7"));
		host.click("ул. Ленина, 1");
		assertTrue(host.stackNames(), host.top() instanceof frmOrderPredlag);
		assertTrue(host.screenText().contains("Назад"));
		// The rating count beside its label is on screen, not squeezed to nothing.
		assertTrue(host.screenText().contains("12 оценок") && host.top().findViewById(R.id.tvRatingCnt).getWidth() > 0);
		host.click("Принять");
		assertTrue(host.top() instanceof frmMinuteList);
		assertTrue(host.screenText(), host.screenText().contains("5 минут(ы)"));
		host.click("5 минут(ы)");
		// Choosing the minutes first raises a confirmation message, and it is closed before the
		// wait for the accepted-order form starts.
		assertEquals("Заказ: Подтверждение заказа...", closeMessage());
		assertNotNull(host.stackNames(), host.waitForTop(frmOrderAccept.class, 10000));
		// The take request is found by its packet code in the server log. The session's order
		// record then holds 501, the order whose pickup ул. Ленина, 1 the form goes on to show.
		assertTrue(received(), received().contains("0x46 "));
		assertEquals(501, session().getStateClient().getOrderRecord().getIdx());
		text = host.screenText();
		assertTrue(text, text.contains("Откуда: ") && text.contains("ул. Ленина, 1") && text.contains("Куда: пр. Мира, 15"));
	}

	/**
	 * Opens the offer form for the free order whose pickup text is from, starting at the rank
	 * named rank. The caller must already be logged in, and the click on from waits until the list
	 * shows that text.
	 */
	private void openFreeOrder(String rank, String from) {
		host.click(rank);
		host.click("Свободные заказы");
		host.waitFor(() -> host.screenText().contains(from), 5000);
		host.click(from);
		assertTrue(host.stackNames(), host.top() instanceof frmOrderPredlag);
	}

	/**
	 * Order 502 is marked as taken on the server before the driver accepts it, so the take is
	 * refused with the server's error and the client state drops back to 0.
	 */
	@Test
	public void orderTakenMeanwhileShowsTheRefusal() {
		login();
		openFreeOrder("Центр", "ул. Садовая, 7");
		dispatcher("taken 502");
		host.click("Принять");
		host.click("3 минут(ы)");
		assertEquals("Ошибка: Заказ уже взят другим экипажем", closeMessage());
		assertEquals(0, session().getStateClient().getState());
	}

	/**
	 * Uses a server holding a single order with predvar=1 on rank 7, whose waitingList gives the
	 * minute choices 4, 8, 12, 16 and 20.
	 */
	@Test
	public void passedPreOrderIsTakenWithTheUsualMinutes() throws Exception {
		server.stop();
		server = new rhen.taxiandroid.stubs.DispatchServer(dataWith("crew|callsign=123|open=1", "tariff|file=tariff-city.txt",
				"rank|i=7|n=Порт", "order|rank=7|idx=901|from=Причал|predvar=1|predvarEndTime=01.01.2020 10:00:00|waitingList=4,8,12,16,20|tariff=1"),
				0, System.out);
		server.start();
		setPref("pref_port1", String.valueOf(server.getPort()));
		login();
		openFreeOrder("Порт", "Причал");
		host.click("Принять");
		assertTrue(host.top() instanceof frmMinuteList);
		String text = host.screenText();
		// The minute list spans the waitingList values from 4 to 20 and has no "до подачи" entry.
		assertTrue(text, text.contains("4 минут(ы)") && text.contains("20 минут(ы)") && !text.contains("до подачи"));
		host.click("8 минут(ы)");
		closeMessage();
		assertNotNull(host.waitForTop(frmOrderAccept.class, 10000));
		// The chosen 8 minutes go out as waitTime=8 in the take request.
		assertTrue(received(), received().contains("PacketTakeFreeOrderRequest") && received().contains("waitTime=8"));
	}

	/**
	 * Order 502 is offered three times: it is declined after one cancelled confirmation, then left
	 * to expire, then accepted. The number after the id counts seconds, since the 20-second
	 * offer's timer reads 19 within 3 s.
	 */
	@Test
	public void offeredOrderIsAcceptedDeclinedOrTimesOut() {
		login();
		dispatcher("offer 502 20");
		frmOrderPredlag offer = host.waitForTop(frmOrderPredlag.class, 5000);
		assertNotNull(offer);
		assertTrue(host.waitFor(() -> host.screenText().contains("Таймер: 19 сек."), 3000));
		host.click("Отказаться");
		assertTrue(host.top() instanceof frmConfirmation);
		// Отмена on the confirmation keeps the offer open, so Отказаться is pressed again before
		// ОТКАЗ sends the decline.
		host.click("Отмена");
		host.click("Отказаться");
		host.click("ОТКАЗ");
		assertEquals("Уведомление: Отказ от заказа принят", closeMessage());
		assertTrue(received(), received().contains("accepted=false"));

		dispatcher("offer 502 2");
		assertNotNull(host.waitForTop(frmOrderPredlag.class, 5000));
		// The 2-second offer gets no answer and is declined by itself. Splitting the log on
		// accepted=false gives 3 pieces once there are two declines: the manual one and this
		// timeout.
		assertTrue(host.waitFor(() -> received().split("accepted=false").length == 3, 6000));
		assertEquals("Уведомление: Отказ от заказа принят", closeMessage());

		dispatcher("offer 502 30");
		host.waitForTop(frmOrderPredlag.class, 5000);
		host.click("Принять");
		host.click("7 минут(ы)");
		// Accepting raises two messages, and both are closed and checked together so their order
		// does not matter.
		String messages = closeMessage() + "\n" + closeMessage();
		assertTrue(messages, messages.contains("Уведомление: Заказ принят") && messages.contains("Заказ: Подтверждение заказа..."));
		assertTrue(received().contains("accepted=true"));
		host.waitForTop(frmOrderAccept.class, 10000);
		assertTrue(host.stackNames() + host.screenText(), host.top() instanceof frmOrderAccept);
		assertEquals(502, session().getStateClient().getOrderRecord().getIdx());
	}

	@Test
	public void offerAnsweredWithTheConnectionLostShowsTheErrorAndCloses() {
		login();
		dispatcher("offer 502 30");
		assertNotNull(host.waitForTop(frmOrderPredlag.class, 5000));
		// "down" drops the connection from the server side. The test waits until the server
		// reports no connection before it answers, so the take ends in the lost-connection error
		// and the offer form is gone from the stack.
		dispatcher("down");
		assertTrue(host.waitFor(() -> !server.isConnected(), 5000));
		host.click("Принять");
		host.click("7 минут(ы)");
		assertEquals("Ошибка: Ошибка. Потеря связи", closeMessage());
		assertFalse(host.stackNames(), host.stackNames().contains("frmOrderPredlag"));
	}

	/** The default map app: it shows geo links and has no launcher entry. */
	private void chooseMapApp() {
		// Registers an activity under an example package with a VIEW filter for the geo scheme and
		// the DEFAULT category, then stores that package in the prefs as the chosen map app.
		ComponentName maps = new ComponentName("com.example.maps", "com.example.maps.Map");
		ShadowPackageManager pm = shadowOf(host.app().getPackageManager());
		pm.addActivityIfNotPresent(maps);
		IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
		geo.addDataScheme("geo");
		geo.addCategory(Intent.CATEGORY_DEFAULT);
		pm.addIntentFilterForActivity(maps, geo);
		TaxiApplication.getInstance().getPrefs().setChoosedMapAppsPackageName("com.example.maps");
	}

	/**
	 * With a map app chosen but no order, Навигация leaves the main menu and lands on the rank
	 * list.
	 */
	@Test
	public void navigationWithoutAPointLeavesTheMainMenu() {
		chooseMapApp();
		login();
		host.click("Меню");
		host.click("Навигация");
		assertTrue(host.stackNames(), host.top() instanceof frmStoyanList);
	}

	/**
	 * State 6 with order 501 opens the accepted-order form. A fix at 55.80, 37.70 puts the car 7.4
	 * km from the pickup, so На месте is refused. A second fix next to the pickup makes
	 * isEkipInPlace true, and only then is event_Arrived sent.
	 */
	@Test
	public void acceptedOrderMenuArrivesCallsAndShowsTheRoute() {
		chooseMapApp();
		login();
		dispatcher("state 6 501");
		closeMessage();
		assertNotNull(host.waitForTop(frmOrderAccept.class, 10000));
		host.gpsFix(55.80, 37.70, 0f, 5f, 8);
		assertTrue(host.screenText(), host.waitFor(() -> host.screenText().contains("Откуда: 7.4км. ул. Ленина, 1")
				&& host.screenText().contains("Таймер: 09:"), 3000));
		host.click("Меню");
		host.click("На месте");
		assertEquals("Внимание!!!: Вы находитесь не по адресу! Нельзя отправить SMS клиенту.", closeMessage());
		host.pump(3100);
		host.gpsFix(55.7513, 37.6185, 0f, 5f, 8);
		assertTrue(host.waitFor(() -> session().getGPSMeter().isEkipInPlace(), 3000));
		host.click("Меню");
		host.click("На месте");
		assertTrue(host.waitFor(() -> received().contains("event='event_Arrived', orderid=501"), 3000));

		host.click("Меню");
		host.click("Позвонить клиенту");
		// With direct calling on, Позвонить клиенту fires a tel: intent for the client's number.
		// Once setCallClientDirect(false) is set, the same item sends a request to the dispatcher
		// instead.
		assertEquals("tel:+70000000001", host.external.get(host.external.size() - 1).getData().toString());
		TaxiApplication.getInstance().getPrefs().setCallClientDirect(false);
		host.click("Меню");
		host.click("Позвонить клиенту");
		assertTrue(host.waitFor(() -> received().contains("Соедините меня с клиентом"), 3000));

		host.click("Меню");
		// Карта offers the order's addresses. Picking the destination sends a geo: intent to the
		// chosen map package, starting at 55.78,37.64.
		host.click("Карта");
		assertTrue(host.top() instanceof frmChooseAddress);
		host.click("Куда : пр. Мира, 15");
		Intent route = host.external.get(host.external.size() - 1);
		assertEquals("com.example.maps", route.getPackage());
		assertTrue(route.getDataString(), route.getDataString().startsWith("geo:55.78,37.64?q="));
	}

	/**
	 * Order 503 starts on the Загород tariff. A pushed change to the destination and to tariff=1
	 * shows the change warning, redraws the form with the new destination and switches the meter's
	 * tariff to Город.
	 */
	@Test
	public void orderChangedByTheDispatcherShowsNewDataAndTariff() {
		login();
		dispatcher("state 6 503");
		closeMessage();
		assertNotNull(host.waitForTop(frmOrderAccept.class, 10000));
		assertEquals("Загород", session().getGPSMeter().getTariff().name);
		dispatcher("order to=Речной вокзал|tariff=1");
		assertEquals("Внимание!: Изменение данных по заказу!", closeMessage());
		assertTrue(host.waitFor(() -> host.top() instanceof frmOrderAccept && host.screenText().contains("Куда: Речной вокзал"), 5000));
		assertEquals("Город", session().getGPSMeter().getTariff().name);
	}
}
