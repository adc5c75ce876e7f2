/*
 * Main menu of the driver screens: it opens the message, reservation, taximeter, navigation and
 * second-menu screens and reports back to its caller through result codes. The Alarm button's role
 * is chosen by prefs and the photo-inspection extra: card top-up first, then photo inspection,
 * otherwise alarm. Next opens frmMainMenuTwo for a result, and onActivityResult passes that page's
 * outcome upward, so a choice made deeper in the chain closes this level too. Most handlers start
 * their target screen, set RESULT_OK and finish.
 */
package rhen.taxiandroid.ngui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import java.math.BigDecimal;

import rhen.taxiandroid.protocol.PacketClientStateAddInfoPhotoOsmotrResponse;
import rhen.taxiandroid.protocol.PacketClientStateChangedRequest;
import rhen.taxiandroid.system.Prefs;

public class frmMainMenu extends ServiceBindActivity {
	
	/**
	 * Custom result codes for the caller. The values 1 and 2 differ from RESULT_OK (-1) and
	 * RESULT_CANCELED (0), so a caller can tell an alarm or exit request from a normal close.
	 */
	public static final int RESULT_CODE_ALARM = 1;
	public static final int RESULT_CODE_EXIT = 2;	
	/**
	 * Request codes that frmMainMenuTwo also uses, for its photo-inspection dialog and for the
	 * third menu page.
	 */
	public static final int REQUESTCODE_PHOTOOSMOTR=3;
	public static final int REQUESTCODE_MAINMENUTWO=4;
	public static final int REQUESTCODE_MAINMENU3=5;
	public static final String EXT_PHOTOOSMOTR_BTN="photoosmotr_btn";
	
	Button btnAlarmPhotoosmotr;
	private Prefs prefs;	
	private int photoosmotr_btn;
	
