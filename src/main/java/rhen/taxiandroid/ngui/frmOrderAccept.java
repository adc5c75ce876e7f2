/*
 * Shows the order currently offered to or taken by the driver and refreshes it once a second while
 * the screen is open. onCreate binds the views and saves each label's layout text as a prefix;
 * onPreExecute then fills the fields from the session's order record and starts a Timer whose
 * ticks post updateData to the UI thread. updateData recomputes the countdown and the GPS distance
 * to the pickup. It switches the left button to a taxometer button once the session state is
 * CLIENT_STATE_ORDER, and returns to the session's state form 180 seconds after the navigator
 * launch. The left button either returns to the free state or configures and opens the session's
 * GPS meter, depending on the client state and substate.
 */
package rhen.taxiandroid.ngui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.sql.Time;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import rhen.taxiandroid.protocol.OrderRecord;
import rhen.taxiandroid.protocol.PacketClientStateChangedRequest;
import rhen.taxiandroid.system.DateTimeServ;

public class frmOrderAccept extends ServiceMetodActivity {


    private TextView tvTimer, tvComments, tvFrom, tvTo, tvCategory, tvClient, tvStatus, tvRating, tvRatingCnt;
    private ImageView imgRating2;
    private OrderRecord orderRec;
    private Timer timer;
    private Context context;
    /**
     * Holds the remaining order time in milliseconds as computed by updateData; it starts at 0,
     * and its previous value is passed to getDistToOrder on the next tick.
     */
    Time time;
    /**
     * Label captions read from the layout in onCreate; every refresh writes caption plus value, so
     * repeated refreshes replace the value instead of appending to it.
     */
    private String tvCommentsBeg, tvFromBeg, tvToBeg, tvCategoryBeg, tvClientBeg, tvStatusBeg;
    /**
     * Server time at which the navigator launch was attempted, or null when no return to the state
     * form is pending.
     */
    private Date timeStartNav;
    final int TIME_CLOSE_NAVITEL = 180;// сек. (возврат из навитела назад через 180 сек.)
    private Button btnLeft;
    public static final String EXT_MINTIME = "mintime";
    StatusBar statusBar;
    /**
     * Set the first time updateData sees CLIENT_STATE_ORDER, so the order fields and the left
     * button are rewritten only once in that state.
     */
    boolean showNotify = false;
        private LinearLayout parentLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.frmorderaccept);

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
        btnLeft = (Button) findViewById(R.id.btnLeft);
        // The left button starts with the back arrow image; updateData removes it once the order
        // reaches CLIENT_STATE_ORDER and puts it back in any other state.
        btnLeft.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.prev_32x8), null, null, null);

        // Captured before any order data is written, so these hold only the static caption text.
        tvCommentsBeg = tvComments.getText().toString();
        tvFromBeg = tvFrom.getText().toString();
        tvToBeg = tvTo.getText().toString();
        tvCategoryBeg = tvCategory.getText().toString();
        tvClientBeg = tvClient.getText().toString();
        tvStatusBeg = tvStatus.getText().toString();

        // The status bar view is appended to the root layout here and refreshed at the end of
        // every updateData call.
        statusBar = new StatusBar(this);
        parentLayout = (LinearLayout) findViewById(R.id.parentLayout);
        parentLayout.addView(statusBar);

        time = new Time(0);
        timeStartNav = null;

    }

    /**
     * Uses orderRec, so it relies on onPreExecute having loaded the order first.
     */
    public void onClickBtnLeft(View view) {
        if (getSession().getStateClient().getState() == PacketClientStateChangedRequest.CLIENT_STATE_ORDER_TAKEN ||
                getSession().getStateClient().getState() == PacketClientStateChangedRequest.CLIENT_STATE_ORDER_CONFIRM_SEND) {
            // In the taken or confirm-sent states the button leaves the order and goes back to the
            // temporary form with CLIENT_STATE_OK and substate 0.
            getSession().closeAllActivityAndShowTempForm(PacketClientStateChangedRequest.CLIENT_STATE_OK, 0);
        }
        else {
            //Показать тарификатор.
            if (getSession().getStateClient().getSubState() == 0 ||
                    getSession().getStateClient().getSubState() == PacketClientStateChangedRequest.CLIENT_SUBSTATE_ORDER_INPLACE ||
                    getSession().getStateClient().getSubState() == PacketClientStateChangedRequest.CLIENT_SUBSTATE_ORDER_CONFIRM) {
                // Reached only for substate 0, in-place or confirm; in any other substate the
                // button does nothing. The GPS meter is loaded with this order's tariff, index,
                // tariff grid sum and logo name and reset before the taxometer form is shown.
                getSession().getGPSMeter().setTariff(orderRec.getTariff());
                getSession().getGPSMeter().setOrderidx(orderRec.getIdx());
                getSession().getGPSMeter().setSummatariffgrid(orderRec.getSummaTarifGrid());
                getSession().getGPSMeter().setNamelogo(orderRec.getNameLogo());
                getSession().getGPSMeter().TaxometrToZero();
                getSession().closeAllActivityAndShowTempForm(frmTemp.EXT_SHOW_TAXOMETR, 0);
            }
        }
    }

    public void onClickBtnNavitel(View view) {
        // Запуск навитела
        try {
            // Recorded before the launch so updateData can count TIME_CLOSE_NAVITEL seconds from
            // it.
            timeStartNav = DateTimeServ.NowServer();
            Intent intentNav = new Intent();
            // startActivity throws ActivityNotFoundException when no such component is installed,
            // which moves on to the second package name and finally to a toast.
            intentNav.setComponent(new ComponentName("com.navitel", "com.navitel.Navitel"));
            startActivity(intentNav);
        } catch (Exception e) {
            try {
                Intent intentNavigator = new Intent();
                intentNavigator.setComponent(new ComponentName("com.navitelnavigator", "com.navitelnavigator.Navitel"));
                startActivity(intentNavigator);
            } catch (Exception en) {
                Toast.makeText(this, "Навител не установлен...", Toast.LENGTH_LONG).show();
            }
        }
    }

    public void onClickBtnMessage(View view) {
        Intent intent = new Intent(getBaseContext(), frmMessageList.class);
        startActivity(intent);
    }

    public void onClickBtnMenu(View view) {
        Intent intent = new Intent(getBaseContext(), frmOrderAcceptMenu.class);
        startActivity(intent);
    }

    private void showPredlagOrder(OrderRecord _orderRec) {
        tvComments.setText(tvCommentsBeg + _orderRec.getComment());
        // Distance arrives in metres and is shown in kilometres with at most one decimal, e.g.
        // 2345 becomes 2.345 and is printed as 2.3.
        tvFrom.setText(tvFromBeg + new DecimalFormat("#.#").format(_orderRec.getDistance() / 1000.0) + "км. " + _orderRec.getFrom());
        tvTo.setText(tvToBeg + _orderRec.getTo());
        tvCategory.setText(tvCategoryBeg + _orderRec.getPhoneCat());
        tvClient.setText(tvClientBeg + _orderRec.getFio());
        tvStatus.setText(tvStatusBeg + _orderRec.getStatusComplete());

        // The rating block is shown only in the OK, order-taken and confirm-sent states and only
        // when the order has a rating above zero; otherwise all three rating views are hidden.
        if ((getSession().getStateClient().getState() == PacketClientStateChangedRequest.CLIENT_STATE_OK ||
                getSession().getStateClient().getState() == PacketClientStateChangedRequest.CLIENT_STATE_ORDER_TAKEN ||
                getSession().getStateClient().getState() == PacketClientStateChangedRequest.CLIENT_STATE_ORDER_CONFIRM_SEND) && _orderRec.getRating() > 0) {
            tvRating.setVisibility(View.VISIBLE);
            imgRating2.setVisibility(View.VISIBLE);
            tvRatingCnt.setVisibility(View.VISIBLE);

            // Ratings 1 to 5 each select their own image; any other positive value keeps whatever
            // image is already set.
            if (_orderRec.getRating() == 1) {
                imgRating2.setImageResource(R.drawable.rating1big);
            }
            if (_orderRec.getRating() == 2) {
                imgRating2.setImageResource(R.drawable.rating2big);
            }
            if (_orderRec.getRating() == 3) {
                imgRating2.setImageResource(R.drawable.rating3big);
            }
            if (_orderRec.getRating() == 4) {
                imgRating2.setImageResource(R.drawable.rating4big);
            }
            if (_orderRec.getRating() == 5) {
                imgRating2.setImageResource(R.drawable.rating5big);
            }

            // i is the last decimal digit of the rating count and ii its last two digits, taken
            // only for counts above 10; together they pick the Russian plural ending. For example
            // 21 gives i=1 and ii=21 and so the singular ending, 112 gives ii=12 and the plural
            // ending, and 23 gives i=3 and the few-form ending.
            int i = Integer.parseInt(Integer.toString(_orderRec.getRatingCnt()).substring((Integer.toString(_orderRec.getRatingCnt())).length()-1));
            int ii =0;
            if (_orderRec.getRatingCnt() > 10) {
                ii = Integer.parseInt(Integer.toString(_orderRec.getRatingCnt()).substring((Integer.toString(_orderRec.getRatingCnt())).length() - 2));
            }
            String s=" оцен";

            if (ii >= 11 && ii <= 19) { //11, 12, 13, 14 ....19 оценок
                s = s+"ок";
            } else {
                if (i == 1) {
                    s = s+"ка"; // 1 оценка
                } else {
                    if (i >= 2 && i <= 4) {
                        s = s+"ки"; //2,3,4 оценки
                    } else {
                        s = s+"ок"; //0,5,6,7...
                    }
                }
            }
             // The full count is printed before the chosen ending, e.g. a count of 10 has ii=0 and
             // i=0 and gets the plural ending.
             tvRatingCnt.setText(_orderRec.getRatingCnt()+s);
        } else {
            tvRating.setVisibility(View.GONE);
            imgRating2.setVisibility(View.GONE);
            tvRatingCnt.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the timer means no new ticks are scheduled after the activity is destroyed.
        if (timer != null) {
            timer.cancel();
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back and Home key events are consumed, so these keys do not close the screen; leaving
        // goes through its buttons or the session.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME)
            return true;
        else return super.onKeyDown(keyCode, event);
    }

    /**
     * Formats a signed millisecond interval as minutes and seconds; MM and SS are truncated toward
     * zero and share the sign of time, so the minus is added once from time itself.
     */
    public String getMM_SS(long time) {
        int MM = (int) (time / 60000);
        // For 125000 ms MM is 2 and SS is 5, giving 02:05; for -65000 ms MM is -1 and SS is -5,
        // giving -01:05; for -30000 ms MM is 0, so only the check on time supplies the minus.
        int SS = (int) ((time - MM * 60000) / 1000);
        String s;
        // Sixty or more whole minutes either side of zero replace the figures with a fixed
        // message.
        if (Math.abs(MM) >= 60) {
            s = "Прошло больше часа";
        } else {
            String strMM = String.valueOf(Math.abs(MM));
            String strSS = String.valueOf(Math.abs(SS));
            if (strMM.length() == 1) strMM = "0" + strMM;
            if (strSS.length() == 1) strSS = "0" + strSS;
            if (time>=0)
                s = strMM + ":" + strSS;
            else s = "-"+strMM + ":" + strSS;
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

    /**
     * Runs on the UI thread once a second and once directly from onPreExecute; in the
     * CLIENT_STATE_ORDER state the order record is re-read from the session on each call.
     */
    private void updateData() {
        if (getSession().getStateClient().getState() == PacketClientStateChangedRequest.CLIENT_STATE_ORDER) {
            orderRec = getSession().getStateClient().getOrderRecord();
            if (!showNotify) {
                showPredlagOrder(orderRec);
                btnLeft.setText("Такcометр");
                btnLeft.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                showNotify = true;
            }
            // time still holds the remaining interval from the previous call here (0 on the
            // first), since it is updated only after this line; a distance of zero or less leaves
            // the earlier text in place.
            double distOrder = getSession().getGPSMeter().getDistToOrder(orderRec, time.getTime());
            if (distOrder > 0) {
                tvFrom.setText(tvFromBeg + new DecimalFormat("#.#").format(distOrder / 1000) + "км. " + orderRec.getFrom());
            }
            //время в миллисекундах.
            time.setTime(orderRec.getFinishOrderTime().getTime() + orderRec.getWaiting() * 60000 - DateTimeServ.NowServer().getTime());
            // The interval set just above is the order finish time plus the waiting minutes minus
            // server time. For example, a finish 2 minutes away with 5 waiting minutes gives
            // 420000 ms, shown as 07:00, and the value goes negative once that moment has passed.
            tvTimer.setText("Таймер: " + getMM_SS(time.getTime()));
        } else {
            tvTimer.setText("Таймер: Ждите подтверждения заказа");
            btnLeft.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.prev_32x8), null, null, null);
        }

        // Once more than TIME_CLOSE_NAVITEL whole seconds have passed since the navigator launch,
        // the pending return is cleared and the session reopens the form for the current state and
        // substate; both times are cut to seconds before subtracting.
        if (timeStartNav != null) {
            //Проверим не пора ли закрыть фрейм navitel
            if ((DateTimeServ.NowServer().getTime() / 1000 - timeStartNav.getTime() / 1000) > TIME_CLOSE_NAVITEL) {
                timeStartNav = null;
                getSession().closeAllActivityAndShowTempForm(getSession().getStateClient().getState(), getSession().getStateClient().getSubState());
            }
        }
        statusBar.updateFields();
    }

    @Override
    protected void onPreExecute() {
        // The order fields are filled here for every client state, before updateData, which in the
        // CLIENT_STATE_ORDER state rewrites them again on its first call.
        orderRec = getSession().getStateClient().getOrderRecord();
        showPredlagOrder(orderRec);

        updateData();
        // The timer fires at once and then every 1000 ms on its own thread; post hands each update
        // to the UI thread, where views may be changed.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                tvTimer.post(new Runnable() {
                    @Override
                    public void run() {
                        updateData();
                    }
                });
            }
        }, 0, 1000);
    }
}
