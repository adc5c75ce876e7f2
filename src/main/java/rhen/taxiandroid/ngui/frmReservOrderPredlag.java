/*
 * Shows one order to the driver and sends the driver's decision. In free mode (extra freeorder
 * true) it is a reserved order from the session that can be taken, or refused if already taken;
 * otherwise it is an offered order that is accepted or refused. onPreExecute loads the order,
 * fills the views through showPredlagOrder and starts a one-second Timer whose countdown refuses
 * an offer, or closes a reservation, at zero. Buttons either call doAction directly or go through
 * frmConfirmation, whose OK result returns in onActivityResult and calls doAction with the
 * matching choice.
 */
package rhen.taxiandroid.ngui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import rhen.taxiandroid.comm.ActionFailedException;
import rhen.taxiandroid.protocol.AddressRecord;
import rhen.taxiandroid.protocol.OrderRecord;
import rhen.taxiandroid.protocol.PacketPredlagRequest;
import rhen.taxiandroid.protocol.PacketPredlagResponseAcc;
import rhen.taxiandroid.protocol.PacketReservOrderCanselResponse;
import rhen.taxiandroid.protocol.PacketTakeReservOrderResponse;
import rhen.taxiandroid.system.Base64Coder;
import rhen.taxiandroid.system.Prefs;

public class frmReservOrderPredlag extends ServiceMetodActivity {
	private Context context;
	private TextView tvTitle;
	private TextView tvTimer;
	private TextView tvComments;
	private TextView tvFrom;
	private TextView tvTo;
	private TextView tvCategory;
	private TextView tvClient;
	private TextView tvTime;
	private ImageView imgRating2;
	private TextView tvRatingCnt;

	private Button btnCansel;
	private Button btnAccept;

	private TextView tvFineInfo;

	/**
	 * Created and scheduled in onPreExecute, cancelled when accept is pressed and in onDestroy.
	 */
	private Timer timerProgress;

