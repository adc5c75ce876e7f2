/*
 * Runs as an Android foreground service that keeps one connection to the dispatch server, holds
 * the driver's order state, and turns incoming packets into screens, sounds and saved state. A
 * worker thread (run) drives a state machine DISCONNECTED → CONNECTING → CONNECTED and back, with
 * transitions guarded by changeStateMutex. While CONNECTED, mainLoop drains the queue that
 * onReadPacket fills from the connection's callbacks, offering each packet first to packetWait so
 * request/reply calls made through sendPacketAndWait get their answers. The client state and the
 * last unconfirmed event are persisted through StateDbOpenHelper and EventDbHelper, so a restart
 * resumes the order and login can resend the event. Screens reach the service through getInstance
 * or LocalBinder.
 */
package rhen.taxiandroid.comm;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import lime.taxi.ver.Version;

import rhen.taxiandroid.gps.GPSMeterBase;
import rhen.taxiandroid.gpsAndroid.GPSMeter;
import rhen.taxiandroid.ngui.R;
import rhen.taxiandroid.ngui.TaxiApplication;
import rhen.taxiandroid.ngui.frmConnecting;
import rhen.taxiandroid.ngui.frmGPSMeter;
import rhen.taxiandroid.ngui.frmMessage;
import rhen.taxiandroid.ngui.frmMessageRoot;
import rhen.taxiandroid.ngui.frmOpenSmena;
import rhen.taxiandroid.ngui.frmOrderPredlag;
import rhen.taxiandroid.ngui.frmReservOrderPredlag;
import rhen.taxiandroid.ngui.frmTemp;
import rhen.taxiandroid.ngui.frmToMainForm;
import rhen.taxiandroid.ngui.frmWelcome;
import rhen.taxiandroid.protocol.GPSPointRecord;
import rhen.taxiandroid.protocol.MessageRecord;
import rhen.taxiandroid.protocol.OrderRecord;
import rhen.taxiandroid.protocol.Packet;
import rhen.taxiandroid.protocol.PacketChangeFlagForAuto;
import rhen.taxiandroid.protocol.PacketClientEventRequest;
import rhen.taxiandroid.protocol.PacketClientStateAddInfoCreditRequest;
import rhen.taxiandroid.protocol.PacketClientStateAddInfoCreditResponse;
import rhen.taxiandroid.protocol.PacketClientStateAddInfoPhotoOsmotrRequest;
import rhen.taxiandroid.protocol.PacketClientStateAddInfoPhotoOsmotrResponse;
import rhen.taxiandroid.protocol.PacketClientStateChangedRequest;
import rhen.taxiandroid.protocol.PacketClientStateChangedResponse;
import rhen.taxiandroid.protocol.PacketCreditRequest;
import rhen.taxiandroid.protocol.PacketCreditResponse;
import rhen.taxiandroid.protocol.PacketEchoRequest;
import rhen.taxiandroid.protocol.PacketEchoResponse;
import rhen.taxiandroid.protocol.PacketEkipCheckOnStoyanFinishRequest;
import rhen.taxiandroid.protocol.PacketEkipCheckOnStoyanRequest;
import rhen.taxiandroid.protocol.PacketEkipCheckOnStoyanResponse;
import rhen.taxiandroid.protocol.PacketEkipListOnStoyanRequest;
import rhen.taxiandroid.protocol.PacketEkipListOnStoyanResponse;
import rhen.taxiandroid.protocol.PacketEkipStateChangeResponse;
import rhen.taxiandroid.protocol.PacketFinishOsmotrRequest;
import rhen.taxiandroid.protocol.PacketFinishOsmotrResponse;
import rhen.taxiandroid.protocol.PacketFirstOsmotrRequest;
import rhen.taxiandroid.protocol.PacketFirstOsmotrResponse;
import rhen.taxiandroid.protocol.PacketListFreeOrdersRequest;
import rhen.taxiandroid.protocol.PacketListFreeOrdersResponse;
import rhen.taxiandroid.protocol.PacketListGPSPointRequest;
import rhen.taxiandroid.protocol.PacketListHistoryMessageRequest;
import rhen.taxiandroid.protocol.PacketListHistoryMessageResponse;
import rhen.taxiandroid.protocol.PacketListHistoryOrderRequest;
import rhen.taxiandroid.protocol.PacketListHistoryOrderResponse;
import rhen.taxiandroid.protocol.PacketListReservationOrderRequest;
import rhen.taxiandroid.protocol.PacketListReservationOrderResponse;
import rhen.taxiandroid.protocol.PacketLoginRequest;
import rhen.taxiandroid.protocol.PacketLoginResponse;
import rhen.taxiandroid.protocol.PacketMessageToClient;
import rhen.taxiandroid.protocol.PacketMessageToServer;
import rhen.taxiandroid.protocol.PacketOrderInfo;
import rhen.taxiandroid.protocol.PacketPredlagRequest;
import rhen.taxiandroid.protocol.PacketPredlagRequestAcc;
import rhen.taxiandroid.protocol.PacketPredlagResponse;
import rhen.taxiandroid.protocol.PacketPredlagResponseAcc;
import rhen.taxiandroid.protocol.PacketPrefsCommon;
import rhen.taxiandroid.protocol.PacketRatingRequest;
import rhen.taxiandroid.protocol.PacketRegularOsmotrRequest;
import rhen.taxiandroid.protocol.PacketReservOrderCanselRequest;
import rhen.taxiandroid.protocol.PacketReservOrderCanselResponse;
import rhen.taxiandroid.protocol.PacketStoyanFullResponse;
import rhen.taxiandroid.protocol.PacketStoyanSingleChangeResponse;
import rhen.taxiandroid.protocol.PacketTakeFreeOrderRequest;
import rhen.taxiandroid.protocol.PacketTakeFreeOrderResponse;
import rhen.taxiandroid.protocol.PacketTakeReservOrderRequest;
import rhen.taxiandroid.protocol.PacketTakeReservOrderResponse;
import rhen.taxiandroid.protocol.PacketTerminalStateChanged;
import rhen.taxiandroid.protocol.PacketTripFinishedInfoRequest;
import rhen.taxiandroid.protocol.PacketTripFinishedInfoResponse;
import rhen.taxiandroid.protocol.PacketUnknown;
import rhen.taxiandroid.protocol.PacketVersionInfoRequest;
import rhen.taxiandroid.protocol.StoyanRecord;
import rhen.taxiandroid.protocol.TripInfo;
import rhen.taxiandroid.system.CustomExceptionHandler;
import rhen.taxiandroid.system.DateTimeServ;
import rhen.taxiandroid.system.EventDbHelper;
import rhen.taxiandroid.system.Prefs;
import rhen.taxiandroid.system.SoundPlayer;
import rhen.taxiandroid.system.StateDbOpenHelper;

/**
 * Besides being the Service, the class is the Runnable body of the worker thread and the
 * IConnectionEvents sink passed to TCPConnection in createConnection.
 */
@SuppressWarnings({"UnusedDeclaration", "SuspiciousMethodCalls"})
public class Session extends Service implements Runnable, IConnectionEvents {
	
	// Display times passed to frmMessage as EXT_TIME; showError uses LONG_MESSAGE_INTERVAL/5,
	// which is 35/5 = 7, the same as STD_MESSAGE_INTERVAL.
	public final int STD_MESSAGE_INTERVAL = 7;
	public final int LONG_MESSAGE_INTERVAL = 35;
	public final int VERYLONG_MESSAGE_INTERVAL = 180;
	// Connection states that run() switches on; writes go through setState or happen under
	// changeStateMutex, and STATE_EXITAPP makes run() return, ending the worker thread.
	public static final int STATE_DISCONNECTED = 0;
	public static final int STATE_DISCONNECTING = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;
	public static final int STATE_EXITAPP = 4;
	
	// Set by the constructor, so it holds the most recently constructed service; screens use
	// getInstance to reach it without binding.
	private static Session instance;
	
	private Thread thread;
	private IConnection conn;
	// Rebuilt by every createConnection call, that is, on each tryConnect; mainLoop hands it each
	// received packet before any other dispatch.
	private PacketWaiter packetWait;
	// mainLoop waits on this when the receive queue is empty; onReadPacket and setState notify it.
	private Object incomePacketWaitMutex = new Object();
	// Guards changes of state; waitForChangeState sleeps on it and setState notifies it.
	private final Object changeStateMutex = new Object();
	private int state;
	// Replaced whole by PacketStoyanFullResponse and patched entry by entry by
	// PacketStoyanSingleChangeResponse in mainLoop.
	private Vector stoyanList;
	// Last PacketEkipStateChangeResponse received; getStateStorage returns a fresh empty packet
	// until one arrives.
	private PacketEkipStateChangeResponse stateStorage;
	// The driver's current order state: loaded from saveState in onCreate, replaced by server
	// packets or by the saved copy, and written back through saveState.
	private PacketClientStateChangedRequest stateClient;
	// Last order offer received; screens read it through getPredlag.
	private PacketPredlagRequest predlag;
	private GPSMeter gpsMeter;
	
    private PowerManager mPowerManager;
    private PowerManager.WakeLock mWakeLock;

	// Cleared at the start of every login and set only on a successful reply; sendGpsPoint and
	// sendTripInfoWithResp send nothing while it is false.
	private boolean loginSuccess = false;

	// runFormConnecting stops showFormConnected from launching frmConnecting twice;
	// setCloseFormConnecting(true) resets it once the full stand list arrives.
	private boolean closeFormConnecting = false;
	private boolean runFormConnecting = false;
	// Attempt number recorded by tryConnect once connecting has taken longer than the preference
	// threshold.
	private int countReConnection = 0;
	
	private Prefs prefs;

	private Prefs.IncompProg incompatible = null;
	
