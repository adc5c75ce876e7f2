/*
 * Offers two history views. Past messages are picked from a button list and then shown as an info
 * dialog; past orders open in the order-list screen.
 */
package rhen.taxiandroid.ngui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

public class frmHistory extends ServiceBindActivity {

	final int REQUESTCODE_HISTORY_MESSAGE_LIST=1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.frmhistory);		
	}

	public void onClickBtnHistoryMessage(View v){				
	    Intent in = new Intent();
	    in.setClass(this, frmButtonList.class);
	    in.putExtra(frmButtonList.EXT_LIST_KEY, frmButtonList.HISTORY_MESSAGE);	    
	    // The chosen message comes back in onActivityResult under this request code.
	    startActivityForResult(in, REQUESTCODE_HISTORY_MESSAGE_LIST);		
	}

	public void onClickBtnHistoryOrder(View v){
		Intent intent = new Intent();  
		intent.setClass(getBaseContext(),frmFreeOrderList.class);  
		// The order list gets no stand index (-1), a history caption and a false free-list flag.
		intent.putExtra(frmFreeOrderList.EXT_STOYAN_IDX, -1);  
		intent.putExtra(frmFreeOrderList.EXT_STOYAN_NAME, "История заказов");
		intent.putExtra(frmFreeOrderList.EXT_FREE_LIST, false);
		startActivity(intent);
		finish();
	}
	
	public void onClickBtnBack(View v){
		finish();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result from the message list is handled, so a cancelled pick leaves this
		// screen open. The caption, body and date extras are combined so the dialog title reads as
		// date, a dash, then caption.
		if(resultCode == RESULT_OK && requestCode == REQUESTCODE_HISTORY_MESSAGE_LIST) {			
			String ekip=data.getStringExtra("caption");
			String text=data.getStringExtra("body");
			String date=data.getStringExtra("date");						
			getSession().showInfo(date+" - "+ekip, text);
			finish();
		}				
	}
}
