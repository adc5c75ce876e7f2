/*
 * Server reply to a login, holding a success flag, a text message and closedSmena. readInternal
 * and writeInternal both use the order boolean, UTF string, boolean.
 */
package rhen.taxiandroid.protocol;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class PacketLoginResponse extends AbstractPacketSimple {

    boolean successful;
    String message;
    boolean closedSmena;

    @Override
    protected void readInternal(DataInput reader) throws IOException {
        // The read order must match the write order exactly, because the fields carry no tags on
        // the wire.
        successful = reader.readBoolean();
        message = reader.readUTF();
        closedSmena = reader.readBoolean();

    }

    @Override
    protected void writeInternal(DataOutput writer) throws IOException {
        writer.writeBoolean(successful);
        writer.writeUTF(message);
        writer.writeBoolean(closedSmena);
    }

    public boolean isClosedSmena() {
        return closedSmena;
    }

    public void setClosedSmena(boolean closedSmena) {
        this.closedSmena = closedSmena;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public void setSuccessful(boolean successful) {
        this.successful = successful;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "PacketLoginResponse [closedSmena=" + closedSmena + ", message=" + message + ", successful="
                + successful + "]";
    }
}
