/*
 * Shows connection progress while the session connects, refreshing a status label once per second
 * from session state. A java.util.Timer polls the session, and each tick posts its work to the
 * label's UI thread. The screen closes itself when the session asks for the connecting form to
 * close, or when the user exits, which also disconnects.
 */
package rhen.taxiandroid.ngui;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import rhen.taxiandroid.comm.Session;

public class frmConnecting extends ServiceMetodActivity{
    Timer timerConnection;
	int countReConnection = 0;
    private TextView tvConnection;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.frmconnecting);

        tvConnection = (TextView)findViewById(R.id.tvConnection);

	}
    
    public void onClickBtnExit(View view) {
    	timerConnection.cancel();
    	getSession().disconnect();
    	finish();
    }
    
    protected void onDestroy(){
        super.onDestroy();
        // Stops the timer so that the polling ends with the activity.
        if (timerConnection!=null)
        	timerConnection.cancel();
    }

	@Override
	protected void onBackGroundRun() {}

	@Override
	protected void onBackGroundAfter() {}

	@Override
	protected void onPreExecute() {
        timerConnection = new Timer();
        timerConnection.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the timer's own thread, so updates to the label are posted to
                // the UI thread.
                tvConnection.post(new Runnable() {
                    public void run() {
                        countReConnection = getSession().getCountReConnection();
                        String text = "Подключение...";
                        // The attempt number appears only from the second reconnection attempt on.
                        // A connected state replaces the whole text with the login message.
                        if ( countReConnection > 1)
                        	text = text + "\n попытка #"+countReConnection;

                        // connected: logging in
                        if (getSession().getState()==Session.STATE_CONNECTED)
                			text = "Вход в систему...";
                        
                        tvConnection.setText(text);

                        // The timer is cancelled before finishing, so no later tick touches the
                        // closed screen.
                        if (getSession().isCloseFormConnecting()) {
							timerConnection.cancel();
                            finish();
                        }
                    }
                });
            }
        }, 0, 1000);		
	}
}
