/*
 * Exercises pre-orders from the driver's side. The tests take and release one from the list, take
 * one the dispatcher offers, and answer pre-orders pushed as client state 13 or 131. Replies from
 * the test server arrive asynchronously, so each step waits on the session's pre-order count, the
 * logged events or the top form.
 */
package rhen.taxiandroid.ngui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rhen.taxiandroid.stubs.AppFixture;

/** Pre-orders: the list, take and release, offered by the dispatcher, assigned to confirm. */
@RunWith(RobolectricTestRunner.class)
public class PreOrderTest extends AppFixture {

	@Test
	public void preOrderIsTakenAndReleasedFromTheList() {
		login();
		host.click("Меню");
		host.click("Предварительные заказы");
		assertTrue(host.waitFor(() -> host.screenText().contains("ул. Школьная, 3") && host.screenText().contains("ул. Новая, 9"), 5000));
		host.click("ул. Школьная, 3");
		assertTrue(host.top() instanceof frmReservOrderPredlag);
		// Screen text joins items with newlines, so "Взять\n" matches an item ending in Взять
		// rather than a longer label that starts with it.
		assertTrue(host.waitFor(() -> host.screenText().contains("Взять\n"), 8000));
		host.click("Взять");
		assertEquals("Подтверждение: Предварительный заказ закреплён за вами", closeMessage());
		// Taking the order must raise the stored pre-order count to 1 before the list is used
		// again.
		assertTrue(host.waitFor(() -> session().getStateStorage().getPredvarOrderCount() == 1, 3000));
		host.waitFor(() -> host.top() instanceof frmReservationOrderList && host.screenText().contains("ул. Школьная, 3"), 5000);
		host.click("ул. Школьная, 3");
		host.click("Отказ");
		assertEquals("Подтверждение: Вы отказались от заказа", closeMessage());
		assertTrue(received(), received().contains("PacketReservOrderCanselRequest"));
	}

	@Test
	public void preOrderOfferedByTheDispatcherIsTaken() {
		login();
		dispatcher("offerpre 602 30");
		frmReservOrderPredlag offer = host.waitForTop(frmReservOrderPredlag.class, 5000);
		assertNotNull(offer);
		assertTrue(host.screenText().contains("ул. Новая, 9"));
		host.click("Принять");
		assertEquals("Уведомление: Предварительный заказ закреплён за вами", closeMessage());
		assertTrue(host.waitFor(() -> session().getStateStorage().getPredvarOrderCount() == 1, 3000));
	}

	/**
	 * State 13 with an order id asks the driver to confirm an assigned pre-order, with no timer.
	 * Declining 601 sends do_PredvarCancel and returns to the rank list. Taking 602 sends
	 * do_PredvarSuccess and ends on the accepted-order form with 602 as the current order.
	 */
	@Test
	public void assignedPreOrderIsConfirmedOrCancelled() {
		login();
		dispatcher("state 13 601");
		assertNotNull(host.waitForTop(frmReservOrderConfirm.class, 5000));
		assertTrue(host.screenText().contains("ул. Школьная, 3") && !host.screenText().contains("Таймер"));
		host.click("Отказ");
		host.click("ОТКАЗ");
		assertTrue(host.waitFor(() -> received().contains("event='do_PredvarCancel', orderid=601"), 3000));
		assertTrue(host.waitFor(() -> host.top() instanceof frmStoyanList, 5000));

		dispatcher("state 13 602");
		assertNotNull(host.waitForTop(frmReservOrderConfirm.class, 5000));
		host.click("Взять");
		assertTrue(host.waitFor(() -> received().contains("event='do_PredvarSuccess', orderid=602"), 3000));
		closeMessage();
		assertNotNull(host.stackNames(), host.waitForTop(frmOrderAccept.class, 10000));
		assertEquals(602, session().getStateClient().getOrderRecord().getIdx());
	}

	@Test
	public void preOrderDeclinedDuringATripReturnsToTheRunningMeter() {
		login();
		dispatcher("state 6 501");
		closeMessage();
		host.waitForTop(frmOrderAccept.class, 10000);
		host.click("Такcометр");
		assertNotNull(host.waitForTop(frmGPSMeter.class, 5000));
		host.gpsFix(55.7512, 37.6184, 0f, 5f, 8);
		host.click("Старт");
		// State 131 brings up the pre-order confirmation over the running meter. Declining there
		// sends do_PredvarCancelTax and puts the meter back on top with substate 8, its right
		// button reading Пауза.
		dispatcher("state 131 601");
		assertNotNull(host.waitForTop(frmReservOrderConfirm.class, 5000));
		host.click("Отказ");
		host.click("ОТКАЗ");
		assertTrue(host.waitFor(() -> received().contains("event='do_PredvarCancelTax', orderid=601"), 3000));
		frmGPSMeter meter = host.waitForTop(frmGPSMeter.class, 5000);
		assertNotNull(host.stackNames(), meter);
		assertEquals(8, session().getStateClient().getSubState());
		assertEquals("Пауза", ((TextView) meter.findViewById(R.id.btnRight)).getText().toString());
	}
}
