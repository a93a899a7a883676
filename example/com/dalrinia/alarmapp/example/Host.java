/*
 * Drives the app's plug-in under Robolectric from a line-based script and prints everything the
 * app does in return. The constructor starts the plug-in, and `run` turns each line into either a
 * simulated system or device change or a reflective JS call. After each line, `settle` idles the
 * main looper and calls `report` again until nothing new was started. `report` prints toasts and
 * launched activities, builds those activities with Robolectric, and creates and starts each
 * service that `AppServices` recorded as started; bound-only services are only named. The toast
 * count, the services map, the open activities and `startId` carry over between lines of one
 * `Host`.
 */
package com.dalrinia.alarmapp.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;

import com.dalrinia.alarmapp.BluetoothScanMain;

import io.dcloud.common.DHInterface.IWebview;

import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * The host example: plays the hybrid-app runtime that loads BluetoothScanMain, and the Android
 * system and devices around it, under Robolectric. Each script line is a JS call or a system or
 * device event; everything the app does in return is printed.
 */
public class Host {

    /** The client characteristic configuration descriptor of a tag's characteristic. */
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Slice length in milliseconds for `wait`: each slice sleeps in real time, then advances the
     * looper by the same amount and settles. For example, `wait 25` runs slices of 10, 10 and 5.
     */
    private static final long STEP = 10;

    /**
     * Receives callback lines, log lines rerouted from `ShadowLog`, and everything `report`
     * prints.
     */
    private final PrintStream out;
    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothScanMain plugin = new BluetoothScanMain();
    private final IWebview page;
    /**
     * Keyed by service class name. A null value means the service was only seen bound and has been
     * printed once. A later start of that service still finds null, so it is printed again and
     * gets a controller built then.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Activities built by `report` that are still open; each is removed once it is finishing and
     * has been destroyed.
     */
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /**
     * Starts from the count already shown, so only toasts raised after this `Host` was made are
     * printed.
     */
    private int toasts = ShadowToast.shownToastCount();
    /**
     * Pre-incremented for each start command, so the first service start gets id 1.
     */
    private int startId;

    /** Starts the plug-in as the runtime does when the app starts. */
    public Host(PrintStream out) throws ReflectiveOperationException {
        this.out = out;
        // Prints as "callback id status keep message", e.g. "callback s1 1 true 1001" is id s1,
        // status 1, keep true, message 1001; tests match this exact layout.
        page = (id, message, status, keep) -> out.println("callback " + id + " " + status + " " + keep + " " + message);
        // Raising the threshold to ASSERT keeps the lifecycle monitor's log lines out of the
        // output.
        ShadowLog.setLoggable("LifecycleMonitor", Log.ASSERT);
        ShadowLog.stream = new PrintStream(out, true) {
            @Override
            public void println(String line) {
                // Drops the log line's prefix up to the first '/', so a line like
                // "I/PlayerMusicService: playing silent music" prints as "PlayerMusicService:
                // playing silent music". A line with no '/' gives index -1 + 1 = 0 and is printed
                // whole.
                super.println(line.substring(line.indexOf('/') + 1));
            }
        };
        // The app sees both location permissions as already granted.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The phone plays each clip. Robolectric restarts a looping clip twice at each end, so its
        // events double with every loop: a clip here lasts a day, longer than any script.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo((int) Duration.ofDays(1).toMillis(), 0));
        // Called with a null second argument and no start arguments; what it logs is printed
        // through the rerouted log stream.
        plugin.onStart(app, null, new String[0]);
        // Anything the start posted to the looper runs and is reported before the first script
        // line.
        settle();
    }

