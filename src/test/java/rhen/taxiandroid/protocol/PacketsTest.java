/*
 * Round-trips packets through the byte streams the app and dispatch server exchange. The first
 * test writes a settings packet, reads it back through PacketFabric and dumps it with
 * writeUniversalInternal to check the values under their keys. The second writes a packet of an
 * unknown type with a 40-byte body, then an echo request. It checks that the reader skips the
 * whole unknown body, so the next packet still parses.
 */
package rhen.taxiandroid.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigDecimal;

import org.junit.Test;

/** Packets as they travel between the app and the dispatch server. */
public class PacketsTest {

	@Test
	public void settingsKeepTheFaresRoundingStepAndCurrency() throws IOException {
		PacketPrefsCommon sent = new PacketPrefsCommon();
		sent.setTaxometrSumRound(new BigDecimal(5));
		sent.setCurrency("KZT");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		sent.writeToStream(new DataOutputStream(bytes));
		PacketPrefsCommon got = (PacketPrefsCommon) PacketFabric.readPacket(
				new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		MyHashMap again = new MyHashMap();
		got.writeUniversalInternal(again);
		// The BigDecimal 5 comes back as the string "5".
		assertEquals("5", again.getString("TAXOMETRSUMROUND2", ""));
		assertEquals("KZT", again.getString("CURRENCY", ""));
	}

	@Test
	public void unknownPacketIsPassedOverWholeOnABufferedStream() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The header declares type 0x7F and a 40-byte body.
		new PacketHeader((byte) 0x7F, 40).writeToStream(out);
		out.write(new byte[40]);
		new PacketEchoRequest().writeToStream(out);
		// A 16-byte buffer is smaller than the 40-byte body, so skipping it spans several buffer
		// refills.
		DataInputStream in = new DataInputStream(new BufferedInputStream(new ByteArrayInputStream(bytes.toByteArray()), 16));
		assertEquals(0x7F, ((PacketUnknown) PacketFabric.readPacket(in)).getSentPacketType());
		assertTrue(PacketFabric.readPacket(in) instanceof PacketEchoRequest);
	}
}
