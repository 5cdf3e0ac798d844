package com.ansca.corona;

import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLooper;

import android.Manifest;
import android.app.Activity;
import android.app.Instrumentation;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

import devices.CameraDevice;
import devices.StandIns;

/**
 * Stand-in for the Corona app and the device it runs on: the start of this project. It makes a
 * CoronaActivity with its runtime, lets `require "plugin.X"` call plugin.X.LuaLoader as the engine
 * does, runs a Lua script, then keeps the app alive: it idles the main looper, runs the dispatched
 * runtime tasks, creates the activities and services of this app that the code starts, hands the
 * activities' results back, passes an intent meant for another app to the stand-in that plays it,
 * binds the services of this app and of the stand-ins of other apps, attaches the stand-ins of
 * devices.StandIns, shows the screens' surfaces, feeds the camera, and acts for the user (-Duser)
 * once a screen waits, until the script sets the global `done` or the time runs out.
 *
 * Run: mvn -q test -Dtest=CoronaShell -Dlua=script.lua [-Dlua.seconds=60] [-Duser=back,sign,ok]
 *      [-Dcamera.image=picture.png]
 */
@RunWith(RobolectricTestRunner.class)
public class CoronaShell {
	/** A searcher for package.searchers: a module "plugin.X" is loaded by plugin.X.LuaLoader. */
	private static final String SEARCHER = "local loaderOf = corona_loader\n"
			+ "corona_loader = nil\n"
			+ "table.insert(package.searchers, 1, function(name)\n"
			+ "  local loader = loaderOf(name)\n"
			+ "  if loader then return loader, name end\n"
			+ "  return '\\n\\tno Corona plug-in ' .. name\n"
			+ "end)\n";

	private final Deque<Launched> screens = new ArrayDeque<>();
	private final List<View> shownSurfaces = new ArrayList<>();
	private final Deque<String> userActions = new ArrayDeque<>();
	private final Map<Class<? extends Service>, ServiceController<? extends Service>> services = new HashMap<>();
	private int startId;
	private ActivityController<CoronaActivity> corona;
	private CoronaRuntime runtime;

	/** The stand-ins that play other apps, by the action of the intents they take; each gives a result. */
	private static final Map<String, Function<Intent, Instrumentation.ActivityResult>> OTHER_APPS = new HashMap<>();
	/** The stand-ins that play other apps' services, by intent action or package; each gives its binder. */
	private static final Map<String, Function<Intent, IBinder>> OTHER_SERVICES = new HashMap<>();
	private static CoronaShell current;

	/** An activity of this app that the shell created, and where its result goes. */
	private static class Launched {
		final ActivityController<? extends Activity> controller;
		final Activity requester;
		final int requestCode;

		Launched(ActivityController<? extends Activity> controller, Activity requester, int requestCode) {
			this.controller = controller;
			this.requester = requester;
			this.requestCode = requestCode;
		}
	}

	@Test
	public void run() throws Exception {
		String script = System.getProperty("lua");
		if (script == null) {
			throw new IllegalArgumentException("Name the script: -Dlua=path/to/script.lua");
		}
		CoronaShell shell = new CoronaShell();
		shell.start(new String(Files.readAllBytes(Paths.get(script)), StandardCharsets.UTF_8), script);
		if (!shell.runUntilDone(Long.getLong("lua.seconds", 60))) {
			System.out.println("shell: time limit reached before the script set done");
		}
		shell.stop();
	}

