/*
 * Lets the user pick a destination, either from a list of addresses passed in or from an external
 * geo app chooser. The address list arrives as a string extra and is decoded with Base64Coder into
 * AddressRecord objects. If the list is empty, a default panel is shown instead of the grid, and
 * its button opens the app chooser with no address.
 */
package rhen.taxiandroid.ngui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import rhen.taxiandroid.protocol.AddressRecord;
import rhen.taxiandroid.system.Base64Coder;

public class frmChooseAddress extends BaseActivity {
	public final static String EXTRA_ADRLIST = "adrlist";

    List<AddressRecord> addressRecordList = new ArrayList<AddressRecord>();

    GridView lvAddress;
    GeoAppListAdapter appListAdapter;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.frmchooseaddress);

        Bundle b = this.getIntent().getExtras();
        if (b != null) {
            String sadr = b.getString(EXTRA_ADRLIST);
            // Without extras, the list stays as the empty ArrayList set at its declaration, so the
            // default panel is shown.
            addressRecordList = AddressRecord.parseFromStr(sadr, Base64Coder.getInstance());
        }

        appListAdapter = GeoAppListAdapter.getGeoAppListAdapter(this, getSession());

        lvAddress = (GridView)this.findViewById(R.id.lvAddress);
        LinearLayout llDefault = (LinearLayout)this.findViewById(R.id.llDefault);

        // The address adapter is attached only when there is at least one record. Otherwise the
        // grid keeps no adapter.
        if (addressRecordList.size() == 0){
            llDefault.setVisibility(LinearLayout.VISIBLE);
        }
        else{
            llDefault.setVisibility(LinearLayout.GONE);
            lvAddress.setAdapter(AddressListAdapter.getAddressListAdapter(this, lvAddress, addressRecordList, getSession()));
        }

        Button btnDefault = (Button)this.findViewById(R.id.btnDefault);
        btnDefault.setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(View view) {
                // Opens the app chooser with an empty address and zero coordinates, so no
                // particular location is passed to it.
                GeoAppListAdapter.showAppChooser(frmChooseAddress.this, appListAdapter, getSession().getPrefs(), "", 0.0, 0.0, true, false);
            }
        });

        Button btnCansel = (Button)this.findViewById(R.id.btnCansel);
        btnCansel.setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(View view) {
                frmChooseAddress.this.finish();
            }
        });
    }

}