	private OrderRecord freeOrder;
	private OrderRecord orderAccept;
	private OrderRecord historyOrder;
	private OrderRecord reservOrder;
	
    private StateDbOpenHelper saveState;

	private EventDbHelper saveEvent;

	// Last event not yet confirmed as sent; persisted through saveEvent so login can attach it
	// after a restart or reconnect.
	private PacketClientEventRequest notSendEvent;
	
	private SoundPlayer soundPlayer;
		
    // Binding clients get the service object itself, so the binder is usable only within this
    // process.
    public class LocalBinder extends Binder {
        public Session getService() {
            return Session.this;
        }
    }
    
	// Single binder returned to every onBind call.
	private final IBinder mBinder = new LocalBinder(); 
	
	// Android creates the service, so recording this in the static field is what makes getInstance
	// work.
	public Session() {
		instance = this;
	}
	
	public static Session getInstance() {
		return instance;
	}
	
	
	// Order matters here: prefs and the sound player come first because later steps use them; the
	// saved client state is loaded before showFormConnected and showLastTaxometerIfNeed read it;
	// and conn and packetWait exist before the worker thread starts and tryConnect uses them.
	@Override
	public void onCreate() {
		super.onCreate();
		
		TaxiApplication app = (TaxiApplication)getApplication();
		prefs = app.getPrefs();
		prefs.setSession(this);
		soundPlayer = app.getSoundPlayer();
		
		// Tapping the notification relaunches the welcome screen as a launcher start in a new
		// task, which is required when starting from a service.
		Intent intentTL = new Intent(getApplicationContext(), frmWelcome.class);
		intentTL.setAction(Intent.ACTION_MAIN);
		intentTL.addCategory(Intent.CATEGORY_LAUNCHER);
		intentTL.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
		PendingIntent pi = PendingIntent.getActivity(this, 0, intentTL, 0);
		
		Notification note = new Notification.Builder(this).setSmallIcon(R.drawable.logolime_icon)
				.setTicker("Запуск Экспресс-Драйв").setWhen(System.currentTimeMillis())
				.setContentTitle("Экспресс-Драйв").setContentText("Приложение запущено").setContentIntent(pi).build();
        // Foreground status with an ongoing notification keeps the service from being killed while
        // the driver works.
        startForeground(100, note);
		
        mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Screen-bright lock that also turns the screen on; it is held for the whole service life
        // and released only in onDestroy.
        mWakeLock = mPowerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK|PowerManager.ACQUIRE_CAUSES_WAKEUP,"Brightness");
        mWakeLock.acquire();
        
		// Every thread without its own handler now reports uncaught exceptions to
		// CustomExceptionHandler.
		Thread.setDefaultUncaughtExceptionHandler(CustomExceptionHandler.getLog()); 

		CustomExceptionHandler.getLog().Log(false,"Service created.");

		saveState = new StateDbOpenHelper(this);
		saveEvent = new EventDbHelper(this);
		
		// Both restores happen before connecting: the order state decides which screens appear,
		// and the stored event is sent with the next login.
		stateClient = saveState.getStateClient();
		notSendEvent = saveEvent.getEvent();
		
		state = STATE_DISCONNECTED;
		CustomExceptionHandler.getLog().Log(true,"state = " +state);

		// The GPS meter is created before connecting because onPacketClientStateChangedRequest and
		// onPacketPrefsCommon set its tariffs.
		gpsMeter = new GPSMeter(this);
		
		// The thread starts in DISCONNECTED and blocks in waitForChangeState until connect()
		// switches it to CONNECTING.
		createConnection();
		thread = new Thread(this);
		thread.start();

