/*
 * Answer to the stoyan check request; toString shows the inherited message and success flag.
 */
package rhen.taxiandroid.protocol;

public class PacketEkipCheckOnStoyanResponse extends
		AbstractPacketSimpleResponse {

    public String toString() {
        return "PacketEkipCheckOnStoyanResponse [message=" + message + ", successful=" + successful
            + "]";
    }
}
