/*
 * Moves a byte block in binary form together with three ints: begByteInBufferPhoto, the block
 * length and numberPacket, in that order, followed by the bytes themselves. readInternal refuses a
 * negative length and then reads exactly that many bytes, and writeInternal emits the fields in
 * the same order.
 */
package rhen.taxiandroid.protocol;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class PacketRegularOsmotrRequest extends AbstractPacketSimple {
	
	private int begByteInBufferPhoto;
	private int numberPacket;
	private int lenBuffer;
	private byte[] buffer;

	@Override
	protected void readInternal(DataInput in) throws IOException {
		begByteInBufferPhoto = in.readInt();
		lenBuffer = in.readInt();
		numberPacket = in.readInt();
		// A negative count is refused here, before any allocation, since an array of negative size
		// cannot be created.
		if (lenBuffer < 0) {
			throw new IOException("Invalid buffer length: " + lenBuffer);
		}
		buffer = readBuffer(in, lenBuffer);
	}

	private static byte[] readBuffer(DataInput in, int len) throws IOException {
		// Reads in pieces of at most 8192 bytes, so memory grows with the bytes actually received
		// rather than the declared length. For example, 20000 arrives as 8192, 8192 and 3616, and
		// 0 yields an empty array; readFully throws if the stream ends early.
		byte[] chunk = new byte[Math.min(len, 8192)];
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(chunk.length);
		int remaining = len;
		while (remaining > 0) {
			int n = Math.min(remaining, chunk.length);
			in.readFully(chunk, 0, n);
			bytes.write(chunk, 0, n);
			remaining -= n;
		}
		return bytes.toByteArray();
	}

	@Override
	protected void writeInternal(DataOutput out) throws IOException {
		out.writeInt(begByteInBufferPhoto);
		// The length sent is the array's, not lenBuffer, so the count on the wire matches the
		// bytes written after it.
		out.writeInt(buffer.length);
		out.writeInt(numberPacket);
		out.write(buffer);
	}

	@Override
	public String toString() {
		return "PacketRegularOsmotrRequest [begByteInBufferPhoto=" + begByteInBufferPhoto + ", numberPacket=" + numberPacket
				+ ", lenBuffer=" + lenBuffer + "]";
	}

	public void setBegByteInBufferPhoto(int begByteInBufferPhoto) {
		this.begByteInBufferPhoto = begByteInBufferPhoto;
	}

	public int getBegByteInBufferPhoto() {
		return begByteInBufferPhoto;
	}

	public void setLenBuffer(int lenBuffer) {
		this.lenBuffer = lenBuffer;
	}

	public int getLenBuffer() {
		return lenBuffer;
	}

	public void setNumberPacket(int numberPacket) {
		this.numberPacket = numberPacket;
	}

	public int getNumberPacket() {
		return numberPacket;
	}

	public void setBuffer(byte[] buffer) {
		this.buffer = buffer;
	}

	public byte[] getBuffer() {
		return buffer;
	}

}