	/** Lets a stand-in play the app that takes the intents of this action; the package manager finds it. */
	public static void addOtherApp(String action, Function<Intent, Instrumentation.ActivityResult> app) {
		OTHER_APPS.put(action, app);
		ResolveInfo installed = new ResolveInfo();
		installed.activityInfo = new ActivityInfo();
		installed.activityInfo.packageName = installed.activityInfo.name = action;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(action), installed);
	}

	/** Lets a stand-in play the service of another app that binds by this intent action or package. */
	public static void addOtherService(String actionOrPackage, Function<Intent, IBinder> service) {
		OTHER_SERVICES.put(actionOrPackage, service);
	}

	/** Creates the Corona activity and its runtime, attaches the stand-ins, then runs the script. */
	public void start(String script, String chunkname) {
		current = this;
		OTHER_APPS.clear();
		OTHER_SERVICES.clear();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
				Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION);
		try {
			StandIns.attachAll();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("A stand-in did not attach", e);
		}
		String user = System.getProperty("user", "");
		for (String action : user.split(",")) {
			if (!action.isEmpty()) {
				userActions.add(action);
			}
		}
		corona = Robolectric.buildActivity(CoronaActivity.class).setup();
		runtime = corona.get().getRuntime();
		LuaState L = runtime.getLuaState();
		L.pushJavaFunction(state -> {
			String module = state.toString(1);
			try {
				Object loader = Class.forName(module + ".LuaLoader").getDeclaredConstructor().newInstance();
				state.pushJavaFunction((JavaFunction) loader);
			} catch (ReflectiveOperationException e) {
				state.pushNil();
			}
			return 1;
		});
		L.setGlobal("corona_loader");
		run(SEARCHER, "searcher");
		CoronaEnvironment.started();
		run(script, chunkname);
	}

	/** Runs a chunk of Lua on the runtime. */
	public void run(String lua, String chunkname) {
		LuaState L = runtime.getLuaState();
		L.load(new ByteArrayInputStream(lua.getBytes(StandardCharsets.UTF_8)), chunkname);
		L.call(0, 0);
	}

	/** The value of a global as text (a string or a number), or null. */
	public String global(String name) {
		LuaState L = runtime.getLuaState();
		L.getGlobal(name);
		String value = L.toString(-1);
		L.pop(1);
		return value;
	}

	/** Keeps the app alive until the script sets the global done; false when the time ran out. */
	public boolean runUntilDone(long seconds) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000;
		while (System.currentTimeMillis() < end) {
			boolean busy = step();
			LuaState L = runtime.getLuaState();
			L.getGlobal("done");
			boolean done = L.toBoolean(-1);
			L.pop(1);
			if (done) {
				return true;
			}
			if (!busy) {
				if (!userActions.isEmpty() && !screens.isEmpty()) {
					act(userActions.poll(), top());
				} else {
					Thread.sleep(20);
				}
			}
		}
		return false;
	}

	/** One turn of the app; returns whether anything happened in it. */
	private boolean step() {
		ShadowLooper.idleMainLooper();
		boolean busy = runtime.runPendingTasks();
		busy |= launchStarted();
		busy |= startServices();
		busy |= returnResults();
		if (!screens.isEmpty()) {
			showSurfaces(top().getWindow().getDecorView());
			CameraDevice.step();
		}
		return busy;
	}

	private Activity top() {
		return screens.isEmpty() ? corona.get() : screens.peekLast().controller.get();
	}

	/** Creates the activities of this app that were started since the last turn. */
	private boolean launchStarted() {
		boolean launched = false;
		ShadowActivity.IntentForResult started;
		while ((started = shadowOf(top()).getNextStartedActivityForResult()) != null) {
			shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			Intent intent = started.intent;
			Class<? extends Activity> activity = classOfThisApp(intent, Activity.class);
			Activity requester = top();
			if (activity == null) {
				Function<Intent, Instrumentation.ActivityResult> app = OTHER_APPS.get(intent.getAction());
				if (app == null) {
					System.out.println("shell: no app here takes " + intent);
					continue;
				}
				Instrumentation.ActivityResult result = app.apply(intent);
				if (started.requestCode >= 0) {
					shadowOf(requester).callOnActivityResult(started.requestCode, result.getResultCode(),
							result.getResultData());
				}
				launched = true;
				continue;
			}
			screens.add(new Launched(Robolectric.buildActivity(activity, intent).setup(), requester,
					started.requestCode));
			launched = true;
		}
		return launched;
	}

	/** Creates the services of this app that were started since the last turn, or starts them again. */
	private boolean startServices() {
		boolean started = false;
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			Class<? extends Service> service = classOfThisApp(intent, Service.class);
			if (service == null) {
				System.out.println("shell: no app here runs " + intent);
				continue;
			}
			running(service, intent).withIntent(intent).startCommand(0, ++startId);
			started = true;
		}
		return started;
	}

	private ServiceController<? extends Service> running(Class<? extends Service> service, Intent intent) {
		ServiceController<? extends Service> running = services.get(service);
		if (running == null) {
			running = Robolectric.buildService(service, intent).create();
			services.put(service, running);
		}
		return running;
	}

	/** The binder of the service that the intent names: this app's, or another app's stand-in; else null. */
	private IBinder bind(Intent intent) {
		Class<? extends Service> service = classOfThisApp(intent, Service.class);
		if (service != null) {
			return running(service, intent).get().onBind(intent);
		}
		String pkg = intent.getComponent() != null ? intent.getComponent().getPackageName() : intent.getPackage();
		Function<Intent, IBinder> other = OTHER_SERVICES.get(intent.getAction());
		if (other == null && pkg != null) {
			other = OTHER_SERVICES.get(pkg);
		}
		return other == null ? null : other.apply(intent);
	}

	/**
	 * Binding as Android does it: the service that the intent names is created and its onBind binder
	 * reaches the connection on the main thread; with no such service here, bindService is false.
	 */
	@Implements(className = "android.app.ContextImpl")
	public static class ServiceBinding extends ShadowContextImpl {
		@Override
		@Implementation
		protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
			IBinder binder = current == null ? null : current.bind(intent);
			if (binder == null) {
				System.out.println("shell: no service here binds " + intent);
				return false;
			}
			ComponentName name = intent.getComponent() != null ? intent.getComponent()
					: new ComponentName(String.valueOf(intent.getPackage()), String.valueOf(intent.getAction()));
			new Handler(Looper.getMainLooper()).post(() -> connection.onServiceConnected(name, binder));
			return true;
		}
	}

	private static <T> Class<? extends T> classOfThisApp(Intent intent, Class<T> kind) {
		if (intent.getComponent() == null) {
			return null;
		}
		try {
			return Class.forName(intent.getComponent().getClassName()).asSubclass(kind);
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	/** Closes the activities that finished, and hands their results to whoever asked for them. */
	private boolean returnResults() {
		boolean returned = false;
		for (Launched screen : new ArrayList<>(screens)) {
			Activity activity = screen.controller.get();
			if (!activity.isFinishing()) {
				continue;
			}
			screens.remove(screen);
			screen.controller.pause().stop().destroy();
			if (screen.requestCode >= 0) {
				ShadowActivity finished = shadowOf(activity);
				shadowOf(screen.requester).callOnActivityResult(screen.requestCode, finished.getResultCode(),
						finished.getResultIntent());
			}
			returned = true;
		}
		return returned;
	}

	/** The display's part: each surface that a screen shows gets its size once. */
	private void showSurfaces(View view) {
		if (view instanceof SurfaceView && !shownSurfaces.contains(view)) {
			shownSurfaces.add(view);
			SurfaceView surface = (SurfaceView) view;
			shadowOf(surface).getFakeSurfaceHolder().emitSurfaceChanged(0, 640, 480);
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				showSurfaces(group.getChildAt(i));
			}
		}
	}

	/**
	 * What the user does on the screen that waits: back dismisses it, sign draws a stroke across its
	 * drawing view, and any other word presses the button that shows that word.
	 */
	private void act(String action, Activity screen) {
		System.out.println("user: " + action);
		View root = screen.getWindow().getDecorView();
		View view;
		if (action.equals("back")) {
			screen.onBackPressed();
		} else if (action.equals("sign") && (view = find(root, v -> !(v instanceof ViewGroup)
				&& !(v instanceof TextView) && !(v instanceof SurfaceView))) != null) {
			long time = SystemClock.uptimeMillis();
			float w = Math.max(view.getWidth(), 200);
			float h = Math.max(view.getHeight(), 100);
			view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, w * 0.1f, h * 0.5f, 0));
			for (int i = 1; i <= 8; i++) {
				view.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, MotionEvent.ACTION_MOVE,
						w * (0.1f + i * 0.1f), h * (0.5f + (i % 2 == 0 ? 0.2f : -0.2f)), 0));
			}
			view.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, w * 0.9f, h * 0.5f, 0));
		} else if ((view = find(root, v -> v instanceof Button
				&& ((Button) v).getText().toString().equalsIgnoreCase(action))) != null) {
			view.performClick();
		} else {
			throw new IllegalArgumentException("No such user action: " + action);
		}
	}

	private static View find(View view, Predicate<View> wanted) {
		if (wanted.test(view)) {
			return view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = find(group.getChildAt(i), wanted);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Tells the runtime's listeners that the app exits, and closes every screen and service. */
	public void stop() {
		CoronaEnvironment.exiting();
		while (!screens.isEmpty()) {
			screens.pollLast().controller.pause().stop().destroy();
		}
		for (ServiceController<? extends Service> service : services.values()) {
			service.destroy();
		}
		corona.pause().stop().destroy();
	}
}
