/*
 * Lets the user type a message and choose its recipient, either the dispatcher or a crew by
 * number, then returns it to the calling activity as a result. The radio buttons call
 * enableEdEkip, which keeps the forDisp flag and the crew field's enabled state in step.
 * onClickBtnSend reads that flag to build the result.
 */
package rhen.taxiandroid.ngui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

public class frmInputText extends BaseActivity {
		
	private RadioButton rbDisp;
	private RadioButton rbEkip;     		

	private TextView edEkip;
	private TextView edMessageText;
	
	private boolean forDisp;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.frminputtext);
		
		rbDisp=(RadioButton)findViewById(R.id.rbDisp);			
		rbDisp.setChecked(true);
		rbEkip=(RadioButton)findViewById(R.id.rbEkip);		
		edEkip=(TextView)findViewById(R.id.edEkip);
		edMessageText=(TextView)findViewById(R.id.edMessageText);
		

		rbDisp.setOnClickListener(myOptionOnClickListener);
		rbEkip.setOnClickListener(myOptionOnClickListener);
		// Sets the starting state: dispatcher chosen, crew field disabled and empty.
		enableEdEkip(rbDisp.isChecked());
	}
	
	View.OnClickListener myOptionOnClickListener = new View.OnClickListener() {					
		@Override
		public void onClick(View v) {
			enableEdEkip(rbDisp.isChecked());									
		}
	};
	
	/**
	 * True means the message goes to the dispatcher, so the crew field is disabled and cleared and
	 * no old number is left in it.
	 */
	private void enableEdEkip(boolean enbleDisp){
		edEkip.setEnabled(!enbleDisp);
		forDisp=enbleDisp;
		if(enbleDisp)
			edEkip.setText("");
	}
		
	public void onClickBtnBack(View v){				
		finish();				
	}
	
	public void onClickBtnSend(View v){
		String strEkip=edEkip.getText().toString();  
		String messageText=edMessageText.getText().toString();  
		try{
			// Dispatcher messages carry crew -1; otherwise the field must parse as an int. Empty
			// or non-numeric text throws, and the catch shows a toast and keeps the activity open.
			// For example, "12" returns ekip 12 with forDisp false.
			int intEkip=-1;
			if(!forDisp)
				intEkip=Integer.parseInt(strEkip);
			Intent in = new Intent();  	       
			in.putExtra("ekip",intEkip);	       
	        in.putExtra("text",messageText);
	        in.putExtra("forDisp",forDisp);
	        setResult(RESULT_OK, in);	       
	        finish();			
		}		
		catch(Exception ex){			
			Toast.makeText(this, "Неправльно выбран экипаж: "+strEkip, 4000).show();
		}					
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}	
}
