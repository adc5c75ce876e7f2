package rhen.taxiandroid.gps;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Test;

import rhen.taxiandroid.protocol.Tariff;
import rhen.taxiandroid.protocol.TariffCond;

/**
 * The fare rules the meter rests on, by replays of made-up fixes through GPSMeterEmul: a fix every
 * 5 s, moving 50 m north at 10 m/s or standing.
 */
public class FareRulesTest {
	static final double STEP = 0.05 / 111.195;
	final GPSMeterEmul meter = new GPSMeterEmul();

	{
		meter.setDebug(false);
	}
	long t = 1_800_000_000_000L;
	double lat = 55.70;

	/** A condition: idx, per km, idle an hour, boarding, minimum, from km, cost group. */
	static String cond(int idx, int perKm, int idlePerHour, int boarding, int minimum, double fromKm, int group) {
		String tarificator = idx + "^" + Tariff.encodeString("T" + idx) + "^" + perKm + "^" + idlePerHour + "^" + boarding + "^"
				+ minimum + "^1^5^0^180^^0^0";
		return idx + ";" + tarificator + ";1;" + fromKm + ";0;false;false;;;" + group + ";0";
	}

	static Tariff tariff(boolean fixSum, boolean startSum, String base, String finish, String... conds) {
		return new Tariff(1, "Тест", TariffCond.parseTariffcond(String.join(":", conds)), fixSum, startSum, "RUB",
				new BigDecimal(base), new BigDecimal(finish));
	}

	private void line(String tag, String msg) {
		meter.doParseEvent(t + " " + tag + " " + msg);
	}

	private void start(Tariff tariff, String gridSum) {
		meter.setTariff(tariff);
		meter.summatariffgrid = new BigDecimal(gridSum);
		line("GPS", fix(0));
		line("TAX", "GPSMeter.Start: Старт поездки.");
	}

	private String fix(float speed) {
		return "Lat: " + lat + "; Lon: 37.6; Speed: " + speed + "; Time: " + t + "; Accuracy: 5; SatelliteCount: 8";
	}

	/** Fixes every 5 s, with the meter's clock ticking. */
	private void drive(int fixes, boolean moving) {
		for (int i = 0; i < fixes; i++) {
			t += 5000;
			line("ONSTAND", "");
			if (moving)
				lat += STEP;
			line("GPS", fix(moving ? 10f : 0f));
		}
	}

	private BigDecimal finish() {
		t += 1000;
		line("TAX", "GPSMeter.Finish: Конец поездки.");
		return meter.getCostAllTrip();
	}

	@Test
	public void perKmBoardingPaidIdleAndMinimum() {
		start(tariff(false, false, "1", "1", cond(1, 20, 600, 50, 300, 0, 1)), "0");
		drive(21, true);
		drive(60, false);
		// Before the stop the minimum is left out: 50 + 20 a km for 1 km + 120 s of paid idle
		// (300 s standing, 180 free) at 600 an hour.
		assertEquals(90, meter.getCostAllTrip().intValue());
		assertEquals(1.0, meter.getCalcTripObj().getDistAllTrip(), 0.01);
		assertEquals(120000, meter.getCalcTripObj().getIdlePeriodAllTrip());
		assertEquals(0, finish().compareTo(new BigDecimal(300)));
	}

	@Test
	public void aLongJumpIsFilledWithEvenlySpacedPoints() {
		start(tariff(false, false, "1", "1", cond(1, 20, 0, 50, 0, 0, 1)), "0");
		drive(1, false);
		double from = lat;
		// 0.45 km in 40 s: three points between, one every 10 s and 0.1125 km.
		t += 40000;
		lat += 9 * STEP;
		List<Point> points = meter.locationChangeEvent(10f, lat, 37.6, t, 5, t);
		assertEquals(4, points.size());
		for (int i = 1; i <= 3; i++)
			assertEquals(from + (lat - from) * i / 4, points.get(i).latitude, 1e-9);
		assertEquals(0.45, meter.getCalcTripObj().getDistAllTrip(), 0.01);
	}

	@Test
	public void finishRoundingIsHalfUpToItsStep() {
		start(tariff(false, false, "1", "10", cond(1, 20, 0, 50, 0, 0, 1)), "0");
		drive(13, true);
		// 50 + 20 * 0.6 = 62 -> 60.
		assertEquals(0, finish().compareTo(new BigDecimal(60)));
		start(tariff(false, false, "1", "10", cond(1, 20, 0, 50, 0, 0, 1)), "0");
		drive(18, true);
		// 50 + 20 * 0.85 = 67 -> 70.
		assertEquals(0, finish().compareTo(new BigDecimal(70)));
	}

	@Test
	public void fixedSumAndStartSumComeFromTheOrdersGrid() {
		start(tariff(true, false, "1", "1", cond(1, 20, 600, 50, 0, 0, 1)), "250");
		drive(41, true);
		assertEquals(0, finish().compareTo(new BigDecimal(250)));
		start(tariff(false, true, "1", "1", cond(1, 20, 600, 0, 0, 0, 1)), "100");
		drive(21, true);
		assertEquals(0, finish().compareTo(new BigDecimal(120)));
	}

	@Test
	public void conditionsAreChosenInOrderAndMinimumsApplyPerCostGroup() {
		// After 1 km the first condition (10 a km) applies; before it the second (20 a km).
		start(tariff(false, false, "1", "1", cond(1, 10, 0, 0, 0, 1.0, 1), cond(2, 20, 0, 50, 0, 0, 1)), "0");
		drive(41, true);
		assertEquals(2, meter.getCalcTripObj().getTripMList().size());
		assertEquals(80, finish().intValue(), 1);
		// Same trip with minimums: 100 for the first group, 200 for the second.
		start(tariff(false, false, "1", "1", cond(1, 10, 0, 0, 200, 1.0, 2), cond(2, 20, 0, 50, 100, 0, 1)), "0");
		drive(41, true);
		assertEquals(0, finish().compareTo(new BigDecimal(300)));
		// In one group the larger minimum applies once.
		start(tariff(false, false, "1", "1", cond(1, 10, 0, 0, 200, 1.0, 1), cond(2, 20, 0, 50, 100, 0, 1)), "0");
		drive(41, true);
		assertEquals(0, finish().compareTo(new BigDecimal(200)));
	}
}
