/*
 * Base for packets with no body: its read and write hooks consume and emit nothing.
 */
package rhen.taxiandroid.protocol;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public abstract class AbstractPacketSimple extends Packet {

	@Override
	protected void readInternal(DataInput in) throws IOException {
	}

	@Override
	protected void writeInternal(DataOutput out) throws IOException {
	}

	@Override
	public String toString() {
		return "AbstractPacketSimple []";
	}
}
