/*
 * A socket-based IConnection. connect() closes any earlier connection, opens a socket to the host
 * and port from Prefs, and starts a receive thread that runs run(). That thread reads packets
 * through PacketFabric and passes each one to the event listener. disconnect() sets a close flag,
 * closes the streams and the socket, and drops the thread reference, so the old reader stops
 * without reporting the resulting read error. sendPacket writes on the caller's thread.
 */
package rhen.taxiandroid.comm;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

import rhen.taxiandroid.protocol.Packet;
import rhen.taxiandroid.protocol.PacketFabric;
import rhen.taxiandroid.system.CustomExceptionHandler;
import rhen.taxiandroid.system.Prefs;

public class TCPConnection extends IConnection implements Runnable {

  private Socket socket;
  private InputStream inStream;
  private OutputStream outStream;
  private DataOutputStream out;
  private DataInputStream in;
  /**
   * Set by disconnect() and cleared by connect(). Once it is set, the receive loop stops
   * delivering packets and errors.
   */
  private boolean inputCloseFlag;
  /**
   * Marks the current reader. A run() whose thread no longer equals this one stops delivering and
   * exits.
   */
  private Thread rcvThread;

  Prefs prefs;
  
  public TCPConnection(IConnectionEvents evtListener, Prefs prefs) {
    super(evtListener);
    this.prefs = prefs;
  }

  public void connect() throws IOException, UserCancelException,
      SecurityException {
    synchronized (this) {
      CustomExceptionHandler.getLog().Log(true,"TCPConnection.connect");
      // Stops any earlier reader and closes the old socket before the new one replaces it.
      this.disconnect();
      SocketAddress sockaddr = new InetSocketAddress(prefs.getHostR(),
          prefs.getPortR());
      Socket newSocket = new Socket();
      // The timeout is 10000 ms. An unreachable host or a timeout throws IOException out of
      // connect().
      newSocket.connect(sockaddr, 10000); // 10 second connection timeout

      synchronized (this) {
        socket = newSocket;
        outStream = socket.getOutputStream();
        inStream = socket.getInputStream();
        in = new DataInputStream(inStream);
        out = new DataOutputStream(outStream);
        // Cleared before the thread starts, so the new loop does not exit at once.
        inputCloseFlag = false;
        // в конце:
        rcvThread = new Thread(this);
        // Started last, after all the streams are assigned, so run() finds them set.
        rcvThread.start();
      }
      
    }
  }

  /**
   * Closes the output, then the input, then the socket. Close errors are ignored, and each finally
   * nulls its field anyway. It may be called when nothing is open.
   */
  public synchronized void disconnect() {
    CustomExceptionHandler.getLog().Log(true,"TCPConnection.close");
    inputCloseFlag = true;
    try {
      if (outStream != null)
        outStream.close();
    } catch (IOException ex) {
    } finally {
      outStream = null;
    }
    try {
      if (inStream != null)
        inStream.close();
    } catch (IOException ex) {
    } finally {
      inStream = null;
    }
    try {
      if (socket != null)
        socket.close();
    } catch (IOException ex) {
    } finally {
      socket = null;
    }
    // With this null, a still-running reader fails the current == rcvThread check and its errors
    // go unreported.
    rcvThread = null;
    socket = null;
    inStream = null;
    outStream = null;
    in = null;
    out = null;
    Thread.yield();
  }

  public void sendPacket(Packet packet) throws IOException {
    CustomExceptionHandler.getLog().Log(true,"TCPConnection.sendpacket " + packet.toString());
    // The local copy keeps a concurrent disconnect() from nulling the stream between the check and
    // the write. Locking on the stream keeps packets sent from different threads from
    // interleaving.
    DataOutputStream o = out;
    if (o != null) {
      synchronized (o) {
        packet.writeToStream(o);
        o.flush();
      }
    } else {
      CustomExceptionHandler.getLog().Log(true,"TCP connection was closed while sending packet " + packet.toString());
      throw new IOException();
    }
  }

  public void run() {
    CustomExceptionHandler.getLog().Log(true,"TCPConnection.run (mainloop) IN");
    Thread current = Thread.currentThread();
    Packet rcvdPacket;
    DataInputStream i;
    try {
      // Exits once disconnected, replaced by a newer thread, or left without a stream.
      // A local copy of the stream, so a disconnect() after the check makes the read fail as a
      // close, not with a null stream.
      while ((!inputCloseFlag) && (current == rcvThread) && (i = in) != null) {
        CustomExceptionHandler.getLog().Log(true,"TCP Wait for packet");
        rcvdPacket = PacketFabric.readPacket(i);
        CustomExceptionHandler.getLog().Log(true,"TCP Received packet");
        // A packet read just as a disconnect or reconnect happens is dropped, not delivered.
        if ((!inputCloseFlag) && (current == rcvThread)) {
          eventListener.onReadPacket(rcvdPacket);
        }
      }
    } catch (IOException e) {
      // Read errors after disconnect(), or of a thread that a newer connect replaced, are expected
      // and not reported.
      if ((!inputCloseFlag) && (current == rcvThread)) {
        eventListener.onConnectionError(
            "Ошибка ввода-вывода при приеме данных", e);
      }
    } catch (Exception e) {
      // Any non-IO exception is reported even after a disconnect or a replacement.
      eventListener.onConnectionError("Ошибка приема данных", e);
    }
    CustomExceptionHandler.getLog().Log(true,"TCPConnection.run (mainloop) OUT");
  }
}
