/*
 * Shows a small menu for the GPS meter screen. It has a message-list button, a Back button and an
 * optional button that switches whether the driver accepts counter orders. The counter-order
 * button appears only when prefs allow counter orders, and its icon shows the on/off flag as it
 * was when the menu opened. Every click handler finishes the activity, so the menu closes after
 * one choice.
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

public class frmGpsMeterMenu extends ServiceMetodActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.frmgpsmetermenu);		
				
		Button btnMeetOrder=(Button) findViewById(R.id.btnMeetOrder);
		// When counter orders are not allowed, the button is hidden with INVISIBLE rather than
		// GONE, so it keeps its place in the layout.
		if(prefs.isMeetOrder()){
			btnMeetOrder.setVisibility(View.VISIBLE);
			Drawable dr = null;
			if(prefs.isMeetOrderForAuto())
				dr=getResources().getDrawable(R.drawable.people_meet);				
			else
				dr=getResources().getDrawable(R.drawable.people_meet_blocked);				
			btnMeetOrder.setCompoundDrawablesWithIntrinsicBounds(null, dr, null, null);		
		}
		else
			btnMeetOrder.setVisibility(View.INVISIBLE);				
	}

	@Override
	protected void onBackGroundRun() {
	}

	@Override
	protected void onBackGroundAfter() {
	}

	@Override
	protected void onPreExecute() {
	}

	public void onClickBtnMessage(View v){
		Intent intent = new Intent(getBaseContext(),frmMessageList.class);  
		startActivity(intent);
		finish();
	}
	
	public void onClickBtnMeetOrder(View v){		
		try {
			// The negated flag is sent to the server first, and the local flag is flipped only if
			// that send does not throw. On ActionFailedException the stored setting stays as it
			// was and an error dialog is shown instead.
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
		finish();
	}		

	public void onClickBtnBack(View v){
		finish();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