	GeoAppListAdapter appListAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.frmmainmenu);		
		prefs = ((TaxiApplication) getApplicationContext()).getPrefs();		
		// The caller must supply extras. A nonzero value turns the Alarm button into photo
		// inspection, and 0 or a missing key keeps it as alarm.
		photoosmotr_btn = getIntent().getExtras().getInt(EXT_PHOTOOSMOTR_BTN);
					
		btnAlarmPhotoosmotr = (Button) findViewById(R.id.btnAlarm);
		
		// Card payment takes priority here. With it on, photo inspection or alarm is offered only
		// on the second menu page.
		if(prefs.isPayByCardEnabled()){
			btnAlarmPhotoosmotr.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.cards3), null, null);
			btnAlarmPhotoosmotr.setText("Пополнить баланс картой");
		}
		else
			if(photoosmotr_btn!=0){
				btnAlarmPhotoosmotr.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.shoot), null, null);
				btnAlarmPhotoosmotr.setText("Фотоосмотр");
			}
			else{
				btnAlarmPhotoosmotr.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.alarm_32x8), null, null);
				btnAlarmPhotoosmotr.setText("Тревога");
			}
		
		Button btnTaxometr=(Button) findViewById(R.id.btnTaxometr);
		// The taximeter can start only when the client state is OK and at least one tariff is
		// loaded. A null or empty tariff list disables the button.
		btnTaxometr.setEnabled(getSession().getStateClientInt()==PacketClientStateChangedRequest.CLIENT_STATE_OK && getSession().getPrefs().getTariffs()!=null && getSession().getPrefs().getTariffs().size()>0);
		
		appListAdapter= GeoAppListAdapter.getGeoAppListAdapter(this, getSession());
	}
	
	public void onClickBtnMessage(View v){
		Intent intent = new Intent(getBaseContext(),frmMessageList.class);  
		startActivity(intent);
		Intent in = new Intent();  	       	      
	    setResult(RESULT_OK, in);	       
	    finish();				
	}	
	
	public void onClickBtnReservOrders(View v){
		Intent intent = new Intent();  
		intent.setClass(this,frmReservationOrderList.class);  		
		startActivity(intent);
		Intent in = new Intent();  	       	      
	    setResult(RESULT_OK, in);	       
	    finish();				
	}
	
	public void onClickBtnTaxometr(View v){
		// Resets the meter to a ride with no order (index -1), no tariff and a zero grid sum,
		// using the default logo, before the meter screen opens.
		getSession().getGPSMeter().setTariff(null);
		getSession().getGPSMeter().setOrderidx(-1);
		getSession().getGPSMeter().setSummatariffgrid(BigDecimal.ZERO);		
		getSession().getGPSMeter().setNamelogo(prefs.getDefaultLogo());		
		getSession().getGPSMeter().TaxometrToZero();
		Intent intent = new Intent(getBaseContext(),frmGPSMeter.class);  
		startActivity(intent);
		
		Intent in = new Intent();  	       	      
	    setResult(RESULT_OK, in);	   
	    
	    finish();
	} 
	
	public void onClickBtnNavitel(View v){
		GeoAppListAdapter.showAppChooser(this, appListAdapter, getSession().getPrefs(), "", 0, 0, true, false);
	}
	
	public void onClickBtnNext(View v){				
		Intent intent = new Intent();  
		intent.setClass(this,frmMainMenuTwo.class);
		intent.putExtra(EXT_PHOTOOSMOTR_BTN, photoosmotr_btn);
		startActivityForResult(intent, REQUESTCODE_MAINMENUTWO);
	}
	
	public void onClickBtnExit(View v){				
		Intent in = new Intent();  	       	      
	    setResult(RESULT_CODE_EXIT, in);	       
	    finish();				
	}
	
	public void onClickBtnBack(View v){
		Intent in = new Intent();  	       	      
	    setResult(RESULT_OK, in);	       
	    finish();				
	}
	
	public void onClickBtnAlarm(View v){				
		if(prefs.isPayByCardEnabled()){
			Intent intent = new Intent();  		
	        intent.setClass(this,frmNews.class);
	        intent.putExtra(frmNews.EXT_SHOWTYPE, frmNews.SHOW_PAYBYPACRD);	        	      	        
	        startActivity(intent);
	        finish();
		}
		else if(photoosmotr_btn!=0){
			PacketClientStateAddInfoPhotoOsmotrResponse infoMessage = getSession().getInfoPhotoosmotr();
			Intent intent = new Intent();  
			intent.setClass(this,frmConfirmation.class);
			intent.putExtra(frmConfirmation.EXT_NAME_BUTTON, "Фотоосмотр");
			// The message may contain the two-character sequence backslash-n, which is turned into
			// real line breaks for display. The confirm button is shown only when the response
			// reports success.
			intent.putExtra(frmConfirmation.EXT_TEXT, infoMessage.getMessage().replace("\\n","\n"));
			intent.putExtra(frmConfirmation.EXT_ICON_ID, R.drawable.shoot);
			intent.putExtra(frmConfirmation.EXT_VISIBLE_BTN, infoMessage.isSuccessful());
			startActivityForResult(intent, REQUESTCODE_PHOTOOSMOTR);							
		}
		else{
			Intent in = new Intent();  	       	      
		    // Without card payment or photo inspection, the button only asks the caller to raise
		    // an alarm.
		    setResult(RESULT_CODE_ALARM, in);
		    finish();	
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Confirming the photo-inspection dialog opens the photo screen and closes this menu.
		if(resultCode == RESULT_OK && requestCode == REQUESTCODE_PHOTOOSMOTR) {
			Intent intent = new Intent();  
			intent.setClass(this,frmPhotoOsmotr.class);
			startActivity(intent);
			finish();
		}
		// From the second page, OK closes this menu with OK as well, and an alarm request is
		// passed up unchanged. A cancelled result, such as the second page's Back, keeps this menu
		// open.
		if(resultCode == RESULT_OK && requestCode == REQUESTCODE_MAINMENUTWO)
			onClickBtnBack(null);
		if(resultCode == RESULT_CODE_ALARM && requestCode == REQUESTCODE_MAINMENUTWO) {
			Intent in = new Intent();  	       	      
		    setResult(RESULT_CODE_ALARM, in);
		    finish();	
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}		
}
