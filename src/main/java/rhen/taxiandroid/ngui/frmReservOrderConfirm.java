/*
 * Shows a proposed pre-order to the driver and sends the answer through the session. onPreExecute
 * takes the order record from the session's client state and fills the labels. Accept sends the
 * confirmation at once. Refuse first opens frmConfirmation and sends the cancel only if that
 * screen returns RESULT_OK. The map button passes the order's addresses to frmChooseAddress. Back
 * and home key presses are swallowed, so only the buttons close the offer.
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

import rhen.taxiandroid.comm.ActionFailedException;
import rhen.taxiandroid.protocol.AddressRecord;
import rhen.taxiandroid.protocol.OrderRecord;
import rhen.taxiandroid.system.Base64Coder;
import rhen.taxiandroid.system.Prefs;

/**
 * Форма вывода предлагаемого предварительного заказа
 */
public class frmReservOrderConfirm extends ServiceMetodActivity {
	
	private Context context;
	private TextView tvTitle;
	private TextView tvTimer;
	private TextView tvComments;
	private TextView tvFrom;
	private TextView tvTo;
	private TextView tvRating;
	private ImageView imgRating2;
	private TextView tvRatingCnt;
	private TextView tvCategory;
	private TextView tvClient;
	private TextView tvTime;
	private Button btnCansel;
	private Button btnAccept;
	private TextView tvFineInfo;
	
	private OrderRecord orderRec;
	
	GeoAppListAdapter appListAdapter;
	
	/**
	 * Links the refusal confirmation started in onClickBtnCansel to its result in
	 * onActivityResult.
	 */
	final int REQUESTCODE_CANCEL = 1;
	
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
		btnCansel = (Button)findViewById(R.id.btnCansel);
		btnAccept = (Button)findViewById(R.id.btnAccept);
		tvFineInfo = (TextView)findViewById(R.id.tvFineInfo);
		
