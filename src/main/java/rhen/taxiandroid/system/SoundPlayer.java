package rhen.taxiandroid.system;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.speech.tts.TextToSpeech;

import java.io.File;
import java.math.BigDecimal;
import java.util.Locale;

import rhen.taxiandroid.ngui.TaxiApplication;

/**
 * Plays the app's sounds from files in the data folder (the update list delivers them there) and
 * speaks the fare. A missing file is skipped silently.
 */
public class SoundPlayer {
	public static final String SOUND_ACCEPT = "accept.wav";
	public static final String SOUND_ERR = "err.wav";
	public static final String SOUND_SIREN = "siren.wav";
	public static final String SOUND_BEEP = "beep.wav";
	public static final String SOUND_PHOTO = "photo.wav";
	public static final String SOUND_FREE = "free.wav";
	public static final String SOUND_FREEPREDVAR = "freepredvar.wav";

	/** True while the rank grid is in front. */
	public boolean playInForm = false;
	/** The rank whose free-order list is open, -1 when none is. */
	public int stoyIdxInFrmFreeOrderList = -1;

	private final String pathToData;
	private TextToSpeech tts;

	public SoundPlayer(String pathToData) {
		this.pathToData = pathToData;
	}

	public void playAccept() {
		play(SOUND_ACCEPT);
	}

	public void playErr() {
		play(SOUND_ERR);
	}

	public void playSiren() {
		play(SOUND_SIREN);
	}

	public void playBeep() {
		play(SOUND_BEEP);
	}

	public void playPhoto() {
		play(SOUND_PHOTO);
	}

	/** A rank's order count rose: heard on the rank grid or in that rank's free-order list. */
	public void playFree(int stoyanIdx, boolean soundOn) {
		if (soundOn && (playInForm || stoyIdxInFrmFreeOrderList == stoyanIdx))
			play(SOUND_FREE);
	}

	public void playFreePredvar(boolean soundOn) {
		if (soundOn)
			play(SOUND_FREEPREDVAR);
	}

	/** Speaks the amount to pay with its currency. */
	public void playSumm(BigDecimal costFull, BigDecimal costToPay, String currency) {
		final String text = "К оплате " + costToPay.stripTrailingZeros().toPlainString() + " "
				+ ("RUB".equalsIgnoreCase(currency) ? "рублей" : currency);
		if (tts != null) {
			tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "summ");
			return;
		}
		tts = new TextToSpeech(TaxiApplication.getInstance(), new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(int status) {
				if (status == TextToSpeech.SUCCESS) {
					tts.setLanguage(new Locale("ru"));
					tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "summ");
				}
			}
		});
	}

	private void play(String fileName) {
		File file = new File(pathToData + fileName);
		if (!file.exists())
			return;
		try {
			MediaPlayer player = new MediaPlayer();
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.setDataSource(file.getPath());
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			player.prepare();
			player.start();
		} catch (Exception e) {
			CustomExceptionHandler.getLog().LogExeption(false, "SoundPlayer " + fileName, e);
		}
	}
}
