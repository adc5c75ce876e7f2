// Stand-in for the Android host under Robolectric: it does the device's part of creating each
// Activity and the Session service that the app starts, stops and finishes, and delivers results.
package rhen.taxiandroid.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

public class AndroidHost {

	private static class Running {
		final ActivityController<? extends Activity> controller;
		final Intent intent;
		final Activity caller;
		/** As on a device, an activity started under another is created when it comes to the front. */
		boolean created;

		Running(ActivityController<? extends Activity> controller, Intent intent, Activity caller) {
			this.controller = controller;
			this.intent = intent;
			this.caller = caller;
		}

		boolean finishing() {
			return created && controller.get().isFinishing();
		}
	}

	private final List<Running> stack = new ArrayList<Running>();
	private ServiceController<? extends Service> service;
	private long clock = System.currentTimeMillis();

	public Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts an activity as the launcher does, then lets the app run. */
	public <T extends Activity> T launch(Class<T> cls) {
		app().startActivity(new Intent(app(), cls).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		pump(0);
		return cls.cast(top());
	}

	/** The activity in front, or null. */
	public Activity top() {
		return stack.isEmpty() || !stack.get(stack.size() - 1).created ? null : stack.get(stack.size() - 1).controller.get();
	}

	/** The running activity of this class nearest the front, or null. */
	public <T extends Activity> T find(Class<T> cls) {
		for (int i = stack.size() - 1; i >= 0; i--)
			if (stack.get(i).created && cls.isInstance(stack.get(i).controller.get()))
				return cls.cast(stack.get(i).controller.get());
		return null;
	}

	public Service service() {
		return service == null ? null : service.get();
	}

	/**
	 * Runs the app for about millis of real time (at least once): posted work, timers that post to
	 * the main thread, activities and services the app starts or finishes.
	 */
	public void pump(long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			for (int i = 0; i < 50 && step(); i++) {
			}
			if (millis > 0)
				sleep(20);
		} while (System.currentTimeMillis() < end);
	}

