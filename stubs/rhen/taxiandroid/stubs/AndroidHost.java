// Stand-in for the Android host under Robolectric: it does the device's part of creating each
// Activity and the Session service that the app starts, stops and finishes, and delivers results.
package rhen.taxiandroid.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import rhen.taxiandroid.ngui.TaxiApplication;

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

	/** A task: its affinity and its activities, back to front. */
	private static class Task {
		final String affinity;
		final List<Running> stack = new ArrayList<Running>();

		Task(String affinity) {
			this.affinity = affinity;
		}

		Running top() {
			return stack.isEmpty() ? null : stack.get(stack.size() - 1);
		}
	}

	/** The tasks, the one in front last. */
	private final List<Task> tasks = new ArrayList<Task>();
	/** What the app asked other apps to show (dialer, maps, installer, settings). */
	public final List<Intent> external = new ArrayList<Intent>();
	private ServiceController<? extends Service> service;
	private long clock = System.currentTimeMillis();
	private TextToSpeech speech;
	/** Who started each activity the app started: the activity itself, or another context. */
	private final Map<Intent, Context> startedBy = Collections.synchronizedMap(new WeakHashMap<Intent, Context>());
	private int toastsSeen;

	public AndroidHost() {
		ActivityThread.currentActivityThread().getInstrumentation().addMonitor(new Instrumentation.ActivityMonitor() {
			@Override
			public Instrumentation.ActivityResult onStartActivity(Context who, Intent intent, Bundle options) {
				startedBy.put(intent, who);
				return null;
			}
		});
		// The device's storage tells its real free space.
		File storage = Environment.getExternalStorageDirectory();
		storage.mkdirs();
		ShadowStatFs.registerStats(storage, blocks(storage.getTotalSpace()), blocks(storage.getFreeSpace()), blocks(storage.getUsableSpace()));
		// The device's media player plays the sound files that exist.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			File[] files = new File(TaxiApplication.getInstance().getPrefs().getPathToData()).listFiles();
			for (File f : files == null ? new File[0] : files)
				if (DataSource.toDataSource(f.getPath()).equals(source))
					return new ShadowMediaPlayer.MediaInfo(1000, 0);
			return null;
		});
	}

	private static int blocks(long bytes) {
		return (int) Math.min(Integer.MAX_VALUE, bytes / ShadowStatFs.BLOCK_SIZE);
	}

	public Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts an activity as the launcher does, then lets the app run. */
	public <T extends Activity> T launch(Class<T> cls) {
		app().startActivity(new Intent(app(), cls).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		pump(0);
		return cls.cast(top());
	}

	private Running topRunning() {
		return tasks.isEmpty() ? null : tasks.get(tasks.size() - 1).top();
	}

	/** The activity in front, or null. */
	public Activity top() {
		Running r = topRunning();
		return r == null || !r.created ? null : r.controller.get();
	}

	/** The running activity of this class nearest the front, or null. */
	public <T extends Activity> T find(Class<T> cls) {
		for (int t = tasks.size() - 1; t >= 0; t--)
			for (int i = tasks.get(t).stack.size() - 1; i >= 0; i--) {
				Running r = tasks.get(t).stack.get(i);
				if (r.created && cls.isInstance(r.controller.get()))
					return cls.cast(r.controller.get());
			}
		return null;
	}

	/** The dialog shown over the front activity, or null. */
	public Dialog dialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			Context owner = shown.get(i).getContext();
			while (owner instanceof ContextWrapper && !(owner instanceof Activity))
				owner = ((ContextWrapper) owner).getBaseContext();
			if (shown.get(i).isShowing() && owner == top())
				return shown.get(i);
		}
		return null;
	}

	/** What the user sees in front: the dialog over the front activity, or that activity. */
	private View front() {
		Dialog d = dialog();
		return d != null ? d.getWindow().getDecorView() : top().getWindow().getDecorView();
	}

	/** The texts of the toasts shown since the last call. */
	public List<String> newToasts() {
		List<Toast> shown = shadowOf(app()).getShownToasts();
		List<String> texts = new ArrayList<String>();
		for (; toastsSeen < shown.size(); toastsSeen++)
			texts.add(ReflectionHelpers.getField(shadowOf(shown.get(toastsSeen)), "text"));
		return texts;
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

	/** Moves the device's clock on by millis at once, running what falls due meanwhile. */
	public void advance(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		pump(0);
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

	/** The running activities, task by task, back to front. */
	public String stackNames() {
		StringBuilder sb = new StringBuilder();
		for (Task t : tasks) {
			sb.append('[');
			for (Running r : t.stack)
				sb.append(r.controller.get().getClass().getSimpleName()).append(r.created ? " " : "(not created) ");
			sb.setLength(sb.length() - 1);
			sb.append("] ");
		}
		return sb.toString().trim();
	}

	/** Clicks the view with this id on the front activity. */
	public void click(int id) {
		View v = top().findViewById(id);
		if (v == null)
			throw new IllegalStateException("no view " + id + " on " + top().getClass().getSimpleName());
		touch(v, String.valueOf(id));
	}

	/**
	 * Clicks the view in front (the dialog's, or the front activity's) whose text or hint is this
	 * text (or, failing that, contains it): a button, an edit field, or the item of a list or grid
	 * that shows it. Like a user, it waits up to 3 s for the text while a screen loads.
	 */
	public void click(String text) {
		waitFor(() -> findInFront(text) != null, 3000);
		View v = findInFront(text);
		if (v == null)
			throw new IllegalStateException("no \"" + text + "\" on " + top().getClass().getSimpleName() + ":\n" + texts(front()));
		View item = v;
		while (!item.isClickable() && item.getParent() instanceof View && !(item.getParent() instanceof AdapterView))
			item = (View) item.getParent();
		if (!item.isClickable() && item.getParent() instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) item.getParent();
			int position = list.getPositionForView(item);
			if (!list.isEnabled() || !item.isEnabled())
				throw new IllegalStateException("\"" + text + "\" is disabled");
			list.performItemClick(item, position, list.getItemIdAtPosition(position));
			pump(0);
		} else
			touch(item, text);
	}

	/** The view in front whose text or hint is this text or, failing that, contains it. */
	private View findInFront(String text) {
		View root = front();
		View v = findText(root, text, true);
		return v != null ? v : findText(root, text, false);
	}

	/** A touch: a disabled view takes none; one focusable in touch mode takes the focus. */
	private void touch(View v, String name) {
		if (!v.isEnabled())
			throw new IllegalStateException("\"" + name + "\" is disabled");
		if (v.isFocusableInTouchMode())
			v.requestFocus();
		v.performClick();
		pump(0);
	}

	/** Types text over what the focused (or only) edit field in front holds, as on a keyboard. */
	public void type(String text) {
		View root = front();
		View field = root.findFocus();
		if (!(field instanceof EditText)) {
			List<EditText> fields = new ArrayList<EditText>();
			editFields(root, fields);
			if (fields.size() != 1)
				throw new IllegalStateException(fields.size() + " edit fields and none in focus: click the one to type in");
			field = fields.get(0);
		}
		if (!field.isEnabled())
			throw new IllegalStateException("the edit field is disabled");
		((EditText) field).getText().replace(0, ((EditText) field).length(), text);
		pump(0);
	}

	private static void editFields(View v, List<EditText> found) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof EditText)
			found.add((EditText) v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				editFields(((ViewGroup) v).getChildAt(i), found);
	}

	/** The device's back key. */
	public void back() {
		Window.Callback front = dialog() != null ? dialog() : top();
		front.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		front.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		pump(0);
	}

	/** The texts shown by the front activity, one per line. */
	public String screenText() {
		return top() == null ? "" : texts(top().getWindow().getDecorView());
	}

	/** The texts shown under this view, one per line. */
	public static String texts(View root) {
		StringBuilder sb = new StringBuilder();
		collect(root, sb);
		return sb.toString();
	}

	private static View findText(View v, String text, boolean exact) {
		if (v.getVisibility() != View.VISIBLE)
			return null;
		if (v instanceof TextView) {
			String t = ((TextView) v).getText().toString();
			if (t.isEmpty() && ((TextView) v).getHint() != null)
				t = ((TextView) v).getHint().toString();
			if (exact ? t.equals(text) : t.contains(text))
				return v;
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = findText(((ViewGroup) v).getChildAt(i), text, exact);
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
		// Robolectric hands the started activities back newest first. A screen created meanwhile
		// may start more, which go before any screen finishes.
		List<ShadowActivity.IntentForResult> starts = new ArrayList<ShadowActivity.IntentForResult>();
		do {
			starts.clear();
			ShadowActivity.IntentForResult next;
			while ((next = nextStartedActivity(shadowApp)) != null)
				starts.add(0, next);
			for (ShadowActivity.IntentForResult s : starts) {
				startActivity(s.intent, s.requestCode);
				worked = true;
			}
		} while (!starts.isEmpty());
		for (Task t : new ArrayList<Task>(tasks))
			for (int i = t.stack.size() - 1; i >= 0; i--)
				if (i < t.stack.size() && t.stack.get(i).finishing()) {
					finishActivity(t, t.stack.get(i));
					worked = true;
				}
		Running front = topRunning();
		if (front != null && !front.created) {
			create(front);
			worked = true;
		}
		// The device's speech engine answers a new TextToSpeech as ready.
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		if (tts != null && tts != speech) {
			speech = tts;
			shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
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
			external.add(intent);
			return;
		}
		String affinity;
		try {
			affinity = app().getPackageManager().getActivityInfo(intent.getComponent(), 0).taskAffinity;
		} catch (Exception e) {
			affinity = app().getPackageName();
		}
		Running before = topRunning();
		Context starter = startedBy.remove(intent);
		Activity caller = requestCode >= 0 ? (starter instanceof Activity ? (Activity) starter : top()) : null;
		// Without NEW_TASK an activity joins the task of the activity that started it; one that
		// the application started joins the task in front.
		Task task = tasks.isEmpty() ? null : tasks.get(tasks.size() - 1);
		for (Task t : tasks)
			for (Running r : t.stack)
				if (r.created && r.controller.get() == starter)
					task = t;
		if (task == null || (intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) {
			task = null;
			for (Task t : tasks)
				if (t.affinity.equals(affinity))
					task = t;
			if (task == null)
				tasks.add(task = new Task(affinity));
		}
		// A screen that starts another has run on the main thread, so the device has launched the
		// top of the task in front meanwhile; back-to-back starts from elsewhere launch only the last.
		if (starter instanceof Activity && before != null && !before.created && !task.stack.contains(before))
			create(before);
		// The task comes to the front.
		tasks.remove(task);
		tasks.add(task);
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			int at = -1;
			for (int i = 0; i < task.stack.size(); i++)
				if (task.stack.get(i).controller.get().getClass() == cls)
					at = i;
			// Screens not yet launched go first, so that clearing launches none of them.
			for (int i = task.stack.size() - 1; at >= 0 && i >= at; i--)
				if (!task.stack.get(i).created)
					task.stack.remove(i);
			for (int i = task.stack.size() - 1; at >= 0 && i >= at; i--) {
				Running r = task.stack.get(i);
				r.controller.get().finish();
				finishActivity(task, r);
			}
		}
		boolean bringsTaskBack = (intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0
				&& (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) == 0 && !task.stack.isEmpty()
				&& task.stack.get(0).controller.get().getClass() == cls;
		// An existing task whose root is this activity only comes to the front.
		if (!bringsTaskBack)
			task.stack.add(new Running(Robolectric.buildActivity(cls, intent), intent, caller));
		Running now = topRunning();
		if (before != null && before != now && before.created && !before.controller.get().isFinishing())
			before.controller.pause();
		if (bringsTaskBack && now.created && now != before)
			now.controller.resume();
	}

	private void create(Running r) {
		r.created = true;
		r.controller.create().start().postCreate(null).resume().visible();
		surfacesReady(r.controller.get().getWindow().getDecorView());
	}

	/** The device tells each surface view of the new screen that its surface is ready. */
	private static void surfacesReady(View v) {
		if (v instanceof SurfaceView) {
			ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) v).getFakeSurfaceHolder();
			for (SurfaceHolder.Callback c : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks()))
				c.surfaceCreated(holder);
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				surfacesReady(((ViewGroup) v).getChildAt(i));
	}

	private void finishActivity(Task task, Running r) {
		boolean wasTop = topRunning() == r;
		task.stack.remove(r);
		if (wasTop)
			r.controller.pause();
		r.controller.stop().destroy();
		if (task.stack.isEmpty())
			tasks.remove(task);
		if (r.caller != null && !r.caller.isDestroyed()) {
			ShadowActivity s = shadowOf(r.controller.get());
			shadowOf(r.caller).receiveResult(r.intent, s.getResultCode(), s.getResultIntent());
		}
		Running next = topRunning();
		if (wasTop && next != null) {
			if (!next.created)
				create(next);
			else if (!next.controller.get().isFinishing())
				next.controller.resume();
		}
	}

	/** The device's GPS: a fix with this many satellites used in it. */
	public void gpsFix(double lat, double lon, float speed, float accuracy, int satellites) {
		gpsFix(lat, lon, speed, accuracy, satellites, System.currentTimeMillis());
	}

	/** A fix whose GPS time is this one. */
	public void gpsFix(double lat, double lon, float speed, float accuracy, int satellites, long time) {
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
		location.setTime(time);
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
		for (int t = tasks.size() - 1; t >= 0; t--)
			for (int i = tasks.get(t).stack.size() - 1; i >= 0; i--) {
				Running r = tasks.get(t).stack.get(i);
				try {
					if (r.created) {
						r.controller.get().finish();
						r.controller.pause().stop().destroy();
					}
				} catch (RuntimeException e) {
					// already gone
				}
			}
		if (service != null) {
			service.destroy();
			service = null;
		}
		// The process is gone: what it asked for on the way out is never started.
		ShadowApplication shadowApp = shadowOf(app());
		while (nextStartedActivity(shadowApp) != null) {
		}
		while (shadowApp.getNextStartedService() != null || shadowApp.getNextStoppedService() != null) {
		}
		tasks.clear();
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
