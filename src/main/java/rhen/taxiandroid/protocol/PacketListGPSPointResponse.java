/*
 * Acknowledgement packet that adds no fields beyond AbstractPacketSimple.
 */
package rhen.taxiandroid.protocol;

public class PacketListGPSPointResponse extends AbstractPacketSimple {

	@Override
	public String toString() {
		return "PacketListGPSPointResponse []";
	}
	
	

}
