/*
 * Shows a past order taken from the session's history and counts down to its finish time once a
 * second. onCreate binds the views, and onPreExecute loads the history order, writes it into the
 * labels once and starts a Timer whose ticks post the countdown update to the UI thread. The
 * taxometer button opens frmGPSMeter for that order through intent extras, and the cancel button
 * closes the screen.
 */
package rhen.taxiandroid.ngui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import java.sql.Time;
import java.util.Timer;
import java.util.TimerTask;

import rhen.taxiandroid.protocol.OrderRecord;
import rhen.taxiandroid.system.DateTimeServ;

public class frmOrderHistory extends ServiceMetodActivity {


    private TextView tvTimer, tvComments, tvFrom, tvTo, tvCategory, tvClient, tvStatus, tvRating, tvRatingCnt;
    private ImageView imgRating2;
    private OrderRecord orderRec;
    private Timer timer;
    private Context context;
    /**
     * Remaining time to the order's finish in milliseconds, rewritten on every tick.
     */
    Time time;

    public static final String EXT_MINTIME = "mintime";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.frmorderhistory);

        context = this;

        tvTimer = (TextView) findViewById(R.id.tvTimer);
        tvComments = (TextView) findViewById(R.id.tvComments);
        tvFrom = (TextView) findViewById(R.id.tvFrom);
        tvTo = (TextView) findViewById(R.id.tvTo);
        tvCategory = (TextView) findViewById(R.id.tvCategory);
        tvClient = (TextView) findViewById(R.id.tvClient);
        tvStatus = (TextView) findViewById(R.id.tvStatus);

        tvRating = (TextView) findViewById(R.id.tvRating);
        imgRating2 = (ImageView) findViewById(R.id.imgRating2);
        tvRatingCnt = (TextView) findViewById(R.id.tvRatingCnt);
        time = new Time(0);
    }

    public void onClickBtnCansel(View view) {
        finish();
    }

    public void onClickBtnTaxometr(View view) {
        Intent intent = new Intent(getBaseContext(), frmGPSMeter.class);
        // The tariff id, order index, tariff grid sum and logo name travel as extras, and this
        // screen closes after starting the meter.
        intent.putExtra(frmGPSMeter.EXT_TARIFF_IDX, orderRec.getIdTariff());
        intent.putExtra(frmGPSMeter.EXT_ORDER_IDX, orderRec.getIdx());
        intent.putExtra(frmGPSMeter.EXT_SUMMA_TARIFF_GRID, orderRec.getSummaTarifGrid());
        intent.putExtra(frmGPSMeter.EXT_NAME_LOGO, orderRec.getNameLogo());
        startActivity(intent);
        finish();
    }

    private void showHistoryOrder(OrderRecord _orderRec) {
        // Each value is appended to the label's current text, so a label shows just its layout
        // caption plus value only when this runs once per view creation.
        tvComments.setText(tvComments.getText() + _orderRec.getComment());
        tvFrom.setText(tvFrom.getText() + _orderRec.getFrom());
        tvTo.setText(tvTo.getText() + _orderRec.getTo());
        tvCategory.setText(tvCategory.getText() + _orderRec.getPhoneCat());
        tvClient.setText(tvClient.getText() + _orderRec.getFio());
        tvStatus.setText(tvStatus.getText() + _orderRec.getStatusComplete());
        // Ratings are never shown for history orders.
        tvRating.setVisibility(View.GONE);
        imgRating2.setVisibility(View.GONE);
        tvRatingCnt.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the timer means no new ticks are scheduled after the activity is destroyed.
        if (timer != null) {
            timer.cancel();
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back and Home key presses are consumed, so leaving goes through the buttons.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME)
            return true;
        else return super.onKeyDown(keyCode, event);
    }

    /**
     * Same formatting as on the order screen: a signed millisecond interval becomes zero-padded
     * minutes and seconds, e.g. 59999 gives 00:59 while 3600000 reaches 60 minutes and gives the
     * fixed more-than-an-hour text.
     */
    public String getMM_SS(long time) {
        int MM = (int) (time / 60000);
        int SS = (int) ((time - MM * 60000) / 1000);
        String s;
        if (Math.abs(MM) >= 60) {
            s = "Прошло больше часа";
        } else {
            String strMM = String.valueOf(Math.abs(MM));
            String strSS = String.valueOf(Math.abs(SS));
            if (strMM.length() == 1) strMM = "0" + strMM;
            if (strSS.length() == 1) strSS = "0" + strSS;
            if (time >= 0)
                s = strMM + ":" + strSS;
            else s = "-" + strMM + ":" + strSS;
            s = s + " сек.";
        }
        return s;
    }

    @Override
    protected void onBackGroundRun() {

    }

    @Override
    protected void onBackGroundAfter() {

    }

    @Override
    protected void onPreExecute() {
        orderRec = getSession().getHistoryOrder();
        showHistoryOrder(orderRec);
        timer = new Timer();
        // Fires at once and then every 1000 ms on the timer thread; post runs the update on the UI
        // thread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                tvTimer.post(new Runnable() {
                    @Override
                    public void run() {
                        // Finish time plus waiting minutes minus server time, e.g. a finish 1
                        // minute ago with 10 waiting minutes leaves 540000 ms, shown as 09:00.
                        time.setTime(orderRec.getFinishOrderTime().getTime() + orderRec.getWaiting() * 60000 - DateTimeServ.NowServer().getTime());
                        tvTimer.setText("Таймер: " + getMM_SS(time.getTime()));
                    }
                });
            }
        }, 0, 1000);
    }
}
