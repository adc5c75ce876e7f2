/*
 * Replays a text log of a taxi meter trip through the GPSMeterBase fare logic, so distances, idle
 * time and cost can be recomputed away from the device. Each log line's leading millisecond
 * timestamp becomes the emulated clock, which getNowServer and TimeNow return. The line is then
 * passed on as a start, pause, finish, stand or location event of the base class. Storage,
 * sending, beep and several logging hooks are overridden to do nothing. main reads a tariff file
 * and a log file, replays the log, and checks the computed trip figures against control values
 * given on the command line.
 */
package rhen.taxiandroid.gps;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import rhen.taxiandroid.protocol.GPSPointRecord;
import rhen.taxiandroid.protocol.Tariff;
import rhen.taxiandroid.protocol.TariffCond;
import rhen.taxiandroid.protocol.TripMInfo;

// ====================================
// It's emulate GPS meter from log info

public class GPSMeterEmul extends GPSMeterBase {

	/**
	 * Emulated "now", taken from the timestamp of the last event line that set it; it stays null
	 * until the first such line is parsed.
	 */
	private Date nowEmulTime;
	/**
	 * Returned by canCalcCost; it stays false until doParseEvent meets a GPSMeter.Finish line.
	 */
	private boolean calcFullCost = false;
	private BigDecimal taxSumRound = BigDecimal.ZERO;
	/**
	 * True between a parsed start line and a finish line; while false, only TAX lines are acted
	 * on.
	 */
	private boolean isStartEmul = false;

	// ---------------
	
	// use system.out only for emulation mode
		@Override
		protected void  logGPSLoggerINFO(String aInfoText) {
			// Printing depends on the debug flag, which main turns on before replaying.
			if (debug) System.out.println("===================" + aInfoText);
		}

	
		// use system.out only for emulation mode
		@Override
		public void  logGPSLoggerINFOForce(String aInfoText) {
			if (debug) System.out.println("===================" + aInfoText);
		}

	
		@Override
		protected void  logDebugVerbose(String aInfoText) {
		}
		
		@Override
		protected void  logCritical(String aInfoText) {
		}

		@Override
		public Date getNowServer() {
			// Returns the emulated clock, so base-class code that asks for server time sees the
			// log's timestamps instead of the wall clock.
			return getNowEmulTime();
		}

	
		@Override
		protected void saveTaxSum() {
		}

	
		@Override
		protected void  sendGPSData() {
		} 

		
		@Override
		protected void logCostData(boolean forceWrite) {
			// One semicolon-separated line: paid distance, full distance, idle period (printed
			// twice), bad-signal time, free stand sum, trip cost, and move period.
			if (debug) System.out.println(getNowServer().getTime()+"===== "+String.valueOf(calcTripObj.getDistAllTrip())+";"+String.valueOf(calcTripObj.getAllDistAllTrip())+";"+String.valueOf(calcTripObj.getIdlePeriodAllTrip())+";("+String.valueOf(calcTripObj.getIdlePeriodAllTrip())+";+"+String.valueOf(timeBadSignal)+";-"+String.valueOf(allStandFreeSum)+");"+getCostAllTrip()+","+String.valueOf(timeMovePeriod));
		}

		@Override
		protected void logOnStandEvent() {
		}

		@Override
		protected Date TimeNow() {
			// Same emulated clock as getNowServer, so both time sources agree during replay.
			return getNowEmulTime();
		}

		@Override
		protected void setServerNowTime() {
		}
	
		@Override
		protected boolean canCalcCost() {
			// Lets the base class know whether to include the full cost; doParseEvent turns this
			// on at GPSMeter.Finish.
			return calcFullCost;
		}

	// ---------------
	
