/*
 * Shows a list of address records as one bold button per row. The first row gets the origin label
 * and later rows a destination label, numbered only when the list holds more than two records.
 * Tapping a row passes that record's name and coordinates to GeoAppListAdapter.showAppChooser,
 * using an app adapter that the constructor builds once from the session. getCount reads the list
 * directly, so setList, or the static factory that calls it, must run before the adapter is
 * attached to a view.
 */
package rhen.taxiandroid.ngui;

import android.app.Activity;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;

import java.util.List;

import rhen.taxiandroid.comm.Session;
import rhen.taxiandroid.protocol.AddressRecord;

public class AddressListAdapter extends BaseAdapter {

	List<AddressRecord> addressList;
	Activity activity;
	GeoAppListAdapter appListAdapter;
	View parentListView;
	Session session;
	
	public AddressListAdapter(Activity act, View parentListView, Session session) {
		this.activity = act;
		this.parentListView = parentListView;
		this.session = session;
		appListAdapter = GeoAppListAdapter.getGeoAppListAdapter(activity, session);
	}
	
	public void setList(List<AddressRecord> list) {
		this.addressList = list;
	}
	
	public List<AddressRecord> getList() {
		return this.addressList;
	}
	
	@Override
	public int getCount() {
		return addressList.size();
	}

	@Override
	public Object getItem(int index) {
		return (addressList.size() > 0) ? addressList.get(index) : null;
	}

	@Override
	public long getItemId(int index) {
		return index;
	}

	@Override
	public View getView(int index, View view, ViewGroup viewGroup) {
		AddressRecord adrRec = (AddressRecord) getItem(index);
		Button btn;
		String text;
		if (index == 0) {
			text = "Откуда:";
		} else {
			// With three records, rows 1 and 2 read "Куда 1:" and "Куда 2:". With two records, row
			// 1 reads "Куда :" with no number.
			if (addressList.size() > 2) {
				text = "Куда "+index+":";
			} else {
				text = "Куда :";
			}
		}
		// Layout params are set only on a new button. Style, text, tag and listener are set again
		// on every call because a recycled button still shows the previous row.
		if (view == null) {
			btn = new Button(activity);
			btn.setLayoutParams(new AbsListView.LayoutParams(
	                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		} else {
			btn = (Button) view;
		}
		btn.setTypeface(null, Typeface.BOLD);
		btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22.0f);
		btn.setText(text + " " + adrRec.getName());
		btn.setMinLines(2);
		// The record rides on the button's tag, so the click handler reads the record of the row
		// that was clicked, even after the button is reused for another row.
		btn.setTag(adrRec);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Button b = (Button)v;
				AddressRecord adrRec = (AddressRecord) b.getTag();
				// The two true arguments ask launchGeoApp to finish this activity after launching
				// and to request a route to the point.
				GeoAppListAdapter.showAppChooser(activity, appListAdapter, session.getPrefs(), adrRec.getName(), adrRec.getLatitude(), adrRec.getLongitude(), true, true);
			}
		});
		
		return btn;
	}
	
	public static AddressListAdapter getAddressListAdapter(Activity act, View parentListView, List<AddressRecord> list, Session session) {
		AddressListAdapter adp = new AddressListAdapter(act, parentListView, session);
		adp.setList(list);
		return adp;
	}
	
	
}
