/*
 * Checks photo inspection opened from the rank menu. One test shoots a photo and checks what
 * reaches the server, and the other cancels back to the rank list.
 */
package rhen.taxiandroid.ngui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rhen.taxiandroid.stubs.AppFixture;

/** Photo inspection: preview, shot, the JPEG in blocks and the stand-in's verdict. */
@RunWith(RobolectricTestRunner.class)
public class PhotoTest extends AppFixture {

	@Test
	public void photoIsShotAndSentInBlocks() {
		login();
		host.click("Центр");
		host.click("Фотоосмотр");
		assertNotNull(host.waitForTop(frmPhotoOsmotr.class, 5000));
		host.click("СДЕЛАТЬ ФОТО");
		assertTrue(host.screenText(), host.waitFor(() -> host.top().findViewById(R.id.btnShot).isEnabled()
				&& !host.screenText().contains("СДЕЛАТЬ ФОТО"), 5000));
		host.click(R.id.btnShot);
		assertTrue(host.waitFor(() -> server.lastPhoto != null && host.top() instanceof frmStoyanList, 10000));
		// The bytes 0xFF 0xD8 are the JPEG start-of-image marker, so the server's stored photo
		// begins as a JPEG. All three packet codes must also appear in its log.
		assertEquals((byte) 0xFF, server.lastPhoto[0]);
		assertEquals((byte) 0xD8, server.lastPhoto[1]);
		String received = String.join("\n", server.received);
		assertTrue(received.contains("0x34 ") && received.contains("0x36 ") && received.contains("0x37 "));
	}

	@Test
	public void cancelReturnsToTheMainForm() {
		login();
		host.click("Центр");
		host.click("Фотоосмотр");
		assertNotNull(host.waitForTop(frmPhotoOsmotr.class, 5000));
		host.click("ОТМЕНА");
		assertTrue(host.waitFor(() -> host.top() instanceof frmStoyanList, 5000));
	}
}
