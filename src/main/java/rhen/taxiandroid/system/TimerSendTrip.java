package rhen.taxiandroid.system;

import android.content.Context;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import rhen.taxiandroid.comm.Session;
import rhen.taxiandroid.protocol.TripInfo;

/**
 * Retries sending finished trips every SEND_INTERVAL ms. Unsent trips live both in tripList and in
 * TripDbOpenHelper, so they survive a restart.
 */
public class TimerSendTrip {
    private TripDbOpenHelper tripDb;
    private  TripDbOpenHelperOLD tripDbOLD;
    private Session session;
    private Context context;
    private Vector<TripInfo> tripList = new Vector<TripInfo>();
    private Timer timerSend = null; // таймер отсылки поездок
    int SEND_INTERVAL = 10000; // 10 сек между попытками отсылки
    private Object lockerCounters = new Object();


    public TimerSendTrip(Context context_){

        context = context_;
        // The context must be a Session, otherwise the cast throws.
        session = (Session)context;
        tripDb = new TripDbOpenHelper(context);
        tripDbOLD = new TripDbOpenHelperOLD(context);
        timerSend = new Timer();
        // An exception escaping a TimerTask would stop the Timer for good, so errors are caught
        // and logged.
        timerSend.schedule(new TimerTask() {public void run() {
            try {
                timerSendTrips();
            } catch (Exception e) {
                CustomExceptionHandler.getLog().LogExeption(true,"timerSendTrips() error ",e);
            }
        
        }}, SEND_INTERVAL, SEND_INTERVAL);
    }


    private  void  timerSendTrips(){

        // Sends only while the session is connected. Otherwise trips wait in the list and the
        // database.
        if (session.getState()== Session.STATE_CONNECTED)
        {
            synchronized(lockerCounters) {
                CustomExceptionHandler.getLog().Log(true, "timerSendTrips() (tripList.size()=" + tripList.size() + ")");
                // The database is read only when the list is empty. addTripToList writes to both,
                // so reloading a non-empty list would duplicate trips.
                if (tripList.isEmpty()) {
                    tripList = tripDb.selectTrip();
                }
                // Trips from the old database are appended, deleted below, and any that fail go
                // into the new database, which moves them across.
                tripList.addAll(tripDbOLD.selectTrip());
                Vector<TripInfo> notSendedTripList = new Vector<>();
                for (TripInfo ti : tripList) {   // По всем неотправленым заказам
                    CustomExceptionHandler.getLog().Log(true, "trySendTrip from List: " + ti.toString());
                    if (!session.sendTripInfoWithResp(ti)) {  // если не удачно отправили, то запоминаем эту запись
                        notSendedTripList.add(ti);
                    }
                }
                // Both tables are cleared and only the failed trips are written back. The lock
                // keeps addTripToList from inserting between the delete and the rewrite.
                tripDb.deleteAllTrips();
                tripDbOLD.deleteAllTrips();
                for (TripInfo ti : notSendedTripList) {   // По всем неотправленным заказам из списка неотправленых
                    tripDb.addTrip(ti); // добавляем в базу
                }
                tripList =notSendedTripList;
            }
        }
    }

    /**
     * The trip is written to the database first so it survives a restart before the next send
     * round.
     */
    public  void addTripToList(TripInfo trip){
        synchronized(lockerCounters) {
            tripDb.addTrip(trip); // неотправленый добавляем в базу
            tripList.add(trip);   // и в список для отправки
        }
    }


}
