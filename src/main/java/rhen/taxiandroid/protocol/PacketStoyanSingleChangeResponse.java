/*
 * Carries a single StoyanRecord in binary form, delegating both directions to the record's
 * readBinary and writeBinary.
 */
package rhen.taxiandroid.protocol;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class PacketStoyanSingleChangeResponse extends AbstractPacketSimple {

	StoyanRecord stoy;
	
	@Override
	protected void readInternal(DataInput in) throws IOException {
		// Each read builds a new record, so a record obtained earlier through getStoy is not
		// overwritten.
		stoy = new StoyanRecord();
		stoy.readBinary(in);
	}

	@Override
	protected void writeInternal(DataOutput out) throws IOException {
		// Writing requires stoy to be set first, either by setStoy or by a prior read.
		stoy.writeBinary(out);
	}
	
	public StoyanRecord getStoy() {
		return stoy;
	}

	public void setStoy(StoyanRecord stoy) {
		this.stoy = stoy;
	}

	@Override
	public String toString() {
		return "PacketStoyanSingleChangeResponse [stoy=" + stoy + "]";
	}
	
}
