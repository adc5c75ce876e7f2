/*
 * Asks for the ekip list on one stoyan and sends only the inherited stoyanId.
 */
package rhen.taxiandroid.protocol;

public class PacketEkipListOnStoyanRequest extends
		AbstractPacketForStoyanRequest {

	@Override
	public String toString() {
		return "PacketEkipListOnStoyanRequest [stoyanId=" + stoyanId
				+ "]";
	}
}
