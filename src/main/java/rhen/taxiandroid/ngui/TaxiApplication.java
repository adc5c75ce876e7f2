/*
 * Holds one application-wide Prefs and SoundPlayer, built in onCreate. The constructor stores a
 * static instance, so getInstance works early, but both getters return null until onCreate has
 * run.
 */
package rhen.taxiandroid.ngui;

import android.app.Application;

import rhen.taxiandroid.system.Prefs;
import rhen.taxiandroid.system.SoundPlayer;

public class TaxiApplication extends Application 
{
	private Prefs prefs;
	private SoundPlayer soundPlayer;
	private static TaxiApplication      instance;
	public static TaxiApplication getInstance(){
	    return instance;
	}
	public TaxiApplication()
	{
		instance = this;
	}

	public void onCreate()
	{
		super.onCreate();
		prefs = new Prefs(this);
		soundPlayer = new SoundPlayer(prefs.getPathToData());
	}

	public Prefs getPrefs() 
	{
		return prefs;
	}

	public SoundPlayer getSoundPlayer()
	{
		return soundPlayer;
	}
}