	public void doParseEvent(String strLine) {
		try {
			String eventTimeStr;
			if (strLine.contains(" TAX ")) { 
				if (strLine.contains("GPSMeter.Start")) { 
					// Everything before " TAX " must be a bare long, or parseLong throws and the
					// line is skipped.
					eventTimeStr  = strLine.substring(0,strLine.indexOf(" TAX "));
					Date eventTime = new Date();
					eventTime.setTime(Long.parseLong(eventTimeStr));
					setNowEmulTime(eventTime);
					start(eventTime);
					isStartEmul = true;
				};
				if (strLine.contains("GPSMeter.PauseOn")) { 
					eventTimeStr  = strLine.substring(0,strLine.indexOf(" TAX "));
					Date eventTime = new Date();
					eventTime.setTime(Long.parseLong(eventTimeStr));
					setNowEmulTime(eventTime);
					// A stand event is recorded at the pause time before the meter is paused.
					onStandEvent();
					pause();
				};
				if (strLine.contains("GPSMeter.PauseOff")) { 
					eventTimeStr  = strLine.substring(0,strLine.indexOf(" TAX "));
					Date eventTime = new Date();
					eventTime.setTime(Long.parseLong(eventTimeStr));
					setNowEmulTime(eventTime);
					start(eventTime);
				};
				if (strLine.contains("GPSMeter.Finish")) { 
					eventTimeStr  = strLine.substring(0,strLine.indexOf(" TAX "));
					Date eventTime = new Date();
					eventTime.setTime(Long.parseLong(eventTimeStr));
					finish(eventTime);
					// As in the app once the meter is stopped, the cost now includes the minimums.
					setCalcFullCost(true);
					// Prints a summary of the finished trip: start, end, full distance, stand sum
					// and moving distance.
					System.out.println("Завершена поездка. Нач="+timeStart+";Кон="+timeFinish+";allDistSum="+allDist+";standSum="+idlePeriod+";moveSum="+dist);
					logCostData(true);
					isStartEmul = false;
				};
			};
			// Until a start line has been seen, and again after a finish, ONSTAND, COST, GPS and
			// LOADTRIP lines are ignored.
			if (! isStartEmul) return;
			if (strLine.contains(" ONSTAND ")) { 
				eventTimeStr  = strLine.substring(0,strLine.indexOf(" ONSTAND "));
				Date eventTime = new Date();
				eventTime.setTime(Long.parseLong(eventTimeStr));
				setNowEmulTime(eventTime);
				onStandEvent();
			};
			if (strLine.contains(" COST ")) { 
				// A COST line only triggers a cost printout; its contents are not read.
				logCostData(true);
			};
			if (strLine.contains(" GPS ")) {
				eventTimeStr  = strLine.substring(0,strLine.indexOf(" GPS "));
				Date eventTime = new Date();
				eventTime.setTime(Long.parseLong(eventTimeStr));
				setNowEmulTime(eventTime);

				// Each field is cut out between its label and the next label; the offset is the
				// label length plus one space, e.g. "Lat:" is 4 characters, so the value starts 5
				// after it.
				double lat = Double.parseDouble(strLine.substring(strLine.indexOf("Lat:") + 5, strLine.indexOf("; Lon:")));
				double lon = Double.parseDouble(strLine.substring(strLine.indexOf("Lon:") + 5, strLine.indexOf("; Speed:")));
				float speed = (float)Double.parseDouble(strLine.substring(strLine.indexOf("Speed:") + 7, strLine.indexOf("; Time:")));
				long atime = Long.parseLong(strLine.substring(strLine.indexOf("Time:") + 6, strLine.indexOf("; Accuracy:")));
				int acc = Integer.parseInt(strLine.substring(strLine.indexOf("Accuracy:") + 10, strLine.indexOf("; SatelliteCount:")));
				// SatelliteCount is the last field, so it runs to the end of the line.
				int sc = Integer.parseInt(strLine.substring(strLine.indexOf("SatelliteCount:") + 16));
				setSatelliteCount(sc);
				// This is a no-op in this class, so dt below is the line's own timestamp.
				setServerNowTime();
				Date dt = getNowServer(); 
				
				locationChangeEvent(speed, lat, lon, atime, acc, dt.getTime());
				// Records the fix as the last point, using deviceDateTime as the base class set it
				// during locationChangeEvent.
				setLastPoint(deviceDateTime.getTime(), atime, lat, lon, speed, -1L);
			};
			if (strLine.contains(" LOADTRIP ")) { 
				// A LOADTRIP line only calls setNullLocationOld; it has no timestamp to read.
				setNullLocationOld();
			};
		} catch (Exception e) {
    		e.printStackTrace();
		}
	}

