package rhen.taxiandroid.ngui;

import android.media.AudioManager;
import android.os.Bundle;

public abstract class ServiceBindActivity extends BaseActivity {
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Volume keys adjust the music stream while this activity shows.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);	
	}

}
