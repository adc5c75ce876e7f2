/*
 * Base for protocol packets that prefixes each outgoing body with a header holding the packet type
 * and the body length. readFromStream reads no header and passes the stream straight to
 * readInternal.
 */
package rhen.taxiandroid.protocol;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class Packet 
{
	public static final byte PACKETMAGICK = 0x7B;
	
	public void readFromStream(DataInput in_)
		throws IOException
	{
		readInternal(in_);
	}
	
	public void writeToStream(DataOutput out_)
		throws IOException
	{
		// The body is buffered first because the header needs its size.
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try
		{
			writeInternal(new DataOutputStream(buf));
			byte packetType = PacketFabric.getPacketType(this);
			PacketHeader h = new PacketHeader(packetType, buf.size());
			ByteArrayOutputStream buf2 = new ByteArrayOutputStream();
			try
			{
				h.writeToStream(new DataOutputStream(buf2));
				buf2.write(buf.toByteArray());
				// Header and body reach out_ in a single write.
				out_.write(buf2.toByteArray());
			}
			finally
			{
				buf2.close();
			}
		}
		finally
		{
			buf.close();
		}
	}
	
	protected abstract void readInternal(DataInput in_)
		throws IOException;
	
	protected abstract void writeInternal(DataOutput out_)
		throws IOException;

	@Override
	public String toString()
	{
		return "Packet []";
	}
}
