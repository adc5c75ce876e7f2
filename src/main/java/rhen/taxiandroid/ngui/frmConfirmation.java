/*
 * Shows a confirmation prompt whose message, button label, icon, button visibility and optional
 * fine note all come from intent extras. Confirm ends the activity with RESULT_OK, and cancel ends
 * it with RESULT_CANCELED, each with an empty result intent. The layout depends on the button
 * label.
 */
package rhen.taxiandroid.ngui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class frmConfirmation extends BaseActivity{
	public final static String EXT_NAME_BUTTON = "namebutton";
	public final static String EXT_TEXT = "text";
	public final static String EXT_ICON_ID = "iconid";
	public final static String EXT_VISIBLE_BTN = "visiblebtn";
	public final static String EXT_FINE_INFO = "fineinfo";
	public final static String EXT_WEIGHT_INFO = "weightinfo";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);


		Bundle extras = getIntent().getExtras();
       	// The extras must be present, and the name and text strings must be non-null, because both
       	// are dereferenced below.
       	String namebutton = extras.getString(EXT_NAME_BUTTON);
       	String text = extras.getString(EXT_TEXT);
       	int iconid = extras.getInt(EXT_ICON_ID);
       	boolean visiblebtn = extras.getBoolean(EXT_VISIBLE_BTN);
       	String fineInfo = extras.getString(EXT_FINE_INFO);
        
       	// One exact label selects the alarm layout. Every other label uses the standard
       	// confirmation layout.
       	if (namebutton.equals("ТРЕВОГА"))
       		setContentView(R.layout.frmconfirmationalarm);
       	else
       		setContentView(R.layout.frmconfirmation);
       	
       	// With a visible button and empty text, the prompt confirms itself at once. finish does
       	// not stop this method, so the views below are still filled in.
       	if (visiblebtn && text.length()==0 )
       		onClickBtnConfirm(null);
       	
       	TextView tvConfirm = (TextView)findViewById(R.id.tvConfirm);
       	tvConfirm.setText(text);
       	
       	Button btnConfirm = (Button)findViewById(R.id.btnConfirm);
       	btnConfirm.setText(namebutton);
       	btnConfirm.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(iconid), null, null);
       	if (!visiblebtn)
       		btnConfirm.setVisibility(Button.INVISIBLE);

       	TextView tvFineInfo = (TextView)findViewById(R.id.tvFineInfo);
       	// One of the two layouts may lack the fine info view, hence the null check. An empty or
       	// missing note hides it.
       	if (tvFineInfo!=null){
       		if (fineInfo==null || "".equals(fineInfo)){
       			tvFineInfo.setVisibility(TextView.GONE);
       		}
       		else{
       			tvFineInfo.setVisibility(TextView.VISIBLE);
       			tvFineInfo.setText(fineInfo);
       		}
       	}
	}

	public void onClickBtnConfirm(View view) {
		Intent in = new Intent();
		setResult(RESULT_OK, in);
		finish();
	}

	public void onClickBtnCansel(View view) {
		 Intent in = new Intent();
		 setResult(RESULT_CANCELED, in);
		 finish();
	}

	
    protected void onDestroy(){
        super.onDestroy();
    }

	
}
