/*
 * Shows a menu of actions for the current order and closes itself after most of them. Each handler
 * reads the order record, preferences or GPS meter from the session. The actions open the message
 * list, dial the client or ask to be connected, confirm arrival at the pickup, or open address
 * selection with the packed address list. onPreExecute enables the arrival button only in the
 * confirm substate.
 */
package rhen.taxiandroid.ngui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import rhen.taxiandroid.protocol.AddressRecord;
import rhen.taxiandroid.protocol.PacketClientStateChangedRequest;
import rhen.taxiandroid.system.Base64Coder;
import rhen.taxiandroid.system.GeoApp;

public class frmOrderAcceptMenu extends ServiceMetodActivity {

    private Button btnToAddress;
    final int REQUESTCODE_NAVITEL = 1;
    final int REQUESTCODE_MAP = 2;
    GeoApp selectedItem = null;
    GeoAppListAdapter appListAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.frmorderacceptmenu);
        btnToAddress = (Button) findViewById(R.id.btnToAddress);
        appListAdapter = GeoAppListAdapter.getGeoAppListAdapter(this, getSession());
    }

    public void onClickBtnMessage(View view) {
        Intent intent = new Intent(getBaseContext(), frmMessageList.class);
        startActivity(intent);
        finish();
    }

    /**
     * The dialer is used only when direct calls are enabled in preferences and the order has a
     * non-empty phone; otherwise a session message asking to be connected to the client is sent
     * instead.
     */
    public void onClickBtnCall(View view) {
        if (getSession().getPrefs().getCallClientDirect() &&
                getSession().getStateClient().getOrderRecord().getPhone() != null &&
                !"".equals(getSession().getStateClient().getOrderRecord().getPhone())) {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + getSession().getStateClient().getOrderRecord().getPhone()));
            startActivity(intent);
        } else {
            getSession().sendMessage(true, -1, "Соедините меня с клиентом");
        }
        finish();
    }

    public void onClickBtnToAddress(View view) {
        // Arrival is confirmed only when the GPS meter reports the crew at the address; otherwise
        // an error is shown and nothing is sent, and the menu closes in both cases.
        if (getSession().getGPSMeter().isEkipInPlace()) {
            getSession().sendOrderConfirmInPlase();
        } else {
            getSession().showError("Внимание!!!", "Вы находитесь не по адресу! Нельзя отправить SMS клиенту.");
        }
        finish();
    }


    public void onClickBtnMap(View view) {
        Intent intent = new Intent();
        intent.setClass(getBaseContext(), frmChooseAddress.class);
        // The order's address list is packed into one string with the shared Base64Coder instance
        // and passed as an extra to frmChooseAddress; unlike the other actions this one leaves the
        // menu open.
        String adrListStr = AddressRecord.packToStr(getSession().getStateClient().getOrderRecord().getAddressList(), Base64Coder.getInstance());
        intent.putExtra(frmChooseAddress.EXTRA_ADRLIST, adrListStr);
        startActivity(intent);
    }

    public void onClickBtnBack(View view) {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onBackGroundRun() {

    }

    @Override
    protected void onBackGroundAfter() {

    }

    @Override
    protected void onPreExecute() {
        // btnToAddress is bound in onCreate, so this must run after it.
        if (getSession().getStateClient().getSubState() == PacketClientStateChangedRequest.CLIENT_SUBSTATE_ORDER_CONFIRM) {
            btnToAddress.setEnabled(true);
        } else {
            btnToAddress.setEnabled(false);
        }
    }

    private boolean appInstalledOrNot(String uri) {
        PackageManager packageManager = getPackageManager();
        boolean app_installed = false;
        try {
            // getPackageInfo throws NameNotFoundException when the package is not installed, which
            // is how the method comes to return false.
            packageManager.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onClickBtnReservOrders(View view) {
        Intent intent = new Intent();
        intent.setClass(this, frmReservationOrderList.class);
        startActivity(intent);
        finish();
    }
}
