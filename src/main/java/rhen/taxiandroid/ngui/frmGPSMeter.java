/*
 * Runs the GPS taximeter screen: it shows the running cost, distance, trip time and tariff text,
 * and drives the meter through start, pause, resume and finish with two buttons. onPreExecute
 * takes the meter from the session, reloads it from intent extras when an order index is passed,
 * draws the screen, labels the buttons and starts a one-second timer that redraws everything. Each
 * button handler first refreshes the cached meter state through updateBtn. It then acts on that
 * state and on the session's client state and substate, and refreshes the buttons again. Screens
 * opened for a result (alarm confirmation, tariff list, rating, exit) report back through
 * onActivityResult.
 */
package rhen.taxiandroid.ngui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import lime.taxi.i18n.CurrenciesEnum;

import rhen.taxiandroid.gps.GPSMeterBase;
import rhen.taxiandroid.gpsAndroid.GPSMeter;
import rhen.taxiandroid.i18n.Formatters;
import rhen.taxiandroid.protocol.AddressRecord;
import rhen.taxiandroid.protocol.OrderRecord;
import rhen.taxiandroid.protocol.PacketClientStateChangedRequest;
import rhen.taxiandroid.protocol.Tariff;
import rhen.taxiandroid.protocol.Tarificator;
import rhen.taxiandroid.system.Base64Coder;
import rhen.taxiandroid.system.CustomExceptionHandler;
import rhen.taxiandroid.system.DateTimeServ;
import rhen.taxiandroid.system.SoundPlayer;

@SuppressWarnings("unused")
public class frmGPSMeter extends ServiceMetodActivity  {

	Button btnLeft;
	Button btnRight;
	private LinearLayout llTariff;
	/**
	 * Captured in onCreate so updateScreen can go back to the theme colour after showing the total
	 * in orange or black.
	 */
	private int defaultTextColor;

	// компоненты из разметки
	private TextView tvTarifName;
	private TextView tvTarifMove;
	private TextView tvTotalCost;
	private TextView tvDistance;
	private TextView tvTotalTime;
	private TextView tvCostFullStr;
	private TextView tvPause;
	
	private ImageView imgLogo;
	
	/**
	 * Cached copy of the meter state, refreshed only by updateBtn; the handlers branch on it, so
	 * they call updateBtn before reading it.
	 */
	private GPSMeterBase.GPSMeterActiveState activeState;

	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult, so each one
	 * must stay distinct.
	 */
	final int REQUESTCODE_TARIFF_LIST = 1;
	final int REQUESTCODE_ALARM = 2;
    final int REQUESTCODE_NAVITEL = 3;
    final int REQUESTCODE_RATING = 4;
    final int REQUESTCODE_EXIT = 5;
    /**
     * True only between onStart and onStop of an instance, and shared by all instances through the
     * static field.
     */
    public static boolean active = false;
	
	/**
	 * Extras keys read in onPreExecute; the presence of EXT_ORDER_IDX alone decides whether the
	 * meter is reloaded and zeroed.
	 */
	public static final String EXT_ORDER_IDX = "orderidx";        // Извне
	public static final String EXT_TARIFF_IDX = "tariffidx";        // Извне
	public static final String EXT_NAME_LOGO = "namelogo";
	public static final String EXT_SUMMA_TARIFF_GRID = "summatariffgrid";
	
    
	Timer timerUpdate;
	SoundPlayer soundPlayer;
	GeoAppListAdapter appListAdapter;
	GPSMeter gpsMeter;
	private LinearLayout parentLayout;
	StatusBar statusBar;
	
	/**
	 * When non-null, each timer tick compares it with server time and returns to the order form
	 * once more than TIME_CLOSE_NAVITEL seconds have passed.
	 */
	private Date timeStartNav;
	/**
	 * Seconds; for example, 181 seconds since timeStartNav exceeds 180 and triggers the return on
	 * the next tick.
	 */
	final int TIME_CLOSE_NAVITEL = 180;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The theme is applied before setContentView so the layout inflates with the day or night
		// styles.
		if (prefs.getIsDayTheme())
			setTheme(R.style.DayTheme);
		else
			setTheme(R.style.NightTheme);

