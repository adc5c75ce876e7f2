/*
 * Request packet whose only content is the stoyanId inherited from AbstractPacketForStoyanRequest.
 */
package rhen.taxiandroid.protocol;

public class PacketListFreeOrdersRequest extends AbstractPacketForStoyanRequest {


	@Override
	public String toString() {
		return "PacketListFreeOrdersRequest [stoyanId=" + stoyanId + "]";
	}


}
