/*
 * Holds the taxi client's settings in memory: server hosts and ports, callsign and password,
 * device id, screen and order-list flags, connection timings, tariffs and the day/night theme. The
 * constructor picks a data directory and starts the exception handler there. It then sets a random
 * device id and calls readAll, which loads values from the default shared preferences and from a
 * private named preferences file. The stored device id replaces the random one and is written
 * back, so after the first launch it stays the same. Theme changes call into the Session, so
 * setSession must run before changeThemeMode or calcCurrTheme.
 */
package rhen.taxiandroid.system;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;

import rhen.taxiandroid.comm.Session;
import rhen.taxiandroid.ngui.R;
import rhen.taxiandroid.protocol.GPSPointRecord;
import rhen.taxiandroid.protocol.Tariff;

/**
 * Most setters only change memory; the sound flag, map app choice, theme state and license
 * acceptance are also committed at once to the named preferences file.
 */
public class Prefs {
	/**
	 * Name of the private preferences file used for values kept apart from the user-editable
	 * default preferences: device id, theme mode and theme, chosen map app, free-order sound and
	 * license acceptance.
	 */
	private final static String CUSTOMSHAREDPREFS="myCustomSharedPrefs";
	/**
	 * Orientation codes that match the values readAll stores in isAlbumOrient.
	 */
	public static final int PORTRAIT=0;
	public static final int LANDSCAPE=1;
	public static final int PORTRAIT_REVERSE=2;
	public static final int LANDSCAPE_REVERSE=3;
	
	public static int colorPrefixConst=0xff000000;
	/**
	 * Alpha prefixes that getAlphaPrefixConst picks by the current theme: the day value when
	 * currTheme is "day", the night value otherwise.
	 */
	public static int alphaPrefixConstDay=0;
	public static int alphaPrefixConstNight=0x80000000;
	
	/**
	 * Defaults that readAll overwrites, either from user preferences or from string resources,
	 * depending on isCompatVersion.
	 */
	String host1  = "";
	int    port1  = 2008;

	String host2  = "";
	int    port2  = 2008;

	int    portUpd  = 80;

	String host1Def  = "";
	int    port1Def  = 0;

	String host2Def  = "";
	int    port2Def  = 0;

	/**
	 * readAll replaces the callsign from preferences, but a value that fails to parse keeps this
	 * default; the password is changed only through setPassword.
	 */
	int pozivnoy = 123; 
	String password = "123";
	int deviceId;

	boolean notifyOnFreeOrder = true;
	boolean notifyOnReconnect = false;
	boolean permanentLight = true;
	boolean shortOrderMode = false;

	boolean guiMultiColumnMode=true;
	int guiColsCount=1;
	
	private int waitMaxTime = 15;
	private int rowCount = 4;
	private int colCount = 4;
	/**
	 * Raw offset in milliseconds reduced to whole hours with integer division, so daylight saving
	 * is not included and part hours are cut off: an offset of 19800000 ms becomes
	 * 19800000/1000/60/60 = 5.
	 */
	private int timeZoneOffset = TimeZone.getDefault().getRawOffset() / 1000 / 60 / 60;
	/**
	 * The same list object is kept for the life of this instance; setTariffs refills it rather
	 * than replacing it.
	 */
	private List<Tariff> tariffs = new ArrayList<Tariff>();
	
	private boolean soundFreeOrder=true;
	private boolean showFreeOrder_strict=false;
	private int taxometerRemoveAfterNSec=0;
	private int breakingnewsid=-1;
	private boolean breakingnewsshowed=false;
	private String defaultLogo="";
	private int limDistEnableTax=0;
	private int intervalSendGPS=0;
	
	// Параметры связи (не вынесены в настройки)
	int    reconnectInterval  = 5000; // 5 sec 
	private long   echoInactiveTime  = 15000; // время неактивности после котрого сервер проверяется сообщением echo
	private long   receiveInactiveTime = 60000; // время неактивности при котором принимается решение о закрытии соединения
	private long   connectionAttemptTimeToShowMessage = 20000; // время в течение которого сообщение о невозможности соединиться не показывается
	private long   packetWaitTimeOut=25000; // время ожидания квитанции по пакету
	private int sendUDPPacketDuplicates=6;//кол-во посылок каждого udp пакета
	private long sendUDPPacketDuplicatesInterval=2000; // интервал между посылкой дубликатов udp пакета
	private int infoShowInterval=4000;
	private int gpsLogging=0;
	
