/*
 * Third menu page with two switches: counter orders, and automatic assignment of advance orders.
 * Each switch is sent to the server and then stored in prefs, and the icons show the current flags
 * when the page opens. Both toggles return RESULT_OK, which frmMainMenuTwo passes up so the whole
 * menu chain closes. Back finishes without a result, leaving the previous page open.
 */
package rhen.taxiandroid.ngui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import rhen.taxiandroid.comm.ActionFailedException;

public class frmMainMenu3 extends ServiceBindActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.frmmainmenu3);
		
		// Loads prefs from the application object into the inherited field before the flags below
		// are read.
		prefs = ((TaxiApplication) getApplicationContext()).getPrefs();		
		
		Button btnMeeting=(Button) findViewById(R.id.btnMeetOrder);
		if(prefs.isMeetOrder()){
			btnMeeting.setVisibility(View.VISIBLE);
			Drawable dr = null;
			if(prefs.isMeetOrderForAuto())
				dr=getResources().getDrawable(R.drawable.people_meet);				
			else
				dr=getResources().getDrawable(R.drawable.people_meet_blocked);				
			btnMeeting.setCompoundDrawablesWithIntrinsicBounds(null, dr, null, null);		
		}
		else
			btnMeeting.setVisibility(View.INVISIBLE);
		
		Button btnCheckOrder=(Button) findViewById(R.id.btnPredvarOrder);
    	// A check icon means advance orders are assigned automatically; a close icon means they
    	// are not.
    	if(session.getPrefs().isPredvarOrderForAuto())    
    		btnCheckOrder.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.accept, 0, 0);    	
    	else
    		btnCheckOrder.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.close_32x8, 0, 0);
	}

	public void onClickBtnBack(View v){				
		finish();				
	}
	
	public void onClickBtnMeetOrder(View v){
		try {
			// The negated flag is sent first and flipped locally only if sending succeeds. On
			// failure an error dialog appears and the stored value is unchanged.
			prefs.getSession().sendMeetOrderForAuto(!prefs.isMeetOrderForAuto());
			prefs.setMeetOrderForAuto(!prefs.isMeetOrderForAuto());				
			if (prefs.isMeetOrderForAuto())
				Toast.makeText(this, "Прием встречных заказов ВКЛЮЧЕН", Toast.LENGTH_LONG).show();
			else
				Toast.makeText(this, "Прием встречных заказов ВЫКЛЮЧЕН", Toast.LENGTH_LONG).show();				
		} catch (ActionFailedException e) {
			prefs.getSession().showError("Ошибка", "Произошла ошибка при отправке данных");					
			e.printStackTrace();
		}
		Intent in = new Intent();  	       	      
	    setResult(RESULT_OK, in);	       
	    finish();		
	}		
	
	public void onClickBtnPredvarOrder(View v){
		try {						
			// Same order as for counter orders: a failed server call leaves the local flag as it
			// was and shows a toast.
			session.sendPredvarOrderForAuto(!session.getPrefs().isPredvarOrderForAuto());
			session.getPrefs().setPredvarOrderForAuto(!session.getPrefs().isPredvarOrderForAuto());				
			if (session.getPrefs().isPredvarOrderForAuto())
				Toast.makeText(this, "Назначение предварительных заказов ВКЛЮЧЕНО", Toast.LENGTH_SHORT).show();
			else
				Toast.makeText(this, "Назначение предварительных заказов ВЫКЛЮЧЕНО", Toast.LENGTH_SHORT).show();				
		} catch (ActionFailedException e) {
			e.printStackTrace();
			Toast.makeText(this, "Ошибка при обращение к серверу!", Toast.LENGTH_SHORT).show();
		}
		Intent in = new Intent();  	       	      
	    setResult(RESULT_OK, in);	       
	    finish();	
	}	
}
