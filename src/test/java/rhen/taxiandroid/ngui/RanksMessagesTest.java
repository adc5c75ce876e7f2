/*
 * Tests the rank list with check-in and finish districts, dispatcher messages with their sounds
 * and timeouts, messages sent to the dispatcher or to another crew, the alarm and the message
 * history. Rank rows appear in screenText() as a name, a newline and counters, so waits match
 * strings such as "Центр\n3/3-2". Sound checks set up sounds() before login() and clear the list
 * afterwards, so only sounds from the pushed events are counted.
 */
package rhen.taxiandroid.ngui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import rhen.taxiandroid.stubs.AppFixture;

/** Ranks, messages from and to the dispatcher, and the message history. */
@RunWith(RobolectricTestRunner.class)
public class RanksMessagesTest extends AppFixture {

	/** The sounds played, by file name; the sound files stand in the data folder. */
	private List<String> sounds() throws Exception {
		// Writes a one-byte file for each sound into the data folder and maps its DataSource back
		// to the file name. The provider then runs for each source a MediaPlayer loads, reports it
		// as 100 ms long with no preparation delay and adds its name to played in play order. A
		// source that is not mapped adds null.
		final List<String> played = new ArrayList<String>();
		final java.util.Map<DataSource, String> names = new java.util.HashMap<DataSource, String>();
		String data = TaxiApplication.getInstance().getPrefs().getPathToData();
		for (String name : new String[] { "free.wav", "err.wav", "accept.wav" }) {
			Files.write(new File(data + name).toPath(), new byte[] { 1 });
			names.put(DataSource.toDataSource(data + name), name);
		}
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(names.get(source));
			return new ShadowMediaPlayer.MediaInfo(100, 0);
		});
		return played;
	}

	/**
	 * Covers check-in and release on ranks, then the finish district and its limit. After the
	 * first check-in the Центр row reads "3/3-2", and it becomes "2-2" once the crew moves to
	 * Вокзал.
	 */
	@Test
	public void checkInMovesTheCrewAndFinishDistrictHasItsLimit() {
		login();
		host.click("Центр");
		host.click("Отметить на стоянке");
		assertTrue(host.waitFor(() -> host.screenText().contains("Центр\n3/3-2"), 5000));
		host.click("Вокзал");
		host.click("Отметить на стоянке");
		// Checking in at a second rank asks for confirmation, and Отметить на другой стоянке moves
		// the crew there.
		host.click("Отметить на другой стоянке");
		assertTrue(host.waitFor(() -> host.screenText().contains("Центр\n2-2\nВокзал\n2/2-1"), 5000));
		host.click("Вокзал");
		host.click("Снять со стоянки");
		host.click("Снять с отметки?");
		assertTrue(host.waitFor(() -> host.screenText().contains("Вокзал\n1-1"), 5000));
		assertFalse(session().getStateStorage().isCheckedOnStoyan());

		host.click("Аэропорт");
		host.click("Район окончания");
		assertTrue(host.waitFor(() -> session().getStoyanList().stream()
				.anyMatch(r -> ((rhen.taxiandroid.protocol.StoyanRecord) r).getName().equals("Аэропорт") && ((rhen.taxiandroid.protocol.StoyanRecord) r).isFinishRayon()), 5000));
		host.click("Рынок");
		host.click("Район окончания");
		// While Аэропорт is a finish district, marking Рынок is refused with the limit-of-1 error.
		assertEquals("Ошибка: Можно выбрать не больше 1 районов завершения", closeMessage());
		host.click("Аэропорт");
		host.click("Убрать район окончания");
		assertTrue(host.waitFor(() -> session().getStoyanList().stream().noneMatch(r -> ((rhen.taxiandroid.protocol.StoyanRecord) r).isFinishRayon()), 5000));
		host.click("Центр");
		host.click("Экипажи на стоянке");
		assertEquals("Список экипажей на стоянке Центр: 301, 302, ", closeMessage());
	}

	/**
	 * A server whose data is only a crew line and one rank line leaves btnCheckFinish disabled in
	 * the rank menu.
	 */
	@Test
	public void finishDistrictIsOffWhenTheServersMaximumIsZero() throws Exception {
		server.stop();
		server = new rhen.taxiandroid.stubs.DispatchServer(dataWith("crew|callsign=123|open=1", "rank|i=1|n=Центр"), 0, System.out);
		server.start();
		setPref("pref_port1", String.valueOf(server.getPort()));
		login();
		host.click("Центр");
		assertFalse(host.top().findViewById(R.id.btnCheckFinish).isEnabled());
	}

	/**
	 * "rank 3 1 N" pushes new counters for Аэропорт. free.wav plays once, when the last number
	 * goes up to 4. It does not play when the number falls to 2, nor when it rises to 3 after the
	 * free-order sound pref is turned off.
	 */
	@Test
	public void liveRankChangesSoundOnlyWhenOrdersRise() throws Exception {
		List<String> played = sounds();
		login();
		// The pump lets the sounds from login play before played is cleared.
		host.pump(1500);
		played.clear();
		dispatcher("rank 3 1 4");
		assertTrue(host.waitFor(() -> host.screenText().contains("Аэропорт\n1-4"), 5000));
		assertEquals("[free.wav]", played.toString());
		dispatcher("rank 3 1 2");
		assertTrue(host.waitFor(() -> host.screenText().contains("Аэропорт\n1-2"), 5000));
		TaxiApplication.getInstance().getPrefs().setSoundFreeOrder(false);
		dispatcher("rank 3 1 3");
		assertTrue(host.waitFor(() -> host.screenText().contains("Аэропорт\n1-3"), 5000));
		assertEquals("[free.wav]", played.toString());
	}

	/**
	 * Message type 0 plays accept.wav and type 1 plays err.wav, in that order. A type 2 message
	 * stays on top until its timeout, after which no message is active and the rank list is back.
	 */
	@Test
	public void dispatcherMessagesOpenWithCaptionAndTimeout() throws Exception {
		List<String> played = sounds();
		login();
		played.clear();
		dispatcher("msg 0 Диспетчер|Проверка связи");
		assertEquals("Диспетчер: Проверка связи", closeMessage());
		dispatcher("msg 1 Ошибка|Нет связи с клиентом");
		assertEquals("Ошибка: Нет связи с клиентом", closeMessage());
		assertEquals("[accept.wav, err.wav]", played.toString());
		dispatcher("msg 2 Инфо|Скоро закроется");
		assertTrue(host.waitFor(() -> host.top() instanceof frmMessage, 5000));
		// Type 2 is shown for 35 s.
		host.advance(36000);
		assertTrue(host.waitFor(() -> frmMessage.getCountActiveMessages() == 0 && host.top() instanceof frmStoyanList, 5000));
	}

	/**
	 * With an order open, the test sends a stock message to the dispatcher (pozivnoy=-1), then
	 * free text to crew 302 after an empty crew number is refused. Its last text ends in a tel:
	 * call to the client. After state 0 brings back the rank list, two ТРЕВОГА presses send the
	 * alarm with pozivnoy=-2.
	 */
	@Test
	public void messagesToTheDispatcherAndTheAlarm() {
		login();
		dispatcher("state 6 501");
		closeMessage();
		host.waitForTop(frmOrderAccept.class, 10000);
		host.click("Сообщение");
		host.click("Подъезжаю");
		host.click("ОТПРАВИТЬ");
		assertTrue(host.waitFor(() -> received().contains("forDisp=true, message=Подъезжаю, pozivnoy=-1"), 3000));
		host.click("Сообщение");
		host.click("Другое");
		host.click("Экипажу");
		((EditText) host.top().findViewById(R.id.edMessageText)).setText("Встретимся у вокзала");
		host.click("Отправить");
		assertTrue("an empty crew number is refused", host.top() instanceof frmInputText);
		((EditText) host.top().findViewById(R.id.edEkip)).setText("302");
		host.click("Отправить");
		host.click("ОТПРАВИТЬ");
		assertTrue(host.waitFor(() -> received().contains("forDisp=false, message=Встретимся у вокзала, pozivnoy=302"), 3000));
		host.click("Сообщение");
		host.click("Другое");
		((EditText) host.top().findViewById(R.id.edMessageText)).setText("Соедините с клиентом");
		host.click("Отправить");
		host.click("ОТПРАВИТЬ");
		assertEquals("tel:+70000000001", host.external.get(host.external.size() - 1).getData().toString());

		host.click("Меню");
		host.click("Назад");
		dispatcher("state 0");
		assertTrue(host.waitFor(() -> host.top() instanceof frmStoyanList, 5000));
		host.click("ТРЕВОГА");
		host.click("ТРЕВОГА");
		assertTrue(host.waitFor(() -> received().contains("forDisp=true, message=ТРЕВОГА! ПРОШУ ПОМОЩИ!!!, pozivnoy=-2"), 3000));
	}

	/**
	 * The history list is matched on the start of the message; opening it shows the full text with
	 * its time and sender.
	 */
	@Test
	public void messageHistoryShowsOneInFull() {
		login();
		host.click("Меню");
		host.click("Далее");
		host.click("История");
		host.click("История сообщений");
		assertTrue(host.waitFor(() -> host.screenText().contains("Доброе утро!"), 5000));
		host.click("Доброе утро!");
		assertEquals("15.12.2026 08:00:00 - Диспетчер: Доброе утро! Сегодня гололёд, будьте внимательны.", closeMessage());
	}
}
