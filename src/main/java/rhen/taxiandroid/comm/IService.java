package rhen.taxiandroid.comm;

import rhen.taxiandroid.protocol.StoyanRecord;

/**
 * IService - интерфейс, который предоставляет сервис в контекст
 * 
 */

public interface IService {
  /**
   * Добавляет листенер для событий по изменению состояния стояка
   * 
   * @param listener
   */
  void addEventListener(IEventListener listener);
  
  /**
   * Интерфейс листенера событий изменения состояния стояка
   * 
   */
  interface IEventListener{
    /**
     * Receives the StoyanRecord affected by each change.
     */
    void onEvent(StoyanRecord stoyan);
  }
}