		btnCansel.setText("Отказ");
		btnAccept.setText("Взять");
	}
	
	/**
	 * Uses orderRec, so it relies on onPreExecute having loaded the order; the order's fine
	 * information is passed to the confirmation screen.
	 */
	public void onClickBtnCansel(View view) throws ActionFailedException{
		Intent intent = new Intent();
		intent.setClass(context, frmConfirmation.class);// Говорю что буду из одного Activity открывать другое 
		intent.putExtra(frmConfirmation.EXT_NAME_BUTTON, "ОТКАЗ");
		intent.putExtra(frmConfirmation.EXT_TEXT, "ВЫ УВЕРЕНЫ ?");
		intent.putExtra(frmConfirmation.EXT_ICON_ID, R.drawable.prev_32x8);
		intent.putExtra(frmConfirmation.EXT_VISIBLE_BTN, true);
		intent.putExtra(frmConfirmation.EXT_FINE_INFO, orderRec.getFineInfo());
		startActivityForResult(intent, REQUESTCODE_CANCEL);
	}
	
	/**
	 * Sends without asking for confirmation. A failure is printed and shown to the user through
	 * the session's message, with the exception text appended.
	 */
	public void onClickBtnAccept(View view){
		try {
			getSession().sendReservOrderConfirm();
		} catch (Exception e) {
			e.printStackTrace();
			getSession().showMessage(10, "Ошибка", "Ошибка. " + e.getMessage());
		}
	}
	
	public void onClickBtnMap(View view) {
		Intent intent = new Intent();
		intent.setClass(getBaseContext(), frmChooseAddress.class);
		// The address list is packed into one string with Base64Coder so it can travel as a single
		// intent extra.
		String adrListStr = AddressRecord.packToStr(orderRec.getAddressList(), Base64Coder.getInstance());
		intent.putExtra(frmChooseAddress.EXTRA_ADRLIST, adrListStr);
		startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK for REQUESTCODE_CANCEL sends the cancel; a cancelled confirmation leaves
		// the offer open.
		switch (resultCode) {
			case Activity.RESULT_OK : 
			{
				if (requestCode == REQUESTCODE_CANCEL){
					getSession().sendReservOrderCansel();		
				}
				break;
			}
			case Activity.RESULT_CANCELED: 
			{
			}
			break;
			default:break;
		}
	}
	/**
	 * Each label keeps its layout text and has the order value appended to it, so running this
	 * twice on the same views would repeat the values.
	 */
	private void showPredlagOrder(OrderRecord orderRec) {
		tvComments.setText(tvComments.getText() + orderRec.getComment());
		// Distance is divided by 1000 and shown before the address with one optional decimal; for
		// example 2340 gives 2.3 km, with the decimal separator set by the default locale. Zero or
		// a negative value shows only the address.
		if (orderRec.getDistance()>0)
			tvFrom.setText(tvFrom.getText() + new DecimalFormat("#.#").format(orderRec.getDistance()/1000.0) + 
					"км. "+ orderRec.getFrom());
		else
			tvFrom.setText(tvFrom.getText() + orderRec.getFrom());
		
		tvTo.setText(tvTo.getText() + orderRec.getTo());
		tvCategory.setText(tvCategory.getText() + orderRec.getPhoneCat());
		tvClient.setText(tvClient.getText() + orderRec.getFio());
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
		Prefs prefs = ((TaxiApplication)context.getApplicationContext()).getPrefs();
		// The time is formatted in the "GMT+" zone built from the offset stored in Prefs, not in
		// the device's zone.
		sdf.setTimeZone(TimeZone.getTimeZone("GMT+" + prefs.getTimeZoneOffset()) );
		tvTime.setText(tvTime.getText() + sdf.format(orderRec.getFinishOrderTime()) ); 
		
		
		// Ratings from 1 to 5 pick the matching image. A positive value outside that range shows
		// the views with whatever image the layout already has.
		if (orderRec.getRating() > 0){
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
			String texOc = "";
			// i is the last digit of the count. ii is the last two digits, but only when the count
			// is above 10. Counts ending in 11 to 19 take "ок". Otherwise a final 1 gives "ка", 2
			// to 4 give "ки", and 5 to 9 or 0 give "ок". For example 21 gives "21 оценка", 12
			// gives "12 оценок", and 3 gives "3 оценки".
			int i = Integer.parseInt(Integer.toString(orderRec.getRatingCnt())
					.substring(Integer.toString(orderRec.getRatingCnt()).length()-1));
			int ii = 0;
			if (orderRec.getRatingCnt()>10) {
				ii = Integer.parseInt(Integer.toString(orderRec.getRatingCnt())
						.substring(Integer.toString(orderRec.getRatingCnt()).length()-2));
			}
			texOc = " оцен";
			
			if (ii>=11 & ii<=19){
				texOc += "ок";
			}
			else {
				if (i==1) {
					texOc += "ка";
				}
				if (i>=2 & i<=4) {
					texOc += "ки";
				}
				if (i>=5 & i<=9 || i==0) {
					texOc += "ок";
				}
			}		
			tvRatingCnt.setText(orderRec.getRatingCnt() + texOc);
		} else {
			tvRating.setVisibility(View.GONE);
			imgRating2.setVisibility(View.GONE);
			tvRatingCnt.setVisibility(View.GONE);			
		}
		// The fine-information label appears only when the text is neither null nor empty.
		if (orderRec.getFineInfo() != null & !"".equals(orderRec.getFineInfo())) {
			tvFineInfo.setVisibility(View.VISIBLE);
			tvFineInfo.setText(orderRec.getFineInfo());
		} else 
			tvFineInfo.setVisibility(View.GONE);		
	}
	
	@Override
	protected void onPreExecute() {
		
		// The order is read from the session's client state and then shown.
		orderRec = getSession().getStateClient().getOrderRecord();
    	showPredlagOrder(orderRec);
		
	}
	
	@Override
	protected void onBackGroundRun() {
	}	
	
	@Override
	protected void onBackGroundAfter() {
    	appListAdapter = GeoAppListAdapter.getGeoAppListAdapter(this, getSession());
	}	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true for back and home consumes the key, so the driver has to answer with the
		// buttons; all other keys get the default handling.
		return (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) ? true : super.onKeyDown(keyCode, event);
	}	
}
