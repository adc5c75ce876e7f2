package rhen.taxiandroid.ngui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

import rhen.taxiandroid.protocol.PacketTripFinishedInfoRequest;
import rhen.taxiandroid.stubs.AppFixture;

/** The taximeter on an order's tariff, driven by GPS fixes, against the dispatch stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MeterTest extends AppFixture {
	/** 50 m north in degrees of latitude. */
	static final double STEP = 0.05 / 111.195;
	double lat = 55.70, lon = 37.60;

	File tariff;

	@Override
	protected File data() {
		try {
			// Per km 20, idle 600 an hour, boarding 50, minimum 300, 3 free minutes, from 5 km/h.
			tariff = File.createTempFile("tariff", ".txt", new File("stubs"));
			tariff.deleteOnExit();
			Files.write(tariff.toPath(), ("5;Тест\n5;5^D0A2D0B5D181D182^20^600^50^300^1^5^0^180^^0^0;1;0;0;false;false;;;1;0\n")
					.getBytes(StandardCharsets.UTF_8));
			return dataWith("crew|callsign=123|open=1", "setting|ASKRATING=1|LIMDIST_ENABLE_TAX=300|GPSLOGGING=1",
					"tariff|file=" + tariff.getName(), "tariff|file=tariff-city.txt|baseround=7", "rank|i=1|n=Центр",
					"order|rank=1|idx=701|from=Старт|to=Финиш|waiting=5|latitude=55.70|longitude=37.60|tariff=5",
					"order|rank=1|idx=702|from=Старт|to=Финиш|waiting=5|maxcredit_percent=10|tariff=1",
					"history|idx=401|from=Вокзал|to=Порт|summaTarifGrid=210|statusComplete=Выполнен|tariff=5");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** A fix every 5 s: moving 50 m north at 10 m/s, or standing. */
	private void drive(int fixes, boolean moving) {
		for (int i = 0; i < fixes; i++) {
			host.advance(5000);
			if (moving)
				lat += STEP;
			host.gpsFix(lat, lon, moving ? 10f : 0f, 5f, 8);
		}
	}

	/** The big total on the meter, once the screen has caught up. */
	private int total() {
		host.pump(1200);
		return Integer.parseInt(((TextView) host.top().findViewById(R.id.tvTotalCost)).getText().toString());
	}

	/**
	 * Fares hand-computed from the fixes. The device's clock also runs on in real time meanwhile,
	 * which a slow machine turns into some seconds of extra idle (a few roubles at most).
	 */
	private void assertFare(int expected) {
		int total = total();
		assertTrue(expected + " expected, " + total + " shown", Math.abs(total - expected) <= 3);
	}

	@Test
	public void orderTripIsChargedSentAndRated() {
		login();
		dispatcher("state 6 701");
		closeMessage();
		host.waitForTop(frmOrderAccept.class, 10000);
		host.click("Такcометр");
		frmGPSMeter meter = host.waitForTop(frmGPSMeter.class, 5000);
		assertNotNull(host.stackNames(), meter);
		host.gpsFix(lat, lon, 0f, 5f, 8);
		host.click("Старт");
		assertEquals("Пауза", ((TextView) meter.findViewById(R.id.btnRight)).getText().toString());
		drive(40, true);
		// Boarding 50 + 20 a km for 39 steps of 50 m (the first fix after the start measures none).
		assertFare(89);
		host.click("Пауза");
		host.advance(60000);
		host.click("Продолжить");
		drive(60, false);
		// The pause (60 s) and the first stop (5 s) come with the first standing fix; with the other
		// 59 fixes that is 360 s standing, 180 of them free: 180 s at 600 an hour is 30.
		assertFare(119);
		host.click("Пауза");
		host.click("Стоп");
		assertEquals("К оплате 300 рублей", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
		// The minimum of 300 applies once the trip is stopped.
		assertEquals(300, total());
		assertTrue(host.waitFor(() -> server.trips.size() == 1, 15000));
		PacketTripFinishedInfoRequest trip = server.trips.get(0);
		assertEquals("300", trip.getCost());
		assertEquals(701, trip.getOrderId());
		host.click("Назад");
		assertTrue(host.top() instanceof frmRating);
		host.click("5");
		assertTrue(host.waitFor(() -> host.top() instanceof frmStoyanList, 10000));
		String received = String.join("\n", server.received);
		assertTrue(received.contains("event_TaxStart") && received.contains("event_TaxStop") && received.contains("do_Exit"));
		assertTrue(received.contains("PacketRatingRequest") && received.contains("rating=5"));
	}

	private frmGPSMeter meterOfOrder() {
		login();
		dispatcher("state 6 701");
		closeMessage();
		host.waitForTop(frmOrderAccept.class, 10000);
		host.click("Такcометр");
		return host.waitForTop(frmGPSMeter.class, 5000);
	}

	@Test
	public void creditPercentIsTakenInWholeStepsOfTheBaseRound() {
		login();
		dispatcher("state 6 702");
		closeMessage();
		host.waitForTop(frmOrderAccept.class, 10000);
		host.click("Такcометр");
		assertNotNull(host.stackNames(), host.waitForTop(frmGPSMeter.class, 5000));
		host.gpsFix(lat, lon, 0f, 5f, 8);
		host.click("Старт");
		drive(3, true);
		host.click("Пауза");
		host.click("Стоп");
		// The city minimum of 150: 10% is 2 whole steps of 7 (14), and 136 rounds to 19 steps.
		assertEquals(133, total());
	}

	@Test
	public void meterWithoutOrderAsksForTheTariff() {
		login();
		host.click("Меню");
		host.click("Таксометр");
		assertNotNull(host.waitForTop(frmGPSMeter.class, 5000));
		host.gpsFix(lat, lon, 0f, 5f, 8);
		host.click("Старт");
		assertTrue(host.stackNames(), host.top() instanceof frmButtonList);
		host.click("Тест");
		assertTrue(host.top() instanceof frmGPSMeter);
		drive(21, true);
		// Boarding 50 + 20 a km for 1 km.
		assertFare(70);
		host.click("Пауза");
		host.click("Стоп");
		assertEquals(300, total());
		assertTrue(host.waitFor(() -> server.trips.size() == 1, 15000));
		assertEquals(-1, server.trips.get(0).getOrderId());
		assertEquals("Тест", server.trips.get(0).getTariffName());
		host.click("Назад");
		assertTrue(host.waitFor(() -> host.top() instanceof frmStoyanList, 10000));
	}

	@Test
	public void pastOrderOpensTheMeterOnItsTariff() {
		login();
		host.click("Меню");
		host.click("Далее");
		host.click("История");
		host.click("История заказов");
		host.waitFor(() -> host.screenText().contains("Вокзал"), 5000);
		host.click("Вокзал");
		assertTrue(host.top() instanceof frmOrderHistory);
		host.click("Таксометр");
		frmGPSMeter meter = host.waitForTop(frmGPSMeter.class, 5000);
		assertNotNull(host.stackNames(), meter);
		host.pump(500);
		assertEquals("Тест", ((TextView) meter.findViewById(R.id.tvTarifName)).getText().toString());
		assertEquals(401, session().getGPSMeter().getOrderidx());
	}

	@Test
	public void runningMeterIsRestoredAfterRestart() {
		meterOfOrder();
		host.gpsFix(lat, lon, 0f, 5f, 8);
		host.click("Старт");
		drive(21, true);
		assertFare(70);
		// The meter saves itself every 5 s.
		host.pump(5500);
		host.shutdown();
		host.launch(frmWelcome.class);
		host.click("Подключиться");
		frmGPSMeter meter = host.waitForTop(frmGPSMeter.class, 10000);
		assertNotNull(host.stackNames(), meter);
		host.pump(1000);
		assertEquals("Пауза", ((TextView) meter.findViewById(R.id.btnRight)).getText().toString());
		assertEquals("Расстояние: 1 км.", ((TextView) meter.findViewById(R.id.tvDistance)).getText().toString());
		assertEquals(701, session().getGPSMeter().getOrderidx());
		assertEquals("Тест", session().getGPSMeter().getActiveTarificator().Name);
	}

	/** GPSMeterEmul's command line; true when the replay matched. */
	private boolean replay(String paidKm, String allKm, long paidIdleMs, String cost, File log) throws Exception {
		java.io.PrintStream out = System.out, err = System.err;
		try {
			rhen.taxiandroid.gps.GPSMeterEmul.main(new String[] { tariff.getPath(), paidKm, allKm, String.valueOf(paidIdleMs), cost,
					File.createTempFile("emul", ".txt").getPath(), log.getPath() });
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
	}

	@Test
	public void logTheAppWroteReplaysToTheSameTrip() throws Exception {
		meterOfOrder();
		host.gpsFix(lat, lon, 0f, 5f, 8);
		host.click("Старт");
		drive(12, true);
		drive(40, false);
		host.click("Пауза");
		host.click("Стоп");
		assertTrue(host.waitFor(() -> server.trips.size() == 1, 15000));
		PacketTripFinishedInfoRequest trip = server.trips.get(0);
		File log = new File(TaxiApplication.getInstance().getPrefs().getPathToData() + "gpslog.txt");
		String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		assertTrue(text.contains(" TAX GPSMeter.Start") && text.contains(" GPS Lat: ") && text.contains(" ONSTAND ") && text.contains(" COST "));
		long idleMs = Math.round(Double.parseDouble(trip.getIdlePeriod()) * 60000);
		assertTrue(replay(trip.getDistance(), trip.getAllDistance(), idleMs, trip.getCost(), log));
		assertFalse(replay(trip.getDistance(), trip.getAllDistance(), idleMs, new java.math.BigDecimal(trip.getCost()).add(java.math.BigDecimal.TEN).toPlainString(), log));
	}
}
