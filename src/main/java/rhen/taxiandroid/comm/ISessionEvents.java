package rhen.taxiandroid.comm;

import rhen.taxiandroid.protocol.OrderRecord;
import rhen.taxiandroid.protocol.PacketEkipCheckOnStoyanResponse;
import rhen.taxiandroid.protocol.PacketEkipListOnStoyanResponse;
import rhen.taxiandroid.protocol.PacketEkipSetDinnerResponse;
import rhen.taxiandroid.protocol.PacketEkipStateChangeResponse;
import rhen.taxiandroid.protocol.PacketLoginResponse;
import rhen.taxiandroid.protocol.PacketMessageToClient;
import rhen.taxiandroid.protocol.PacketPredlagRequest;
import rhen.taxiandroid.protocol.PacketPrefsCommon;
import rhen.taxiandroid.protocol.PacketStoyanFullResponse;
import rhen.taxiandroid.protocol.PacketStoyanSingleChangeResponse;
import rhen.taxiandroid.protocol.PacketTakeFreeOrderResponse;

/**
 * Session callbacks; each reports one server response or one connection-state change.
 */
public interface ISessionEvents {

  // Проверка возможности послать обновления стояка и начать показывать
  // уведомления о новых заказах
  boolean canUpdateNow();

  // Вызывается перед началом всего посеанса.
  void onUpdateProccessMessage(String message);

  /**
   * Reports the number of the current connect attempt.
   */
  void onConnectAttempt(int attempt);

  /**
   * Вызывается ***сразу*** после установки TCP соединения с сервером
   * до фактического логина
   */
  void onConnected();

  /**
   * Вызвается после успешного логина
   */
  void onLoggedIn();

  /**
   * При разрыве сеанса по любой причине, после получения пакета обратной
   * связи и/или исчерпания вторых попыток до начала процедуры повторного
   * соединения
   * 
   * @param message - сообщение обратной связи
   * @param details - детали
   */
  void onDisconnected(String message, String details);

  void onReconnect();

  void onPredlag(PacketPredlagRequest req);

  void onMessage(PacketMessageToClient msg);

  void onTakeOrderResponse(OrderRecord last_order,
      PacketTakeFreeOrderResponse tfor);

  void onCheckStoyan(PacketEkipCheckOnStoyanResponse pkt);

  /**
   * Same packet type as onCheckStoyan; which callback fires is what tells them apart.
   */
  void onUnCheckStoyan(PacketEkipCheckOnStoyanResponse pkt);

  void onReadPrefsCommon(PacketPrefsCommon pkt);

  void onUpdateStoyanFull(PacketStoyanFullResponse pkt);

  /**
   * Delivered with the login response rather than a packet of its own.
   */
  void onClosedSmena(PacketLoginResponse pkt);

  void onUpdateEkipState(PacketEkipStateChangeResponse pkt);

  void onSetDinner(PacketEkipSetDinnerResponse pkt);

  void onEkipsListOnStoyanResponse(PacketEkipListOnStoyanResponse pkt);

  void onUpdateSingleStoyan(PacketStoyanSingleChangeResponse pkt);

  /** Вызывается после окончания обработки всех пакетов обновленний стояка */
  void onUpdateFinished();

  /**
   * Counterpart of onUpdateFinished when processing the update packets fails.
   */
  void onUpdateError();

}