	/**
	 * One timer value per auto quick status, in the same slot order the caller uses; 0 turns the
	 * timer off for that slot.
	 */
	private int[] waitTimeList = {0,0,0,0,0}; // время таймера перед авто быстрыми статусами (0 - не использовать таймер)
	
	private String[] messagesList = {
			"Да",
			"Нет",
			"Не выходят",
			"Стою ниже",
			"Стою выше",
			"Стою у шлагбаума",
			"Подъезжаю",
			"Закройте смену",
			"Задерживаюсь",
			"Уточните адрес",
			"Подъехать со двора?",
			"Неправильная стоянка",
			"Другое"
	};
	private boolean askRating=false;
	
	private String incompatiblePrgs="";
	private int maxFinishRayonCnt=0;
	
	//настройки
	private String limetaxiPath="";
	private boolean payByCardEnabled=false;
	private boolean freeOrderListShowDistance=true;
	private boolean showCostInOrderList=false;
	private boolean callClientDirect=false;
	private int isAlbumOrient=0; // 0-порт,1-альбом,2-перевёрнутый порт,3-перевёрнутый альбом
	private String choosedMapAppsPackageName=null;
	private boolean meetOrder=false;
	private boolean meetOrderForAuto=false;
	private boolean showDynKoef=false;
	private boolean showDynKoefDetail=false;
	private boolean predvarOrderForAuto=false;
	private boolean showFeatures=false;
	
	private String currThemeMode;//auto / day / night
	private String currTheme;//day / night
	
	final Context context;
	private Session session;
	private UpdateInfo updateInfo;
	private final SunriseSunset sunCalculator=new SunriseSunset();
	private String pathToData;
		
	/**
	 * The order matters: the directory must exist before the exception handler is pointed at it,
	 * and deviceId must hold a random value before readAll, which uses it as the default when no
	 * id is stored yet.
	 */
	public Prefs(Context _context){
		context=_context;

		String stateSD=Environment.getExternalStorageState();
		// When external storage is mounted, data goes under a per-package folder there; otherwise
		// it goes into the app's private "data" directory. Both paths end with a slash, so callers
		// can append file names.
		if (Environment.MEDIA_MOUNTED.equals(stateSD))
		    pathToData=Environment.getExternalStorageDirectory()
		    		+  "/lime.taxi/"
		    		+ _context.getPackageName()+"/";
		else
		    pathToData=context.getDir("data", Context.MODE_PRIVATE)+"/";		    
		// Creates every missing parent folder; if the directory already exists, nothing changes.
		new File(pathToData).mkdirs();	 
		//обработчик исключений устанавливаем как можно раньше
		CustomExceptionHandler.init(pathToData);
		
		// Seeded from the clock; this id is kept only on the first run, when the named preferences
		// hold no deviceId yet.
		Random rnd=new Random();
		rnd.setSeed(System.currentTimeMillis());
		deviceId=rnd.nextInt();
	    readAll();
	    //сохранение deviceId
		SharedPreferences customSharedPreference=context.getSharedPreferences(
				CUSTOMSHAREDPREFS, Context.MODE_PRIVATE);
		// Writes back the id that readAll settled on, so a first-run random id becomes the stored
		// id for later launches.
		SharedPreferences.Editor editor=customSharedPreference.edit();
		editor.putInt("deviceId", getDeviceId());
		editor.commit();		
		updateInfo=new UpdateInfo(getPathToData());
	}
	
