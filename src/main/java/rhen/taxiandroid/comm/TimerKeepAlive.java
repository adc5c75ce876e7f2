package rhen.taxiandroid.comm;

import rhen.taxiandroid.system.CustomExceptionHandler;

/**
 * Starts itself in the constructor and then checks the timers once a second.
 */
public class TimerKeepAlive extends Thread implements Runnable {
  private volatile boolean stop = false;
  private Session session;

  public TimerKeepAlive(Session session) {
    this.session = session;
    this.start();
  }

  public void run() {
    // Thresholds are read once; later pref changes apply only to a new timer.
    long echoTime = session.getPrefs().getEchoInactiveTime();
    long receiveTime = session.getPrefs().getReceiveInactiveTime();

    // Runs only while the session is connected and stopTh() has not been called.
    while (!stop && session.getState() == Session.STATE_CONNECTED) {
      // обработка таймера выдачи запроса на echo
      if (session.getEchoInactiveTime() > echoTime) {
        CustomExceptionHandler.getLog().Log(true,"Echo request");
        session.sendEcho();
        session.updateLastSendEchoTime();
      }
      // обработка таймера ожидания данных от сервера. Если таймер отработал,
      // значит сервер не отвечает на данные и нужно переподключиться с нему
      if (session.getReceiveInactiveTime() > receiveTime) {
        CustomExceptionHandler.getLog().Log(true,"Receive Timeout. Reconnecting");
        session.reconnectStart();
      }

      try {
        sleep(1000);
      } catch (InterruptedException e) {
        // в этой точке interrupt() не передвается
      }
    } // while
  }

  /**
   * Takes effect within about one second, at the next loop check.
   */
  public void stopTh() {
    stop = true;
  }

}