	// разбор строки лога с тегами в квадратных скобках ("[TAX]", "[GPS]" и т.д.)
	public void doParseEventWin(String strLine) {
		try {
			String eventTimeStr;
			if (strLine.contains("[TAX]")) { 
				if (strLine.contains("Старт поездки")) {
					eventTimeStr  = strLine.substring(0,strLine.indexOf(": [TAX]"));
					Date eventTime = new Date();
					eventTime.setTime(Long.parseLong(eventTimeStr));
					setNowEmulTime(eventTime);
					start(eventTime);
					isStartEmul = true;
				};
				if (strLine.contains("GPSMeter.PauseOn")) { 
					eventTimeStr  = strLine.substring(0,strLine.indexOf(": [TAX]"));
					Date eventTime = new Date();
					eventTime.setTime(Long.parseLong(eventTimeStr));
					setNowEmulTime(eventTime);
					onStandEvent();
					pause();
				};
				if (strLine.contains("GPSMeter.PauseOff")) { 
					eventTimeStr  = strLine.substring(0,strLine.indexOf(": [TAX]"));
					Date eventTime = new Date();
					eventTime.setTime(Long.parseLong(eventTimeStr));
					setNowEmulTime(eventTime);
					start(eventTime);
				};
				if (strLine.contains("GPSMeter.Finish")) { 
					eventTimeStr  = strLine.substring(0,strLine.indexOf(": [TAX]"));
					Date eventTime = new Date();
					eventTime.setTime(Long.parseLong(eventTimeStr));
					finish(eventTime);
					System.out.println("Завершена поездка. Нач="+timeStart+";Кон="+timeFinish+";allDistSum="+allDist+";standSum="+idlePeriod+";moveSum="+dist);
					logCostData(true);
					isStartEmul = false;
				};
			};
			if (! isStartEmul) return;
			if (strLine.contains("[ONSTAND]")) { 
				eventTimeStr  = strLine.substring(0,strLine.indexOf(": [ONSTAND]"));
				Date eventTime = new Date();
				eventTime.setTime(Long.parseLong(eventTimeStr));
				setNowEmulTime(eventTime);
				onStandEvent();
			};
			if (strLine.contains("[COST]")) { 
				logCostData(true);
			};
			if (strLine.contains("[GPS]")) {
				eventTimeStr  = strLine.substring(0,strLine.indexOf(": [GPS]"));
				Date eventTime = new Date();
				eventTime.setTime(Long.parseLong(eventTimeStr));
				setNowEmulTime(eventTime);
				setServerNowTime();

				// Decimal commas become dots so parseDouble accepts them. Replacing one character
				// with one character keeps the string's length, so indexes taken from the
				// unreplaced line still point to the same fields.
				double lat = Double.parseDouble(strLine.replace(",", ".").substring(strLine.indexOf("Lat:") + 5, strLine.indexOf("; Lon:")));
				double lon = Double.parseDouble(strLine.replace(",", ".").substring(strLine.indexOf("Lon:") + 5, strLine.indexOf("; Speed:")));
				float speed = (float)Double.parseDouble(strLine.replace(",", ".").substring(strLine.indexOf("Speed:") + 7, strLine.indexOf("; Time:")));
				// Scales speed by 1000/3600, the km/h to m/s factor, e.g. 36 becomes 10.
				speed = speed*1000/3600;
				long atime = Long.parseLong(strLine.substring(strLine.indexOf("Time:") + 6, strLine.indexOf("; Accuracy:")));
				// Accuracy is not read from this format; a fixed 3 is passed instead.
				int acc = 3;
				int sc = Integer.parseInt(strLine.substring(strLine.indexOf("SatelliteCount:") + 16));
				setSatelliteCount(sc);
				setServerNowTime();
				Date dt = getNowServer(); 
				
				locationChangeEvent(speed, lat, lon, atime, acc, dt.getTime());
				
				// Builds the last point field by field, as setLastPoint does in doParseEvent.
				_lastPoint = new GPSPointRecord();
				_lastPoint.setDeviceTime(deviceDateTime.getTime());
				_lastPoint.setGPSTime(atime);
				_lastPoint.setLatitude(lat);
				_lastPoint.setLongitude(lon);
				_lastPoint.setSpeed(speed);
				_lastPoint.setIdDevice(-1L);
			};
		} catch (Exception e) {
    		e.printStackTrace();
		}
	}
	