	/**
	 * Reloads every user-facing setting and the values from the named file. Each integer parse has
	 * its own try block, so one bad entry shows a toast and keeps that field's previous value
	 * without stopping the other reads.
	 */
	public void readAll(){
	//тут все настройки прочитываем
		Resources res=context.getResources();
		SharedPreferences settings =
			PreferenceManager.getDefaultSharedPreferences(context);
		// Only the package accepted by isCompatVersion reads servers and ports from user
		// preferences; other packages always use the values built into the string resources.
		if (isCompatVersion(context)){
			String host1 = settings.getString(res.getString(R.string.pref_server1), res.getString(R.string.server1));
			setHost1(host1);
			String host2 = settings.getString(res.getString(R.string.pref_server2), res.getString(R.string.server2));
			setHost2(host2);
			try{
				// Port preferences are stored as strings, so they are parsed here; text that is
				// not a number keeps the current port1 and shows a toast.
				int port1 = Integer.parseInt(settings.getString(res.getString(R.string.pref_port1), res.getString(R.string.port1) ));
				setPort1(port1);
			}
			catch(Exception ex){
				Toast.makeText(context,"Неправильно введён порт 1",Toast.LENGTH_LONG).show();
			}
			try{
				int port2 = Integer.parseInt(settings.getString(res.getString(R.string.pref_port2), res.getString(R.string.port2) ));
				setPort2(port2);
			}
			catch(Exception ex){
				Toast.makeText(context,"Неправильно введён порт 2",Toast.LENGTH_LONG).show();
			}			
			try{
				int portUpd = Integer.parseInt(settings.getString(res.getString(R.string.pref_portupd), res.getString(R.string.portupd) ));
				setPortUpd(portUpd);
			}
			catch(Exception ex){
				Toast.makeText(context,"Неправильно введён порт обновления",Toast.LENGTH_LONG).show();
			}			
		}
		else{
			setHost1(res.getString(R.string.server1));
			setHost2(res.getString(R.string.server2));
			// These parses have no try block, so a non-numeric port resource throws out of
			// readAll.
			setPort1( Integer.parseInt(res.getString(R.string.port1)) );
			setPort2( Integer.parseInt(res.getString(R.string.port2)) );
			setPortUpd( Integer.parseInt(res.getString(R.string.portupd)) );			
		}
 		try{
			int pozyvnoi = Integer.parseInt(settings.getString(res.getString(R.string.pref_pozyvnoi), res.getString(R.string.pozyvnoi)));
			setPozivnoy(pozyvnoi);
		}
		catch(Exception ex){
			Toast.makeText(context,"Неправильно введён позывной",Toast.LENGTH_LONG).show();
		}
		try{
			int colCount = Integer.parseInt(settings.getString(res.getString(R.string.pref_colCount), res.getString(R.string.colCount)));
			setColCount(colCount);
		}
		catch(Exception ex){
			Toast.makeText(context,"Неправильное кол-во столбцов",Toast.LENGTH_LONG).show();
		}
 		try{
			int rowCount = Integer.parseInt(settings.getString(res.getString(R.string.pref_rowCount), res.getString(R.string.rowCount)));
			setRowCount(rowCount);
		}
		catch(Exception ex){
			Toast.makeText(context,"Неправильное кол-во строк",Toast.LENGTH_LONG).show();
		}
        boolean notifyOnReconnect = settings.getBoolean(res.getString(R.string.pref_NotifyOnReconnect), false);
        setNotifyOnReconnect(notifyOnReconnect);
        // The verbose flag is not kept in this class; setDebugVerboseLog passes it straight to the
        // shared log.
        boolean debugVerboseLog =  settings.getBoolean(res.getString(R.string.pref_DebugVerboseLog), false);
        setDebugVerboseLog(debugVerboseLog);
        try{
        	// The default is the string "0" (portrait). If parsing fails for any reason, the value
        	// falls back to portrait instead of keeping the old one.
        	isAlbumOrient = Integer.parseInt(settings.getString(res.getString(R.string.pref_orient), ""+0));
        }
        catch(Throwable th){
        	isAlbumOrient=0;
        }
		SharedPreferences mySharedPreferences=
				context.getSharedPreferences(CUSTOMSHAREDPREFS, Context.MODE_PRIVATE);
		// The current deviceId is the fallback, so on the first run the random id from the
		// constructor survives.
		int deviceId=mySharedPreferences.getInt("deviceId", getDeviceId());
		setDeviceId(deviceId);
		// With no stored theme state, both the mode and the active theme start as "day", so later
		// equals calls never see null.
		currThemeMode=mySharedPreferences.getString("currThemeMode", "day");
		currTheme=mySharedPreferences.getString("currTheme", "day");
		choosedMapAppsPackageName=mySharedPreferences.getString("choosedMapAppsPackageName", null);
		soundFreeOrder=mySharedPreferences.getBoolean("soundFreeOrder", true);
	}
	public String getHost1() {
		return host1;
	}
	public void setHost1(String host) {
		this.host1 = host;
	}
	public void setDeviceId(int deviceId) {
		this.deviceId = deviceId;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public void setPozivnoy(int pozivnoy) {
		this.pozivnoy = pozivnoy;
	}
	public int getPort1() {
		return port1;
	}
	public void setPort1(int port) {
		this.port1 = port;
	}
	public long getEchoInactiveTime() {
		return echoInactiveTime;
	}
	public long getReconnectInterval() {
		return reconnectInterval;
	}
	public int getPozivnoy() {
		return pozivnoy;
	}
	public String getPassword() {
		return password;
	}
	public int getDeviceId() {
		return deviceId;
	}
	public long getConnectionAttemptTimeToShowConnectMessage() {
		return connectionAttemptTimeToShowMessage;
	}
	public long getPacketWaitTimeOut() {
		return packetWaitTimeOut;
	}
	public int getSendUDPPacketDuplicates() {
		return sendUDPPacketDuplicates;
	}
	public long getSendUDPPacketDuplicatesInterval() {
		return sendUDPPacketDuplicatesInterval;
	}
	public long getReceiveInactiveTime() {
		return receiveInactiveTime;
	}
	public int getInfoShowInterval() {
		return infoShowInterval;
	}
	public boolean isNotifyOnFreeOrder() {
		return notifyOnFreeOrder;
	}
	public boolean isNotifyOnReconnect() {
		return notifyOnReconnect;
	}
	public void setNotifyOnReconnect(boolean notifyOnReconnect) {
		this.notifyOnReconnect = notifyOnReconnect;
	}
	/**
	 * Needs CustomExceptionHandler.init to have run already, which the constructor does before
	 * readAll.
	 */
	public void setDebugVerboseLog(boolean debugVerboseLog) {
		CustomExceptionHandler.getLog().setDebugVerboseLog(debugVerboseLog);
	}
    public String getHost2() {
		return host2;
	}
	public int getPort2() {
		return port2;
	}	
	public void setHost2(String host2) {
		this.host2 = host2;
	}
	public void setPort2(int port2) {
		this.port2 = port2;
	}
	/**
	 * Shared by getHostR and getPortR; it records which server the last getHostR call chose.
	 */
	private boolean firstHost=true;
	/**
	 * Alternates servers on each call. Starting with firstHost=true, the first call flips it to
	 * false and returns host1. The next call flips it to true and returns host2, unless host2 is
	 * empty; in that case the flag is reset first, so host1 is returned again.
	 */
	public String getHostR() {		
		if (!firstHost && getHost2().equals(""))firstHost=true;
		//переключение между первым и вторым сервером (при пустом втором остаётся первый)
		firstHost=!firstHost;
		return !firstHost?getHost1():getHost2();
	}
	/**
	 * Does not flip the flag, so call it after getHostR to get the port that matches the host just
	 * returned.
	 */
	public int getPortR() {
		return !firstHost?getPort1():getPort2();
	}
	
    public String[] getMessagesList() {
		return messagesList;
	}
	public void setMessagesList(String[] messagesList) {
		this.messagesList = messagesList;
	}
	public boolean isPermanentLight() {
		return permanentLight;
	}
	public void setPermanentLight(boolean permanentLight) {
		this.permanentLight = permanentLight;
	}
	public boolean isShortOrderMode(){
		return shortOrderMode;
	}
	public void setShortOrderMode(boolean shortOrderMode){
		this.shortOrderMode=shortOrderMode;
	}
	/**
	 * Never returns less than 1, so a stored 0 or a negative count still gives one column.
	 */
	public int getGuiColsCount(){
		return Math.max(guiColsCount,1);
	}
	public void setGuiColsCount(int guiColCount){
		this.guiColsCount=guiColCount;
	}
	public boolean isGuiMultiColumnMode(){
		return guiMultiColumnMode;
	}
	public void setWaitMaxTime(int waitMaxTime) {
		this.waitMaxTime = waitMaxTime;
	}
	public int getWaitMaxTime() {
		return waitMaxTime;
	}
	public int getIntervalSendGPS() {
		return intervalSendGPS;
	}
	public void setIntervalSendGPS(int intervalSendGPS) {
		this.intervalSendGPS = intervalSendGPS;
	}
	/**
	 * Keeps the caller's array itself, so later changes to that array show through
	 * getWaitTimeList.
	 */
	public void setWaitTimeList(int [] waitTimeList) {
		this.waitTimeList = waitTimeList;
	}
	public int[] getWaitTimeList() {
		return waitTimeList;
	}
	public void setDefaultLogo(String defaultLogo) {
		this.defaultLogo = defaultLogo;
	}
	public String getDefaultLogo() {
		return defaultLogo;
	}
	public void setTaxometerRemoveAfterNSec(int taxometerRemoveAfterNSec) {
		this.taxometerRemoveAfterNSec = taxometerRemoveAfterNSec;
	}
	public int getTaxometerRemoveAfterNSec() {
		return taxometerRemoveAfterNSec;
	}
	public void setShowFreeOrder_strict(boolean showFreeOrder_strict){
		this.showFreeOrder_strict=showFreeOrder_strict;
	}
	public boolean getShowFreeOrder_strict(){
		return showFreeOrder_strict;
	}
	public void setTariffs(List<Tariff> tariffs) {
		// Clearing and refilling the held list means references already returned by getTariffs see
		// the new tariffs.
		this.tariffs.clear();
		this.tariffs.addAll(tariffs);
	}
	public List<Tariff> getTariffs() {
		return tariffs;
	}
	/**
	 * Committed at once, so the choice outlasts a restart; readAll reads it back with true as the
	 * default.
	 */
	public void setSoundFreeOrder(boolean soundFreeOrder) {
		this.soundFreeOrder = soundFreeOrder;
		SharedPreferences customSharedPreference=context.getSharedPreferences(
				CUSTOMSHAREDPREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor=customSharedPreference.edit();
		editor.putBoolean("soundFreeOrder", soundFreeOrder);
		editor.commit();		
	}
	public boolean isSoundFreeOrder() {
		return soundFreeOrder;
	}
	public void setRowCount(int rowCount) {
		this.rowCount = rowCount;
	}
	public int getRowCount() {
		return rowCount;
	}
	public void setColCount(int colCount) {
		this.colCount = colCount;
	}
	public int getColCount() {
		return colCount;
	}
	public void setLimDistEnableTax(int limDistEnableTax) {
		this.limDistEnableTax = limDistEnableTax;
	}
	public int getLimDistEnableTax() {
		return limDistEnableTax;
	}
	public String getPathToData() {
		return pathToData;
	}
	public int getGPSLogging() {
		return gpsLogging;
	}
	public void setGPSLogging(int gpsLogging) {
		this.gpsLogging = gpsLogging;
	}
	public boolean getAskRating() {
		return askRating;
	}
	public void setAskRating(boolean askRating) {
		this.askRating = askRating;
	}
	/**
	 * One package that conflicts with this app, with a readable description for display.
	 */
	public static class IncompProg{
		public final String pkgName,pkgDescr;
		public IncompProg(String pkgName,String pkgDescr){
			this.pkgName=pkgName;this.pkgDescr=pkgDescr;
		}
	}
	/**
	 * Parses a string like "a.b|Foo; c.d" into a new list: splitting on ";" gives "a.b|Foo" and "
	 * c.d". The first gives ("a.b","Foo"). The second has no "|", so it becomes ("c.d","(не
	 * указано)"). A null or empty setting gives an empty list.
	 */
	public Collection<IncompProg> getIncompatiblePrgs() {
		ArrayList<IncompProg> res=new ArrayList<IncompProg>();
		if (incompatiblePrgs==null || incompatiblePrgs.length()==0)return res;
		String [] pairs=incompatiblePrgs.split("\\;");
		for (String s:pairs){
			String [] vals=s.split("\\|");
			// A segment made only of "|" characters splits to an empty array; a segment with a
			// blank package name is skipped just below.
			if (vals.length==0) continue;
			String pkgname=vals[0].trim();
			if (pkgname.length()==0) continue;
			String pkgdescr=(vals.length>=2)?vals[1].trim():"(не указано)";
			res.add(new IncompProg(pkgname, pkgdescr));
		}		
		return res;
	}
	public void setIncompatiblePrgs(String incompatiblePrgs) {
		this.incompatiblePrgs = incompatiblePrgs;
	}
	public int getMaxFinishRayonCnt() {
		return maxFinishRayonCnt;
	}
	public void setMaxFinishRayonCnt(int maxFinishRayonCnt) {
		this.maxFinishRayonCnt = maxFinishRayonCnt;
	}
	
	
	//session---------------------------------------------------------------------------
	public void setSession(Session aSession){
		session=aSession;
	}
	public Session getSession(){
		return session;
	}
	
	//region Day / night / auto info
	public void changeThemeMode(){
		if (currThemeMode.equals("day"))
			currThemeMode="night";
		else if (currThemeMode.equals("night"))
			currThemeMode="auto";
		else
			currThemeMode="day";
		SharedPreferences customSharedPreference=context.getSharedPreferences(
				CUSTOMSHAREDPREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor=customSharedPreference.edit();
		editor.putString("currThemeMode", currThemeMode);
		editor.commit();		
		// No GPS point is given, so switching to auto keeps the current theme until a later
		// calcCurrTheme call with a point.
		calcCurrTheme(null);
		// Screens are rebuilt even if the theme stayed the same, so a Session must already be set.
		getSession().closeAllActivityAndShowTempForm();
	}
	public String getCurrThemeMode(){//auto / day / night
		return currThemeMode;
	}
	public boolean getIsDayTheme(){
		return currTheme.equals("day");
	}
	/**
	 * In day or night mode, the theme simply follows the mode. In auto mode with a point, it is
	 * day only when the point's GPS time lies strictly between that date's sunrise and sunset. In
	 * auto mode without a point, the theme does not change. Only a real change is persisted and
	 * rebuilds the screens.
	 */
	public void calcCurrTheme(GPSPointRecord point){
		CustomExceptionHandler.getLog().Log(true,"calcCurrTheme currThemeMode="+currThemeMode);
		String oldTheme=currTheme;
		if (currThemeMode.equals("day"))
			currTheme=currThemeMode;
		else if (currThemeMode.equals("night"))
			currTheme=currThemeMode;
		else if (point!=null){
			// The GPS time is used as epoch milliseconds, both for the date passed to the sun
			// calculator and for the comparison below.
			Date d=new Date(point.getGPSTime());
			CustomExceptionHandler.getLog().Log(true,
					"calcCurrTheme point = "+point +
					" d.GMT="+d.toGMTString()+" point.getGPSTime()="+point.getGPSTime()); 
			Date sunRise=sunCalculator.getSunrise(point.getLatitude(), point.getLongitude(), d, TimeZone.getTimeZone("GMT"));
			Date sunSet=sunCalculator.getSunset(point.getLatitude(), point.getLongitude(), d, TimeZone.getTimeZone("GMT"));
			CustomExceptionHandler.getLog().Log(true,
					"calcCurrTheme GMT sunRise:"+sunRise.toGMTString()+" sunset:"+sunSet.toGMTString());
			CustomExceptionHandler.getLog().Log(true,
					"calcCurrTheme millis sunRise:"+sunRise.getTime()+" sunset:"+sunSet.getTime());
			// The comparisons are strict, so a fix exactly at sunrise or sunset counts as night.
			// For example, with sunrise at 03:00 GMT and sunset at 15:00 GMT, a 10:00 GMT fix
			// gives day and a 16:00 GMT fix gives night.
			if (point.getGPSTime()>sunRise.getTime() && point.getGPSTime()<sunSet.getTime()){
				CustomExceptionHandler.getLog().Log(true,"calcCurrTheme day");
				currTheme="day";
			}
			else{
				CustomExceptionHandler.getLog().Log(true,"calcCurrTheme night");
				currTheme="night";
			}
		}
		// Avoids extra writes and screen rebuilds on the frequent calls where the theme stays the
		// same.
		if (!oldTheme.equals(currTheme)){
			SharedPreferences customSharedPreference=context.getSharedPreferences(
					CUSTOMSHAREDPREFS, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor=customSharedPreference.edit();
			editor.putString("currTheme", currTheme);
			editor.commit();		
			getSession().closeAllActivityAndShowTempForm();
		}
	}
	//endregion
	public int getAlphaPrefixConst(){
		// Any theme other than "day" gets the night prefix.
		return currTheme.equals("day")?alphaPrefixConstDay:alphaPrefixConstNight;
	}
	public int getTimeZoneOffset() {
		return timeZoneOffset;
	}
    public void setTimeZoneOffset(int timeZoneOffset) {
    	this.timeZoneOffset=timeZoneOffset;
    }
	public Context getContext() {
		return context;
	}	
	public String getWebPathForDownload(){
		return "http://"+getHost1()+":"+getPortUpd()+"/taxiandroid/";
	}
	public UpdateInfo getUpdateInfo() {
		return updateInfo;
	}
	public int getIsAlbumOrient() {
		return isAlbumOrient;
	}
	public void setIsAlbumOrient(int value) {
		isAlbumOrient=value;
	}
	
	/**
	 * True only when the running package name equals this exact string; readAll uses it to decide
	 * whether the user may edit servers and ports.
	 */
	public static boolean isCompatVersion(Context ctx){
		return "rhen.taxiandroid.ngui".equals(ctx.getPackageName());
	}
	public String getChoosedMapAppsPackageName(){
		return choosedMapAppsPackageName;
	}
	/**
	 * Committed at once; a null name is passed straight to putString, and readAll then reads the
	 * key back with null as the default.
	 */
	public void setChoosedMapAppsPackageName(String name){
		choosedMapAppsPackageName=name;
		SharedPreferences customSharedPreference=context.getSharedPreferences(
				CUSTOMSHAREDPREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor=customSharedPreference.edit();
		editor.putString("choosedMapAppsPackageName", choosedMapAppsPackageName);
		editor.commit();		
	}
	public void setBreakingnewsid(int breakingnewsid) {
		this.breakingnewsid = breakingnewsid;
	}
	public int getBreakingnewsid() {
		return breakingnewsid;
	}
	public void setBreakingnewsshowed(boolean breakingnewsshowed) {
		this.breakingnewsshowed = breakingnewsshowed;
	}
	public boolean getBreakingnewsshowed() {
		return breakingnewsshowed;
	}
	public int getPortUpd() {
		return portUpd;
	}
	public void setPortUpd(int port) {
		this.portUpd = port;
	}
	public String getLimetaxiPath() {
		return limetaxiPath;
	}
	public void setLimetaxiPath(String limetaxiPath) {
		this.limetaxiPath = limetaxiPath;
	}
	public void setFreeOrderListShowDistance(boolean freeOrderListShowDistance) {
		this.freeOrderListShowDistance = freeOrderListShowDistance;
	}
	public boolean getFreeOrderListShowDistance() {
		return freeOrderListShowDistance;
	}		
	public boolean isPayByCardEnabled() {
		return payByCardEnabled;
	}
	public void setPayByCardEnabled(boolean payByCardEnabled) {
		this.payByCardEnabled = payByCardEnabled;
	}
	public boolean getShowCostInOrderList() {
		return showCostInOrderList;
	}
	public void setShowCostInOrderList(boolean showCostInOrderList) {
		this.showCostInOrderList = showCostInOrderList;
	}
	public boolean getCallClientDirect() {
		return callClientDirect;
	}
	public void setCallClientDirect(boolean callClientDirect) {
		this.callClientDirect = callClientDirect;
	}
	public boolean isMeetOrder() {
		return meetOrder;
	}
	public void setMeetOrder(boolean meetOrder) {
		this.meetOrder = meetOrder;
	}
	public boolean isMeetOrderForAuto() {
		return meetOrderForAuto;
	}
	public void setMeetOrderForAuto(boolean meetOrderForAuto) {
		this.meetOrderForAuto = meetOrderForAuto;
	}
	public boolean isShowDynKoef() {
		return showDynKoef;
	}
	public void setShowDynKoef(boolean showDynKoef) {
		this.showDynKoef = showDynKoef;
	}
	public boolean isShowDynKoefDetail() {
		return showDynKoefDetail;
	}
	public void setShowDynKoefDetail(boolean showDynKoefDetail) {
		this.showDynKoefDetail = showDynKoefDetail;
	}
	public boolean isPredvarOrderForAuto() {
		return predvarOrderForAuto;
	}
	public void setPredvarOrderForAuto(boolean predvarOrderForAuto) {
		this.predvarOrderForAuto = predvarOrderForAuto;
	}		
	public boolean isShowFeatures() {
		return showFeatures;
	}
	public void setShowFeatures(boolean showFeatures) {
		this.showFeatures = showFeatures;
	}
	/**
	 * Stored in the named file, which isNeedShowLicenseAgreement reads.
	 */
	public void writeAcceptLicenseArgeement(boolean value){
		SharedPreferences customSharedPreference=context.getSharedPreferences(CUSTOMSHAREDPREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor=customSharedPreference.edit();
		editor.putBoolean("acceptedLicenseAgreement", value);
		editor.commit();		
	}
	/**
	 * The agreement is shown only while it has not been accepted and the license URL resource is
	 * not empty; builds with an empty URL never show it.
	 */
	public boolean isNeedShowLicenseAgreement(){
		boolean accepted=context.getSharedPreferences(CUSTOMSHAREDPREFS, Context.MODE_PRIVATE).getBoolean("acceptedLicenseAgreement", false);
		String licenseUrl=context.getString(R.string.license_agreement_url);
		return !accepted && !"".equals(licenseUrl);
	}
}