	/** Pumps until the condition holds or timeoutMillis pass; returns whether it holds. */
	public boolean waitFor(java.util.function.BooleanSupplier condition, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			pump(0);
			if (condition.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > end)
				return false;
			sleep(20);
		}
	}

	/** Waits until an activity of this class is in front and returns it. */
	public <T extends Activity> T waitForTop(Class<T> cls, long timeoutMillis) {
		waitFor(() -> cls.isInstance(top()), timeoutMillis);
		return cls.isInstance(top()) ? cls.cast(top()) : null;
	}

	/** The running activities, back to front. */
	public String stackNames() {
		StringBuilder sb = new StringBuilder();
		for (Running r : stack)
			sb.append(r.controller.get().getClass().getSimpleName()).append(r.created ? " " : "(not created) ");
		return sb.toString().trim();
	}

	/** Clicks the view with this id on the front activity. */
	public void click(int id) {
		View v = top().findViewById(id);
		if (v == null)
			throw new IllegalStateException("no view " + id + " on " + top().getClass().getSimpleName());
		v.performClick();
		pump(0);
	}

	/** Clicks the first clickable view of the front activity whose text is this text. */
	public void click(String text) {
		View v = findText(top().getWindow().getDecorView(), text);
		if (v == null)
			throw new IllegalStateException("no \"" + text + "\" on " + top().getClass().getSimpleName());
		v.performClick();
		pump(0);
	}

	/** The device's back key. */
	public void back() {
		top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		pump(0);
	}

	/** The texts shown by the front activity, one per line. */
	public String screenText() {
		StringBuilder sb = new StringBuilder();
		if (top() != null)
			collect(top().getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static View findText(View v, String text) {
		if (v.getVisibility() != View.VISIBLE)
			return null;
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.isClickable())
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = findText(((ViewGroup) v).getChildAt(i), text);
				if (f != null)
					return f;
			}
		return null;
	}

	private static void collect(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), sb);
	}

	/** One round of the host's work; true when something happened. */
	private boolean step() {
		boolean worked = false;
		long now = System.currentTimeMillis();
		// The main thread's clock follows real time, so delayed posts run when they are due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - clock)));
		clock = now;
		ShadowApplication shadowApp = shadowOf(app());
		Intent stopped;
		while ((stopped = shadowApp.getNextStoppedService()) != null) {
			if (service != null) {
				ServiceController<? extends Service> s = service;
				service = null;
				s.destroy();
			}
			worked = true;
		}
		Intent started;
		while ((started = shadowApp.getNextStartedService()) != null) {
			if (service == null)
				service = createService(started);
			worked = true;
		}
		// Robolectric hands the started activities back newest first.
		List<ShadowActivity.IntentForResult> starts = new ArrayList<ShadowActivity.IntentForResult>();
		ShadowActivity.IntentForResult next;
		while ((next = nextStartedActivity(shadowApp)) != null)
			starts.add(0, next);
		for (ShadowActivity.IntentForResult s : starts) {
			startActivity(s.intent, s.requestCode);
			worked = true;
		}
		for (int i = stack.size() - 1; i >= 0; i--) {
			if (i < stack.size() && stack.get(i).finishing()) {
				finishActivity(stack.get(i));
				worked = true;
			}
		}
		if (!stack.isEmpty() && !stack.get(stack.size() - 1).created) {
			Running r = stack.get(stack.size() - 1);
			r.created = true;
			r.controller.create().start().postCreate(null).resume().visible();
			worked = true;
		}
		shadowOf(Looper.getMainLooper()).idle();
		return worked;
	}

	private static synchronized ShadowActivity.IntentForResult nextStartedActivity(ShadowApplication shadowApp) {
		ShadowActivity.IntentForResult next = shadowApp.getNextStartedActivityForResult();
		if (next != null)
			shadowApp.getNextStartedActivity();
		return next;
	}

	@SuppressWarnings("unchecked")
	private ServiceController<? extends Service> createService(Intent intent) {
		try {
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			ServiceController<? extends Service> c = Robolectric.buildService(cls, intent);
			service = c;
			c.create().startCommand(0, 1);
			return c;
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	@SuppressWarnings("unchecked")
	private void startActivity(Intent intent, int requestCode) {
		Class<? extends Activity> cls;
		try {
			cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (Exception e) {
			// Another app's screen (dialer, installer, maps): nothing to create here.
			return;
		}
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			int at = -1;
			for (int i = 0; i < stack.size(); i++)
				if (stack.get(i).controller.get().getClass() == cls)
					at = i;
			for (int i = stack.size() - 1; at >= 0 && i >= at; i--) {
				Running r = stack.get(i);
				if (r.created) {
					r.controller.get().finish();
					finishActivity(r);
				} else
					stack.remove(i);
			}
		}
		Activity caller = requestCode >= 0 ? top() : null;
		if (top() != null && !top().isFinishing())
			stack.get(stack.size() - 1).controller.pause();
		stack.add(new Running(Robolectric.buildActivity(cls, intent), intent, caller));
	}

	private void finishActivity(Running r) {
		boolean wasTop = top() == r.controller.get();
		stack.remove(r);
		if (wasTop)
			r.controller.pause();
		r.controller.stop().destroy();
		if (r.caller != null && !r.caller.isDestroyed()) {
			ShadowActivity s = shadowOf(r.controller.get());
			shadowOf(r.caller).receiveResult(r.intent, s.getResultCode(), s.getResultIntent());
		}
		if (wasTop && top() != null && !top().isFinishing())
			stack.get(stack.size() - 1).controller.resume();
		else if (wasTop && !stack.isEmpty() && !stack.get(stack.size() - 1).created) {
			Running next = stack.get(stack.size() - 1);
			next.created = true;
			next.controller.create().start().postCreate(null).resume().visible();
		}
	}

	/** The device's GPS: a fix with this many satellites used in it. */
	public void gpsFix(double lat, double lon, float speed, float accuracy, int satellites) {
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		GnssStatus.Builder status = new GnssStatus.Builder();
		for (int i = 1; i <= satellites; i++)
			status.addSatellite(GnssStatus.CONSTELLATION_GPS, i, 40f, 45f, 90f, true, true, true, false, 0f, false, 0f);
		shadowOf(lm).simulateGnssStatus(status.build());
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setSpeed(speed);
		location.setAccuracy(accuracy);
		location.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(location);
		pump(0);
	}

	/** Switches the device's GPS on or off. */
	public void gpsEnabled(boolean on) {
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
	}

	/** Ends every activity and the service, as when the process is killed. */
	public void shutdown() {
		for (int i = stack.size() - 1; i >= 0; i--) {
			try {
				if (stack.get(i).created) {
					stack.get(i).controller.get().finish();
					stack.get(i).controller.pause().stop().destroy();
				}
			} catch (RuntimeException e) {
				// already gone
			}
		}
		stack.clear();
		if (service != null) {
			service.destroy();
			service = null;
		}
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