	/**
	 * Reads the log file line by line, echoing each line to standard output before parsing it.
	 * Only doParseEvent is used here, so the file must be in the space-separated format. Read
	 * errors are printed and end the replay early.
	 */
	public void openFileEmul(String fname) {
		try {
			FileInputStream fstream = new FileInputStream(fname);
	        DataInputStream in = new DataInputStream(fstream);
	        BufferedReader br = new BufferedReader(new InputStreamReader(in));
	        String strLine;
	        while ((strLine = br.readLine()) != null)   {
				System.out.println(strLine);
				// Blank lines and lines without a space are echoed but not parsed.
				if (strLine.contains(" ")) doParseEvent(strLine);
	        }
	        in.close();
		} catch (Exception e) {
    		e.printStackTrace();
		}
	}

	/**
	 * Reads a tariff from a text file: the first line is "id;name" and every later line is one
	 * tariff condition. The conditions are joined with ":", e.g. lines "a" and "b" give "a:b".
	 * Returns null when the file can't be opened or the first line fails to parse; for an empty
	 * file, readLine gives null and the split throws.
	 */
	public static Tariff openTariffEmul(String fname) {
	    Tariff ts = null;	
		// The file is closed by the try, even when its lines fail to parse.
		try (FileInputStream fstream = new FileInputStream(fname)) {
	        DataInputStream in = new DataInputStream(fstream);
	        BufferedReader br = new BufferedReader(new InputStreamReader(in));
	        System.out.println("try to parse tariff");
	        String strLine = br.readLine();
			System.out.println(strLine);
			String[] masStr = strLine.split(";");
			// Only fields 0 and 1 are read; the currency is fixed to RUB and both BigDecimal
			// arguments are fixed to one.
			ts = new Tariff(Integer.parseInt(masStr[0]), masStr[1], null, false, false, "RUB", BigDecimal.ONE, BigDecimal.ONE);
			String tlist = "";
			while ((strLine = br.readLine()) != null)   {
				System.out.println(strLine);
				if (tlist.equals("")) tlist += strLine; 
				else tlist += ":" + strLine; 
	        };
			ts.setTariffcondList(tlist);
			System.out.println("================================================================================");
	        in.close();
	        
		} catch (Exception e) {
    		e.printStackTrace();
		}
        
		return ts;
	}
	
