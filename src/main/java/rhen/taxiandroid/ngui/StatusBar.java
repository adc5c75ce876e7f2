/*
 * Shows a status strip with GPS, connection, server-clock time, battery, pending pre-orders and a
 * rating, all redrawn by updateFields. Battery level comes from a broadcast receiver into two
 * fields that the next refresh reads. The other values are read from the Session of the hosting
 * activity, so the context must be a ServiceBindActivity inside a TaxiApplication. Clicks on the
 * pre-order block and on the rating block either show a toast, refresh the bar or open frmNews.
 */
package rhen.taxiandroid.ngui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.BatteryManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.TimeZone;

import rhen.taxiandroid.comm.Session;
import rhen.taxiandroid.gps.GPSMeterBase;
import rhen.taxiandroid.protocol.OrderRecord;
import rhen.taxiandroid.system.DateTimeServ;
import rhen.taxiandroid.system.Prefs;
import rhen.taxiandroid.system.SoundPlayer;

public class StatusBar extends RelativeLayout 
{
	private Context context;
	ImageView imgSatellite;
	TextView  tvSatCount;
	ImageView imgConnect;
	TextView  tvTime;
	ImageView imgBattary;
	RelativeLayout rlPredvar;
	ImageView imgPredvar;
	TextView  tvPredvarCnt;

	LinearLayout llRating;
	TextView  tvRating;
	
	/**
	 * Battery charge in percent, written by batteryInfoReceiver. It stays 0 until the first
	 * broadcast arrives, so an early refresh draws battery_1.
	 */
	private int battStatus = 0;
	private boolean isPlugged = false;

	// predvar order count seen at the previous update
	private int predvarOrderCount = 0;

	private Prefs prefs;
	private SoundPlayer soundPlayer;
	
