/*
 * Matches incoming packets to threads waiting for a reply of a given class. sendPacketAndWait puts
 * a WaitTicket in the shared waitList, sends its packet and waits on the ticket. The receive side
 * passes each packet to checkForWaitPacket, which hands it to a waiting ticket and wakes that
 * thread. clear() cancels every pending ticket and wakes its thread, which then throws
 * CancelPacketTimeOutException.
 */
package rhen.taxiandroid.comm;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import rhen.taxiandroid.protocol.Packet;
import rhen.taxiandroid.system.CustomExceptionHandler;
import rhen.taxiandroid.system.Prefs;

public class PacketWaiter {
  private Vector waitList = new Vector();
  private IConnection conn;
  private Prefs prefs;
  
  public PacketWaiter(IConnection conn, Prefs prefs) {
    this.conn = conn;
    this.prefs = prefs;
  }
  
  /**
   * Returns true if a waiter took the packet. Only the first ticket whose class equals the
   * packet's exact class gets it, so a subclass does not match.
   */
  public boolean checkForWaitPacket(Packet packet) {
    synchronized (waitList) {
      WaitTicket t;
      Enumeration iter = waitList.elements();
      while (iter.hasMoreElements()) {
        t = (WaitTicket) iter.nextElement();
        if (t.checkPacketType(packet.getClass())) {
          synchronized (t) {
            t.setResPacket(packet);
            t.notify();
          }
          return true;
        }
      }
      return false;
    }
  }
  
  @SuppressWarnings("unchecked")
  public <T extends Packet> T sendPacketAndWait(Packet sendPacket,
      Class<T> recvPacketType)
      throws WaitPacketTimeOutException,
      IOException,
      CancelPacketTimeOutException {
    CustomExceptionHandler.getLog().Log(true,"Send packet and wait IN " + sendPacket.toString());
    
    WaitTicket<T> ticket = new WaitTicket<T>(recvPacketType);

    // The ticket is listed before the packet is sent, so a reply that arrives at once still finds
    // it.
    synchronized (waitList){
      waitList.addElement(ticket);  
    }
    try {
      // отправка и ожидание под одной блокировкой, чтобы не пропустить
      // уведомление, пришедшее до начала ожидания
      synchronized (ticket) {
        conn.sendPacket(sendPacket);
        // The timeout is in milliseconds, as Object.wait takes it, and 0 waits with no limit. The
        // outcome is decided afterwards from the ticket, not from how the wait ended.
        ticket.wait(prefs.getPacketWaitTimeOut());
      }
    } catch (InterruptedException e) {
      // Restores the interrupt flag, then falls through. With no reply set, this ends in
      // WaitPacketTimeOutException.
      Thread.currentThread().interrupt();
    } finally {
      synchronized (waitList){
        waitList.removeElement(ticket);  
      }
    }
    // Cancel is checked first, so a clear() wins even if a reply had also been set.
    if (ticket.isCancel()) {
      throw new CancelPacketTimeOutException();
    }    
    if (ticket.resPacket != null) {
      CustomExceptionHandler.getLog().Log(true,"Send packet and wait OUT " + sendPacket.toString());
      return (T) (ticket.resPacket);
    } else {
      throw new WaitPacketTimeOutException();
    }
  }
  
  public void clear() {
    synchronized (waitList) {
      Enumeration iter = waitList.elements();
      WaitTicket t;
      while (iter.hasMoreElements()) {
        t = (WaitTicket) iter.nextElement();
        // The flag is set before notify, so the woken thread sees the cancel when it checks.
        t.setCancel(true);
        synchronized (t) {
          t.notify();
        }
      }
      waitList.removeAllElements();
    }
  }
}
