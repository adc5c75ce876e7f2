/*
 * Shows one order to the driver, either an offer sent to this driver or a free order picked from
 * the list, and sends the driver's answer back through the session. onCreate binds the views and
 * reads the mode from the intent. onPreExecute then loads the order, fills the labels and starts a
 * countdown that ticks once a second on a Timer thread. Accepting goes through a minute picker,
 * and refusing an offer goes through a confirmation screen; both come back in onActivityResult.
 * Every answer, including the automatic refusal when the countdown runs out, goes through
 * orderRequest, which replies and finishes the screen. Button and result handlers use orderRec and
 * timerProgress, so they depend on onPreExecute having run first.
 */
package rhen.taxiandroid.ngui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import rhen.taxiandroid.comm.ActionFailedException;
import rhen.taxiandroid.protocol.AddressRecord;
import rhen.taxiandroid.protocol.OrderRecord;
import rhen.taxiandroid.protocol.PacketPredlagRequest;
import rhen.taxiandroid.protocol.PacketPredlagResponseAcc;
import rhen.taxiandroid.protocol.PacketTakeFreeOrderResponse;
import rhen.taxiandroid.system.Base64Coder;
import rhen.taxiandroid.system.DateTimeServ;

public class frmOrderPredlag extends ServiceMetodActivity {
    /**
     * Intent extra key; true selects the free-order mode, with no confirmation on refusal and a
     * fixed 30-second countdown.
     */
    public static final String EXT_FREEORDER="freeorder";
    final int REQUESTCODE_MINUTELIST = 1;
    final int REQUESTCODE_CANSEL = 2;
    final int REQUESTCODE_MAP = 3;
    private TextView tvTimer;
    private TextView tvComments;
    private TextView tvFrom;
    private TextView tvTo;
    private TextView tvCategory;
    private TextView tvClient;
    private TextView tvEndTime;
    private TextView tvRating;
    private ImageView imgRating2;
    private TextView tvRatingCnt;
    private Button btnCansel;
    private Button btnAccept;
    private TextView tvFineInfo;
    private Timer timerProgress;
    private PacketPredlagRequest predlag;
    private OrderRecord orderRec;
    /**
     * Set only in free-order mode, where orderRec points to the same record; the offer mode reads
     * its order from predlag instead.
     */
    private OrderRecord freeOrderRec;
    private PacketPredlagResponseAcc respAcc;
    private Context context;
    /**
     * Seconds left on the countdown, written only by the timer thread; when it reaches zero the
     * offer is refused automatically.
     */
    int cntIter;
    /**
     * Whole minutes until the preliminary order's end time, passed to the minute picker; it is
     * only read while predvarOrder is true.
     */
    String predvarMinutes;
    boolean freeOrder = false;
    boolean predvarOrder = false;

