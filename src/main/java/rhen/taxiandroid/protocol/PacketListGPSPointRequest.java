/*
 * Carries a list of GPSPointRecord entries on the wire as an int count followed by each record's
 * own serialized form, in list order.
 */
package rhen.taxiandroid.protocol;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public class PacketListGPSPointRequest extends AbstractPacketSimple {


	Vector gpsPoints;

	@Override
	protected void readInternal(DataInput reader) throws IOException {
		int size = reader.readInt();
		// The list is cleared first, so reading into a reused packet replaces the old points
		// instead of appending to them; a zero or negative count leaves the list empty.
		getGPSPointList().removeAllElements();
		for (int i = 0; i < size; i++) {
			GPSPointRecord gps = new GPSPointRecord();
			gps.read(reader);
			getGPSPointList().addElement(gps);
		}
	}

	@Override
	protected void writeInternal(DataOutput writer) throws IOException {
		writer.writeInt(getGPSPointList().size());
		for (Enumeration e = getGPSPointList().elements(); e.hasMoreElements(); ) {
			GPSPointRecord point = (GPSPointRecord) e.nextElement();
			point.write(writer);
		}


	}

	/**
	 * Creates the Vector on first use, so callers never receive null; toString reads the field
	 * directly and can still print null.
	 */
	public Vector getGPSPointList() {
		if (gpsPoints == null) {
			gpsPoints = new Vector();
		}
		return gpsPoints;
	}

	@Override
	public String toString() {
		return "PacketListGPSPointRequest [gpsPoints=" + gpsPoints + "]";
	}
	
	

}
