/*
 * A screen of five buttons that returns a rating from 1 to 5 in the "rate" extra with RESULT_OK,
 * or RESULT_CANCELED with no extra from the back button; the ServiceMetodActivity hooks are left
 * empty.
 */
package rhen.taxiandroid.ngui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public class frmRating extends ServiceMetodActivity {

	Button btn1;
	Button btn2;
	Button btn3;
	Button btn4;
	Button btn5;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to be called before setContentView, or Android throws an
		// AndroidRuntimeException.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.frmrating);
		btn1 = (Button) findViewById(R.id.button1);
		btn2 = (Button) findViewById(R.id.button2);
		btn3 = (Button) findViewById(R.id.button3);
		btn4 = (Button) findViewById(R.id.button4);
		btn5 = (Button) findViewById(R.id.button5);
	}	
	
	/**
	 * Each onClickBtnN handler returns its own number N as the rating and then closes the screen.
	 */
	public void onClickBtn1(View view){
		Intent in = new Intent();
		in.putExtra("rate", 1);
		setResult(RESULT_OK, in);
		finish();
	}
	
	public void onClickBtn2(View view){
		Intent in = new Intent();
		in.putExtra("rate", 2);
		setResult(RESULT_OK, in);
		finish();
	}
	
	public void onClickBtn3(View view){
		Intent in = new Intent();
		in.putExtra("rate", 3);
		setResult(RESULT_OK, in);
		finish();
	}
	
	public void onClickBtn4(View view){
		Intent in = new Intent();
		in.putExtra("rate", 4);
		setResult(RESULT_OK, in);
		finish();
	}
	
	public void onClickBtn5(View view){
		Intent in = new Intent();
		in.putExtra("rate", 5);
		setResult(RESULT_OK, in);
		finish();
	}
	/**
	 * The caller gets RESULT_CANCELED and an intent with no "rate" extra.
	 */
	public void onClickBtnBack(View view){
		Intent in = new Intent();
		setResult(RESULT_CANCELED, in);
		finish();
	}
	
	/**
	 * None of the three ServiceMetodActivity hooks does any work on this screen.
	 */
	@Override
	protected void onPreExecute() {
	}	

	@Override
	protected void onBackGroundRun() {
	}	
	
	@Override
	protected void onBackGroundAfter() {
	}	

}