		connect();
		showFormConnected();
		// If the saved state shows a running or stopped taximeter, this reopens it on top of the
		// connecting screen.
		showLastTaxometerIfNeed();
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		CustomExceptionHandler.getLog().Log(false,"Service binded.");
		return mBinder;
	}
	
	// disconnect acts only from CONNECTED or CONNECTING; EXITAPP then makes run() return, and the
	// wake lock taken in onCreate is released.
	@Override
	public void onDestroy() {
		disconnect();
		setState(STATE_EXITAPP);
		gpsMeter.Dispose();
		mWakeLock.release();
	    stopForeground(true);
		CustomExceptionHandler.getLog().Log(false,"Service destoyed.");
	}
	
	// conn is created once and reused across reconnects, while a new PacketWaiter is built on
	// every call, so waits from a previous connection are not kept.
	private void createConnection() {
		if(conn == null) {
			conn = new TCPConnection(this, getPrefs());
		}
		packetWait = new PacketWaiter(conn, getPrefs());
	}
	
	public int getState() {
		return state;
	}

	// Worker loop: each pass handles the current state once. A UserCancelException or any other
	// Throwable ends in disconnect(), and the loop keeps going, so the thread only stops at
	// STATE_EXITAPP.
	public void run() {
		while(true) {
			try {
				switch(state) {
				case STATE_DISCONNECTED:
					waitForChangeState();
					break;
				case STATE_DISCONNECTING:
					// Under the lock and only from DISCONNECTING, so a connect() or exit made
					// meanwhile is not overwritten.
					synchronized(changeStateMutex) {
						if(state == STATE_DISCONNECTING)
							state = STATE_DISCONNECTED;
					}
					CustomExceptionHandler.getLog().Log(true,"state = " +state);
					break;
				case STATE_CONNECTING:
					tryConnect();
					break;
				// mainLoop returns when state leaves CONNECTED, or throws ActionFailedException
				// after a failed send or wait.
				case STATE_CONNECTED:
					try {
						mainLoop();
					} catch(ActionFailedException e) {
						// reconnectStart already ignores CONNECTING, DISCONNECTING and
						// DISCONNECTED; this check keeps a disconnect in progress from being
						// turned into a reconnect.
						if(STATE_DISCONNECTING != state) {
							reconnectStart();
						}
					}
					// Before the next tryConnect, waits half the reconnect interval; for example,
					// an interval of 10000 ms gives a 5000 ms pause.
					if(state == STATE_CONNECTING) {
						CustomExceptionHandler.getLog().Log(true,"pause before retrying connecting");
						waitPause(getPrefs().getReconnectInterval()/2);
					}
					break;
				case STATE_EXITAPP:
					return;
				}
			} catch(UserCancelException e) {
				disconnect();
			} catch(Throwable e) {
				CustomExceptionHandler.getLog().LogExeption(false,"!!!Ошибка в основном потоке сессии: " ,e); 
				e.printStackTrace();
				disconnect();				
			}
		}
	}
	
	// No loop around wait: a spurious wakeup or interrupt just returns, and run() waits again if
	// state is still DISCONNECTED. State is checked under the lock that setState notifies with, so
	// a connect() just before the wait is not missed.
	private void waitForChangeState() {
		synchronized(changeStateMutex) {
			try {
				if(state == STATE_DISCONNECTED)
					changeStateMutex.wait();
			} catch(InterruptedException e) {
			}
		}
	}
	
	// Loops until connected or until state is changed away from CONNECTING. A failed conn.connect
	// waits a full reconnect interval and retries. Calling setCloseFormConnecting(false) first
	// means the connecting screen stays open until a full stand list arrives.
	private void tryConnect() throws UserCancelException {
		CustomExceptionHandler.getLog().Log(false,"tryconnect");
		int connectionAttempt = 0;
		long startConnect = System.currentTimeMillis();
		createConnection();
		setCloseFormConnecting(false);
		while(true) {
			if(state != STATE_CONNECTING) {
				break;
			}
			connectionAttempt++;
			// Once the threshold has passed, each attempt records its number and calls
			// showFormConnected, which only launches frmConnecting if it is not already shown; for
			// example, with a 5000 ms threshold, attempt 4 made after 6 s sets countReConnection
			// to 4.
			if(System.currentTimeMillis() - startConnect > getPrefs().getConnectionAttemptTimeToShowConnectMessage()) {
				countReConnection = connectionAttempt;
				showFormConnected();
			}
			try {
				if(state == STATE_CONNECTING) {
					conn.connect();
					// A disconnect() made while connecting is kept; the worker then handles it.
					synchronized(changeStateMutex) {
						if(state != STATE_CONNECTING)
							break;
						state = STATE_CONNECTED;
					}
					CustomExceptionHandler.getLog().Log(true,"state = " +state);
					
					// Login runs on its own thread because it blocks in sendPacketAndWait, and
					// replies are only offered to packetWait by mainLoop, which this worker enters
					// next; logging in on the worker would wait for a reply that nobody delivers.
					Thread logThr = new Thread()
					{
					    @Override
					    public void run() {
					    	login(false);
					    }
					};

					logThr.start();
				}
				break;
			} catch(IOException e) {
				waitPause(getPrefs().getReconnectInterval());
				CustomExceptionHandler.getLog().Log(false,"IOException tryconnect..."+e.toString()); 
			}
		}
	}
	
	// Drains received packets in arrival order while connected. Each packet goes first to
	// packetWait; only unmatched ones are dispatched by exact class (equals, so a subclass matches
	// none of these branches). The keep-alive timer is stopped in finally whether the loop ends
	// normally or by exception.
	private void mainLoop() throws ActionFailedException {
		CustomExceptionHandler.getLog().Log(false,"mainloop in");
		// Resetting the receive time first keeps the previous connection's silence from counting
		// against this one.
		updateLastReceiveTime();
		TimerKeepAlive timerKeepAlive = new TimerKeepAlive(this);
		try {
			while(STATE_CONNECTED == state) {
				while(available() > 0) {
					Packet packet = getPacket();
					if(!packetWait.checkForWaitPacket(packet)) {
						Class packetClass = packet.getClass();
						// Echo traffic needs no handling; onReadPacket has already updated the
						// receive time.
						if(packetClass.equals(PacketEchoRequest.class) || packetClass.equals(PacketEchoResponse.class)) {
							continue;
						}
						if(packetClass.equals(PacketStoyanFullResponse.class)) {
							stoyanList = ((PacketStoyanFullResponse)packet).getStoyanList();
							// Receiving the full stand list is what marks the connecting screen as
							// closable.
							setCloseFormConnecting(true);
							continue;
						}
						if(packetClass.equals(PacketStoyanSingleChangeResponse.class)) {
							PacketStoyanSingleChangeResponse stoyan = (PacketStoyanSingleChangeResponse)packet;
							StoyanRecord stoyanSingle = stoyan.getStoy();
							// Only entries whose index matches are updated. The free-order sound
							// plays only when the order count rises: 2 → 3 plays, 3 → 2 does not.
							// The old count is compared before it is overwritten.
							for(int i = 0; i < stoyanList.size(); i++) {
								StoyanRecord stoy = (StoyanRecord)stoyanList.elementAt(i);
								if(stoy.getIdx() == stoyanSingle.getIdx()) {
									stoy.setEkipCount(stoyanSingle.getEkipCount());
									if(stoy.getOrderCount() < stoyanSingle.getOrderCount()){
										soundPlayer.playFree(stoyanSingle.getIdx(), getPrefs().isSoundFreeOrder());
									}
									stoy.setOrderCount(stoyanSingle.getOrderCount());
									stoy.setColor(stoyanSingle.getColor());
									stoy.setFinishRayon(stoyanSingle.isFinishRayon());									
								}
							}
							continue;
						}
						if(packetClass.equals(PacketEkipStateChangeResponse.class)) {
							stateStorage = (PacketEkipStateChangeResponse)packet;
							continue;
						}
						if(packetClass.equals(PacketMessageToClient.class)) {
							PacketMessageToClient packMessage = (PacketMessageToClient)packet;
							onMessage(packMessage);
							continue;
						}
						if(packetClass.equals(PacketPrefsCommon.class)) {
							onPacketPrefsCommon((PacketPrefsCommon)packet);
							continue;
						}
						if(packetClass.equals(PacketPredlagRequest.class)) {
							soundPlayer.playSiren();
							predlag = (PacketPredlagRequest)packet;
							// Copies the comma-separated waiting times into the prefs array by
							// position. For example, "5,10,,20" sets slots 0, 1 and 3 and leaves
							// slot 2 as it was; entries beyond the array length are dropped. A
							// non-numeric entry throws NumberFormatException, which run() catches
							// and answers with disconnect().
							String[] waitTimeList = predlag.getOrderRecord().getWaitingList().split(",");
							for(int iter = 0; iter < waitTimeList.length && iter < prefs.getWaitTimeList().length; iter++) {
								if(waitTimeList[iter]!=null && !waitTimeList[iter].equals(""))
									prefs.getWaitTimeList()[iter] = Integer.parseInt(waitTimeList[iter]); 
							}
							// The offer is acknowledged before any screen opens; a send failure is
							// swallowed in sendPredlagAcc.
							sendPredlagAcc();
							
							// The action decides the screen: an immediate offer opens
							// frmOrderPredlag, a pre-order offer opens frmReservOrderPredlag, and
							// any other action opens nothing.
							if (PacketPredlagRequest.ACTION_PREDLAG.equals(predlag.getAction())) {
								Intent dialogIntent = new Intent(getBaseContext(), frmOrderPredlag.class);
								dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
								dialogIntent.putExtra(frmOrderPredlag.EXT_FREEORDER, false);
								getApplication().startActivity(dialogIntent);
							}
							if (PacketPredlagRequest.ACTION_PREDVARPREDLAG.equals(predlag.getAction())) {
								Intent dialogIntent = new Intent(getBaseContext(), frmReservOrderPredlag.class);
								dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
								dialogIntent.putExtra("freeorder", false);
								getApplication().startActivity(dialogIntent);
							}
							continue;
						}
						if(packetClass.equals(PacketClientStateChangedRequest.class)) {
							onPacketClientStateChangedRequest((PacketClientStateChangedRequest)packet);
							continue;
						}
						if(packetClass.equals(PacketOrderInfo.class)) {
							onPacketOrderInfo((PacketOrderInfo)packet);
							continue;
						}
						
						if(packetClass.equals(PacketChangeFlagForAuto.class)){
							onPacketMeetOrder((PacketChangeFlagForAuto) packet);
							continue;
						}
						
						// Packets of unknown type are logged and dropped; other unmatched known
						// classes are dropped silently.
						if(packet instanceof PacketUnknown) {
							int packType = ((PacketUnknown)packet).getSentPacketType();
							CustomExceptionHandler.getLog().Log(false,"Catched packet with unexpected type " + packType + ", skiping");
						}
					}
				}
				// Sleeps only when nothing is queued; any notifyAll from onReadPacket or setState
				// wakes it, and the outer loop rechecks state.
				synchronized(incomePacketWaitMutex) {
					try {
						// Checked under the lock that onReadPacket and setState notify with, so a
						// packet or state change arriving just before the wait is not missed.
						if(STATE_CONNECTED == state && available() == 0)
							incomePacketWaitMutex.wait(); 
					} catch(InterruptedException e) {
					}
				}
			}
		} finally {
			timerKeepAlive.stopTh();
		}
		CustomExceptionHandler.getLog().Log(false,"main loop out");
	}

	// Only the in-memory flag changes; nothing is persisted here.
	private void onPacketMeetOrder(PacketChangeFlagForAuto packet) {
		getStateClient().setHasNotCompleteOrder(packet.isFlagvalue());
	}

	// Acts only when an order with a nonzero index is already active; the new record replaces it,
	// the meter gets its tariff and grid sum, the state is saved, and the driver is shown the main
	// form and a change notice. Otherwise the packet is ignored.
	private void onPacketOrderInfo(PacketOrderInfo packet) {
		CustomExceptionHandler.getLog().Log(true,"onPacketOrderInfo order="+packet);
		CustomExceptionHandler.getLog().Log(true,"state = "+getStateClient().getState()+",subState = "+getStateClient().getSubState());
		if(getStateClient().getState() == PacketClientStateChangedRequest.CLIENT_STATE_ORDER) {
			if(getStateClient().getOrderRecord() != null) {
				if(getStateClient().getOrderRecord().getIdx()!=0){
					CustomExceptionHandler.getLog().Log(true,"change order");
					getStateClient().setOrderRecord(packet.getOrderRecord());
					getGPSMeter().setSummatariffgrid(getStateClient().getOrderRecord().getSummaTarifGrid());
					getGPSMeter().setTariff(getStateClient().getOrderRecord().getTariff());
					saveState.setStateClient(getStateClient());
					closeAllActivityAndShowTempForm();
					showMessage(LONG_MESSAGE_INTERVAL, "Внимание!", "Изменение данных по заказу!", true);
				}
			}
		}		
	}

	public void closeAllActivityAndShowTempForm() {
		closeAllActivityAndShowTempForm(getStateClient().getState(), getStateClient().getSubState());
	}
	
	// Starts frmToMainForm from the service context, hence NEW_TASK, passing the state and
	// substate it should show; disconnect passes frmTemp.EXT_RETURN_TO_MAINFORM as the state.
	public void closeAllActivityAndShowTempForm(int _state, int _substate) {
		Intent intent = new Intent(getBaseContext(), frmToMainForm.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
		intent.putExtra(frmToMainForm.EXT_STATECLIENT,_state);
		intent.putExtra(frmToMainForm.EXT_SUBSTATECLIENT,_substate);
		getApplication().startActivity(intent);
	}
	
	// Acknowledges first; if that send fails, ActionFailedException propagates to mainLoop and the
	// state change is not applied. Then it filters the change, adopts the packet as the new client
	// state while keeping the old substate, plays a sound, shows the form for the result, and
	// persists it.
	private void onPacketClientStateChangedRequest(
			PacketClientStateChangedRequest packet) throws ActionFailedException {
		PacketClientStateChangedResponse resp = new PacketClientStateChangedResponse();
		resp.setSuccessful(true);
		sendPacket(resp);
		
		CustomExceptionHandler.getLog().Log(true,"OldState = "+getStateClient().getState()+",OldSubState = "+getStateClient().getSubState());
		CustomExceptionHandler.getLog().Log(true,"NewState = "+packet.getState()+",NewSubState = "+packet.getSubState());
		
		// A repeated ORDER for an order already held, not marked toSend, only updates the
		// incomplete-order flag.
		if(packet.getState() == PacketClientStateChangedRequest.CLIENT_STATE_ORDER && getStateClient().getState() == PacketClientStateChangedRequest.CLIENT_STATE_ORDER && !packet.getToSend()){
			getStateClient().setHasNotCompleteOrder(packet.isHasNotCompleteOrder());
			return;
		} else if(getStateClient().getState() == PacketClientStateChangedRequest.CLIENT_STATE_ORDER) {
			// While the taximeter runs, any new state other than ORDER or the two
			// pre-order-during-trip states is ignored apart from the same flag.
			if (getStateClient().getSubState() == PacketClientStateChangedRequest.CLIENT_SUBSTATE_ORDER_TAXOMETER_START) {
				if (packet.getState() != PacketClientStateChangedRequest.CLIENT_STATE_ORDER && packet.getState() != PacketClientStateChangedRequest.CLIENT_STATE_ORDER_PRED_RESERVE_ASK_TAX && packet.getState() != PacketClientStateChangedRequest.CLIENT_STATE_ORDER_PRED_RESERVE_NO_TAX) {
					getStateClient().setHasNotCompleteOrder(packet.isHasNotCompleteOrder());
					return;
				}
			}
		}
		// CLIENT_STATE_UNKNOWN leaves the state unchanged but still falls through to sounds,
		// screens and saving. Otherwise the packet object itself becomes stateClient.
		if(packet.getState() != PacketClientStateChangedRequest.CLIENT_STATE_UNKNOWN){
			int oldSubState = getStateClient().getSubState();
			setStateClient(packet);
			getStateClient().setSubState(oldSubState);
		} 
		
		CustomExceptionHandler.getLog().Log(true,"Request response. State = "+getStateClient().getState() + ", SubState = "+getStateClient().getSubState());
		String[] waitTimeList = packet.getOrderRecord().getWaitingList().split(",");
		for(int iter = 0; iter < waitTimeList.length && iter < prefs.getWaitTimeList().length; iter++) {
			if(waitTimeList[iter]!=null && !waitTimeList[iter].equals(""))
				prefs.getWaitTimeList()[iter] = Integer.parseInt(waitTimeList[iter]);
		}
		// The substate here is still the old one, so in ORDER the accept sound plays for an order
		// newly started (old substate 0) or for a server change marked toSend.
		switch(stateClient.getState()) {
			case PacketClientStateChangedRequest.CLIENT_STATE_ORDER:
				if (getStateClient().getSubState() == 0 || getStateClient().getToSend()){
					soundPlayer.playAccept();
				}
				break;
			case PacketClientStateChangedRequest.CLIENT_STATE_ORDER_CANCEL:
				soundPlayer.playErr();
				getGPSMeter().setActiveState(GPSMeterBase.GPSMeterActiveState.none);
				break;
			case PacketClientStateChangedRequest.CLIENT_STATE_ORDER_TAKEN:
				soundPlayer.playAccept();
				break;
			case PacketClientStateChangedRequest.CLIENT_STATE_ORDER_PRED_RESERVE_ASK:
			case PacketClientStateChangedRequest.CLIENT_STATE_ORDER_PRED_RESERVE_ASK_TAX:
				soundPlayer.playSiren();
				break;
			default:
				break;
		}
		
		// An order with index 0 takes the else branch, keeping its substate in ORDER; every other
		// state is reset to substate 0.
		if (stateClient.getState() == PacketClientStateChangedRequest.CLIENT_STATE_ORDER && stateClient.getOrderRecord().getIdx() != 0) {
			// A newly received order starts at CONFIRM, which is also what triggers the
			// confirmation message below.
			if(stateClient.getSubState() == 0) {
				stateClient.setSubState(PacketClientStateChangedRequest.CLIENT_SUBSTATE_ORDER_CONFIRM);
			}

			getGPSMeter().setSummatariffgrid(stateClient.getOrderRecord().getSummaTarifGrid());
			getGPSMeter().setTariff(stateClient.getOrderRecord().getTariff());
			closeAllActivityAndShowTempForm(getStateClientInt(), stateClient.getSubState());
			
			if (getStateClient().getSubState() == PacketClientStateChangedRequest.CLIENT_SUBSTATE_ORDER_CONFIRM){
				showMessage(10, "Заказ", "Подтверждение заказа...", true);				
			} else if (stateClient.getToSend()) {
				showMessage(LONG_MESSAGE_INTERVAL, "Внимание!", "Изменение данных по заказу!", true);				
			}
			
		} else { 
			if (stateClient.getState() != PacketClientStateChangedRequest.CLIENT_STATE_ORDER){
				stateClient.setSubState(0);
			} 
			closeAllActivityAndShowTempForm(getStateClientInt(), stateClient.getSubState());
		}
		
		// States 131 and 151 are never persisted, so the saved state stays the previous one.
		// sendReturnToTax, sendReservOrderConfirm and sendReservOrderCansel rely on this when they restore from
		// saveState.
		if(packet.getState() != PacketClientStateChangedRequest.CLIENT_STATE_ORDER_PRED_RESERVE_ASK_TAX 
				&& packet.getState() != PacketClientStateChangedRequest.CLIENT_STATE_ORDER_PRED_RESERVE_NO_TAX){
			CustomExceptionHandler.getLog().Log(true,"call savestate in onpacket!");
			saveState.setStateClient(getStateClient()); 
		}
	}

	// Stores the event as unsent (and persisted) before the async send; success clears it, while
	// failure shows an error and leaves it for the next login.
	public void sendEvent(String _event, int orderid) {
		CustomExceptionHandler.getLog().Log(true,"sendEvent: "+_event+",orderid="+orderid);
		PacketClientEventRequest req = new PacketClientEventRequest();
		req.setEvent(_event);
		req.setOrderid(orderid);
		setNotSendEvent(req);
		sendPacketAsyncWhithMessageError(req);
	}
	
	// Neither stored nor retried, so a failed send loses this event apart from the error message.
	public void sendEventNotSaving(String _event, int eventorderid) {
		CustomExceptionHandler.getLog().Log(true,"sendEvent: "+_event+",eventorderid="+eventorderid);
		PacketClientEventRequest req = new PacketClientEventRequest();
		req.setEvent(_event);
		req.setOrderid(eventorderid);
		sendPacketAsyncWhithMessageErrorNotSave(req);
	}
	
	
	// Like sendEvent but silent on failure.
	public void sendEventAsync(String _event, int eventorderid){
		CustomExceptionHandler.getLog().Log(true,"sendEvent: "+_event+",eventorderid="+eventorderid+"");
		PacketClientEventRequest req = new PacketClientEventRequest();
		req.setEvent(_event);
		req.setOrderid(eventorderid);
		// saved before sending so it can be resent at next login if sending fails
		setNotSendEvent(req);
		sendPacketAsync(req);		
	}
	
	// Returns 0 when no order record is held.
	private int getCurrentOrderId(){
		return (getStateClient().getOrderRecord()!=null) ? getStateClient().getOrderRecord().getIdx():0;
	}
	
	// The local substate is changed and saved before the event goes out, so the screen flow does
	// not wait for the network.
	public void sendOrderConfirmInPlase() {
		getStateClient().setSubState(PacketClientStateChangedRequest.CLIENT_SUBSTATE_ORDER_INPLACE);
		saveState.setStateClient(getStateClient());
		sendEventAsync(PacketClientEventRequest.EVENT_ARRIVED, getCurrentOrderId());
	}
	
	// TAXOMETER_START is the substate that makes onPacketClientStateChangedRequest ignore most
	// server state changes and onPacketPrefsCommon skip its time sync.
	public void sendStartTaxometr() {	
		getStateClient().setState(PacketClientStateChangedRequest.CLIENT_STATE_ORDER);
		getStateClient().setSubState(PacketClientStateChangedRequest.CLIENT_SUBSTATE_ORDER_TAXOMETER_START);
		saveState.setStateClient(getStateClient());
		sendEventAsync(PacketClientEventRequest.EVENT_TAXSTART, getCurrentOrderId());
	}
	
	public void sendStopTaxometr() {
		getStateClient().setSubState(PacketClientStateChangedRequest.CLIENT_SUBSTATE_ORDER_TAXOMETER_STOP);
		saveState.setStateClient(getStateClient());
		sendEventAsync(PacketClientEventRequest.EVENT_TAXSTOP, getCurrentOrderId()); 
	}
	
	// Clears the meter's tariff and trip info, then shows the main form as CLIENT_STATE_OK;
	// stateClient itself is not changed here.
	public void sendExit() {
		gpsMeter.setTariff(null);
		gpsMeter.getCalcTripObj().clearTripMInfo();
		sendEvent(PacketClientEventRequest.DO_EXIT, getCurrentOrderId());
		closeAllActivityAndShowTempForm(PacketClientStateChangedRequest.CLIENT_STATE_OK, getStateClient().getSubState());
	}
	
	// Takes back the state saved before the pre-order prompt; see the note on saving in
	// onPacketClientStateChangedRequest.
	public void sendReturnToTax() {
		sendEventAsync(PacketClientEventRequest.DO_EXIT, getCurrentOrderId());
		setStateClient(saveState.getStateClient());
		CustomExceptionHandler.getLog().Log(true,"savedStatus="+getStateClient().getState()+", savedSubStatus="+getStateClient().getSubState());
		closeAllActivityAndShowTempForm(getStateClient().getState(), getStateClient().getSubState());
	}
	
	// In the plain pre-order prompt state the cancel is a stored event; in the prompt shown during
	// a trip it is sent unsaved and the saved pre-prompt state is restored.
	public void sendReservOrderCansel() {
		int orderid = getStateClient().getOrderRecord()!=null ? getStateClient().getOrderRecord().getIdx():0;
		if(getStateClient().getState() == PacketClientStateChangedRequest.CLIENT_STATE_ORDER_PRED_RESERVE_ASK) {
			sendEvent(PacketClientEventRequest.DO_PREDVARCANCEL, orderid);
		} else {
			sendEventNotSaving(PacketClientEventRequest.DO_PREDVARCANCELTAX, orderid);
			setStateClient(saveState.getStateClient());
			closeAllActivityAndShowTempForm();
		} 
	}
	
	// Mirrors sendReservOrderCansel: stored event for the plain prompt, or an unsaved event plus
	// restoring the saved state for the prompt during a trip.
	public void sendReservOrderConfirm() {
		int orderid = getStateClient().getOrderRecord()!=null ? getStateClient().getOrderRecord().getIdx():0;	
		if(getStateClient().getState() == PacketClientStateChangedRequest.CLIENT_STATE_ORDER_PRED_RESERVE_ASK) {
 			sendEvent(PacketClientEventRequest.DO_PREDVARSUCCESS, orderid);
		} else {
 			sendEventNotSaving(PacketClientEventRequest.DO_PREDVARSUCCESSTAX, orderid);
			setStateClient(saveState.getStateClient());
			CustomExceptionHandler.getLog().Log(true,"savedStatus="+getStateClient().getState()+", savedSubStatus="+getStateClient().getSubState());
			closeAllActivityAndShowTempForm(getStateClient().getState(), getStateClient().getSubState());
		}		
	}
	

	// Sent once without waiting; a failure is silent.
	public void sendRating(int orderID, int rating) {
		PacketRatingRequest req = new PacketRatingRequest();
		req.setOrderID(orderID);
		req.setRating(rating);
		sendPacketAsync(req);
	}

	// The byte goes to the server as is; a failure is silent.
	public void changeState(byte newState) {
		PacketTerminalStateChanged packet = new PacketTerminalStateChanged();
		packet.setState(newState);
		sendPacketAsync(packet);
	}
	
    // stateMessage from server
	private void onMessage(PacketMessageToClient pack) {
		// NOTIFY and INFO are shown the same way, ERROR goes through showError, GREAT_INFO stays
		// longest without noDelay, and any other type is ignored.
		switch(pack.getType()) {
		case PacketMessageToClient.MESSAGE_NOTIFY:
			showMessage(LONG_MESSAGE_INTERVAL, pack.getCaption(), pack.getMessage());
			break;
		case PacketMessageToClient.MESSAGE_ERROR:
			showError(pack.getCaption(), pack.getMessage());
			break;
		case PacketMessageToClient.MESSAGE_INFO:
			showMessage(LONG_MESSAGE_INTERVAL, pack.getCaption(), pack.getMessage());
			break;
		case PacketMessageToClient.MESSAGE_GREAT_INFO:
			showMessage(VERYLONG_MESSAGE_INTERVAL, pack.getCaption(), pack.getMessage(), false);
			break;
		}
	}
	
	// Copies every server setting into prefs, then syncs the clock and reloads tariffs.
	private void onPacketPrefsCommon(PacketPrefsCommon prefsCommon) {
		CustomExceptionHandler.getLog().Log(true,"Received prefs packet");
		prefs.setIntervalSendGPS(prefsCommon.getIntervalSendGPS());
		prefs.setMessagesList(prefsCommon.getMessageTempls());
		prefs.setDefaultLogo(prefsCommon.getDefaultLogo()); 
		prefs.setTaxometerRemoveAfterNSec(prefsCommon.getTaxometerRemoveAfterNSec());
		prefs.setShowFreeOrder_strict(prefsCommon.getShowFreeOrder_strict());
		prefs.setLimDistEnableTax(prefsCommon.getLimDistEnableTax());
		prefs.setGPSLogging(prefsCommon.getGPSLogging());
		prefs.setAskRating(prefsCommon.getAskRating());
		prefs.setIncompatiblePrgs(prefsCommon.getIncompatiblePrgs());
		prefs.setMaxFinishRayonCnt(prefsCommon.getMaxFinishRayonCnt());
		prefs.setTimeZoneOffset(prefsCommon.getTimeZoneOffset());
		prefs.setBreakingnewsid(prefsCommon.getBreakingnewsid());
		prefs.setLimetaxiPath(prefsCommon.getLimetaxiPath());
		prefs.setFreeOrderListShowDistance(prefsCommon.getFreeOrderListShowDistance());
		prefs.setPayByCardEnabled(prefsCommon.isPayByCardEnabled());
		prefs.setShowCostInOrderList(prefsCommon.getShowCostInOrderList());
		prefs.setCallClientDirect(prefsCommon.getCallClientDirect());
		prefs.setMeetOrder(prefsCommon.isMeetOrder());
		prefs.setMeetOrderForAuto(prefsCommon.isMeetOrderForAuto());
		prefs.setShowDynKoef(prefsCommon.isShowDynKoef());
		prefs.setShowDynKoefDetail(prefsCommon.isShowDynKoefDetail());
		prefs.setPredvarOrderForAuto(prefsCommon.isPredvarOrderForAuto());
		prefs.setShowFeatures(prefsCommon.isShowFeatures());
		
		// не нужно синхронизировать время
		if(getStateClient().getState() == PacketClientStateChangedRequest.CLIENT_STATE_ORDER && getStateClient().getSubState() == PacketClientStateChangedRequest.CLIENT_SUBSTATE_ORDER_TAXOMETER_START) {
			CustomExceptionHandler.getLog().Log(true,"Taxometer started, not modify the time." );
		}
		else {
			// The server time sets both the clock offset and the boot reference in DateTimeServ;
			// this branch is skipped while the taximeter runs.
			DateTimeServ.setDifferenceWhithServer(prefsCommon.getDateTimeServer());
			DateTimeServ.setTimeBootApp(prefsCommon.getDateTimeServer().getTime());	
		}

		prefs.setTariffs(prefsCommon.getTariffList());
		
		CustomExceptionHandler.getLog().Log(true,"onprefs state="+getStateClient().getState()+", substate = "+getStateClient().getSubState());
		// During an order, the meter reloads its saved sums and the form for the current state is
		// reopened after the tariff list changes.
		if(getStateClient().getState() == PacketClientStateChangedRequest.CLIENT_STATE_ORDER){
			// в этом случае обновим таксометр
			getGPSMeter().loadTaxSumFromDB();
			closeAllActivityAndShowTempForm(getStateClientInt(), getStateClient().getSubState());
		}
	}
	
	// Failures are swallowed; sendPacket has already started a reconnect.
	public void sendPredlagAcc() {
		PacketPredlagRequestAcc acc = new PacketPredlagRequestAcc();
		try {
			sendPacket(acc);
		} catch(ActionFailedException e) {
		}
	}
	
	public void sendEcho() {
		PacketEchoRequest echo = new PacketEchoRequest();
		try {
			sendPacket(echo);
		} catch(ActionFailedException e) {
		}
	}

	// Waits on a fresh local object that nothing can notify, so this is a plain timed sleep; an
	// interrupt ends it early. Callers must pass a positive pause, since wait(0) has no timeout.
	private void waitPause(long pause) {
		Object pauseMutex = new Object();
		synchronized(pauseMutex) {
			try {
				pauseMutex.wait(pause);
			} catch(InterruptedException e) {
			}
		}
	}
		
	// Reset by sendPacket and sendPacketAndWait on every attempt; getEchoInactiveTime reports
	// milliseconds since then.
	private long lastSendEchoTime = System.currentTimeMillis();
	
	public long getEchoInactiveTime() {
		return System.currentTimeMillis() - lastSendEchoTime;
	}
	
	public void updateLastSendEchoTime() {
		lastSendEchoTime = System.currentTimeMillis();
	}
	
	// Reset by each received packet, at mainLoop start and by sendRegularOsmotr.
	private long lastReceiveTime = System.currentTimeMillis();
	
	public long getReceiveInactiveTime() {
		return System.currentTimeMillis() - lastReceiveTime;
	}
	
	public void updateLastReceiveTime() {
		lastReceiveTime = System.currentTimeMillis();
	}
	
	// The task cancels its timer after its first run, so the 3000000 ms period never repeats: one
	// attempt, on a new Timer thread per call that then ends. For event packets, success clears
	// the stored unsent event.
	private void sendPacketAsync(final Packet packet) {
		Timer timerUpdate = new Timer();
		timerUpdate.schedule(new TimerTask() {
			public void run() {
				try {
					sendPacket(packet);
					if(packet.getClass().equals(PacketClientEventRequest.class)) {
						setNotSendEvent(null);
					}
				} catch(ActionFailedException e) {
				}
				timerUpdate.cancel(); // completed task; its timer thread ends too
			}}, 0, 3000000L);	} // 50 минут
	
	// Same single-shot send as sendPacketAsync, but shows an error dialog when the send fails.
	private void sendPacketAsyncWhithMessageError(final Packet packet) {
		Timer timerUpdate = new Timer();
		timerUpdate.schedule(new TimerTask() {
			public void run() {
				try {
					sendPacket(packet);
					if(packet.getClass().equals(PacketClientEventRequest.class)) {
						setNotSendEvent(null);
					}
				} catch(ActionFailedException e) {
					showError("Ошибка", "Произошла ошибка при отправке данных");
				}
				timerUpdate.cancel(); // completed task; its timer thread ends too
			}}, 0, 3000000L);	} // 50 минут
	
	// Single-shot send with an error dialog, but it never clears the stored unsent event.
	private void sendPacketAsyncWhithMessageErrorNotSave(final Packet packet) {
		Timer timerUpdate = new Timer();
		timerUpdate.schedule(new TimerTask() {
			public void run() {
				try {
					sendPacket(packet);
				} catch(ActionFailedException e) {
					showError("Ошибка", "Произошла ошибка при отправке данных");
				}
				timerUpdate.cancel(); // completed task; its timer thread ends too
			}}, 0, 3000000L);	} // 50 минут	
	
	// Every send counts as activity for the echo timer, even a failed one. On IOException it
	// starts a reconnect before throwing, so callers that catch ActionFailedException need no
	// recovery of their own.
	private void sendPacket(Packet packet) throws ActionFailedException {
		boolean ok = true;
		updateLastSendEchoTime();
		try {
			conn.sendPacket(packet);
		} catch(IOException e) {
			ok = false;
		}
		if(!ok) {
			CustomExceptionHandler.getLog().Log(false,"SendPacket error");
			reconnectStart(); 
			throw new ActionFailedException();
		}
	}
	
	// Blocks in packetWait until a reply of the given class arrives. A timeout or any other
	// exception starts a reconnect and throws ActionFailedException; a cancelled wait throws
	// without reconnecting. Every failure ends in the exception, so callers never see null from
	// here.
	private <T extends Packet> T sendPacketAndWait(Packet sendPacket, Class<T> recvPacketType) throws ActionFailedException {
		updateLastSendEchoTime();
		boolean ok = false;
		try {
			return packetWait.sendPacketAndWait(sendPacket, recvPacketType);
		} catch(WaitPacketTimeOutException e) {
			ok = false;
		} catch(CancelPacketTimeOutException e) {
			CustomExceptionHandler.getLog().Log(true,"SendPacketAndWait Cancel wait");
			throw new ActionFailedException();
		} catch (Exception e) {
			ok = false;
			CustomExceptionHandler.getLog().LogExeption(false,"error on sendpacket", e);
		}
		if(!ok) {
			CustomExceptionHandler.getLog().Log(true,"SendPacketAndWait timeout");
			reconnectStart();
			throw new ActionFailedException();
		}
		return null;
	}
	
	// Locks are taken in the order changeStateMutex, then incomePacketWaitMutex. Both monitors are
	// notified so the worker wakes whether it is waiting in waitForChangeState or at the bottom of
	// mainLoop.
	private void setState(int st) {
		CustomExceptionHandler.getLog().Log(true,"State changed to " + st);
		synchronized(changeStateMutex) {
			state = st;
			synchronized(incomePacketWaitMutex) {
				incomePacketWaitMutex.notifyAll();
			}
			changeStateMutex.notifyAll();
		}
	}
	
	// Closing the old socket first means a CONNECTED mainLoop ends and tryConnect starts on a
	// fresh connect.
	public void connect() {
		reconnectMode = false;
		conn.disconnect();
		setState(STATE_CONNECTING);
	}

	public void reconnectStart() {
		reconnectStart(0); 
	}
	
	private boolean reconnectMode = false;
	
	// Acts only when the state is none of CONNECTING, DISCONNECTING or DISCONNECTED, so repeated
	// error reports during one outage cause a single reset. It drops pending waits, closes the
	// socket and switches to CONNECTING, which ends mainLoop.
	public void reconnectStart(long pause) {
		CustomExceptionHandler.getLog().Log(false,"reconnectStart");
		reconnectMode = true;
		if(state != STATE_CONNECTING && state != STATE_DISCONNECTING && state != STATE_DISCONNECTED){
			packetWait.clear();
			conn.disconnect();
			setState(STATE_CONNECTING);
		}
	}
	
	public void disconnect() {
		disconnect("Отключено", "Отключено");
	}
	
	// Only acts while CONNECTED or CONNECTING. DISCONNECTING is set before the socket closes, so a
	// reconnectStart raised meanwhile (for example through onConnectionError) is ignored; run()
	// then moves the state to DISCONNECTED.
	public void disconnect(String caption, String message) {
		CustomExceptionHandler.getLog().Log(false,"Вызываем disconnect");
		if(state == STATE_CONNECTED || state == STATE_CONNECTING) {
			closeAllActivityAndShowTempForm(frmTemp.EXT_RETURN_TO_MAINFORM, getStateClient().getSubState());
			packetWait.clear();
			setState(STATE_DISCONNECTING);
			conn.disconnect();
			showError(caption, message);
		}
	}
	
	// Persists whatever is passed, including null, which clears the stored event.
	public void setNotSendEvent(PacketClientEventRequest event){
		notSendEvent = event;
		saveEvent.saveEvent(notSendEvent);
	}
	
	public PacketClientEventRequest getNotSendEvent(){
		return notSendEvent;
	}
	
	// Runs on the thread from tryConnect, or from a screen when opening a shift. Any stored event
	// rides along as "event;orderid", for example event E with order 42 becomes "E;42", and it is
	// cleared as soon as any reply arrives, successful or not. Failures other than a closed shift
	// disconnect, except while a taximeter trip is on screen, where it reconnects instead so the
	// trip view stays.
	public void login(boolean openSmena) {
		CustomExceptionHandler.getLog().Log(true,"login");
		loginSuccess = false;
		
		PacketLoginRequest logreq = new PacketLoginRequest();
		Prefs p = getPrefs();
		logreq.setPozivnoy(p.getPozivnoy());
		logreq.setVersion(Version.getMajMinRel());
		logreq.setDeviceId(p.getDeviceId());
		logreq.setNeedOpenSmena(openSmena);
		
		PacketClientEventRequest event = getNotSendEvent();
		if (event != null) {
			logreq.setMtEvent(event.getEvent()+";"+event.getOrderid());			
		}
		try {
			PacketLoginResponse logresp = sendPacketAndWait(logreq, PacketLoginResponse.class);
			setNotSendEvent(null);
			if(logresp.isSuccessful()) {
				loginSuccess = true;
				CustomExceptionHandler.getLog().Log(true,"login success");
				// sendVersionInfo can throw ActionFailedException; it is swallowed below with the
				// other failures, leaving loginSuccess true.
				sendVersionInfo("TaxiAndroid ver: "+Version.getMajMinRel());
			} else {
				if(logresp.isClosedSmena()) {
					Intent dialogIntent = new Intent(getBaseContext(), frmOpenSmena.class);
					dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					dialogIntent.putExtra(frmOpenSmena.EXT_MESSAGE, logresp.getMessage());
					getApplication().startActivity(dialogIntent);
				} else {
					CustomExceptionHandler.getLog().Log(true,"login failed");
					if(getStateClient().getState() == PacketClientStateChangedRequest.CLIENT_STATE_ORDER && (getStateClient().getSubState() == PacketClientStateChangedRequest.CLIENT_SUBSTATE_ORDER_TAXOMETER_START ||  getStateClient().getSubState() == PacketClientStateChangedRequest.CLIENT_SUBSTATE_ORDER_TAXOMETER_STOP) && frmGPSMeter.active){
						reconnectStart();	
					} else {
						disconnect("Ошибка входа", "Ошибка! " + logresp.getMessage());
					}
				}
			}
		} catch(ActionFailedException e) {
		}
	}
	
	// The reply content is not used; only a lost connection is reported.
	public void checkOnStoyan(int stoyIdx) {
		PacketEkipCheckOnStoyanRequest checkreq = new PacketEkipCheckOnStoyanRequest();
		checkreq.setStoyanId(stoyIdx);
		checkreq.setCheck(true);
		try {
			sendPacketAndWait(checkreq, PacketEkipCheckOnStoyanResponse.class);
		} catch(ActionFailedException e) {
			showError("Ошибка", "Потеря связи");
		}
	}
	
	// Leaving a stand sends stand id 0 with check false.
	public void unCheckFromStoyan() {
		PacketEkipCheckOnStoyanRequest checkreq = new PacketEkipCheckOnStoyanRequest();
		checkreq.setStoyanId(0);
		checkreq.setCheck(false);
		try {
			sendPacketAndWait(checkreq, PacketEkipCheckOnStoyanResponse.class);
		} catch(ActionFailedException e) {
			showError("Ошибка", "Потеря связи");
		}
	}
	
	// Unlike checkOnStoyan, a refusal shows the server's message.
	public void checkOnStoyanFinish(int stoyIdx) {
		PacketEkipCheckOnStoyanFinishRequest checkreq = new PacketEkipCheckOnStoyanFinishRequest();
		checkreq.setStoyanId(stoyIdx);
		checkreq.setCheck(true);
		PacketEkipCheckOnStoyanResponse checkresp;
		try {
			checkresp = sendPacketAndWait(checkreq, PacketEkipCheckOnStoyanResponse.class);
			if(!checkresp.isSuccessful()) {
				showError("Ошибка", checkresp.getMessage());
			}
		} catch(ActionFailedException e) {
			showError("Ошибка", "Потеря связи");
		}
	}
	
	public void unCheckFromStoyanFinish(int stoyIdx) {
		PacketEkipCheckOnStoyanFinishRequest checkreq = new PacketEkipCheckOnStoyanFinishRequest();
		checkreq.setStoyanId(stoyIdx);
		checkreq.setCheck(false);
		try {
			sendPacketAndWait(checkreq, PacketEkipCheckOnStoyanResponse.class);
		} catch(ActionFailedException e) {
			showError("Ошибка", "Потеря связи");
		}
	}

	// True means the packet was written to the socket; no server acknowledgement is awaited.
	public boolean sendMessage(boolean forDisp, int pozivnoy, String text) {
		PacketMessageToServer send = new PacketMessageToServer();
		send.setForDisp(forDisp);
		send.setPozivnoy(pozivnoy);
		send.setMessage(text);
		boolean sent;
		try {
			sendPacket(send);
			sent = true;
		} catch(ActionFailedException e) {
			sent = false;
			showError("Ошибка", "Произошла ошибка при отправке сообщения");
		}
		return sent;
	}
	
	// Returns null on failure, so callers must check for it.
	public PacketListFreeOrdersResponse getFreeOrders(int stoyIdx) {
		PacketListFreeOrdersRequest req = new PacketListFreeOrdersRequest();
		req.setStoyanId(stoyIdx);
		PacketListFreeOrdersResponse response;
		try {
			response = sendPacketAndWait(req, PacketListFreeOrdersResponse.class);
		} catch(ActionFailedException e) {
			showMessage(10, "Ошибка", "Ошибка при получении списка свободных заказов");
			response = null;
		}
		return response;
	}
	
	// Catches any Exception, not only ActionFailedException, and returns null.
	public PacketListReservationOrderResponse getReservationOrders() {
		PacketListReservationOrderRequest req = new PacketListReservationOrderRequest();
		PacketListReservationOrderResponse response;
		try {
			response = sendPacketAndWait(req, PacketListReservationOrderResponse.class);
		} catch (Exception e) {
			CustomExceptionHandler.getLog().Log(true,"getReservationOrders() error:"+e.getMessage());
			showMessage(10, "Ошибка", "Ошибка при получении списка предварительных заказов");
			response = null;
		}
		return response;
	}
	
	// Returns an empty Vector on failure so callers can iterate without a null check.
	public Vector doGetHistory() {
		PacketListHistoryOrderRequest listRequest = new PacketListHistoryOrderRequest();
		Vector orders;
		try {
			PacketListHistoryOrderResponse listResponse = sendPacketAndWait(listRequest, PacketListHistoryOrderResponse.class);
			orders = listResponse.getOrders();
		} catch(ActionFailedException e) {
			showError("Ошибка", "Ошибка при получении истории заказов");
			orders = new Vector();
		}
		return orders;
	}
	
	// On failure the pre-built unsuccessful response is returned, so callers always get a non-null
	// result.
	public PacketTakeFreeOrderResponse takeOrder(OrderRecord order, byte waitTime) {
		PacketTakeFreeOrderResponse resp = new PacketTakeFreeOrderResponse();
		resp.setSuccessful(false);
		PacketTakeFreeOrderRequest req = new PacketTakeFreeOrderRequest();
		req.setOrderIdx(order.getIdx());
		req.setWaitTime(waitTime);
		try {
			resp = sendPacketAndWait(req, PacketTakeFreeOrderResponse.class);
		} catch(ActionFailedException e) {
			showError("Ошибка", "Ошибка при взятии заказа");
		}
		return resp;
	}
	
	// On failure the pre-built unsuccessful response carries a connection-loss message for the
	// screen.
	public PacketTakeReservOrderResponse takeReservOrder(OrderRecord order) {
		PacketTakeReservOrderResponse resp = new PacketTakeReservOrderResponse();
		resp.setSuccessful(false);
		PacketTakeReservOrderRequest req = new PacketTakeReservOrderRequest();
		req.setOrderIdx(order.getIdx());
		req.setWaitTime((byte)0);
		try {
			resp = sendPacketAndWait(req, PacketTakeReservOrderResponse.class);
		} catch(ActionFailedException e) {
			resp.setMessage("Потеря связи");
		}
		return resp;
	}
	
	public PacketReservOrderCanselResponse canselReservOrder(OrderRecord order) {
		PacketReservOrderCanselResponse resp = new PacketReservOrderCanselResponse();
		resp.setSuccessful(false);
		PacketReservOrderCanselRequest req = new PacketReservOrderCanselRequest();
		req.setOrderIdx(order.getIdx());
		req.setWaitTime((byte)0);
		try {
			resp = sendPacketAndWait(req, PacketReservOrderCanselResponse.class);
		} catch(ActionFailedException e) {
			resp.setMessage("Потеря связи");
		}
		return resp;
	}
	
	
	// Points are sent only after a successful login and dropped otherwise; the theme is
	// recalculated from every point either way.
	public void sendGpsPoint(GPSPointRecord point) {
		if (loginSuccess) {
		PacketListGPSPointRequest gpsreq = new PacketListGPSPointRequest();
		gpsreq.getGPSPointList().add(point);
		try {
			sendPacket(gpsreq);
		} catch(ActionFailedException e) {
		}
		}
		
		prefs.calcCurrTheme(point);
	}
	
	// On failure the caller gets the default: unsuccessful with an empty message.
	public PacketClientStateAddInfoPhotoOsmotrResponse getInfoPhotoosmotr() {
		PacketClientStateAddInfoPhotoOsmotrResponse res = new PacketClientStateAddInfoPhotoOsmotrResponse();
		res.setMessage("");
		res.setSuccessful(false);
		PacketClientStateAddInfoPhotoOsmotrRequest req = new PacketClientStateAddInfoPhotoOsmotrRequest();
		try {
			res = sendPacketAndWait(req, PacketClientStateAddInfoPhotoOsmotrResponse.class);
		} catch(ActionFailedException e) {
		}
		return res;
	}
	
	public PacketClientStateAddInfoCreditResponse getInfoCredit() {
		PacketClientStateAddInfoCreditResponse res = new PacketClientStateAddInfoCreditResponse();
		res.setMessage("");
		res.setSuccessful(false);
		PacketClientStateAddInfoCreditRequest req = new PacketClientStateAddInfoCreditRequest();
		try {
			res = sendPacketAndWait(req, PacketClientStateAddInfoCreditResponse.class);
		} catch(ActionFailedException e) {
		}
		return res;
	}		
	
	// Crew names are joined with ", ", so two crews A and B show as "A, B, ".
	public void showEkips(int idx, String stoyanName) {
		PacketEkipListOnStoyanRequest req = new PacketEkipListOnStoyanRequest();
		req.setStoyanId(idx);
		try {
			PacketEkipListOnStoyanResponse resp = sendPacketAndWait(req, PacketEkipListOnStoyanResponse.class);
			String ekips = "";
			for(int i = 0; i < resp.getEkips().size(); i++) {
				ekips += resp.getEkips().elementAt(i).toString() + ", ";
			}
			showMessage(30, "Список экипажей на стоянке " + stoyanName, ekips);
		} catch(ActionFailedException e) {
		}
	}
	
	// Time values in milliseconds go out as minutes in decimal strings: 90000 ms becomes "1.5".
	// Returns true only when logged in and the reply is successful with a non-empty message;
	// before login nothing is sent.
	public boolean sendTripInfoWithResp(TripInfo tripInfo) {
		boolean res = false;
		try {
			if(loginSuccess) {
				PacketTripFinishedInfoRequest tripPack = new PacketTripFinishedInfoRequest();
				tripPack.setOrderId(tripInfo.getOrderId());
				tripPack.setCost(String.valueOf(tripInfo.getCost()));
				tripPack.setDistance(String.valueOf(tripInfo.getDistance()));
				tripPack.setAllDistance(String.valueOf(tripInfo.getAllDistance()));
				tripPack.setIdlePeriod(String.valueOf(tripInfo.getIdlePeriod()/60000.0));
				tripPack.setTimeTrip(String.valueOf(tripInfo.getTimeTrip()/60000.0));
				tripPack.setTariffId(tripInfo.getTariffIdx());
				tripPack.setTariffName(tripInfo.getTariffName());
				tripPack.setStartTime(tripInfo.getStartTime());
				tripPack.setEndTime(tripInfo.getEndTime());
				tripPack.setFreeStand(String.valueOf(tripInfo.getFreeStand()/60000.0));
				tripPack.setTripMInfo(tripInfo.getTripMList()); 
				tripPack.set_costFix(String.valueOf(tripInfo.getCost_fix()));
				tripPack.set_costTax(String.valueOf(tripInfo.getCost_tax()));
				tripPack.set_TimeMove(String.valueOf(tripInfo.getTimeMove()/60000.0));
				PacketTripFinishedInfoResponse tripResp = sendPacketAndWait(tripPack, PacketTripFinishedInfoResponse.class);
				if(tripResp.isSuccessful() && tripResp.getMessage().length() > 0) {
					res = true;
				}
			}
		} catch(ActionFailedException e) {
		}
		return(res);
	}
	
	// Launches frmMessageRoot and then frmMessage, both as new tasks because they start from the
	// service.
	public void ShowBaseMessage(int _time, String _caption, String _message, boolean noDelay) {
		Intent dialogIntent = new Intent(getBaseContext(), frmMessageRoot.class); 
		dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(dialogIntent);
		
		Intent dialogIntent2 = new Intent(getBaseContext(), frmMessage.class); 
		dialogIntent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		dialogIntent2.putExtra(frmMessage.EXT_TIME, _time); 
		dialogIntent2.putExtra(frmMessage.EXT_CAPTION, _caption); 
		dialogIntent2.putExtra(frmMessage.EXT_MESSAGE, _message);
		dialogIntent2.putExtra(frmMessage.EXT_NODELAY, noDelay);
		startActivity(dialogIntent2);
	}
	
	public void showMessage(int _time, String _caption, String _message)
	{
		showMessage(_time,_caption,_message, true);
	}
	
	// The accept sound plays before the dialog.
	public void showMessage(int _time, String _caption, String _message, boolean noDelay) {
		soundPlayer.playAccept();
		ShowBaseMessage(_time, _caption, _message, noDelay);
	}
	
	// Error dialogs play the error sound and stay for LONG_MESSAGE_INTERVAL/5.
	public void showError(String caption, String message) {
		soundPlayer.playErr();
		ShowBaseMessage(LONG_MESSAGE_INTERVAL/5, caption, message, true);
	}	
	
	// No sound, unlike showMessage and showError.
	public void showInfo(String caption, String message) {
		ShowBaseMessage(VERYLONG_MESSAGE_INTERVAL, caption, message, true);
	}
	
    //Reading packet
	public void onConnectionError(String errMsg, Exception e) {
		if(e!=null) {
			CustomExceptionHandler.getLog().Log(true,"Ошибка связи (onConnectionError)");
			e.printStackTrace();
		}		
		reconnectStart();
	}

	
	// FIFO filled by onReadPacket and emptied by getPacket on the worker; additions and removals
	// lock the Vector itself.
	private Vector rcvdPackets = new Vector();

	// Queues first and notifies after, so mainLoop's recheck under incomePacketWaitMutex always
	// sees the new packet.
	public void onReadPacket(Packet rcvdPacket) {
		CustomExceptionHandler.getLog().Log(true,"onReadPacket " + rcvdPacket.toString());
		updateLastReceiveTime();
		synchronized(rcvdPackets) {
			rcvdPackets.addElement(rcvdPacket);
		}
		synchronized(incomePacketWaitMutex) {
			incomePacketWaitMutex.notifyAll();
		}
	}
	
	public synchronized int available() {
		return (rcvdPackets == null) ? 0 : rcvdPackets.size();
	}
	
	// Takes the oldest queued packet, or returns null when the queue is empty.
	public Packet getPacket() {
		Packet packet;
		synchronized(rcvdPackets) {
			if(available() == 0) {
				packet = null;
			} else {
				packet = (Packet)rcvdPackets.elementAt(0);
				rcvdPackets.removeElementAt(0);
			}
		}
		return packet;
	}
	//End of reading packet

	
	// As with takeReservOrder, a reply lost with the connection comes back unsuccessful, with
	// "Потеря связи" for the screens to show.
	public PacketPredlagResponseAcc sendPredlagReply(OrderRecord order, boolean accepted, int waitTime) {
		PacketPredlagResponse resp = new PacketPredlagResponse();
		resp.setAccepted(accepted);
		resp.setOrderIdx(order.getIdx());
		// The wait time is narrowed to a byte, so values above 127 wrap: 200 becomes -56.
		resp.setWaitTime((byte)waitTime);
		PacketPredlagResponseAcc respAcc = new PacketPredlagResponseAcc();
		try {
			respAcc = sendPacketAndWait(resp, PacketPredlagResponseAcc.class);
		} catch(ActionFailedException e) {
			respAcc.setMessage("Потеря связи");
		}
		return respAcc;
	}
	
	// Throws to the caller instead of swallowing; login catches it.
	public void sendVersionInfo(String _version) throws ActionFailedException {
		PacketVersionInfoRequest versionPack = new PacketVersionInfoRequest();
		versionPack.setVersion(_version);
		sendPacket(versionPack);
	}
	
	// Returns an unsuccessful response if the request fails.
	public PacketCreditResponse sendCreditRequest() {
		PacketCreditRequest creditPack = new PacketCreditRequest();
		PacketCreditResponse res = new PacketCreditResponse();
		res.setSuccessful(false);
		try {
			res = sendPacketAndWait(creditPack, PacketCreditResponse.class);
		} catch(ActionFailedException e) {
		}
		return res;
	}
	
	// Opens a photo upload by announcing its length; false on refusal or failure.
	public boolean sendFirstOsmotr(int len) {
		boolean res = false;
		PacketFirstOsmotrRequest osmotrReq = new PacketFirstOsmotrRequest();
		osmotrReq.setLenPhoto(len);
		try {
			PacketFirstOsmotrResponse osmotrResp = sendPacketAndWait(osmotrReq, PacketFirstOsmotrResponse.class);
			res = osmotrResp.isSuccessful();
		} catch(ActionFailedException e) {
		}
		return(res);
	}	
	
	// Sends one chunk numbered numPacket without waiting for a reply. The receive-inactivity time
	// is reset on each chunk even though nothing is received.
	public void sendRegularOsmotr(byte[] buf, int numPacket) {
		PacketRegularOsmotrRequest osmotrReq = new PacketRegularOsmotrRequest();
		osmotrReq.setBegByteInBufferPhoto(0);
		osmotrReq.setLenBuffer(buf.length);
		osmotrReq.setNumberPacket(numPacket);
		osmotrReq.setBuffer(buf);
		updateLastReceiveTime();
		try {
			sendPacket(osmotrReq);
		} catch(ActionFailedException e) {
		}
	}	
	
	// Closes the upload with the total length; false on refusal or failure.
	public boolean sendFinishOsmotr(int len) {
		boolean res = false;
		PacketFinishOsmotrRequest osmotrReq = new PacketFinishOsmotrRequest();
		osmotrReq.setLenPhoto(len);
		try {
			PacketFinishOsmotrResponse osmotrResp = sendPacketAndWait(osmotrReq, PacketFinishOsmotrResponse.class);
			res = osmotrResp.isSuccessful();
		} catch(ActionFailedException e) {
		}
		return(res);
	}
	
	// Skipped while an order is confirmed, at the pickup place or on the taximeter, so those
	// screens are not covered; also skipped while the form already runs.
	public void showFormConnected(){
		closeFormConnecting = false;
		if(!runFormConnecting){
			if( getStateClientInt() != PacketClientStateChangedRequest.CLIENT_STATE_ORDER ||
				(getStateClient().getSubState() != PacketClientStateChangedRequest.CLIENT_SUBSTATE_ORDER_CONFIRM 
				&& getStateClient().getSubState() != PacketClientStateChangedRequest.CLIENT_SUBSTATE_ORDER_INPLACE
				&& getStateClient().getSubState() != PacketClientStateChangedRequest.CLIENT_SUBSTATE_ORDER_TAXOMETER_START
				&& getStateClient().getSubState() != PacketClientStateChangedRequest.CLIENT_SUBSTATE_ORDER_TAXOMETER_STOP)) {
				Intent dialogIntent = new Intent(getBaseContext(), frmConnecting.class);
				dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getApplication().startActivity(dialogIntent);
				runFormConnecting = true;
			}
		}
	}
	
	// Used at startup so a trip interrupted with the taximeter started or stopped reopens with the
	// sums reloaded from the database.
	public void showLastTaxometerIfNeed(){
		if(getStateClientInt() == PacketClientStateChangedRequest.CLIENT_STATE_ORDER && (getStateClient().getSubState() == PacketClientStateChangedRequest.CLIENT_SUBSTATE_ORDER_TAXOMETER_START || getStateClient().getSubState() == PacketClientStateChangedRequest.CLIENT_SUBSTATE_ORDER_TAXOMETER_STOP)){
				// в этом случае обновим таксометр
				getGPSMeter().loadTaxSumFromDB();
				closeAllActivityAndShowTempForm(getStateClientInt(), getStateClient().getSubState());
		}
	}
	
	// Created empty on first read so callers never get null.
	public Vector getStoyanList() {
		if(stoyanList == null) {
			stoyanList = new Vector();
		}
		return stoyanList;
	}
	
	// Brings the welcome screen to the top, clearing activities above it in its task.
	public void closeAllActivityAndShowNewState(int newState){
		Intent dialogIntent = new Intent(getBaseContext(), frmWelcome.class); 
		dialogIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		getApplication().startActivity(dialogIntent);
	}
	
	// Falls back to a fresh empty packet until the server has sent one.
	public PacketEkipStateChangeResponse getStateStorage() {
		return stateStorage == null ? new PacketEkipStateChangeResponse() : stateStorage;
	}
	
	public PacketPredlagRequest getPredlag() {
		return predlag;
	}
	
	// Applies the same positional waiting-time copy as an order offer in mainLoop, so the list
	// must be non-null with numeric entries.
	public void setFreeOrder(OrderRecord freeOrder) {
		this.freeOrder = freeOrder; 
		String[] waitTimeList = freeOrder.getWaitingList().split(",");
		for(int iter = 0; iter < waitTimeList.length && iter < prefs.getWaitTimeList().length; iter++) {
			if(waitTimeList[iter]!=null && !waitTimeList[iter].equals(""))
				prefs.getWaitTimeList()[iter] = Integer.parseInt(waitTimeList[iter]); 
		}
	}

	public OrderRecord getFreeOrder() {
		return freeOrder;
	}

	public GPSMeter getGPSMeter() {
		return gpsMeter;
	}

	public void setOrderAccept(OrderRecord orderAccept) {
		this.orderAccept = orderAccept;
	}

	public OrderRecord getOrderAccept() {
		return orderAccept;
	}

	public void setHistoryOrder(OrderRecord historyOrder) {
		this.historyOrder = historyOrder;
	}

	public OrderRecord getHistoryOrder() {
		return historyOrder;
	}

	public List<MessageRecord> getMessagesHistory() {
		PacketListHistoryMessageRequest listRequest = new PacketListHistoryMessageRequest();
		List<MessageRecord> messages;
		try {
			PacketListHistoryMessageResponse listResponse = sendPacketAndWait(listRequest, PacketListHistoryMessageResponse.class);
			messages = listResponse.getMessages();
		} catch(ActionFailedException e) {
			showError("Ошибка", "Ошибка при получении истории сообщений");
			messages = new ArrayList<MessageRecord>();
		}
		return messages;
	
	}

	public void setCountReConnection(int countReConnection) {
		this.countReConnection = countReConnection;
	}

	public int getCountReConnection() {
		return countReConnection;
	}

	public boolean getLoginSuccess() {
		return loginSuccess;
	}

	// Setting true also clears runFormConnecting, so a later showFormConnected can launch the form
	// again.
	public void setCloseFormConnecting(boolean closeFormConnecting) {
		if(closeFormConnecting){
			runFormConnecting = false;
		}
		this.closeFormConnecting = closeFormConnecting;
	}

	public boolean isCloseFormConnecting() {
		return closeFormConnecting;
	}


	public void setRunFormConnecting(boolean runFormConnecting) {
		this.runFormConnecting = runFormConnecting;
	}

	public boolean isRunFormConnecting() {
		return runFormConnecting;
	}
	
	public PacketClientStateChangedRequest getStateClient() {
		return stateClient;
	}
	
	public void setStateClient(PacketClientStateChangedRequest stateClient){
		this.stateClient = stateClient;
	}

	// Shortcut for the state code; stateClient must not be null.
	public int getStateClientInt() {
		return getStateClient().getState();
	}


	public Prefs getPrefs() {
		return prefs;
	}

	public void setReservOrder(OrderRecord reservOrder) {
		this.reservOrder = reservOrder;
	}

	public OrderRecord getReservOrder() {
		return reservOrder;
	}

	public void setIncompatible(Prefs.IncompProg incompatible) {
		this.incompatible = incompatible;
	}

	public Prefs.IncompProg getIncompatible() {
		return incompatible;
	}
	
	// Flag type 0 in PacketChangeFlagForAuto; send failures reach the caller.
	public void sendMeetOrderForAuto(boolean meetOrderForAuto) throws ActionFailedException{
		PacketChangeFlagForAuto p = new PacketChangeFlagForAuto();
		p.setFlagtype(0);
		p.setFlagvalue(meetOrderForAuto);
		sendPacket(p);
	}
	
	
	// Flag type 1 in PacketChangeFlagForAuto, sent the same way as sendMeetOrderForAuto.
	public void sendPredvarOrderForAuto(boolean value) throws ActionFailedException{
		PacketChangeFlagForAuto p = new PacketChangeFlagForAuto();
		p.setFlagtype(1);
		p.setFlagvalue(value);
		sendPacket(p);
	}
}
