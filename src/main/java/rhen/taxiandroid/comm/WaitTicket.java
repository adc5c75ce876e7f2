/*
 * One pending wait: the expected reply class, the reply delivered by PacketWaiter and a cancel
 * flag. The waiting thread waits on it, and the others notify on it.
 */
package rhen.taxiandroid.comm;

import rhen.taxiandroid.protocol.Packet;

class WaitTicket <T extends Packet>
{
	private boolean cancel = false;
	T resPacket = null;
	Class<T> packetType;
	
	public WaitTicket(Class<T> packetType) {
		this.packetType = packetType;
	}
	
	public boolean isCancel() {
		return cancel;
	}

	public Packet getResPacket() {
		return resPacket;
	}

	public void setResPacket(T resPacket) {
		this.resPacket = resPacket;
	}

	public boolean checkPacketType(Class packetType) {
		return this.packetType.equals(packetType);
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
