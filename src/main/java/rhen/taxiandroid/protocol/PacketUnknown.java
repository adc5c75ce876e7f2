/*
 * Stands for a packet whose type code was not recognised. It keeps the received code for
 * inspection, and its read and write steps neither consume nor emit any body bytes.
 */
package rhen.taxiandroid.protocol;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class PacketUnknown extends Packet {
	private int sentPacketType;

	public PacketUnknown(int packettype) {
		// The code is only stored here and is reported back by getSentPacketType and toString.
		sentPacketType = packettype;
	}

	@Override
	protected void readInternal(DataInput in) throws IOException {
	}

	@Override
	protected void writeInternal(DataOutput out) throws IOException {
	}

	public int getSentPacketType() {
		return sentPacketType;
	}

	public String toString() {
		return "PacketUnknown [sentPacketType=" + sentPacketType + "]";
	}
}
