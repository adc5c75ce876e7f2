/*
 * Lists reservation orders and opens the chosen one in frmReservOrderPredlag. A click stores the
 * order in the session with setReservOrder, where the detail screen reads it, and starts that
 * screen in free mode; when it returns RESULT_OK after a take or cancel request, the list reloads
 * through onClickBtnRefresh.
 */
package rhen.taxiandroid.ngui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import java.util.Vector;

import rhen.taxiandroid.protocol.PacketListReservationOrderResponse;
import rhen.taxiandroid.system.Prefs;

public class frmReservationOrderList extends frmBaseListOrder {
	private Button btnCheck;
	final int REQUESTCODE_RESERVORDER = 1;
	private Prefs prefs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	
  tvCaption.setText("Предварительные заказы");
		
	prefs = ((TaxiApplication)context.getApplicationContext()).getPrefs();
	}

  @Override
  protected void onClickToOrderBtn(int position) {
  	getSession().setReservOrder(grid.getItem(position));
    Intent intent = new Intent();
    intent.setClass(context, frmReservOrderPredlag.class);
    intent.putExtra("freeorder", true);
    startActivityForResult(intent, REQUESTCODE_RESERVORDER);
  }

  @Override
  protected Vector getOrdersList() {
  	Vector res = new Vector();
  	
  	PacketListReservationOrderResponse resp = getSession().getReservationOrders(); 
  	// A null response leaves the empty Vector, so the list shows no orders.
  	if (resp!=null) {
  		res = resp.getOrders();
  	}
  	
  	return res;
  }

	@Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK && requestCode == REQUESTCODE_RESERVORDER) {
			onClickBtnRefresh(null);
		}
	}
}