		getWindow()
				.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow()
				.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow()
				.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Android requires window features to be requested before setContentView, so these calls
		// must stay above it.
		requestWindowFeature(Window.FEATURE_PROGRESS);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.frmgpsmeter);
		
		btnLeft = (Button) findViewById(R.id.btnLeft);
		btnRight = (Button) findViewById(R.id.btnRight);

		btnLeft.setMaxLines(1);
		btnRight.setMaxLines(1);

		llTariff = (LinearLayout) findViewById(R.id.llTariff);
		
		tvTarifName = (TextView) findViewById(R.id.tvTarifName);
		tvTarifMove = (TextView) findViewById(R.id.tvTarifMove);
		tvTotalCost = (TextView) findViewById(R.id.tvTotalCost);
		defaultTextColor = tvTotalCost.getTextColors().getDefaultColor();
		tvDistance = (TextView) findViewById(R.id.tvDistance);
		tvTotalTime = (TextView) findViewById(R.id.tvTotalTime);
		tvCostFullStr = (TextView) findViewById(R.id.tvCostFullStr);
		tvPause = (TextView) findViewById(R.id.tvPause);
		
		imgLogo = (ImageView) findViewById(R.id.imgLogo);
		timeStartNav = null;
		
		// The status bar is added in code rather than in the layout; updateScreen refreshes it on
		// every tick.
		statusBar = new StatusBar(this);
		parentLayout = (LinearLayout)findViewById(R.id.parentLayout);

		parentLayout.addView(statusBar);

		soundPlayer = TaxiApplication.getInstance().getSoundPlayer();

	}

	/**
	 * Only a RESULT_OK from the confirmation screen makes onActivityResult send the alarm message,
	 * so a cancel sends nothing.
	 */
	public void onClickBtnAlarm(View view) {
		Intent intent = new Intent();
		intent.setClass(getBaseContext(), frmConfirmation.class);
		intent.putExtra(frmConfirmation.EXT_NAME_BUTTON, "ТРЕВОГА");
		intent.putExtra(frmConfirmation.EXT_TEXT, "ВЫ УВЕРЕНЫ ?");
		intent.putExtra(frmConfirmation.EXT_ICON_ID, R.drawable.alarm_32x8);
		intent.putExtra(frmConfirmation.EXT_VISIBLE_BTN, true);

		startActivityForResult(intent, REQUESTCODE_ALARM);
	}

	// Обработчик на кнопке переход в меню.
	public void onClickBtnMenu(View view) {
	    Intent intent = new Intent(getBaseContext(), frmGpsMeterMenu.class);
		startActivity(intent);
	}	
    
	/**
	 * Pause text and tariff block swap places; INVISIBLE rather than GONE keeps the layout from
	 * shifting.
	 */
	private void showPauseLabel(boolean show){
		if(show){
			tvPause.setVisibility(View.VISIBLE);
			llTariff.setVisibility(View.INVISIBLE);
		}else {
			tvPause.setVisibility(View.INVISIBLE);
			llTariff.setVisibility(View.VISIBLE);
		}
	}
	
	// Обработчик на кнопке - Стоп
	public void onClickBtnLeft(View view) {
		// Re-reads the meter state so the branches below do not act on a stale activeState.
		updateBtn();
		
		if (activeState == GPSMeterBase.GPSMeterActiveState.none) {
			muteOff();
			// подсостояние 9 - оплата
			if ( this.getSession().getStateClient().getSubState() == PacketClientStateChangedRequest.CLIENT_SUBSTATE_ORDER_TAXOMETER_STOP) {
				checkCardPaymentBeforeExit();
				return;
			} else if (this.getSession().getStateClient().getSubState() == PacketClientStateChangedRequest.CLIENT_SUBSTATE_ORDER_INPLACE 
					|| this.getSession().getStateClient().getSubState() == PacketClientStateChangedRequest.CLIENT_SUBSTATE_ORDER_CONFIRM) {
				this.getSession().closeAllActivityAndShowTempForm( this.getSession().getStateClient().getState(),  this.getSession().getStateClient().getSubState()  );
				return;
			} 
		}

		// An idle meter in a substate not handled above falls through here and opens the route
		// chooser when the client state is OK.
		if (activeState == GPSMeterBase.GPSMeterActiveState.active
				|| (activeState == GPSMeterBase.GPSMeterActiveState.none && this.getSession().getStateClient().getState() == PacketClientStateChangedRequest.CLIENT_STATE_OK)) {
			Intent intent = new Intent();
			intent.setClass(getBaseContext(), frmChooseAddress.class);
			// The order's address list is packed into one string so it can travel as an intent
			// extra.
			String adrListStr  = AddressRecord.packToStr(this.getSession().getStateClient().getOrderRecord().getAddressList(), Base64Coder.getInstance()); 
			intent.putExtra(frmChooseAddress.EXTRA_ADRLIST, adrListStr);
			startActivity(intent);
		}

		if (activeState == GPSMeterBase.GPSMeterActiveState.pause) {
			muteOff();
			showPauseLabel(false);
			tvTotalCost.setBackgroundColor(this.getResources().getColor(R.color.Green));
			tvTotalCost.setTextColor(this.getResources().getColor(R.color.Black));
			// finish() is called before the costs are read, so the announced sums are taken after
			// the trip is closed.
			gpsMeter.finish();
			
			BigDecimal costFull = gpsMeter.getCostAllTrip();
			BigDecimal costToPay = gpsMeter.getCostAllTripWDisc();
			// Both the full cost and the discounted cost are spoken in the tariff's currency.
			soundPlayer.playSumm(costFull, costToPay, gpsMeter.getTariff().getCurrency());
			
			updateScreen();
		}
		// A second refresh so the labels match the state the meter has after this click.
		updateBtn();
	}

	// Обработчик на кнопке Старт, Пауза или Продолжить
	public void onClickBtnRight(View view) {
		// activeState is read once here and not again before the three state blocks, so a start in
		// the first block does not fall into the pause block in the same click.
		updateBtn();

		if (activeState == GPSMeterBase.GPSMeterActiveState.none) {
			// Если GPS выключен, предлагаем включить
			LocationManager locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			boolean gpsEnabled = locManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER);

			// Without GPS the handler returns before any tariff is chosen or the meter is started.
			if (!gpsEnabled) {
				new AlertDialog.Builder(frmGPSMeter.this)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle("Включите GPS")
						.setMessage(
								"На вашем устройстве выключен GPS. Для продолжения работы включите его в настройках устройства.")
								.setPositiveButton(android.R.string.ok, null)
								.show();
				return;
			}

			// An Idx of -1 on the active tarificator means no tariff has been chosen yet.
			if (gpsMeter.getActiveTarificator().Idx == -1) {
				// тариф ещё не выбран

				List<Tariff> tariffs = prefs.getTariffs();
				// With no tariffs configured nothing starts, but the total's background is still
				// cleared below.
				if (tariffs.size() != 0) {
					if (tariffs.size() == 1) {
						// если тариф всего один
						Tariff tariff = tariffs.get(0);
						gpsMeter.setTariffNoCalc(tariff);

						muteOn();
						gpsMeter.start();

					} else {
						// если несколько пунктов, входим в выбор тарифа
						Intent intent = new Intent();
						// With several tariffs the meter is not started here; onActivityResult
						// starts it once a tariff comes back.
						intent.setClass(this, frmButtonList.class);
						intent.putExtra(frmButtonList.EXT_LIST_KEY, frmButtonList.TARIFF_LIST);
						startActivityForResult(intent, REQUESTCODE_TARIFF_LIST);
					}

				}

			} else {
				muteOn();
				gpsMeter.start();
			}

			// Clears the green background that the left button sets when a trip is finished.
			tvTotalCost.setBackgroundColor(0);
		}

		if (activeState == GPSMeterBase.GPSMeterActiveState.active) {
			showPauseLabel(true);
			gpsMeter.pause();
		}

		if (activeState == GPSMeterBase.GPSMeterActiveState.pause) {
			showPauseLabel(false);
			gpsMeter.start();
		}

		updateBtn();

	}

	/**
	 * The timer runs on its own thread, so each tick posts its work to the UI thread, where views
	 * may be changed; the first tick runs at once.
	 */
	private void startTimer() {
		// таймер для обновления каждую секунду
		timerUpdate = new Timer();
		timerUpdate.schedule(new TimerTask() {
			@Override
			public void run() {
				tvTotalTime.post(new Runnable() {

					@Override
					public void run() {
						updateScreen();
    					// Both times are reduced to whole seconds before subtracting, and server
    					// time is used rather than the device clock.
    					if (timeStartNav != null && ((DateTimeServ.NowServer().getTime() / 1000) - (timeStartNav.getTime() / 1000)) > TIME_CLOSE_NAVITEL) {
    					    timeStartNav = null;
    						getSession().closeAllActivityAndShowTempForm( getSession().getStateClient().getState(),  getSession().getStateClient().getSubState()  );
    					}
					}
				});
			}
		}, 0, 1000);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {


		super.onActivityResult(requestCode, resultCode, data);

		// подтверждение тревоги
		if (resultCode == RESULT_OK && requestCode == REQUESTCODE_ALARM) {
			this.getSession().sendMessage(true, -2, "ТРЕВОГА! ПРОШУ ПОМОЩИ!!!");
		}

        // выбор тарифа
		if (resultCode == RESULT_OK && requestCode == REQUESTCODE_TARIFF_LIST) {
		
			// Every tariff whose idx equals the returned index sets the tariff and starts the
			// meter; if none matches, nothing starts.
			int idx = data.getIntExtra("idx", -1);

			for (Tariff item : prefs.getTariffs()) {
				if (item.idx == idx) {
                      gpsMeter.setTariffNoCalc(item);
                      muteOn();
                      gpsMeter.start();
                      updateBtn();
					}
			}
            
		}

        if (resultCode == RESULT_OK && requestCode == REQUESTCODE_RATING) {
        	// The rating defaults to 0 if the extra is missing; exit is sent only after the
        	// rating.
        	int rating = data.getIntExtra("rate", 0);
 			this.getSession().sendRating(gpsMeter.getOrderidx(), rating);
 			this.getSession().sendExit();
        }
        
        if (resultCode == RESULT_OK && requestCode == REQUESTCODE_EXIT) {
        	doOnExit();
        }
        
        
	}

	private void muteOn() {
		muteOff();
	}

	private void muteOff() {
	}
	
	/**
	 * The caption comes from the tariff's TaxCaption or a default template, and placeholders are
	 * then swapped for formatted values. For example, a Costidle of 120 gives 120/60 = 2.00 for
	 * %wait%, while %waith% shows 120.
	 */
	private void showTarificator(Formatters fmt, Tarificator tarificator) {

		OrderRecord ord = getSession().getStateClient().getOrderRecord();
		
		// Without an order record the payment type shown is 0.
		int paymenttype = 0;
		if (ord != null) {
			paymenttype = ord.getPaymenttype();
		}

        String taxCaption = tarificator.TaxCaption;
        
        if (taxCaption == null || taxCaption.equals("")) {
        	taxCaption = MessageFormat.format("{0}/км\n{1}/мин\nОплата: {2}",
                    fmt.currFmt.format(tarificator.Costkm),
                    fmt.currFmt.format(tarificator.Costidle.divide(new BigDecimal(60), 2, RoundingMode.HALF_UP)),
                    fmt.paytFmt.format(Integer.valueOf(paymenttype)));
        }
        
        taxCaption =  taxCaption.replace("%dv%", fmt.decFmt.format(tarificator.Costkm)) ;
        taxCaption =  taxCaption.replace("%wait%", fmt.decFmt.format(tarificator.Costidle.divide(new BigDecimal(60), 2, RoundingMode.HALF_UP))) ;
        taxCaption =  taxCaption.replace("%waith%", fmt.decFmt.format(tarificator.Costidle)) ;
        
        taxCaption =  taxCaption.replace("%pos%", fmt.decFmt.format(tarificator.Costposad)) ;

        taxCaption =  taxCaption.replace("%min%", fmt.decFmt.format(tarificator.Mincost)) ;
        taxCaption =  taxCaption.replace("%free%", fmt.decFmt.format(Integer.valueOf(tarificator.MaxFreeStandTime))) ;
        taxCaption =  taxCaption.replace("%paytype%", fmt.paytFmt.format(Integer.valueOf(paymenttype)));
        // Removes carriage-return characters so only line feeds break the caption.
        taxCaption =  taxCaption.replace(Character.toString((char)13), "");
        
		tvTarifMove.setText(taxCaption);

		tvTarifName.setText(tarificator.Name);
	}

	/**
	 * Redraws all meter fields. The currency comes from the tariff and is UNKNOWN when there is
	 * none, and it sets how every sum is formatted.
	 */
	private void updateScreen() {

		CurrenciesEnum curr;
		curr = CurrenciesEnum.UNKNOWN;
		if (gpsMeter.getTariff() != null) {
			curr = CurrenciesEnum.getCurrencyByString(gpsMeter.getTariff()
					.getCurrency());
		}

		Formatters fmt = new Formatters(curr);

		Tarificator tarificator = gpsMeter.getActiveTarificator();
		showTarificator(fmt, tarificator);

		// A bad GPS signal colours the total orange before any substate colour applies.
		if ((gpsMeter.getGpsStateSignal() == GPSMeterBase.GPSStateSignal.BadSignal)) {
			tvTotalCost.setTextColor(getResources().getColor(R.color.Orange));
		} else {
			if (this.getSession().getStateClient().getSubState() == PacketClientStateChangedRequest.CLIENT_SUBSTATE_ORDER_TAXOMETER_STOP)
				tvTotalCost.setTextColor(getResources().getColor(R.color.Black));
			else
				tvTotalCost.setTextColor(defaultTextColor);
		}

		BigDecimal costToShow = gpsMeter.getCostAllTrip();
		OrderRecord ord = this.getSession().getStateClient().getOrderRecord();
		
		// A credit limit counts as present when it is non-zero, and only with an order record.
		boolean hasMaxCreditSum = (ord != null && ord.getMaxcredit().compareTo(BigDecimal.ZERO) != 0);
		boolean hasMaxCreditPercent = (ord != null && ord.getMaxcredit_percent().compareTo(BigDecimal.ZERO) != 0);
		
		if (ord != null && (hasMaxCreditSum || hasMaxCreditPercent)) {
			
			// Once the meter is stopped, the full cost moves to the caption line and the large
			// total switches to the discounted sum.
			if (this.getSession().getStateClient().getSubState() == PacketClientStateChangedRequest.CLIENT_SUBSTATE_ORDER_TAXOMETER_STOP){  
				tvCostFullStr.setText(MessageFormat.format("Полная стоимость: {0}.",
						fmt.currFmt.format(costToShow)));
				costToShow = gpsMeter.getCostAllTripWDisc();
			}
			else {
                String outTextTempl = "";  
                
                // Payment type 1 uses the contract wording and any other type uses the bonus
                // wording; with both limits set, the text reads as the formatted sum followed by
                // "или" and the percentage.
                if (ord.getPaymenttype() == 1) {
                    if (hasMaxCreditSum) {
                        outTextTempl = "Оплата по договору до {0}";
                    }
                    if (hasMaxCreditPercent) {
                        if (hasMaxCreditSum) 
                            outTextTempl = outTextTempl + " или {1,number,percent}";
                        else
                            outTextTempl = "Скидка {1,number,percent}";
                    }
                }
                else {
                    if (hasMaxCreditSum) {
                        outTextTempl = "Оплата бонусами до {0}";
                    }
                    if (hasMaxCreditPercent) {
                        if (hasMaxCreditSum) 
                            outTextTempl = outTextTempl + " или {1,number,percent}";
                        else
                            outTextTempl = "Оплата бонусами до {1,number,percent}";
                    }
                }  
                
                // The percentage is divided by 100 because MessageFormat's percent style
                // multiplies by 100; 12.5 becomes 0.13 with HALF_UP and shows as 13%.
                String outText = MessageFormat.format(outTextTempl, 
                        fmt.currFmt.format(ord.getMaxcredit()),
                        ord.getMaxcredit_percent().divide(new BigDecimal(100), 2, RoundingMode.HALF_UP));

			
				tvCostFullStr.setText(outText);
			}
			tvCostFullStr.setVisibility(View.VISIBLE);
		} else {
			tvCostFullStr.setVisibility(View.GONE);
		}

		// The pattern keeps at most one decimal, so 12.34 km shows as 12.3.
		tvDistance.setText(MessageFormat.format("Расстояние: {0,number,0.#} км.",
				gpsMeter.getCalcTripObj().getAllDistKoefAllTrip()));

		// The trip time arrives as a string and is parsed to a Long, so a non-numeric value would
		// throw NumberFormatException here.
		tvTotalTime.setText(MessageFormat.format("Время в пути: {0}",
				fmt.timeFmt.format(Long.valueOf(gpsMeter.getAllTimeAllTripStr()))));

		tvTotalCost.setText(fmt.currFmt.formatShort(costToShow));

		statusBar.updateFields();

		// The flag is cleared before the toast so a tariff change is announced on one tick only.
		if (gpsMeter.getTariffChanged()) {
			gpsMeter.setTariffChanged(false);
			Toast.makeText(frmGPSMeter.this, tarificator.Name, Toast.LENGTH_LONG).show();
			// Покажем что сменился тариф.
			soundPlayer.playBeep();
		}

	}

	/**
	 * Syncs activeState with the meter and relabels both buttons for it; the handlers rely on this
	 * side effect.
	 */
	private void updateBtn() {
		activeState = gpsMeter.getActiveState();
		if (activeState == GPSMeterBase.GPSMeterActiveState.none) {

			btnRight.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
			
			// If no substate matches and the state is not OK, the left button keeps whatever label
			// it had before.
			if (this.getSession().getStateClient().getSubState() == PacketClientStateChangedRequest.CLIENT_SUBSTATE_ORDER_INPLACE 
				 || this.getSession().getStateClient().getSubState() == PacketClientStateChangedRequest.CLIENT_SUBSTATE_ORDER_CONFIRM ) {
				btnLeft.setText("К заказу");
				btnLeft.setCompoundDrawablesWithIntrinsicBounds(this.getResources().getDrawable(R.drawable.prev_24x8), null, null, null);
			}
			else if (this.getSession().getStateClient().getSubState() == PacketClientStateChangedRequest.CLIENT_SUBSTATE_ORDER_TAXOMETER_START){
				btnLeft.setText("Маршрут");
				btnLeft.setCompoundDrawablesWithIntrinsicBounds(this.getResources().getDrawable(R.drawable.route_small), null, null, null);
			}
			else if (this.getSession().getStateClient().getSubState() == PacketClientStateChangedRequest.CLIENT_SUBSTATE_ORDER_TAXOMETER_STOP){
				btnLeft.setText("Назад");
				btnLeft.setCompoundDrawablesWithIntrinsicBounds(this.getResources().getDrawable(R.drawable.prev_24x8), null, null, null);
			}
			else if (this.getSession().getStateClient().getState() == PacketClientStateChangedRequest.CLIENT_STATE_OK){
				btnLeft.setText("Маршрут");
				btnLeft.setCompoundDrawablesWithIntrinsicBounds(this.getResources().getDrawable(R.drawable.route_small), null, null, null);
			}
			
			btnRight.setText("Старт");
			btnRight.setCompoundDrawablesWithIntrinsicBounds(this.getResources().getDrawable(R.drawable.play_24x8), null, null, null);

		}

		if (activeState == GPSMeterBase.GPSMeterActiveState.active) {

			btnRight.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
			
			btnLeft.setText("Маршрут");
			btnLeft.setCompoundDrawablesWithIntrinsicBounds(this.getResources().getDrawable(R.drawable.route_small), null, null, null);

			btnRight.setText("Пауза");
			btnRight.setCompoundDrawablesWithIntrinsicBounds(this.getResources().getDrawable(R.drawable.pause_24x8), null, null, null);

		}

		if (activeState == GPSMeterBase.GPSMeterActiveState.pause) {

			// A smaller text size than in the other states, set together with the longer
			// "Продолжить" label.
			btnRight.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

			btnLeft.setText("Стоп");
			btnLeft.setCompoundDrawablesWithIntrinsicBounds(this.getResources().getDrawable(R.drawable.stop_24x8), null, null, null);

            btnRight.setMaxLines(1);
			btnRight.setText("Продолжить");
			btnRight.setCompoundDrawablesWithIntrinsicBounds(this.getResources().getDrawable(R.drawable.resume_24x8), null, null, null);

		}

	}


	/**
	 * Returns null on any failure after logging it, and setImageBitmap(null) then leaves the logo
	 * empty.
	 */
	public Bitmap getRemoteImage(String nameLogo) {
		// The logo is looked up by name in the "logo/" folder under the configured data path.
		String logo_path	= prefs.getPathToData() + "logo/" + nameLogo;
		Bitmap bitmap;
	    // The file is closed by the try, also when decoding throws.
	    try (FileInputStream fis = new FileInputStream(logo_path)) {
	        BufferedInputStream bis = new BufferedInputStream(fis);
		    bitmap = BitmapFactory.decodeStream(bis);
	        bis.close();
	        fis.close();
	        return bitmap;
	    } catch (Throwable e) {
	    	CustomExceptionHandler.getLog().LogExeption(false, "getRemoteImage: "+ logo_path , e);
	    }
	    return null;
	}
	
	@Override
	protected void onDestroy() {
		// Cancelling the timer stops ticks from redrawing views after the activity is destroyed.
		super.onDestroy();
		if (timerUpdate != null) {
			timerUpdate.cancel();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Блокируем кнопки Назад, Домой и Поиск.
		if ((keyCode == KeyEvent.KEYCODE_BACK)||(keyCode == KeyEvent.KEYCODE_HOME)||(keyCode == KeyEvent.KEYCODE_SEARCH)) return true;
		
		return super.onKeyDown(keyCode, event);

	}

    @Override
    public void onAttachedToWindow(){
        // The window type is set before the superclass call so it applies as the window is
        // attached.
        this.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
        super.onAttachedToWindow();
    }

	@Override
	protected void onBackGroundRun() {

	}

	@Override
	protected void onBackGroundAfter() {
		// Builds the navigation app adapter after the background step.
		appListAdapter = GeoAppListAdapter.getGeoAppListAdapter(frmGPSMeter.this, getSession());
	}

	@Override
	protected void onPreExecute() {

		// The meter is shared through the session, so state set here is seen wherever else the
		// session's meter is used.
		gpsMeter = getSession().getGPSMeter();
		// A past order (frmOrderHistory) hands its tariff, index, grid sum and logo as extras.
		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.containsKey(EXT_ORDER_IDX)) {
			Tariff orderTariff = null;
			for (Tariff item : prefs.getTariffs())
				if (item.idx == extras.getInt(EXT_TARIFF_IDX))
					orderTariff = item;
			// If no tariff matches EXT_TARIFF_IDX, setTariff receives null.
			gpsMeter.setTariff(orderTariff);
			gpsMeter.setOrderidx(extras.getInt(EXT_ORDER_IDX));
			gpsMeter.setSummatariffgrid((BigDecimal) extras.getSerializable(EXT_SUMMA_TARIFF_GRID));
			gpsMeter.setNamelogo(extras.getString(EXT_NAME_LOGO));
			// The meter is zeroed after the order data is set, so the trip starts from nothing
			// with that tariff.
			gpsMeter.TaxometrToZero();
		}
		activeState = gpsMeter.getActiveState();
		if (activeState == GPSMeterBase.GPSMeterActiveState.active) {
			muteOn();
		}
		// The logo name comes from the meter, so it reflects an order passed in the extras.
		imgLogo.setImageBitmap(getRemoteImage(gpsMeter.getNamelogo()));
		if (activeState == GPSMeterBase.GPSMeterActiveState.pause) {
			showPauseLabel(true);
		}
		
		// The first draw and labels happen before the timer starts, so the screen is filled before
		// the first tick.
		updateScreen();
		updateBtn();
		startTimer();
	}

	@Override
	public void onStart() {
		super.onStart();
		active = true;
	}
	
	@Override
	public void onStop() {
		super.onStop();
		active = false;
	}
	
    @Override
    protected void onResume() {
    	super.onResume();
		// Cleared on every resume.
		soundPlayer.playInForm = false;    	
    }

    
    private void doOnExit(){ 
		// The flag is cleared before either path, whether or not a rating is asked.
		gpsMeter.setPressSropBtn(false);
		// Если требуется, спросим оценку поездки.
		if (prefs.getAskRating() && (gpsMeter.getOrderidx() > 0) ){
			Intent intent = new Intent();
			intent.setClass(this, frmRating.class);
			startActivityForResult(intent, REQUESTCODE_RATING);
		}
		else {
    		getSession().sendExit();
		} 	
    }
    
    /**
     * Entry to the exit flow from the left button in the stop substate; it hands straight to
     * doOnExit.
     */
    public void checkCardPaymentBeforeExit(){
    	doOnExit();
    }
    
}
