// Stands in for the Android host's part in running the app's services, which Robolectric leaves to the
// test: it creates MainService from the intent the app passed to startService, creates each service
// MainService binds (WiFiService, CellularService), calls their onBind and hands the binder to the
// connection (and, as the telephony registry does, tells a newly registered phone-state listener the
// current data connection state); it destroys MainService when the app asks to stop it (stopService or stopSelf), and a bound
// service once its connection is unbound. Once MainService runs, it also runs each other service the app
// starts (created, then onStartCommand for each start; destroyed on stopService or stopSelf) and fires the
// app's alarms as they come due (Robolectric's alarm manager, on the main looper's clock, which Phone sets
// to the real date). runFor lets the app run: the main looper is idled while the background threads work,
// its clock advancing with real time. stop() ends the app's process, the threads running the app's code
// with it (stopped where they block, as a process death ends them).
package local.host;

import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import com.dradalor.babelten.BabelTenOptions;
import com.dradalor.babelten.MainService;
import com.dradalor.babelten.UICustomizationManager;
import com.dradalor.babelten.WiFiService;
import com.dradalor.babelten.networkselection.CandidateNetworkDescriptor;
import com.dradalor.babelten.storage.BabelTenConfigurationDescriptor;
import com.solbevex.rest.util.ConnectivityChecker;

public final class Host {

	/**
	 * Room for a wait on what the engine does on its own timers (WiFiService): its next scan
	 * evaluation (every 20 s), with a remote selection behind it (up to 5 requests, 5 s apart).
	 */
	public static final Duration ENGINE_ROUND = Duration.ofSeconds(50);

	/** The packages of the app's own code: a thread with one of their frames on its stack works for the app. */
	private static final String[] APP_CODE = { "biz.dradalor.", "com.dradalor.", "com.solbevex." };
	/** The calls a thread blocks in: sleep, wait, park, and the poll under a socket's read or connect. */
	private static final Set<String> BLOCKING = Set.of("java.lang.Thread.sleep", "java.lang.Object.wait", "jdk.internal.misc.Unsafe.park", "sun.nio.ch.Net.poll");

	private static Application app;
	private static ServiceController<MainService> main;
	private static final Map<ServiceConnection, ServiceController<? extends Service>> bound = new LinkedHashMap<>();
	/** The other services the app started, by class name. */
	private static final Map<String, ServiceController<? extends Service>> started = new LinkedHashMap<>();

	private Host() {
	}

	/** Starts MainService from the app's last startService intent and binds the services it asks for. */
	public static MainService startMainService(Application application) {
		app = application;
		bound.clear();
		started.clear();
		ShadowAlarmManager.setAutoSchedule(true);
		ShadowApplication host = shadowOf(app);
		Intent start = host.getNextStartedService();
		if (start == null || !start.getComponent().getClassName().equals(MainService.class.getName()))
			throw new IllegalStateException("the app did not start MainService: " + start);
		int before = host.getBoundServiceConnections().size();
		main = Robolectric.buildService(MainService.class, start).create().startCommand(0, 1);
		List<ServiceConnection> connections = host.getBoundServiceConnections();
		for (ServiceConnection connection : connections.subList(before, connections.size()))
			bind(host.getNextStartedService(), connection);
		return main.get();
	}