	/**
	 * With arguments: args[0] tariff file, args[1] paid distance, args[2] full distance, args[3]
	 * paid idle time, args[4] trip cost, args[5] output file, args[6] log file. Without arguments,
	 * it runs small standalone demos.
	 */
	public static void main(String[] args) throws Exception {
		// парсим входные параметры
		// парам1 - файл с тарифом
		// парам2 - оплаченное расстояние
		// парам3 - полное расстояние
		// парам4 - оплаченный простой
		// парам5 - стоимость проезда
		// парам6 - файл для вывода
		// парам7 - файл лога
		GPSMeterEmul m = new GPSMeterEmul();
		m.setDebug(true);
		m.setActiveState(GPSMeterActiveState.none);
		if (args.length > 0) {
			// Both stdout and stderr go to the output file, so stack traces from parsing end up
			// next to the replay report.
			PrintStream st = new PrintStream(new FileOutputStream(args[5]));
			System.setErr(st);
			System.setOut(st);
			
			Tariff ts = openTariffEmul(args[0]);
			// openTariffEmul reports failures only by returning null, so the null check is the
			// sole way to stop here.
			if (ts == null) throw new Exception("Не удалось прочитать тариф " + args[0]);
			double moveSum = Double.parseDouble(args[1]);
			double allSum = Double.parseDouble(args[2]);
			double standTime = Double.parseDouble(args[3]);
			BigDecimal cost = new BigDecimal(args[4]);
			m.setTariff(ts);

			m.openFileEmul(args[6]);
			
			System.out.println("tripMInfoList === "+TripMInfo.packTripMInfo(m.getCalcTripObj().getTripMInfo()));
		
			boolean errFlag = false;
			// Distances and idle time pass if they are within 2% of the computed value, e.g.
			// computed 10.0 and control 9.7 give 0.3/10 = 0.03, which is a mismatch.
			if (Math.abs((m.getCalcTripObj().getDistAllTrip()-moveSum) / m.getCalcTripObj().getDistAllTrip()) > 0.02d) {
				System.out.println("Несовпадение оплаченного расстояния. Контрольное="+moveSum+", рассчитанное="+m.getCalcTripObj().getDistAllTrip());
				errFlag = true;
			};
			if (Math.abs((m.getCalcTripObj().getAllDistAllTrip()-allSum) / m.getCalcTripObj().getAllDistAllTrip()) > 0.02d) {
				System.out.println("Несовпадение полного расстояния. Контрольное="+allSum+", рассчитанное="+m.getCalcTripObj().getAllDistAllTrip());
				errFlag = true;
			};
			if (Math.abs((m.getCalcTripObj().getIdlePeriodAllTrip()-standTime) / m.getCalcTripObj().getIdlePeriodAllTrip()) > 0.02d) {
				System.out.println("Несовпадение оплаченного простоя. Контрольное="+standTime+", рассчитанное="+m.getCalcTripObj().getIdlePeriodAllTrip());
				errFlag = true;
			};
			// Cost must match exactly; compareTo ignores scale, so 10.0 and 10.00 count as equal.
			if (m.getCostAllTrip().subtract(cost).compareTo(BigDecimal.ZERO) != 0) {
				System.out.println("Несовпадение стоимости поездки. Контрольное="+cost+", рассчитанное="+m.getCostAllTrip());
				errFlag = true;
			};

			// An exception without a message ends the run abnormally once every mismatch has been
			// printed.
			if (errFlag) throw new Exception();						
		} else {
			int x;
			int y;
			int base;
			int startZoom = 20;
			x=1;
			y=1;
			for (int z=startZoom; z<5; z--) {
				System.out.println("z="+Integer.toString(z));
				System.out.println("========================");
				// Side length for this ring of the spiral, growing by 2 per zoom step from 1 at
				// startZoom.
				base = ((z-startZoom)*2+1); 

				System.out.println("go up");
				for (int i=1; i<=base; i++) {
					y--;
					System.out.println("x="+Integer.toString(x)+", y="+Integer.toString(y));
				};

				System.out.println("go left");
				for (int i=1; i<=base+1; i++) {
					x--;
					System.out.println("x="+Integer.toString(x)+", y="+Integer.toString(y));
				};

				System.out.println("go down");
				for (int i=1; i<=base+1; i++) {
					y++;
					System.out.println("x="+Integer.toString(x)+", y="+Integer.toString(y));
				};

				System.out.println("go right");
				for (int i=1; i<=base+2; i++) {
					x+=2;
					System.out.println("x="+Integer.toString(x)+", y="+Integer.toString(y));
				};


				System.out.println("========================");
			}
			
			String s = "Тестовая строка";
			System.out.println("s="+s);
			// Round trip through the tariff string encoder; the decoded result should print as the
			// original text.
			String enc = Tariff.encodeString(s);
			System.out.println("encoded="+enc);
			String dec = Tariff.decodeString(enc);
			System.out.println("encoded="+dec);
			
			try {
				String in = "10.04.13";
				Date extr;
				// Strings of up to 10 characters are parsed as a German short date, e.g.
				// "10.04.13" (8 characters); longer ones use "dd.MM.yyyy HH:mm".
				if (in.length() <= 10) extr = DateFormat.getDateInstance(DateFormat.SHORT, Locale.GERMANY).parse(in);
				else {
					SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm");
				    extr = formatter.parse(in);
				}
				System.out.println(extr);
			} 
			catch (ParseException parseError) { 
				throw new IllegalArgumentException(" is not a valid date"); 
			}
		};
	}

	@Override
	protected void logOnChangeLoc(float aSpeed, double aLatitude,
			double aLongitude, long aTime, int aAccuracy) {
	}

	@Override
	protected void playBeep() {
	}

	@Override
	protected BigDecimal getCostAllTripSub(BigDecimal costValue) {
		// Returns the cost unchanged, with no extra adjustment in emulation.
		return costValue;
	}


	@Override
	protected boolean subCalcActiveTarificator(TariffCond condition) {
		// Reports that no extra tariff condition is active.
		return false;
	}

	public Date getNowEmulTime() {
		return nowEmulTime;
	}

	public void setNowEmulTime(Date nowEmulTime) {
		this.nowEmulTime = nowEmulTime;
	}

	public boolean getCalcFullCost() {
		return calcFullCost;
	}

	public void setCalcFullCost(boolean calcFullCost) {
		this.calcFullCost = calcFullCost;
	}


	public void setTaxSumRound(BigDecimal taxSumRound) {
		this.taxSumRound = taxSumRound;
	}

}
