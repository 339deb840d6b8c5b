package com.ixvibex.virtual_keyboard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * The program's start (not a test): hosts the app on Robolectric as Android would run it on the device.
 * It starts the printer stand-in, points the printer setting at it, launches the activity the manifest's
 * launcher intent resolves to, then does Android's part: creates each service started, connects each one
 * bound, launches each activity started, idles the main looper and prints the visible texts of each screen.
 * <pre>stubs/start.sh [-Dmodel=ABOX] [-Dprinter.script=stubs/printer_replies/fw702.txt] [-Dseconds=60]
 *     [-Dstate=DIR] [-Dcommands=FILE] [-Dlogcat=TAG,..] [-Dsysprop.NAME=VALUE] [-Dinput=FILE] [-Dboot=true]</pre>
 * start.sh starts the stand-ins of AdE and BigStore and runs {@code mvn -q test -Dtest=AppHost} with the URL
 * settings (-DEVENTO_URL=..., -DBIGSTORE_URL=..., ...) pointing at them; without those the program would use
 * the real servers' URLs. (README, "Start", says what each setting does.)
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
	static final String[] URL_SETTINGS = {"DISPOSITIVI_URL", "EVENTO_URL", "CORRISPETTIVI_URL", "LOTTERIA_URL",
			"LOTTERIA_ISTANTANEA_URL", "BIGSTORE_URL"};

	final Application app = RuntimeEnvironment.getApplication();
	final ShadowApplication android = shadowOf(app);
	final Deque<ActivityController<Activity>> tasks = new ArrayDeque<>();
	final Map<ComponentName, ServiceController<Service>> services = new HashMap<>();
	final Map<ActivityController<Activity>, Integer> requestCodes = new HashMap<>();
	final Map<Object, String> shown = new HashMap<>();
	final Set<Object> seen = new HashSet<>();
	final Map<String, Integer> logged = new HashMap<>();

	@Test
	public void run() throws Exception {
		ShadowBuild.setModel(System.getProperty("model", "ABOX"));
		for (String k : System.getProperties().stringPropertyNames())
			if (k.startsWith("sysprop."))
				ShadowSystemProperties.override(k.substring(8), System.getProperty(k));
		File state = System.getProperty("state") == null ? null : new File(System.getProperty("state"));
		if (state != null) {
			copy(new File(state, "data"), app.getDataDir());
			copy(new File(state, "sdcard"), Environment.getExternalStorageDirectory());
		}
		if (System.getProperty("commands") != null) {
			File cmds = new File(Environment.getExternalStorageDirectory(), "cache/commands.bin");
			cmds.getParentFile().mkdirs();
			Files.copy(new File(System.getProperty("commands")).toPath(), cmds.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(app).edit();
		for (String k : URL_SETTINGS)
			if (System.getProperty(k) != null)
				settings.putString(k, System.getProperty(k));
		settings.commit();
		Process printer = startPrinter(app, System.getProperty("printer.script", "stubs/printer_replies/fw702.txt"),
				"--keystore", System.getProperty("printer.keystore", "stubs/pki/device.p12"),
				"--control", System.getProperty("printer.control", "0"));
		try {
			if (Boolean.getBoolean("boot"))
				broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED), true);
			else
				launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
			long end = System.currentTimeMillis() + 1000L * Long.parseLong(System.getProperty("seconds", "60"));
			while (System.currentTimeMillis() < end) {
				touch();
				step();
				Thread.sleep(50);
			}
		} finally {
			printer.destroy();
			if (state != null) {
				copy(app.getDataDir(), new File(state, "data"));
				copy(Environment.getExternalStorageDirectory(), new File(state, "sdcard"));
			}
		}
	}

	/** Starts stubs/printer.py on a pseudo-terminal with the reply script and sets the printer's serial port to it. */
	public static Process startPrinter(Context ctx, String script, String... more) throws IOException, InterruptedException {
		File tty = new File(Files.createTempDirectory("printer").toFile(), "tty");
		List<String> cmd = new ArrayList<>(Arrays.asList("python3", "stubs/printer.py", "--link", tty.getPath(), "--script", script));
		cmd.addAll(Arrays.asList(more));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String line = out.readLine(); // READY, once the pseudo-terminal is linked
		new Thread(() -> {
			for (String l = line; l != null; l = readLine(out))
				System.out.println("== printer: " + l);
		}).start();
		PreferenceManager.getDefaultSharedPreferences(ctx).edit()
				.putString("PRINTF_SERIAL_PORT", tty.getPath()).commit();
		return p;
	}

	static String readLine(BufferedReader r) {
		try {
			return r.readLine();
		} catch (IOException e) {
			return null;
		}
	}

	long touched = 0;

	/**
	 * The touchscreen: the lines added to the file of -Dinput act on the top dialog, else the top screen:
	 * "tap ID", "tap TEXT" (the view showing that text), "text ID WORDS" (an EditText), "menu ID" (an options
	 * menu item), "back". An ID is a view id of the app (key1, pin_input) or of Android (android:button1, a
	 * dialog's positive button). "broadcast ACTION" sends an intent as another app on the device would.
	 */
	void touch() throws Exception {
		File in = System.getProperty("input") == null ? null : new File(System.getProperty("input"));
		if (in == null || in.length() <= touched)
			return;
		byte[] all = Files.readAllBytes(in.toPath());
		String added = new String(all, (int) touched, all.length - (int) touched);
		touched = all.length;
		for (String line : added.split("\n")) {
			String[] w = line.trim().split(" ", 3);
			boolean broadcast = w[0].equals("broadcast") && w.length > 1;
			if (w[0].isEmpty() || tasks.isEmpty() && !broadcast)
				continue;
			System.out.println("== input: " + line.trim());
			if (broadcast) {
				broadcast(new Intent(w[1]), false);
				step();
				continue;
			}
			Activity a = tasks.peek().get();
			Dialog d = ShadowDialog.getLatestDialog();
			View root = d != null && d.isShowing() ? d.getWindow().getDecorView() : a.getWindow().getDecorView();
			int id = w.length < 2 ? 0 : w[1].startsWith("android:")
					? app.getResources().getIdentifier(w[1].substring(8), "id", "android")
					: app.getResources().getIdentifier(w[1], "id", app.getPackageName());
			View v = id == 0 ? null : root.findViewById(id);
			if (v == null && w[0].equals("tap") && w.length > 1)
				v = withText(root, line.trim().substring(4));
			if (w[0].equals("back"))
				a.onBackPressed();
			else if (w[0].equals("menu"))
				shadowOf(a).clickMenuItem(id);
			else if (v != null && w[0].equals("tap"))
				click(v);
			else if (v instanceof TextView && w[0].equals("text"))
				((TextView) v).setText(w.length > 2 ? w[2] : "");
			else
				System.out.println("== input: no such view " + line.trim());
			step();
		}
	}

	/** The first view shown under v whose text is this text, or null. */
	static View withText(View v, String text) {
		if (!v.isShown())
			return null;
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View t = withText(((ViewGroup) v).getChildAt(i), text);
				if (t != null)
					return t;
			}
		return null;
	}

	/** A touch on v: the click of v or of its nearest clickable ancestor, else the click on the list item it is in. */
	static void click(View v) {
		for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null)
			if (c.isClickable()) {
				c.performClick();
				return;
			} else if (c.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) c.getParent();
				int p = list.getPositionForView(c);
				list.performItemClick(c, p, list.getItemIdAtPosition(p));
				return;
			}
	}

	/**
	 * Delivers the intent to each manifest receiver it resolves to, as Android does: from the system (boot) to
	 * each, from another app only to the exported ones.
	 */
	void broadcast(Intent i, boolean system) throws ReflectiveOperationException {
		List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(i, 0);
		receivers.removeIf(r -> !system && !r.activityInfo.exported);
		if (receivers.isEmpty())
			System.out.println("== input: no receiver of " + i.getAction());
		for (ResolveInfo r : receivers)
			AppHost.<BroadcastReceiver>load(new ComponentName(r.activityInfo.packageName, r.activityInfo.name))
					.getDeclaredConstructor().newInstance().onReceive(app, i);
	}

	/** One round of Android's part: main looper, services started or stopped, activities started or finished. */
	public void step() {
		shadowOf(Looper.getMainLooper()).idle();
		startServices();
		Intent i;
		while ((i = android.getNextStoppedService()) != null) {
			ServiceController<Service> s = services.remove(i.getComponent());
			if (s != null) {
				s.destroy();
				System.out.println("== service: " + s.get().getClass().getSimpleName() + " destroyed");
			}
		}
		print();
		ShadowActivity.IntentForResult r;
		while ((r = android.getNextStartedActivityForResult()) != null) {
			android.getNextStartedActivity(); // Robolectric lists each start twice: with and without its request code
			launch(r.intent);
			requestCodes.put(tasks.peek(), r.requestCode);
			print();
		}
		while (!tasks.isEmpty() && tasks.peek().get().isFinishing()) {
			ActivityController<Activity> done = tasks.pop();
			done.pause().stop().destroy();
			if (!tasks.isEmpty()) {
				setTop();
				tasks.peek().restart().start();
				// as on the device, an activity started for a result hands it to the one below before that resumes
				Integer code = requestCodes.remove(done);
				if (code != null && code >= 0)
					shadowOf(tasks.peek().get()).callOnActivityResult(code, shadowOf(done.get()).getResultCode(),
							shadowOf(done.get()).getResultIntent());
				tasks.peek().resume();
			}
		}
		print();
	}

	void startServices() {
		for (ServiceController<Service> s : newServices())
			create(s);
	}

	static void create(ServiceController<Service> s) {
		s.create().startCommand(0, 1);
		System.out.println("== service: " + s.get().getClass().getSimpleName() + " created");
	}

	/** The services started since the last call, not yet created; their binders go to later bindService calls. */
	List<ServiceController<Service>> newServices() {
		List<ServiceController<Service>> started = new ArrayList<>();
		Intent i;
		while ((i = android.getNextStartedService()) != null) {
			ComponentName c = i.getComponent() != null ? i.getComponent()
					: app.getPackageManager().resolveService(i, 0).serviceInfo.getComponentName();
			if (services.containsKey(c))
				continue;
			ServiceController<Service> s = Robolectric.buildService(load(c), i);
			services.put(c, s);
			started.add(s);
			// Robolectric hands bindService the binder known at the call, so it is taken before the service runs
			android.setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(c), c, s.get().onBind(i));
		}
		return started;
	}

	@SuppressWarnings("unchecked")
	static <T> Class<T> load(ComponentName c) {
		try {
			return (Class<T>) Class.forName(c.getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Launches an activity over the current one, as the system does: pause the old, create and show the new, stop the old. */
	public void launch(Intent i) {
		if (i.getComponent() == null)
			i.setComponent(i.resolveActivity(app.getPackageManager()));
		ActivityController<Activity> old = tasks.peek();
		if (old != null)
			old.pause();
		ActivityController<Activity> a = Robolectric.buildActivity(load(i.getComponent()), i);
		tasks.push(a);
		setTop();
		a.create();
		List<ServiceController<Service>> started = newServices();
		a.start().postCreate(null).resume().visible();
		// as on the device, the services it started run once its own callbacks are done
		for (ServiceController<Service> s : started)
			create(s);
		if (old != null)
			old.stop();
	}

	void setTop() {
		ActivityManager.RunningTaskInfo t = new ActivityManager.RunningTaskInfo();
		t.topActivity = tasks.peek().getIntent().getComponent();
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(t));
	}

	/** Prints the texts of the top screen, of a dialog, a toast and a notification whenever they change, and the log of the tags in -Dlogcat. */
	void print() {
		for (String tag : System.getProperty("logcat", "FiscalService").split(",")) {
			List<ShadowLog.LogItem> log = ShadowLog.getLogsForTag(tag);
			for (int n = logged.getOrDefault(tag, 0); n < log.size(); n++)
				System.out.println("== log " + tag + ": " + log.get(n).msg);
			logged.put(tag, log.size());
		}
		if (!tasks.isEmpty()) {
			Activity a = tasks.peek().get();
			show(a, a.getClass().getSimpleName(), a.getWindow().getDecorView());
		}
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing())
			show(d, "dialog", d.getWindow().getDecorView());
		Toast t = ShadowToast.getLatestToast();
		if (t != null && seen.add(t)) {
			// a toast with a view of its own (errorToast) has no text of its own: its view shows the texts
			StringBuilder sb = new StringBuilder();
			if (t.getView() != null)
				texts(t.getView(), sb);
			else
				sb.append(' ').append(ShadowToast.getTextOfLatestToast());
			System.out.println("== toast:" + sb);
		}
		for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
			if (seen.add(n))
				System.out.println("== notification: " + n.extras.get(Notification.EXTRA_TITLE) + ": " + n.extras.get(Notification.EXTRA_TEXT));
	}

	void show(Object key, String name, View root) {
		StringBuilder sb = new StringBuilder();
		texts(root, sb);
		if (!sb.toString().equals(shown.put(key, sb.toString())))
			System.out.println("== " + name + ":" + sb);
	}

	public static void texts(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) // not isShown: a toast's view is not in a window
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			sb.append(" [").append(((TextView) v).getText()).append(']');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), sb);
	}

	static void copy(File from, File to) throws IOException {
		if (!from.exists())
			return;
		try (Stream<Path> files = Files.walk(from.toPath())) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path t = to.toPath().resolve(from.toPath().relativize(p).toString());
				if (Files.isDirectory(p))
					Files.createDirectories(t);
				else
					Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}
}
