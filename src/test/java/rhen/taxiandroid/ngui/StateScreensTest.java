/*
 * Pushes client states from the test server and follows the frmStateClient screen each one brings
 * up. The states covered are a closed shift, a block, low funds with a promised payment, a
 * required photo inspection, a finished order with its rating, a return-to-order state and an
 * incompatible app. state() sends the command, waits up to 5 s for frmStateClient and pumps
 * another 300 ms before the test reads its text.
 */
package rhen.taxiandroid.ngui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rhen.taxiandroid.stubs.AppFixture;

/** Client states pushed by the dispatcher and the screens they open. */
@RunWith(RobolectricTestRunner.class)
public class StateScreensTest extends AppFixture {

	/**
	 * Fails with the activity stack listed if the state screen does not come up within 5 s.
	 */
	private frmStateClient state(String line) {
		dispatcher(line);
		frmStateClient screen = host.waitForTop(frmStateClient.class, 5000);
		assertNotNull(host.stackNames(), screen);
		host.pump(300);
		return screen;
	}

	@Test
	public void closedShiftIsOpenedAndBlockedStatesExit() {
		login();
		state("state 1 - Смена закрыта");
		assertTrue(host.screenText().contains("Смена закрыта"));
		host.click("Открыть смену");
		assertTrue(host.waitFor(() -> host.top() instanceof frmStoyanList, 10000));
		assertTrue(received().contains("needOpenSmena=true"));

		state("state 11 - Вы заблокированы");
		assertTrue(host.screenText().contains("Вы заблокированы"));
		host.click("Закрыть");
		assertTrue(host.waitFor(() -> received().contains("event='do_Exit'"), 3000));
		assertTrue(host.waitFor(() -> host.top() instanceof frmStoyanList, 10000));
	}

	@Test
	public void creditAndPhotoInspectionFollowTheInfoTexts() {
		login();
		state("state 5 - Недостаточно средств");
		host.click("Обещанный платёж");
		assertTrue(host.top() instanceof frmConfirmation);
		assertTrue(host.screenText().contains("Доступен обещанный платёж до 500 руб."));
		host.click("Взять");
		assertTrue(host.waitFor(() -> host.screenText().contains("Обещанный платёж предоставлен"), 5000));

		state("state 2 - Требуется фотоосмотр");
		host.click("Пройти фотоосмотр");
		assertTrue(host.screenText().contains("Пройдите фотоосмотр"));
		host.click("Фотоосмотр");
		assertNotNull(host.waitForTop(frmPhotoOsmotr.class, 5000));
	}

	/**
	 * State 16 for order 501 asks the driver to confirm the finished order, and a rating of 4
	 * sends orderID=501, clientID=0, rating=4 and then do_Exit. State 151 over order 502 is closed
	 * back to the accepted-order form with the client state still 6.
	 */
	@Test
	public void orderDoneIsConfirmedWithRatingAndTaxiReturns() {
		login();
		dispatcher("state 6 501");
		closeMessage();
		host.waitForTop(frmOrderAccept.class, 10000);
		state("state 16 501 Заказ выполнен");
		host.click("ПОДТВЕРЖДАЮ");
		assertTrue(host.top() instanceof frmRating);
		host.click("4");
		assertTrue(host.waitFor(() -> received().contains("orderID=501, clientID=0, rating=4") && received().contains("do_Exit"), 3000));

		dispatcher("state 6 502");
		closeMessage();
		host.waitForTop(frmOrderAccept.class, 10000);
		state("state 151 - Вернитесь к заказу");
		host.click("Закрыть");
		assertTrue(host.waitFor(() -> host.top() instanceof frmOrderAccept, 10000));
		assertEquals(6, session().getStateClient().getState());
	}

	/**
	 * The server lists com.example.fakegps as incompatible, and the package manager has that
	 * package installed. The state screen names the app by the text after the bar, and Настройка
	 * sends an intent with a package: URI for it.
	 */
	@Test
	public void incompatibleAppIsNamedAndItsSettingsOpen() throws Exception {
		server.stop();
		server = new rhen.taxiandroid.stubs.DispatchServer(dataWith("crew|callsign=123|open=1", "rank|i=1|n=Центр",
				"setting|INCOMPATIBLEPRGS=com.example.fakegps|Подмена GPS"), 0, System.out);
		server.start();
		setPref("pref_port1", String.valueOf(server.getPort()));
		PackageInfo fake = new PackageInfo();
		fake.packageName = "com.example.fakegps";
		shadowOf(host.app().getPackageManager()).installPackage(fake);
		// Logs in through frmWelcome's buttons instead of login(), then waits up to 20 s for the
		// state screen.
		host.launch(frmWelcome.class);
		host.click("Подключиться");
		host.click("Принимаю");
		frmStateClient screen = host.waitForTop(frmStateClient.class, 20000);
		assertNotNull(host.stackNames(), screen);
		host.pump(300);
		assertTrue(host.screenText(), host.screenText().contains("Обнаружено несовместимое приложение 'Подмена GPS'"));
		host.click("Настройка");
		assertEquals("package:com.example.fakegps", host.external.get(host.external.size() - 1).getDataString());
	}
}