    GeoAppListAdapter appListAdapter;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        /**
         * создание Окна
         */
        super.onCreate(savedInstanceState); // вызываем метод предка
        requestWindowFeature(Window.FEATURE_NO_TITLE); // эта строка убирает заголовок активити
        setContentView(R.layout.frmorderpredlag); // устанавливаем графический интерфейс
        context = this;
        tvTimer = (TextView) findViewById(R.id.tvTimer);
        tvComments = (TextView) findViewById(R.id.tvComments);
        tvFrom = (TextView) findViewById(R.id.tvFrom);
        tvTo = (TextView) findViewById(R.id.tvTo);
        tvCategory = (TextView) findViewById(R.id.tvCategory);
        tvClient = (TextView) findViewById(R.id.tvClient);
        tvEndTime = (TextView) findViewById(R.id.tvEndTime);
        tvRating = (TextView) findViewById(R.id.tvRating);
        imgRating2 = (ImageView) findViewById(R.id.imgRating2);
        tvRatingCnt = (TextView) findViewById(R.id.tvRatingCnt);
        btnCansel = (Button) findViewById(R.id.btnCansel);
        btnAccept = (Button) findViewById(R.id.btnAccept);
        tvFineInfo = (TextView) findViewById(R.id.tvFineInfo);
        // getExtras() is null when the intent carries no extras, so the starting intent must have
        // some; a missing key reads as false.
        freeOrder = getIntent().getExtras().getBoolean(EXT_FREEORDER);
    }

    public void onClickBtnCansel(View v) throws ActionFailedException {
        // In free-order mode a refusal sends nothing: freeOrderRequest only talks to the server
        // when accepting, so this just closes the screen.
        if (freeOrder) {
            orderRequest(false, 0);
        } else {
            Intent intent = new Intent();
            intent.setClass(context, frmConfirmation.class);
            intent.putExtra(frmConfirmation.EXT_NAME_BUTTON, "ОТКАЗ");
            intent.putExtra(frmConfirmation.EXT_TEXT, "ВЫ УВЕРЕНЫ ?");
            intent.putExtra(frmConfirmation.EXT_ICON_ID, R.drawable.prev_32x8);
            intent.putExtra(frmConfirmation.EXT_VISIBLE_BTN, true);
            // The confirmation screen shows the order's fine info, so the driver sees the penalty
            // before confirming the refusal.
            intent.putExtra(frmConfirmation.EXT_FINE_INFO, orderRec.getFineInfo());
            startActivityForResult(intent, REQUESTCODE_CANSEL);
        }
    }

    public void onClickBtnAccept(View v) {
        Intent intent = new Intent(getBaseContext(),
                frmMinuteList.class);
        // The picker learns whether this is a preliminary order and how many minutes remain;
        // otherwise it gets an empty time string.
        if (predvarOrder) {
            intent.putExtra(frmMinuteList.EXT_ISPREDVAR, true);
            intent.putExtra(frmMinuteList.EXT_PREDVARTIME, predvarMinutes);
        } else {
            intent.putExtra(frmMinuteList.EXT_ISPREDVAR, false);
            intent.putExtra(frmMinuteList.EXT_PREDVARTIME, "");
        }
        startActivityForResult(intent, REQUESTCODE_MINUTELIST);
    }

    public void onClickBtnMap(View v) {
        Intent intent = new Intent();
        intent.setClass(getBaseContext(), frmChooseAddress.class);
        // The address list is packed into one string with Base64Coder so that it fits in a single
        // intent extra; startActivity is used because no result is expected.
        String adrListStr = AddressRecord.packToStr(orderRec.getAddressList(), Base64Coder.getInstance());
        intent.putExtra(frmChooseAddress.EXTRA_ADRLIST, adrListStr);
        startActivity(intent);
    }

    // One reply per offer: the countdown's thread and the driver may answer at the same moment,
    // and the first reply closes the screen.
    private synchronized void orderRequest(boolean accept, int res) throws ActionFailedException {
        if (isFinishing())
            return;
        if (freeOrder) {
            freeOrderRequest(accept, res);
        } else {
            predlagOrderRequest(accept, res);
        }
    }

    /**
     * If there is no session, no reply is sent, but the screen still closes.
     */
    private void predlagOrderRequest(boolean accept, int res) throws ActionFailedException {
        if (getSession() != null) {
            // Stops the countdown first, so that its thread cannot fire another refusal while this
            // reply is in flight.
            timerProgress.cancel();
            OrderRecord ord = predlag.getOrderRecord();
            respAcc = getSession().sendPredlagReply(ord, accept, res);

            if (!respAcc.isSuccessful()) {
                // The server's message is shown either way; only the title and the "Ошибка."
                // prefix mark a failure.
                getSession().showMessage(10, "Ошибка", "Ошибка. " + respAcc.getMessage());
            } else {
                getSession().showMessage(10, "Уведомление", respAcc.getMessage());
            }
        }
        finish();
    }

    private void freeOrderRequest(boolean accept, int res) throws ActionFailedException {
        if (getSession() != null && accept) {
            timerProgress.cancel();
            OrderRecord ord = freeOrderRec;
            // The picked minutes are narrowed to a byte, so values above 127 wrap.
            PacketTakeFreeOrderResponse resp = getSession().takeOrder(ord, (byte) res);
            if (!resp.isSuccessful()) {
                getSession().showMessage(10, "Ошибка", resp.getMessage());
            }
        }
        finish();
    }

    private void showPredlagOrder(OrderRecord orderRec) {
        // Each label keeps its caption from the layout and gets the order data appended, so a
        // second call would append the data again.
        tvComments.setText(tvComments.getText() + orderRec.getComment());
        if (orderRec.getDistance() > 0) {
            // The distance is divided by 1000 for kilometres, and the pattern "#.#" keeps at most
            // one decimal place, dropping a zero one.
            tvFrom.setText(tvFrom.getText()
                    + new DecimalFormat("#.#").format(orderRec.getDistance() / 1000) + "км. "
                    + orderRec.getFrom());
        } else {
            tvFrom.setText(tvFrom.getText() + orderRec.getFrom());
        }

        tvTo.setText(tvTo.getText() + orderRec.getTo());
        tvCategory.setText(tvCategory.getText() + orderRec.getPhoneCat());
        tvClient.setText(tvClient.getText() + orderRec.getFio());
        if (orderRec.getPredvar()) {
            tvEndTime.setVisibility(View.VISIBLE);
            Calendar cal = Calendar.getInstance();
            // The end time is shown as hours and minutes in a GMT zone built from the offset in
            // the session's preferences, not in the device's zone.
            cal.setTimeZone(TimeZone.getTimeZone("GMT+" + String.valueOf(getSession().getPrefs().getTimeZoneOffset())));
            cal.setTime(orderRec.getPredvarEndTime());
            tvEndTime.setText(tvEndTime.getText() + OrderRecord.normalize(cal.get(Calendar.HOUR_OF_DAY)) + ":" +
                    OrderRecord.normalize(cal.get(Calendar.MINUTE)));
        } else {
            tvEndTime.setVisibility(View.GONE);
        }

        // A rating from 1 to 5 picks the matching image; any other positive value shows the labels
        // but leaves the image unchanged.
        if (orderRec.getRating() > 0) {
            tvRating.setVisibility(View.VISIBLE);
            imgRating2.setVisibility(View.VISIBLE);
            tvRatingCnt.setVisibility(View.VISIBLE);
            if (orderRec.getRating() == 1)
                imgRating2.setImageResource(R.drawable.rating1big);
            if (orderRec.getRating() == 2)
                imgRating2.setImageResource(R.drawable.rating2big);
            if (orderRec.getRating() == 3)
                imgRating2.setImageResource(R.drawable.rating3big);
            if (orderRec.getRating() == 4)
                imgRating2.setImageResource(R.drawable.rating4big);
            if (orderRec.getRating() == 5)
                imgRating2.setImageResource(R.drawable.rating5big);
            // i is the last digit of the count, and ii is the last two digits when the count is
            // above 10. They choose the Russian plural ending: 21 gives i=1 and ii=21, so
            // "оценка"; 12 gives ii=12, so "оценок"; 3 gives "оценки"; 10 gives i=0, so "оценок".
            int i = Integer.parseInt(Integer.toString(orderRec.getRatingCnt()).substring(Integer.toString(orderRec.getRatingCnt()).length()-1));
            int ii =0;
            if(orderRec.getRatingCnt()>10)
             ii = Integer.parseInt(Integer.toString(orderRec.getRatingCnt()).substring(Integer.toString(orderRec.getRatingCnt()).length()-2));
            String s = " оцен";
            if(ii>=11 && ii<=19 ) {
                s = s + "ок";
            } else {
                if (i == 1)
                    s = s + "ка";
                else if (i >= 2 && i <= 4)
                    s = s + "ки";
                else
                    s = s + "ок";
            }
            tvRatingCnt.setText(orderRec.getRatingCnt() + s);
        } else {
            tvRating.setVisibility(View.GONE);
            imgRating2.setVisibility(View.GONE);
            tvRatingCnt.setVisibility(View.GONE);
        }
        // The fine info shows only when it is non-empty; otherwise its row is removed from the
        // layout.
        if (orderRec.getFineInfo() != null && !"".equals(orderRec.getFineInfo())) {
            tvFineInfo.setVisibility(View.VISIBLE);
            tvFineInfo.setText(orderRec.getFineInfo());
        } else {
            tvFineInfo.setVisibility(View.GONE);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picker returns its choice in "minuteTime"; if the extra is missing, 0 is sent as the
        // accepted time.
        if (resultCode == RESULT_OK && requestCode == REQUESTCODE_MINUTELIST) {
            int minuteTime = data.getIntExtra("minuteTime", 0);
            try {
                orderRequest(true, minuteTime);
            } catch (ActionFailedException e) {
            }
        }
        // Only a confirmed refusal sends the decline; backing out of the confirmation screen
        // leaves the offer open and the countdown running.
        if (resultCode == RESULT_OK && requestCode == REQUESTCODE_CANSEL) {
            try {
                orderRequest(false, 0);
            } catch (ActionFailedException e) {
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timer is null if the screen closes before onPreExecute has created it. Cancelling it
        // stops further ticks from calling orderRequest after the screen is gone.
        if (timerProgress != null) timerProgress.cancel();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // отключили кнопки Назад и Домой
        switch (keyCode) {
            // Returning true consumes these keys, so the screen leaves only through an answer or
            // the expiring countdown.
            case KeyEvent.KEYCODE_BACK:
                return true;
            case KeyEvent.KEYCODE_HOME:
                return true;
        }
        return super.onKeyDown(keyCode, event);

    }

    @Override
    protected void onBackGroundRun() {
    }

    @Override
    protected void onBackGroundAfter() {
        appListAdapter = GeoAppListAdapter.getGeoAppListAdapter(this, getSession());
    }

    @Override
    protected void onPreExecute() {
        if (freeOrder) {
            freeOrderRec = getSession().getFreeOrder();
            orderRec = freeOrderRec;
            btnCansel.setText("Назад");
            cntIter = 30;
        } else {
            predlag = getSession().getPredlag();
            orderRec = predlag.getOrderRecord();
            cntIter = predlag.getTimeOut();
        }
        predvarOrder = orderRec.getPredvar();
        // Whole minutes from server time to the order's end time, truncated. For example, 150000
        // ms ahead gives 2. If the time has already passed, the order is treated as not
        // preliminary for the minute picker.
        long delta = (orderRec.getPredvarEndTime().getTime() - DateTimeServ.NowServer().getTime()) / (60 * 1000); //разница в минутах
        if (delta < 0) {
            predvarOrder = false;
        } else {
            predvarMinutes = String.valueOf(delta);
        }
        showPredlagOrder(orderRec);

        timerProgress = new Timer();
        // The task starts at once and repeats every 1000 ms. With cntIter=30, ticks show 30 down
        // to 0, and the tick showing 0, about 30 seconds in, sends the refusal.
        timerProgress.schedule(new TimerTask() {
            @Override
            public void run() {
                // The value of this tick, as the counter is decremented before the text is set.
                final int shown = cntIter;
                // TimerTask runs off the UI thread, so the text is set by posting to the view.
                tvTimer.post(new Runnable() {
                    @Override
                    public void run() {
                        tvTimer.setText("Таймер: "+String.valueOf(shown)+" сек.");
                    }
                });
                if (cntIter <= 0) {
                    try {
                        orderRequest(false, 0);
                    } catch (ActionFailedException e) {
                    }
                    // Later ticks until the timer is cancelled do nothing, because orderRequest
                    // returns once the activity is finishing.
                    finish();
                }
                cntIter--;
            }
        }, 0, 1000);
    }
}