	/** Lets the app run for a while, doing the host's part (service starts and stops, unbinds) as they come. */
	public static void runFor(Duration duration) {
		Instant last = Instant.now();
		Instant end = last.plus(duration);
		while (true) {
			Instant now = Instant.now();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.between(last, now));
			last = now;
			serveStops();
			serveStarts();
			if (!now.isBefore(end))
				return;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	/** Lets the app run until done holds, for 10 s at most; says whether it holds. */
	public static boolean runUntil(BooleanSupplier done) {
		return runUntil(done, Duration.ofSeconds(10));
	}

	/** Lets the app run until done holds, for the given time at most; says whether it holds. */
	public static boolean runUntil(BooleanSupplier done, Duration within) {
		Instant end = Instant.now().plus(within);
		while (!done.getAsBoolean() && Instant.now().isBefore(end))
			runFor(Duration.ofMillis(20));
		return done.getAsBoolean();
	}

	/** The running instance of a service the app bound, for a test that calls into it. */
	public static <T extends Service> T boundService(Class<T> type) {
		for (ServiceController<? extends Service> service : bound.values())
			if (type.isInstance(service.get()))
				return type.cast(service.get());
		return null;
	}

	/**
	 * Ends the app's process: the bound and the other started services stop (their timers and listeners
	 * with them); MainService is dropped; the threads running the app's code end; then the app's static
	 * state (jobs.md §0) is as a new process has it.
	 */
	public static void stop() {
		for (ServiceController<? extends Service> service : bound.values())
			service.unbind().destroy();
		bound.clear();
		for (ServiceController<? extends Service> service : started.values())
			service.destroy();
		started.clear();
		main = null;
		app = null;
		endAppThreads();
		for (String name : new String[] { "running", "is_bandwidth_estimation_active", "is_remote_logging_active", "is_biz_check_active", "isRemoteNetworkSelectionActive" })
			ReflectionHelpers.setStaticField(MainService.class, name, false);
		ReflectionHelpers.setStaticField(MainService.class, "mInstance", null);
		for (String name : new String[] { "wifiStatus", "umtsStatus" })
			ReflectionHelpers.setStaticField(MainService.class, name, MainService.DISCONNECTED);
		ReflectionHelpers.setStaticField(MainService.class, "selected3gProfile", "");
		MainService.selectedSsid = new CandidateNetworkDescriptor();
		MainService.updatedLocation = null;
		MainService.isImsiAuthActive = true;
		MainService.uiCustomizationManager = new UICustomizationManager();
		for (String name : new String[] { "profileName", "accountName", "password", "allowGoodputTest", "imsi", "datasource", "allowedProviders" })
			ReflectionHelpers.setStaticField(BabelTenOptions.class, name, null);
		for (String name : new String[] { "ssidList", "friendSSIDList" })
			ReflectionHelpers.setStaticField(BabelTenOptions.class, name, new ArrayList<>());
		for (String name : new String[] { "firstLaunch", "credentialsRequired", "is_sim_provider_control_active" })
			ReflectionHelpers.setStaticField(BabelTenOptions.class, name, false);
		ReflectionHelpers.setStaticField(BabelTenOptions.class, "urlGatewayLogout", "http://clicklogout.biz");
		BabelTenOptions.babelTenConfiguration = new BabelTenConfigurationDescriptor();
		BabelTenOptions.isImsiAuthActive = true;
		BabelTenOptions.isDebugActive = true;
		WiFiService.wifiConnectionTime = 0;
		ConnectivityChecker.CONN_CHECK_URL = "http://service.example/ConnectivityTest/test.html";
	}

	/**
	 * Ends each thread with the app's code on its stack (login, logout, selection, log and timer threads,
	 * an AsyncTask's work) as a process death ends it: stopped, it unwinds by a ThreadDeath, which the app's
	 * code does not catch. A thread is stopped where it blocks (sleeps, waits, parks, polls a socket) outside
	 * a class initialiser, so that its ThreadDeath comes out of that call and leaves no class or shared state
	 * of the host half made; one that runs on is looked at again 10 ms later. Ends when two looks in a row
	 * find none, so the threads a dying one started end too; a pool thread that ran the app's task stays,
	 * idle, as the pool's.
	 */
	@SuppressWarnings("removal")
	private static void endAppThreads() {
		Instant end = Instant.now().plusSeconds(60); // past the app's longest read timeout (30 s)
		for (int quiet = 0; quiet < 2; ) {
			List<Thread> threads = appThreads();
			quiet = threads.isEmpty() ? quiet + 1 : 0;
			if (Instant.now().isAfter(end))
				throw new IllegalStateException("app threads outlive the process: " + threads);
			for (Thread thread : threads)
				if (blocked(thread.getStackTrace()))
					thread.stop();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	private static List<Thread> appThreads() {
		List<Thread> threads = new ArrayList<>();
		Thread.getAllStackTraces().forEach((thread, stack) -> {
			if (thread != Thread.currentThread() && Arrays.stream(stack).anyMatch(frame -> Arrays.stream(APP_CODE).anyMatch(frame.getClassName()::startsWith)))
				threads.add(thread);
		});
		return threads;
	}

	/** Whether a thread stands in a blocking call, outside a class initialiser. */
	private static boolean blocked(StackTraceElement[] stack) {
		return stack.length > 0 && BLOCKING.contains(stack[0].getClassName() + "." + stack[0].getMethodName())
				&& Arrays.stream(stack).noneMatch(frame -> frame.getMethodName().equals("<clinit>"));
	}

	private static void bind(Intent intent, ServiceConnection connection) {
		TelephonyManager tm = app.getSystemService(TelephonyManager.class);
		PhoneStateListener before = shadowOf(tm).getListener();
		ServiceController<? extends Service> service = Robolectric.buildService(type(intent), intent).create();
		connection.onServiceConnected(intent.getComponent(), service.get().onBind(intent));
		bound.put(connection, service);
		// the telephony registry tells a new listener the current data connection state
		PhoneStateListener listener = shadowOf(tm).getListener();
		if (listener != null && listener != before)
			listener.onDataConnectionStateChanged(tm.getDataState(), tm.getDataNetworkType());
	}

	private static void serveStops() {
		if (app == null)
			return;
		ShadowApplication host = shadowOf(app);
		boolean stopMain = main != null && shadowOf(main.get()).isStoppedBySelf();
		for (Intent stop = host.getNextStoppedService(); stop != null; stop = host.getNextStoppedService()) {
			String name = stop.getComponent() == null ? "" : stop.getComponent().getClassName();
			stopMain |= main != null && name.equals(MainService.class.getName());
			if (started.containsKey(name))
				started.remove(name).destroy();
		}
		for (String name : new ArrayList<>(started.keySet()))
			if (shadowOf(started.get(name).get()).isStoppedBySelf())
				started.remove(name).destroy();
		if (stopMain) {
			main.destroy();
			main = null;
		}
		for (ServiceConnection connection : new ArrayList<>(bound.keySet()))
			if (host.getUnboundServiceConnections().contains(connection))
				bound.remove(connection).unbind().destroy();
	}

	/** Runs the services the app starts while MainService runs; a MainService start is left to the caller. */
	private static void serveStarts() {
		if (app == null)
			return;
		ShadowApplication host = shadowOf(app);
		for (Intent start = host.peekNextStartedService(); start != null && start.getComponent() != null
				&& !start.getComponent().getClassName().equals(MainService.class.getName()); start = host.peekNextStartedService()) {
			host.getNextStartedService();
			String name = start.getComponent().getClassName();
			if (!started.containsKey(name))
				started.put(name, Robolectric.buildService(type(start), start).create());
			started.get(name).startCommand(0, 1);
		}
	}

	private static Class<? extends Service> type(Intent intent) {
		try {
			return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
