/*
 * Offers a choice of minutes and returns the pick to the caller as the Integer extra "minuteTime"
 * with RESULT_OK, or RESULT_CANCELED from the back button. In pre-order mode only the first button
 * is shown, labelled with the passed time. Otherwise five buttons show the first five entries of
 * the preference wait-time list. Each button's tag holds its Integer value, and its click handler
 * reads the tag back.
 */
package rhen.taxiandroid.ngui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import rhen.taxiandroid.system.Prefs;

public class frmMinuteList extends BaseActivity {
	
	public static final String EXT_ISPREDVAR = "ispredvar";
	public static final String EXT_PREDVARTIME = "predvartime";

	Button btn1, btn2,btn3,btn4,btn5;
	TextView tvPredvar;
	private Prefs prefs;
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frmminutelist);
		prefs = ((TaxiApplication)getApplicationContext()).getPrefs();

		btn1 = (Button) findViewById(R.id.btn1);
		btn2 = (Button) findViewById(R.id.btn2);
		btn3 = (Button) findViewById(R.id.btn3);
		btn4 = (Button) findViewById(R.id.btn4);
		btn5 = (Button) findViewById(R.id.btn5);
		
		tvPredvar = (TextView) findViewById(R.id.tvPredvar);
		
		Bundle extras = getIntent().getExtras();
		// The intent must carry extras. A missing pre-order flag reads as false and selects the
		// five-button mode.
		boolean ispredvar = extras.getBoolean(EXT_ISPREDVAR);	
		String predvartime = extras.getString(EXT_PREDVARTIME);	
		
		if (ispredvar){
			btn1.setText(predvartime+" минут(ы)");
			// The passed time must be a decimal integer string. For example, "15" gives the label
			// "15 минут(ы)" and tag 15, while null or non-numeric text throws
			// NumberFormatException.
			btn1.setTag(Integer.parseInt(predvartime));
			
			tvPredvar.setVisibility(View.VISIBLE);
			// INVISIBLE keeps the hidden buttons' layout space, and hidden buttons get no clicks,
			// so their unset tags are never read.
			btn2.setVisibility(View.INVISIBLE);
			btn3.setVisibility(View.INVISIBLE);
			btn4.setVisibility(View.INVISIBLE);
			btn5.setVisibility(View.INVISIBLE);
		}else{
			tvPredvar.setVisibility(View.INVISIBLE);
			// The wait-time list needs at least five entries, because indexes 0 to 4 are read.
			btn1.setText(prefs.getWaitTimeList()[0]+" минут(ы)");
			btn1.setTag(Integer.valueOf(prefs.getWaitTimeList()[0]));

			btn2.setVisibility(View.VISIBLE);			
			btn2.setText(prefs.getWaitTimeList()[1]+" минут(ы)");
			btn2.setTag(Integer.valueOf(prefs.getWaitTimeList()[1]));
			
			btn3.setVisibility(View.VISIBLE);			
			btn3.setText(prefs.getWaitTimeList()[2]+" минут(ы)");
			btn3.setTag(Integer.valueOf(prefs.getWaitTimeList()[2]));
			
			btn4.setVisibility(View.VISIBLE);			
			btn4.setText(prefs.getWaitTimeList()[3]+" минут(ы)");
			btn4.setTag(Integer.valueOf(prefs.getWaitTimeList()[3]));
			
			btn5.setVisibility(View.VISIBLE);			
			btn5.setText(prefs.getWaitTimeList()[4]+" минут(ы)");
			btn5.setTag(Integer.valueOf(prefs.getWaitTimeList()[4]));			
		}
	}

	public void onClickBtn1(View v) {
		Intent in = new Intent();
		// The tag must be an Integer, as set in onCreate, or the cast fails.
		in.putExtra("minuteTime", (Integer) btn1.getTag());
		setResult(RESULT_OK, in);
		finish();
	}
	public void onClickBtn2(View v) {
		Intent in = new Intent();
		in.putExtra("minuteTime", (Integer) btn2.getTag());
		setResult(RESULT_OK, in);
		finish();
	}
	public void onClickBtn3(View v) {
		Intent in = new Intent();
		in.putExtra("minuteTime", (Integer) btn3.getTag());
		setResult(RESULT_OK, in);
		finish();
	}
	public void onClickBtn4(View v) {
		Intent in = new Intent();
		in.putExtra("minuteTime", (Integer) btn4.getTag());
		setResult(RESULT_OK, in);
		finish();
	}
	public void onClickBtn5(View v) {
		Intent in = new Intent();
		in.putExtra("minuteTime", (Integer) btn5.getTag());
		setResult(RESULT_OK, in);
		finish();
	}
	public void onClickBtnBack(View v) {
		Intent in = new Intent();
		// Only this button returns a cancel result. The hardware back key is not overridden here
		// and closes the screen through the default handling.
		setResult(RESULT_CANCELED, in);
		finish();
	}

}
