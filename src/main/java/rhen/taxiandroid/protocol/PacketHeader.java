/*
 * Reads and writes the fixed six-byte header that comes before a packet: a magic byte, a packet
 * type byte and a four-byte big-endian size. readFromStream and writeToStream hand off to
 * readInternal and writeInternal. Both use the same field order, so a header written by one side
 * parses on the other.
 */
package rhen.taxiandroid.protocol;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class PacketHeader {

    public boolean asd = false;
    byte _packettype;
    int _packetsize;

    public PacketHeader() {

    }

    public PacketHeader(byte packetType, int packetSize) {
        _packettype = packetType;
        _packetsize = packetSize;
    }

    protected void readInternal(DataInput reader) throws IOException {
        // If the first byte does not match, an IOException is thrown before the type or size is
        // read.
        if (waitForMagickPacket(reader) != Packet.PACKETMAGICK) {
            throw new IOException("Error magick number in input packet");
        }
        // Both header bytes go through waitForMagickPacket, so asd flips twice per header read and
        // ends at its starting value.
        _packettype = waitForMagickPacket(reader);
        _packetsize = reader.readInt();
    }

    public byte waitForMagickPacket(DataInput reader) throws IOException {
        asd = !asd;
        return reader.readByte();
    }
    protected void writeInternal(DataOutput writer) throws IOException {
        writer.writeByte(Packet.PACKETMAGICK);
        writer.writeByte(_packettype);
        writer.writeInt(_packetsize);
    }

    public void readFromStream(DataInput reader) throws IOException {
        readInternal(reader);
    }

    public void writeToStream(DataOutput writer) throws IOException {
        writeInternal(writer);
    }

    public int getPacketsize() {
        return _packetsize;
    }

    public byte getPackettype() {
        return _packettype;
    }

    @Override
    public String toString() {
        return "PacketHeader [_packetsize=" + _packetsize + ", _packettype=" + _packettype + "]";
    }
    
    
}
