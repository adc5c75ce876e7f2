/*
 * Second menu page, opened by frmMainMenu for a result. It has switches for the free-order sound
 * and the theme, links to news and history, a photo-inspection or alarm button and a way to the
 * third page. Button icons show prefs as they are when the page opens. Results steer frmMainMenu:
 * RESULT_OK makes it close too, RESULT_CODE_ALARM makes it pass the alarm up, and finishing
 * without a result keeps it open.
 */
package rhen.taxiandroid.ngui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import rhen.taxiandroid.protocol.PacketClientStateAddInfoPhotoOsmotrResponse;
import rhen.taxiandroid.system.Prefs;

public class frmMainMenuTwo extends ServiceBindActivity {
	
	Button btnThemeMode;
	private Button btnAlarmPhotoosmotr;
	Button btnSoundFreeOrder;
	private Prefs prefs;	
	private int photoosmotr_btn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.frmmainmenutwo);		
		prefs = ((TaxiApplication) getApplicationContext()).getPrefs();		
		// Read from the extras that frmMainMenu forwards; nonzero means photo inspection instead
		// of alarm.
		photoosmotr_btn = getIntent().getExtras().getInt(frmMainMenu.EXT_PHOTOOSMOTR_BTN);
					
		btnAlarmPhotoosmotr = (Button) findViewById(R.id.btnAlarm2);
		// With card payment on, the first page's Alarm button becomes card top-up, so its
		// photo-inspection or alarm role moves here. Without card payment the first page still
		// offers that action, so this button is hidden.
		if(prefs.isPayByCardEnabled()){
			if(photoosmotr_btn!=0){
				btnAlarmPhotoosmotr.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.shoot), null, null);
				btnAlarmPhotoosmotr.setText("Фотоосмотр");
			}
			else{
				btnAlarmPhotoosmotr.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.alarm_32x8), null, null);
				btnAlarmPhotoosmotr.setText("Тревога");
			}						
			btnAlarmPhotoosmotr.setVisibility(View.VISIBLE);
		}
		else
			btnAlarmPhotoosmotr.setVisibility(View.INVISIBLE);
		
		btnSoundFreeOrder = (Button) findViewById(R.id.btnSoundFreeOrder);
		if(prefs.isSoundFreeOrder())
			btnSoundFreeOrder.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.volume_on), null, null);
		else
			btnSoundFreeOrder.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.volume_off), null, null);
		
		btnThemeMode=(Button) findViewById(R.id.btnThemeMode);
		// Any theme mode other than "day" or "night" shows the automatic theme icon.
		if(prefs.getCurrThemeMode().equals("day"))
			btnThemeMode.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.theme_day), null, null);
		else if(prefs.getCurrThemeMode().equals("night"))
			btnThemeMode.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.theme_night), null, null);
		else		
		    btnThemeMode.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.theme_auto), null, null);
	}
	
	public void onClickBtnSoundFreeOrder(View v){				
		// Flips the sound flag and returns OK, so both menu pages close at once.
		prefs.setSoundFreeOrder(!prefs.isSoundFreeOrder());
		Intent in = new Intent();  	       	      
	    setResult(RESULT_OK, in);	       
	    finish();				
	}
	
	public void onClickBtnThemeMode(View v){						
		// Finishes without a result, so the caller sees RESULT_CANCELED and the first page stays
		// open.
		prefs.changeThemeMode();
	    finish();				
	}

	public void onClickBtnNews(View v){
		Intent intent = new Intent();  		
        intent.setClass(this,frmNews.class);
        startActivity(intent);        
        
        Intent in = new Intent();  	       	      
	    setResult(RESULT_OK, in);	       
	    finish();				                
    }
	
	public void onClickBtnHistory(View v){
		Intent intent = new Intent();  
		intent.setClass(getBaseContext(),frmHistory.class);  		
		startActivity(intent);		
		Intent in = new Intent();  	       	      
	    setResult(RESULT_OK, in);	       
	    finish();
	}
	
	public void onClickBtnAlarm(View v){				
		// Same flow as the first page's Alarm handler but with no card-payment branch, because
		// this button is visible only when card payment is on.
		if(photoosmotr_btn!=0){
			PacketClientStateAddInfoPhotoOsmotrResponse infoMessage = getSession().getInfoPhotoosmotr();
			Intent intent = new Intent();  
			intent.setClass(this,frmConfirmation.class);
			intent.putExtra(frmConfirmation.EXT_NAME_BUTTON, "Фотоосмотр");
			intent.putExtra(frmConfirmation.EXT_TEXT, infoMessage.getMessage().replace("\\n","\n"));
			intent.putExtra(frmConfirmation.EXT_ICON_ID, R.drawable.shoot);
			intent.putExtra(frmConfirmation.EXT_VISIBLE_BTN, infoMessage.isSuccessful());
			startActivityForResult(intent, frmMainMenu.REQUESTCODE_PHOTOOSMOTR);				
		}
		else{
			Intent in = new Intent();  	       	      
		    setResult(frmMainMenu.RESULT_CODE_ALARM, in);
		    finish();	
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Confirming opens the photo screen. This page then finishes without a result, so the
		// first page stays open beneath it.
		if(resultCode == RESULT_OK && requestCode == frmMainMenu.REQUESTCODE_PHOTOOSMOTR) {
			Intent intent = new Intent();  
			intent.setClass(this,frmPhotoOsmotr.class);
			startActivity(intent);
			finish();
		}
		// An OK from the third page is passed on as OK, so every menu level closes after a toggle
		// there.
		if(resultCode == RESULT_OK && requestCode == frmMainMenu.REQUESTCODE_MAINMENU3){	
			Intent in = new Intent();  	       	      
		    setResult(RESULT_OK, in);	       
		    finish();		   
		}
	}
			
	public void onClickBtnBack(View v){
		finish();
	}	
	
	public void onClickBtnMenu3(View v){
		Intent in = new Intent();			
		in.setClass(this, frmMainMenu3.class);
		// Opened for a result so that a toggle on the third page can also close this page.
		startActivityForResult(in, frmMainMenu.REQUESTCODE_MAINMENU3);		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}		
}
