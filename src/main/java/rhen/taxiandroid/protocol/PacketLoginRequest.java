/*
 * Login packet holding the protocol version, pozivnoy, a version string, a device id,
 * needOpenSmena and an mtEvent string. It is written as int, int, UTF, int, boolean, UTF in that
 * order. readInternal reads the same order, except that the boolean depends on the received
 * protocol version.
 */
package rhen.taxiandroid.protocol;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class PacketLoginRequest extends AbstractPacketSimple {

    /**
     * Starts as the PacketFabric constant; reading replaces it with the sender's value, which then
     * decides how the rest of the packet is parsed.
     */
    int protocolVersion = PacketFabric.PROTOCOL_VERSION;
    int pozivnoy;
    String version;
    int deviceId;
    /**
     * "nop" is sent when no event has been set.
     */
    String mtEvent = "nop";
    boolean needOpenSmena;

    @Override
    protected void readInternal(DataInput reader) throws IOException {
        protocolVersion = reader.readInt();
        pozivnoy = reader.readInt();
        version = reader.readUTF();
        deviceId = reader.readInt();
        // The boolean is read only when the received protocolVersion is 4 or higher. For a lower
        // version, needOpenSmena keeps its current value and the next bytes are read as mtEvent.
        if (protocolVersion >= 4) {
            needOpenSmena = reader.readBoolean();
        }
        mtEvent = reader.readUTF();
    }

    @Override
    protected void writeInternal(DataOutput writer) throws IOException {
        // Every field is written unconditionally. Each writeUTF string must encode to at most
        // 65535 bytes because of its two-byte length prefix.
        writer.writeInt(protocolVersion);
        writer.writeInt(pozivnoy);
        writer.writeUTF(version);
        writer.writeInt(deviceId);
        writer.writeBoolean(needOpenSmena);
        writer.writeUTF(mtEvent);
    }

    public int getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public int getPozivnoy() {
        return pozivnoy;
    }

    public void setPozivnoy(int pozivnoy) {
        this.pozivnoy = pozivnoy;
    }

    public int getProtocolVersion() {
        return protocolVersion;
    }

    public boolean isNeedOpenSmena() {
        return needOpenSmena;
    }

    public void setNeedOpenSmena(boolean needOpenSmena) {
        this.needOpenSmena = needOpenSmena;
    }

    public String getMtEvent() {
        return mtEvent;
    }

    public void setMtEvent(String mtEvent) {
        this.mtEvent = mtEvent;
    }

    @Override
    public String toString() {
        return "PacketLoginRequest{" +
                "protocolVersion=" + protocolVersion +
                ", pozivnoy=" + pozivnoy +
                ", password='" + version + '\'' +
                ", deviceId=" + deviceId +
                ", mtEvent='" + mtEvent + '\'' +
                ", needOpenSmena=" + needOpenSmena +
                '}';
    }
}