	/**
	 * Keeps only level, scale and plugged. Example: level 45 and scale 100 give battStatus 45, and
	 * any non-zero plugged value counts as charging.
	 */
	private BroadcastReceiver batteryInfoReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
			int icon_small = intent.getIntExtra(BatteryManager.EXTRA_ICON_SMALL, 0);
			int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
			boolean present = intent.getExtras().getBoolean(
					BatteryManager.EXTRA_PRESENT);
			int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
			int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
			String technology = intent.getExtras().getString(
					BatteryManager.EXTRA_TECHNOLOGY);
			int temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
			int voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
			battStatus = (int) (100F * (((float)level)/scale));
			isPlugged = plugged != 0;
		}

	};

	public StatusBar(Context _context)
	{
		super(_context);
		context = _context;

		// ACTION_BATTERY_CHANGED is a sticky broadcast, so the current battery state is delivered
		// without waiting for a change.
		context.registerReceiver(this.batteryInfoReceiver,
				new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		// prefs and soundPlayer must be set before initComponent, because its closing updateFields
		// call reads both.
		prefs = ((TaxiApplication) context.getApplicationContext()).getPrefs();
		soundPlayer=TaxiApplication.getInstance().getSoundPlayer();
		
		initComponent();
	}

	/**
	 * Inflates the layout into this view and caches the child views that updateFields writes to.
	 * It then attaches the click handlers and draws the first state.
	 */
	private void initComponent()
	{
		LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.statusbar, this);

		imgSatellite = (ImageView) findViewById(R.id.imgSatellite);
		tvSatCount = (TextView) findViewById(R.id.tvSatCount);
		imgConnect = (ImageView) findViewById(R.id.imgConnect);
		tvTime = (TextView) findViewById(R.id.tvTime);
		imgBattary = (ImageView) findViewById(R.id.imgBattary);
		rlPredvar=(RelativeLayout) findViewById(R.id.rlPredvar);
		tvPredvarCnt=(TextView) findViewById(R.id.tvPredvarCnt);
		imgPredvar=(ImageView)findViewById(R.id.imgPredvar);
		
		llRating=(LinearLayout)findViewById(R.id.llRating);
		tvRating=(TextView)findViewById(R.id.tvRating);
				
		rlPredvar.setOnClickListener(onClickPredvarListener);
		llRating.setOnClickListener(onClickRatingListener);
		updateFields();
	}
	private final OnClickListener onClickSoundListener = new OnClickListener()
	{
		public void onClick(View v)
		{
				prefs.setSoundFreeOrder(!prefs.isSoundFreeOrder());
				if(prefs.isSoundFreeOrder())
					Toast.makeText(context, "Оповещение о свободных заказах ВКЛЮЧЕНО", Toast.LENGTH_LONG).show();
				else
					Toast.makeText(context, "Оповещение о свободных заказах ВЫКЛЮЧЕНО", Toast.LENGTH_LONG).show();
			
			updateFields();
		}


	};
	private final OnClickListener onClickThemeListener = new OnClickListener()
	{
		public void onClick(View v)
		{
			prefs.changeThemeMode();
			if(prefs.getCurrThemeMode().equals("day"))
				Toast.makeText(context, "Выбран 'Дневной режим'", Toast.LENGTH_LONG).show();
			else if(prefs.getCurrThemeMode().equals("night"))
				Toast.makeText(context, "Выбран 'Ночной режим'", Toast.LENGTH_LONG).show();
			else
				Toast.makeText(context, "Выбран 'Автоматический режим'", Toast.LENGTH_LONG).show();
			updateFields();
		}


	};
	/**
	 * Shows a toast only while the client state reports an unfinished confirmed order, then
	 * redraws the bar either way.
	 */
	private final OnClickListener onClickPredvarListener = new OnClickListener()
	{
		public void onClick(View v)
		{
			if(prefs.getSession().getStateClient().isHasNotCompleteOrder())
			{
				Toast.makeText(context, "У Вас в очереди 1 подтвержденный заказ", Toast.LENGTH_LONG).show();
			}
			
			updateFields();
		}


	};
	

	/**
	 * Opens the detail screen only when both the coefficient display and its detail option are
	 * enabled. Otherwise the click does nothing.
	 */
	private final OnClickListener onClickRatingListener = new OnClickListener()
	{
		public void onClick(View v)
		{
			if(prefs.isShowDynKoef() && prefs.isShowDynKoefDetail())
			{
				Intent intent = new Intent();
				intent.setClass(context, frmNews.class);
				intent.putExtra(frmNews.EXT_SHOWTYPE, frmNews.SHOW_DYNKOEFDETAIL);
				context.startActivity(intent);
			}
		}


	};
	
	/**
	 * Redraws every indicator from the current Session and does nothing when the activity has no
	 * session yet. It also updates predvarOrderCount, so the order of refreshes decides when the
	 * new pre-order sound plays.
	 */
	public void updateFields()
	{
		Session ses = ((ServiceBindActivity) context).getSession();
		if (ses != null)
		{
			Resources r=this.getResources();
			if (ses.getGPSMeter() != null) 
			{
				GPSMeterBase.GPSStateSignal gpsStateSignal=ses.getGPSMeter().getGpsStateSignal();
				// Only GoodSignal gives the black icon. Every other signal state, and a missing
				// GPS meter, shows red.
				if (gpsStateSignal==GPSMeterBase.GPSStateSignal.GoodSignal) 
				{
					imgSatellite.setImageResource(R.drawable.satellite_black);
				}
				else
				{
					imgSatellite.setImageResource(R.drawable.satellite_red);
				}
				// One-digit counts use larger text and a higher offset than two-digit counts, so
				// both fit the satellite icon. For example, 7 uses 14sp with a 13dip top padding,
				// and 12 uses 11sp with 16dip.
				if(ses.getGPSMeter().getSatelliteCount()<10)
				{
					tvSatCount.setTextSize(14);
					tvSatCount.setPadding((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,22,r.getDisplayMetrics()),
										  (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,13,r.getDisplayMetrics()),0,0);
					
				}
				else
				{
					tvSatCount.setTextSize(11);
					tvSatCount.setPadding((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,22,r.getDisplayMetrics()),
										  (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,16,r.getDisplayMetrics()),0,0);
				}

				tvSatCount.setText(Integer.toString(ses.getGPSMeter().getSatelliteCount()));
			}
			else
			{
				imgSatellite.setImageResource(R.drawable.satellite_red);
				tvSatCount.setText("0");
			}
			if (ses.getState() == Session.STATE_CONNECTED)
			{
				imgConnect.setImageResource(R.drawable.gprs_on);
			}
			else
			{
				imgConnect.setImageResource(R.drawable.gprs_off);
			}

			Calendar calendar = Calendar.getInstance();
			// The zone ID is built from the configured offset. For example, offset 3 gives
			// "GMT+3", and the hour and minute of the server time are then read in that zone.
			calendar.setTimeZone(TimeZone.getTimeZone("GMT+"+ses.getPrefs().getTimeZoneOffset()));
			calendar.setTime(DateTimeServ.NowServer());
			tvTime.setText(OrderRecord.normalize(calendar.get(Calendar.HOUR_OF_DAY)) + ":" + 
						   OrderRecord.normalize(calendar.get(Calendar.MINUTE)));
			
			if (isPlugged)
			{
				imgBattary.setImageResource(R.drawable.battery_plugged);
			} 
			else
			{
				// Buckets are 0–20, 21–40, 41–60, 61–80 and 81–100. For example, 55 selects
				// battery_3. A value outside 0–100 matches no branch and leaves the previous
				// image.
				if (battStatus <= 20)
					imgBattary.setImageResource(R.drawable.battery_1);
				else if (battStatus > 20 && battStatus <= 40)
					imgBattary.setImageResource(R.drawable.battery_2);
				else if (battStatus > 40 && battStatus <= 60)
					imgBattary.setImageResource(R.drawable.battery_3);
				else if (battStatus > 60 && battStatus <= 80)
					imgBattary.setImageResource(R.drawable.battery_4);
				else if (battStatus > 80 && battStatus <= 100)
					imgBattary.setImageResource(R.drawable.battery_full);
			}
			
			// An unfinished confirmed order takes priority: the block stays visible with a green
			// clock and no count.
			if(prefs.getSession().getStateClient().isHasNotCompleteOrder())
			{
				rlPredvar.setVisibility(View.VISIBLE);
				tvPredvarCnt.setVisibility(View.INVISIBLE);
				imgPredvar.setImageDrawable(getResources().getDrawable(R.drawable.clock_green));
			}
			else
			{
				imgPredvar.setImageDrawable(getResources().getDrawable(R.drawable.clock));
				tvPredvarCnt.setText(""+ses.getStateStorage().getPredvarOrderCount());
				tvPredvarCnt.setVisibility(View.VISIBLE);
				// The block is shown only when at least one pre-order is waiting, and hidden at
				// zero.
				if(ses.getStateStorage().getPredvarOrderCount()>0)
				{
					rlPredvar.setVisibility(View.VISIBLE);
					// Plays the sound only when the count rose since the last refresh. For
					// example, 2 then 3 plays it, while 3 then 3 or 3 then 2 do not. The
					// preference flag is passed on to the player.
					if(ses.getStateStorage().getPredvarOrderCount()>predvarOrderCount )
						soundPlayer.playFreePredvar(prefs.isSoundFreeOrder());

						
					if(ses.getStateStorage().getPredvarOrderCount()<10)
					{
						tvPredvarCnt.setTextSize(14);
						tvPredvarCnt.setPadding((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,20,r.getDisplayMetrics()),
											    (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,13,r.getDisplayMetrics()),0,0);
						
					}
					else
					{
						tvPredvarCnt.setTextSize(11);
						tvPredvarCnt.setPadding((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,18,r.getDisplayMetrics()),
											    (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,16,r.getDisplayMetrics()),0,0);
					}
			
				}
				else
				{
					rlPredvar.setVisibility(View.INVISIBLE);
				}
			}
			// Saved on every refresh, including the green-clock branch. A rise that happens while
			// that branch is shown therefore never triggers the sound later.
			predvarOrderCount=ses.getStateStorage().getPredvarOrderCount();
			
			if (prefs.isShowDynKoef()) 
			{
				llRating.setVisibility(View.VISIBLE);
				// The pattern keeps at least one integer digit and exactly one decimal. For
				// example, 12.345 shows as "12.3" and 0.5 as "0.5".
				DecimalFormat df = new DecimalFormat("##0.0");
				tvRating.setText(df.format(ses.getStateClient().getDynKoef()));
				// The background follows the sign of the grade: red below zero, green above zero
				// and yellow at zero.
				if (ses.getStateClient().getGradeDynKoef() < 0)
				{
					llRating.setBackgroundColor(getResources().getColor(R.color.Red));
				}
				else if (ses.getStateClient().getGradeDynKoef() > 0)
				{
					llRating.setBackgroundColor(getResources().getColor(R.color.Green));
				}
				else
				{
					llRating.setBackgroundColor(getResources().getColor(R.color.Yellow));
				}
			} 
			else
			{
				llRating.setVisibility(View.INVISIBLE);
			}
		}
	}
}