    /** Runs one script line, then lets the app do what follows from it. */
    public void run(String line) throws Exception {
        // Splits only at the first run of whitespace, so a JSON argument keeps its inner spaces. A
        // blank line trims to "" and falls through to the default branch, which skips it.
        String[] words = line.trim().split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        // Positional arguments, used only by the tag and gps commands.
        String[] args = rest.split("\\s+");
        switch (words[0]) {
            case "bluetooth":
                // "none" removes the Bluetooth LE feature; "on" and "off" both keep it.
                shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, !rest.equals("none"));
                // The adapter is enabled only for "on", so "off" and "none" both leave it
                // disabled.
                shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(rest.equals("on"));
                break;
            case "tag":
                // Format: tag MAC NAME RSSI SERVICE-UUID CHARACTERISTIC-UUID.
                tag(args[0], args[1], Integer.parseInt(args[2]), UUID.fromString(args[3]), UUID.fromString(args[4]));
                break;
            case "gps":
                gps(Double.parseDouble(args[0]), Double.parseDouble(args[1]));
                break;
            case "screen":
                // The interactive state is set before the broadcast, so a receiver that asks the
                // power manager sees the new state. Any word but "on" counts as off.
                shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(rest.equals("on"));
                app.sendBroadcast(new Intent(rest.equals("on") ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF));
                break;
            case "app":
                ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
                // Only "background" gives `IMPORTANCE_CACHED`; any other word gives
                // `IMPORTANCE_FOREGROUND`.
                process.importance = rest.equals("background") ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
                        : ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                // Replaces the process list with this single entry for the app's own package.
                shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
                break;
            case "cert":
                // `Signature(String)` takes the text as hex digits, so "cert 010203" gives a
                // three-byte signature on the app's package info.
                shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] {new Signature(rest)};
                break;
            case "start":
                // The class name is resolved inside the app's package. `AppServices` records the
                // start, and `report` then creates the service and delivers the command.
                app.startService(new Intent().setClassName(app, app.getPackageName() + "." + rest));
                break;
            case "wait":
                // A zero or negative count runs no slices. Real sleeping keeps work timed by the
                // wall clock on other threads roughly in step with the looper's clock.
                for (long left = Long.parseLong(rest); left > 0; left -= STEP) {
                    Thread.sleep(Math.min(STEP, left));
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(STEP, left)));
                    settle();
                }
                break;
            default:
                // Lines starting with '#' are comments. Any other word is a JS method name and the
                // rest must parse as a JSON array; an empty rest fails parsing and the exception
                // leaves `run`.
                if (!words[0].isEmpty() && !words[0].startsWith("#")) {
                    call(words[0], new JSONArray(rest));
                }
        }
        // Settles even after a wait, so work posted by the last line is always reported before the
        // next one.
        settle();
    }

    /** A JS call, dispatched by name as the runtime does for a page. */
    private void call(String method, JSONArray args) throws Exception {
        try {
            // Looks up a public method taking (`IWebview`, `JSONArray`); an unknown name throws
            // `NoSuchMethodException` out of `run`.
            BluetoothScanMain.class.getMethod(method, IWebview.class, JSONArray.class).invoke(plugin, page, args);
        } catch (InvocationTargetException e) {
            // An exception thrown inside the plug-in arrives wrapped; only its cause is printed,
            // so the script goes on.
            out.println("error " + method + ": " + e.getCause());
        }
    }

    /**
     * A tag in range: reported by each scan, it answers a connection with one service holding one
     * characteristic that can be read, written and notified (see TagGatt).
     */
    private void tag(final String mac, String name, int rssi, UUID serviceUuid, UUID characteristicUuid) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The device object is looked up by MAC, and its name is set on that device's shadow.
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        final BluetoothGattService service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        final BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(characteristicUuid,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        // An empty value means a read before any write yields zero bytes instead of null.
        characteristic.setValue(new byte[0]);
        service.addCharacteristic(characteristic);
        // Each tag line adds one more scan result, stamped with the current elapsed realtime and
        // carrying no scan record.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, rssi, SystemClock.elapsedRealtimeNanos()));
        // Runs when the app connects to this device: it offers the service for discovery, allows
        // notification on the characteristic and reports the connection for this MAC.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            ShadowBluetoothGatt tag = Shadow.extract(gatt);
            tag.addDiscoverableService(service);
            tag.allowCharacteristicNotification(characteristic);
            tag.notifyConnection(mac);
        });
    }

    /** A fix from the phone's GPS receiver, a second after the last one. */
    private void gps(double latitude, double longitude) {
        // Advancing the looper a second first makes each fix newer than the previous one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // Hands the fix to whatever location listeners the app registered with the location
        // manager.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /** Runs the main looper until the app is idle, printing what it did. */
    private void settle() throws ReflectiveOperationException {
        // Loops because an activity or service that `report` starts can post more work to the
        // looper.
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (report());
    }

    /**
     * Prints the toasts and activity starts since the last look, and plays the
     * system for each activity and service the app started; true when it started one.
     */
    private boolean report() throws ReflectiveOperationException {
        // Prints one line per toast shown since the last look, each with the text of the latest
        // toast.
        for (; toasts < ShadowToast.shownToastCount(); toasts++) {
            out.println("toast " + ShadowToast.getTextOfLatestToast());
        }
        boolean started = false;
        // Drains the recorded activity starts. An implicit intent has no component and prints its
        // categories instead, e.g. "activity {android.intent.category.HOME}".
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; started = true) {
            out.println("activity " + (intent.getComponent() == null ? intent.getCategories() : intent.getComponent().getClassName())
                    + " " + intent.getExtras());
            if (intent.getComponent() != null) {
                // Only an explicit intent's class is built and driven through setup to resumed.
                activities.add(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup());
            }
        }
        // Each finishing activity is printed, taken through pause, stop and destroy, and dropped
        // from the list.
        for (Iterator<ActivityController<? extends Activity>> it = activities.iterator(); it.hasNext(); ) {
            ActivityController<? extends Activity> activity = it.next();
            if (activity.get().isFinishing()) {
                out.println("finished " + activity.get().getComponentName().getClassName());
                activity.pause().stop().destroy();
                it.remove();
            }
        }
        // Binds are drained before starts, and a bound-only service is printed only the first time
        // it is seen.
        for (Intent intent; (intent = AppServices.bound.poll()) != null; ) {
            if (!services.containsKey(intent.getComponent().getClassName())) {
                services.put(intent.getComponent().getClassName(), null);
                out.println("service " + intent.getComponent().getClassName());
            }
        }
        // A started service sets the flag, so `settle` idles and reports once more.
        for (Intent intent; (intent = AppServices.started.poll()) != null; started = true) {
            String name = intent.getComponent().getClassName();
            if (services.get(name) == null) {
                out.println("service " + name);
                services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create());
            }
            // Each start delivers `onStartCommand` with flags 0 and a fresh id, so a service
            // started twice is created once but gets two commands.
            services.get(name).withIntent(intent).startCommand(0, ++startId);
        }
        // Finishes and binds alone do not make `settle` loop again.
        return started;
    }

    /** Starts the example on a script file: mvn -q test-compile exec:exec -Dscript=FILE */
    public static void main(String[] args) {
        // The path goes through a system property because JUnit creates `Session` itself and
        // passes it no arguments.
        System.setProperty("host.script", args[0]);
        Result result = new JUnitCore().run(Session.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        // The exit code is 0 only when the session passed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** One run of the script under Robolectric. */
    @RunWith(RobolectricTestRunner.class)
    public static class Session {
        @Test
        public void run() throws Exception {
            Host host = new Host(System.out);
            // Every line runs through the same `Host`, so state from earlier lines carries into
            // later ones.
            for (String line : Files.readAllLines(Paths.get(System.getProperty("host.script")))) {
                host.run(line);
            }
        }
    }
}