	/**
	 * Seconds left on the countdown: 30 for a reservation, the server's timeout for an offer;
	 * decremented once per tick.
	 */
	int cntIter;
	final int REQUESTCODE_CANSEL = 1;
	final int REQUESTCODE_RESERVE = 2;
	private TextView tvRating;
	/**
	 * True when the order is already taken in reserve, which turns the accept button into a
	 * refusal.
	 */
	boolean canselorder = false;
	private boolean freeOrder;
	private OrderRecord orderRec;
	GeoAppListAdapter appListAdapter;
	/**
	 * Ticks during which the take button stays disabled for an untaken reservation, counting down
	 * from 6.
	 */
	private int timerDisableCnt = 6;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.frmreservorderpredlag);
		context = this;

		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTimer = (TextView) findViewById(R.id.tvTimer);

		tvComments = (TextView) findViewById(R.id.tvComments);
		tvFrom = (TextView) findViewById(R.id.tvFrom);
		tvTo = (TextView) findViewById(R.id.tvTo);
		tvCategory = (TextView) findViewById(R.id.tvCategory);
		tvClient = (TextView) findViewById(R.id.tvClient);
		tvTime = (TextView) findViewById(R.id.tvTime);
		tvRating = (TextView) findViewById(R.id.tvRating);
		imgRating2 = (ImageView) findViewById(R.id.imgRating2);
		tvRatingCnt = (TextView) findViewById(R.id.tvRatingCnt);

		tvTitle.setText("БРОНИРОВАНИЕ ЗАКАЗА");

		tvFineInfo = (TextView) findViewById(R.id.tvFineInfo);

		btnCansel = (Button) findViewById(R.id.btnCansel);
		btnAccept = (Button) findViewById(R.id.btnAccept);

		Bundle extras = getIntent().getExtras();
		// An absent extra reads as false, which means offer mode.
		freeOrder  = extras.getBoolean("freeorder");
	}

	/**
	 * In free mode the button reads "Назад" and closes without any request; in offer mode an OK on
	 * the confirmation screen comes back as REQUESTCODE_CANSEL and sends a refusal.
	 */
	public void onClickBtnCansel(View view) throws ActionFailedException {
		if (freeOrder) {
			finish();
		} else {
			Intent intent = new Intent();
			intent.setClass(context, frmConfirmation.class);

			intent.putExtra(frmConfirmation.EXT_TEXT, "ВЫ УВЕРЕНЫ ?");
			intent.putExtra(frmConfirmation.EXT_ICON_ID, R.drawable.prev_32x8);
			intent.putExtra(frmConfirmation.EXT_VISIBLE_BTN, true);
			intent.putExtra(frmConfirmation.EXT_FINE_INFO, orderRec.getFineInfo());
			intent.putExtra(frmConfirmation.EXT_NAME_BUTTON, "ОТКАЗ");

			startActivityForResult(intent, REQUESTCODE_CANSEL);
		}
	}

	public void onClickBtnAccept(View view) throws ActionFailedException {
		// Stops the countdown first so a tick cannot auto-refuse or finish the screen while
		// confirmation is open or the request runs.
		timerProgress.cancel();
		// Without fine info the action runs at once; with it the driver confirms first, and the
		// request code tells onActivityResult which action to run.
		if (orderRec.getFineInfo() == null || "".equals(orderRec.getFineInfo())) {
			doAction(canselorder);
		} else {
			Intent intent = new Intent();
			intent.setClass(context, frmConfirmation.class);

			intent.putExtra(frmConfirmation.EXT_TEXT, "ВЫ УВЕРЕНЫ ?");
			intent.putExtra(frmConfirmation.EXT_ICON_ID, R.drawable.prev_32x8);
			intent.putExtra(frmConfirmation.EXT_VISIBLE_BTN, true);
			intent.putExtra(frmConfirmation.EXT_FINE_INFO, orderRec.getFineInfo());
			if (canselorder) {
				intent.putExtra(frmConfirmation.EXT_NAME_BUTTON, "ОТКАЗ");
				startActivityForResult(intent, REQUESTCODE_CANSEL);
			} else {
				intent.putExtra(frmConfirmation.EXT_NAME_BUTTON, "ЗАБРОНИРОВАТЬ ЗАКАЗ");
				startActivityForResult(intent, REQUESTCODE_RESERVE);
			}

		}
	}

	/**
	 * The parameter shadows the field; true means refuse or cancel. Free mode cancels the
	 * reservation when true and takes it when false; offer mode sends the reply with the accept
	 * flag set to the negation. Every branch shows the server message and finishes with RESULT_OK,
	 * even after a failed request, which makes the list screen reload.
	 */
	private void doAction(boolean canselorder) throws ActionFailedException {
		if (freeOrder) {
			if (canselorder) {
				PacketReservOrderCanselResponse resp = getSession().canselReservOrder(orderRec) ;
				if (!resp.isSuccessful()) {
					getSession().showMessage(10, "Ошибка", resp.getMessage());
				} else {
					getSession().showMessage(10, "Подтверждение", resp.getMessage());
				}
			} else {
				PacketTakeReservOrderResponse resp = getSession().takeReservOrder(orderRec) ;
				if (!resp.isSuccessful()) {
    			getSession().showMessage(10, "Ошибка",  resp.getMessage());
				} else {
    			getSession().showMessage(10, "Подтверждение", resp.getMessage());
				}
			}
		} else {
    	PacketPredlagResponseAcc respAcc = getSession().sendPredlagReply(orderRec, !canselorder, 0) ;
    	
    	if (!respAcc.isSuccessful()) {
    		getSession().showMessage(10, "Ошибка", "Ошибка. " + respAcc.getMessage()); 
    	} else {
    		getSession().showMessage(10, "Уведомление", respAcc.getMessage());
    	}
		}
    Intent in = new Intent();
		setResult(RESULT_OK, in);
    finish();
	}

	public void onClickBtnMap(View view) {
		Intent intent = new Intent();
		intent.setClass(getBaseContext(), frmChooseAddress.class);

		String adrListStr = AddressRecord.packToStr(orderRec.getAddressList(), Base64Coder.getInstance());
		intent.putExtra(frmChooseAddress.EXTRA_ADRLIST, adrListStr);
		startActivity(intent);
	}

	/**
	 * Each value is appended to the view's existing text, the label from the layout, so this must
	 * run once per screen or the values would repeat.
	 */
	private void showPredlagOrder(OrderRecord orderRec) {
		tvComments.setText(tvComments.getText() + orderRec.getComment());
		if (orderRec.getDistance() > 0) {
			// Distance divided by 1000 and printed with at most one decimal before "км."; zero or
			// negative distance drops this prefix.
			tvFrom.setText(tvFrom.getText() + new DecimalFormat("#.#").format(orderRec.getDistance()/1000) + "км. " + orderRec.getFrom());
		} else {
			tvFrom.setText(tvFrom.getText() + orderRec.getFrom());
		}
		tvTo.setText(tvTo.getText() + orderRec.getTo());
		tvCategory.setText(tvCategory.getText() + orderRec.getPhoneCat());
		tvClient.setText(tvClient.getText() + orderRec.getFio());
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");

		Prefs prefs = ((TaxiApplication)context.getApplicationContext()).getPrefs();
		// Time is shown in the "GMT+" offset from prefs, not the device's own zone.
		sdf.setTimeZone(TimeZone.getTimeZone("GMT+" + prefs.getTimeZoneOffset()));
		tvTime.setText(tvTime.getText() + sdf.format(orderRec.getFinishOrderTime()));
		// Ratings 1 to 5 pick a matching image; other positive values keep whatever image the
		// layout sets.
		if (orderRec.getRating() > 0) {
			tvRating.setVisibility(View.VISIBLE);
			imgRating2.setVisibility(View.VISIBLE);
			tvRatingCnt.setVisibility(View.VISIBLE);
			if (orderRec.getRating() == 1) {
				imgRating2.setImageResource(R.drawable.rating1big);
			}
			if (orderRec.getRating() == 2) {
				imgRating2.setImageResource(R.drawable.rating2big);
			}
			if (orderRec.getRating() == 3) {
				imgRating2.setImageResource(R.drawable.rating3big);
			}
			if (orderRec.getRating() == 4) {
				imgRating2.setImageResource(R.drawable.rating4big);
			}
			if (orderRec.getRating() == 5) {
				imgRating2.setImageResource(R.drawable.rating5big);
			}
			// Russian plural form of the ratings count, by its last one and two digits
			int i = Integer.parseInt(Integer.toString(orderRec.getRatingCnt()).substring(Integer.toString(orderRec.getRatingCnt()).length()-1));
			// ii holds the last two digits only above 10, so the 11–19 endings win: 12 gives
			// "оценок", 21 gives i=1, ii=21 and "оценка", 3 gives "оценки", 25 gives "оценок".
			int ii = 0;
			if (orderRec.getRatingCnt()>10) {
				ii =  Integer.parseInt(Integer.toString(orderRec.getRatingCnt()).substring(Integer.toString(orderRec.getRatingCnt()).length()-2));
			}
			String s = " оцен";
			if ((ii >= 11) && (ii <= 19)) {
				s = s + "ок";
			} else {
				if (i == 1) {
					s = s + "ка";
				} else if (i >= 2 && i <= 4){
					s = s + "ки";
				} else {
					s = s + "ок";
				}
			}
			tvRatingCnt.setText(orderRec.getRatingCnt() + s);
		} else {
			tvRating.setVisibility(View.GONE);
			imgRating2.setVisibility(View.GONE);
			tvRatingCnt.setVisibility(View.GONE);
		}
		
		if (orderRec.getFineInfo() != null && !"".equals(orderRec.getFineInfo())) {
			tvFineInfo.setVisibility(View.VISIBLE);
			tvFineInfo.setText(orderRec.getFineInfo());
		} else {
			tvFineInfo.setVisibility(View.GONE);
		}

		if (freeOrder) {
			btnCansel.setText("Назад");
		} else {
			btnCansel.setText("Отказ");
		}
	}

  @Override
  protected void onDestroy()
  {
    super.onDestroy();

    if (timerProgress != null) {
      timerProgress.cancel();
    }
  }

	/**
	 * Back and home are consumed, so the screen is left only through its buttons or the timer.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

  @Override
  protected void onBackGroundRun()
  {
  }

  @Override
  protected void onBackGroundAfter()
  {
  	// Builds the geo app adapter from the session once the background step is done.
  	appListAdapter = GeoAppListAdapter.getGeoAppListAdapter(this, getSession());
  }

  @Override
  protected void onPreExecute()
  {
  	// In free mode the order is the one frmReservationOrderList stored in the session before
  	// opening this screen.
  	if (freeOrder) {
  		orderRec = getSession().getReservOrder();
    	cntIter = 30;
  	} else {
  		PacketPredlagRequest predlag = getSession().getPredlag();
    	orderRec = predlag.getOrderRecord();
    	cntIter = predlag.getTimeOut();
  	}

  	
		// Must be set before showPredlagOrder and updateAcceptBtn, which both read it.
		canselorder = orderRec.getTakenreserve();
  	if (canselorder) {
  		btnAccept.setText("Отказ");
  	}
  	
  	showPredlagOrder(orderRec);

  	updateAcceptBtn();

  	timerProgress = new Timer();
  	// Delay 0 shows the full count at once. The task runs on the Timer's own thread, so view
  	// changes are posted to the views, while doAction and finish run on that thread.
  	timerProgress.schedule(new TimerTask() {
			@Override
			public void run() {
				tvTimer.post(new Runnable() {
					@Override
					public void run() {
						tvTimer.setText("Таймер: " + String.valueOf(cntIter) + " сек.");
					}
				});

				// At zero an offer is refused automatically; a reservation just closes.
				if (cntIter == 0) {
					if (freeOrder) {
						finish();
					} else {
						try {
							doAction(true);
						} catch (ActionFailedException e) {
							e.printStackTrace();
						}
						finish();
					}
				}

				// The timer keeps running until onDestroy cancels it, so ticks after zero call
				// finish again.
				if (cntIter < 0) {
					finish();
				}

				cntIter--;
				// Only an untaken reservation counts down the take lock; after six ticks
				// timerDisableCnt is 0 and the posted update enables "Взять".
				if (!canselorder && freeOrder) {
  				btnAccept.post(new Runnable() {
  					@Override
  					public void run() {
  						updateAcceptBtn();
  					}
  				});

  				if (timerDisableCnt > 0)  timerDisableCnt--;
				}
			}
		}, 0, 1000);
  }

	/**
	 * Acts only for an untaken reservation; in other modes the button keeps the text from the
	 * layout or onPreExecute.
	 */
	private void updateAcceptBtn() {
		if (!canselorder && freeOrder) {
			if (timerDisableCnt > 0) {
				btnAccept.setEnabled(false);
				btnAccept.setText("Взять(" + timerDisableCnt + ")");
			} else {
				btnAccept.setEnabled(true);
				btnAccept.setText("Взять");
			}
		}
	}

	@Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// An OK result maps the request code to the action: REQUESTCODE_CANSEL refuses or cancels,
		// REQUESTCODE_RESERVE takes the reservation.
		if (resultCode == Activity.RESULT_OK && requestCode == REQUESTCODE_CANSEL) {
      try {
	      doAction(true);
      } catch (ActionFailedException e) {
	      e.printStackTrace();
      }
		}
		if (resultCode == Activity.RESULT_OK && requestCode == REQUESTCODE_RESERVE) {
      try {
	      doAction(false);
      } catch (ActionFailedException e) {
	      e.printStackTrace();
      }
		}
	}
}
