/*
 * Drives the app on one thread as the Android system and a person would, with no system running on
 * its own: every action ends in settle(), which idles the main looper and then serves what the app
 * asked of the system (activities, services, page loads, Bluetooth discovery) in rounds until a
 * round changes nothing or 100 rounds pass. Unlike Android, a request the app makes waits for the
 * next settle(), and activities of other packages are never started.
 */
package com.priralio.alonelisten.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Host part (not the app's code): plays the Android system and a person's hands for a program of
 * this tree under Robolectric. It sets the device up as a phone on Wi-Fi, launches activities and
 * services the way Android does when the app asks for them, and turns typed commands into touches.
 * The start (Start) and the tests drive the app through it.
 */
public class Host {
    public static final String SSID = "U+Net5G_Home";

    public final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new java.util.HashMap<>();
    private final Set<View> printedWindows = Collections.newSetFromMap(new IdentityHashMap<View, Boolean>());
    private int printedToasts = 0;
    private final List<BluetoothDevice> bluetoothInReach = new ArrayList<>();
    private boolean discovering;
    public boolean echo = false;
    private WifiInfo wifiInfo;
    private NetworkInfo wifiNetwork;
    private final java.util.concurrent.atomic.AtomicLong audioBytes = new java.util.concurrent.atomic.AtomicLong();
    private final java.util.concurrent.atomic.AtomicLong soundBytes = new java.util.concurrent.atomic.AtomicLong();
    /** What reached the phone's speaker: every AudioTrack write, and whether it was silence. */
    private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> {
        audioBytes.addAndGet(data.length);
        for (byte b : data) if (b != 0) { soundBytes.addAndGet(data.length); return; }
    };
    private final Map<Integer, String> shownNotifications = new java.util.HashMap<>();
    private final Map<View, List<String>> scripts = new java.util.WeakHashMap<>();

    /** A phone on Wi-Fi: connected SSID, DhcpInfo whose broadcast address is on loopback, location on. */
    public void setUpPhone() throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(SSID);   // getSSID gives it in quotes, as Android does
        shadowOf(info).setBSSID("02:11:22:33:44:55");
        shadowOf(info).setMacAddress("02:00:00:12:34:56");
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(info).setRssi(-45);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007F;   // 127.0.0.1, first octet in the low byte
        dhcp.netmask = 0x000000FF;     // 255.0.0.0: the broadcast address is 127.255.255.255
        dhcp.gateway = 0x0100007F;
        shadowOf(wifi).setDhcpInfo(dhcp);
        ScanResult ap = new ScanResult();
        ap.SSID = SSID;
        ap.BSSID = "02:11:22:33:44:55";
        ap.capabilities = "[WPA2-PSK-CCMP][ESS]";
        ap.level = -45;
        ap.frequency = 5180;
        shadowOf(wifi).setScanResults(Collections.singletonList(ap));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        wifiNetwork = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(wifiNetwork);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifiNetwork);
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setLocationEnabled(true);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, 0);
        ShadowAudioTrack.addAudioDataListener(speaker);
    }

    /** Starts a program the way the launcher does, then settles. */
    public Activity launch(Class<? extends Activity> launcher) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, launcher).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        settle();
        return top();
    }

    public Activity top() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
    }

    // ---------------------------------------------------------------- the system's part

    private boolean startActivity(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null && intent.resolveActivity(app.getPackageManager()) != null)
            component = intent.resolveActivity(app.getPackageManager());
        Class<? extends Activity> cls = null;
        try {
            // Only activities of the app's own package are started; an intent that names or
            // resolves to another package is printed and dropped with false, where Android would
            // open that app.
            if (component != null && component.getPackageName().equals(app.getPackageName()))
                cls = Class.forName(component.getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            cls = null;
        }
        // Android asks the person first; here Bluetooth is turned on at once and the top activity
        // gets RESULT_OK, so a refusal cannot be played through this intent.
        if (cls == null && BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(intent.getAction())) {
            say("(the system turns Bluetooth on, as the person allows)");
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
            shadowOf(top()).receiveResult(intent, Activity.RESULT_OK, null);
            return true;
        }
        if (cls == null) {
            // A permission request only prints its names here, and nothing answers it until
            // answerPermissions is called, where Android would show its own dialog.
            if (intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES") != null)
                say("permission request: " + java.util.Arrays.toString(intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")) + " (allow / deny)");
            else say("(intent for another app: " + intent + ")");
            return false;
        }
        // FLAG_ACTIVITY_SINGLE_TOP: the topmost activity that is not finishing, if of that class, gets the intent.
        for (int i = activities.size() - 1; i >= 0 && (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0; i--) {
            if (activities.get(i).get().isFinishing()) continue;
            if (activities.get(i).get().getClass() != cls) break;
            activities.get(i).newIntent(intent);
            return true;
        }
        // Launch flags other than FLAG_ACTIVITY_SINGLE_TOP, such as FLAG_ACTIVITY_CLEAR_TOP, are
        // not acted on: the new activity always goes on top of the one stack.
        Activity previous = top();
        if (previous != null) activities.get(activities.size() - 1).pause();
        activities.add(Robolectric.buildActivity(cls, intent).setup());
        if (previous != null && !previous.isFinishing()) activities.get(activities.size() - 2).stop();
        return true;
    }

    private boolean finishActivities() {
        boolean changed = false;
        for (int i = activities.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = activities.get(i);
            if (!c.get().isFinishing()) continue;
            boolean wasTop = i == activities.size() - 1;
            if (wasTop && Boolean.TRUE.equals(org.robolectric.util.ReflectionHelpers.getField(c.get(), "mResumed"))) c.pause();
            c.stop().destroy();
            activities.remove(i);
            changed = true;
            if (wasTop && !activities.isEmpty() && !top().isFinishing()) activities.get(activities.size() - 1).restart().resume();
        }
        return changed;
    }

    private boolean runServices() {
        boolean changed = false;
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            String name = started.getComponent().getClassName();
            ServiceController<? extends Service> c = services.get(name);
            if (c == null && isBound(started.getComponent())) continue;
            try {
                if (c == null) {
                    c = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), started).create();
                    services.put(name, c);
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // The start flags are always 0 and the startId always 1, where Android gives each
            // further start of a running service a higher id.
            c.withIntent(started).startCommand(0, 1);
            changed = true;
        }
        Intent stopped;
        while ((stopped = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> c = services.remove(stopped.getComponent().getClassName());
            if (c != null) { c.destroy(); changed = true; }
        }
        for (String name : new ArrayList<>(services.keySet())) {
            ServiceController<? extends Service> c = services.get(name);
            if (shadowOf(c.get()).isStoppedBySelf()) { services.remove(name).destroy(); changed = true; }
        }
        return changed;
    }

    /** The process ends: its activities and started services are destroyed, so no timer of theirs runs on. */
    public void end() {
        // Android ends a process without calling onPause, onStop or onDestroy; here each of those
        // steps is run, a failing one skipped, so the app's cleanup code does run.
        for (int i = activities.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = activities.get(i);
            if (i == activities.size() - 1) quietly(c::pause);
            quietly(c::stop);
            quietly(c::destroy);
        }
        activities.clear();
        for (ServiceController<? extends Service> c : services.values()) quietly(c::destroy);
        services.clear();
        for (android.content.ServiceConnection c : new ArrayList<>(shadowOf(app).getBoundServiceConnections()))
            quietly(() -> app.unbindService(c));   // a bound service ends with its last binding
        quietly(() -> shadowOf(Looper.getMainLooper()).idle());
        ShadowAudioTrack.removeAudioDataListener(speaker);
    }

    private static void quietly(Runnable step) {
        try {
            step.run();
        } catch (RuntimeException e) {
            // a step the app's state does not allow any more
        }
    }

    /**
     * Whether Robolectric's RealBoundServices (robolectric.bindRealServices) runs that service for
     * a bindService: a binding's intent shows among the started services too, and is not a second
     * instance.
     */
    private static boolean isBound(ComponentName component) {
        try {
            Object instrumentation = org.robolectric.shadow.api.Shadow.extract(org.robolectric.shadows.ShadowInstrumentation.getInstrumentation());
            Object real = field(instrumentation, org.robolectric.shadows.ShadowInstrumentation.class, "realBoundServices");
            Object record = ((Map<?, ?>) field(real, real.getClass(), "records")).get(component);
            return record != null && field(record, record.getClass(), "service") != null;
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }

    private static Object field(Object owner, Class<?> cls, String name) throws ReflectiveOperationException {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** A Bluetooth device in reach of the phone and bonded to it (paired in the phone's settings before). */
    public BluetoothDevice bluetoothDevice(String name, String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        bluetoothInReach.add(device);
        shadowOf(adapter).setBondedDevices(new HashSet<>(bluetoothInReach));
        return device;
    }

    /** A discovery the app started: the system reports it started, and 3 s later each device in reach and its end. */
    private boolean discoverBluetooth() {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Android sends these broadcasts itself while discovery runs; here they come only when a
        // settle() finds discovery on: started at once, then after 3 s of main-looper time every
        // device added through bluetoothDevice, then the end.
        if (adapter == null || !adapter.isDiscovering() || discovering) return false;
        discovering = true;
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        new android.os.Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                discovering = false;
                if (adapter.isDiscovering())
                    for (BluetoothDevice device : bluetoothInReach)
                        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
                adapter.cancelDiscovery();
                app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
            }
        }, 3000);
        return true;
    }

    /** Runs what the app posted, and what it asked of the system, until nothing more happens. */
    public void settle() {
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean changed = false;
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) changed |= startActivity(next);
            changed |= finishActivities();
            changed |= runServices();
            for (View root : windows()) changed |= finishPageLoads(root);
            changed |= discoverBluetooth();
            if (!changed) break;
        }
        tellTasks();
        if (echo) printNew();
    }

    /** A vibration the app asked for since the last look, as a line. */
    private void printVibration() {
        List<?> segments = org.robolectric.util.ReflectionHelpers.getStaticField(org.robolectric.shadows.ShadowVibrator.class, "vibrationEffectSegments");
        if (segments.isEmpty()) return;
        say("vibration: " + ((android.os.vibrator.VibrationEffectSegment) segments.get(0)).getDuration() + " ms");
        segments.clear();
    }

    /** Each notification posted, changed or removed since the last look: its texts and button ids. */
    private void printNotifications() {
        Map<Integer, String> now = new java.util.HashMap<>();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (android.service.notification.StatusBarNotification shown : manager.getActiveNotifications()) {
            Notification n = shown.getNotification();
            String text = n.contentView != null ? describe(n.contentView.apply(app, null), new StringBuilder()).toString()
                    : "  " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT) + "\n";
            now.put(shown.getId(), text);
            String before = shownNotifications.get(shown.getId());
            if (!text.equals(before)) say("== notification " + shown.getId() + (before == null ? " posted" : " changed") + "\n" + text);
        }
        for (Integer id : shownNotifications.keySet())
            if (!now.containsKey(id)) say("== notification " + id + " removed");
        shownNotifications.clear();
        shownNotifications.putAll(now);
    }

    private final Map<View, String> loadedPages = new java.util.WeakHashMap<>();

    /** The WebView engine's part: a page a WebView was asked to load (not a javascript: call) loads. */
    private boolean finishPageLoads(View v) {
        if (v instanceof WebView) {
            WebView web = (WebView) v;
            String url = shadowOf(web).getLastLoadedUrl();
            // No page is fetched or drawn, and a javascript: URL is only recorded for describe,
            // never run; a new URL gets a history entry and its onPageStarted and onPageFinished
            // back to back, so every page counts as loaded without error.
            if (url != null && url.startsWith("javascript:") && !url.equals(loadedPages.put(v, url)))
                scripts.computeIfAbsent(v, k -> new ArrayList<>()).add(url);
            if (url == null || url.startsWith("javascript:") || url.equals(loadedPages.put(v, url))) return false;
            shadowOf(web).pushEntryToHistory(url);
            WebViewClient client = shadowOf(web).getWebViewClient();
            if (client != null) {
                client.onPageStarted(web, url, null);
                client.onPageFinished(web, url);
            }
            return true;
        }
        boolean changed = false;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) changed |= finishPageLoads(((ViewGroup) v).getChildAt(i));
        return changed;
    }

    /** The task the app's activities are in, as ActivityManager.getRunningTasks reports it. */
    private void tellTasks() {
        List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<>();
        if (!activities.isEmpty()) {
            ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
            // One task always holds every activity, whatever their flags, so getRunningTasks
            // reports at most one task.
            task.numActivities = activities.size();
            task.baseActivity = activities.get(0).get().getComponentName();
            task.topActivity = top().getComponentName();
            tasks.add(task);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(tasks);
    }

    /** Lets time pass: real time for the network threads, the same on the app's clock. */
    public void waitMs(long ms) throws InterruptedException {
        for (long done = 0; done < ms; done += 50) {
            Thread.sleep(Math.min(50, ms - done));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(50, ms - done)));
            settle();
        }
    }

    /** Lets time pass until a view with that id name or text shows, for at most maxMs. */
    public View waitFor(String idName, long maxMs) throws InterruptedException {
        for (long waited = 0; ; waited += 200) {
            try {
                return find(idName);
            } catch (IllegalArgumentException e) {
                if (waited >= maxMs) throw e;
            }
            waitMs(200);
        }
    }

    // ---------------------------------------------------------------- windows and views

    /** The open windows, bottom to top: the top activity's, then dialogs and overlays as they opened. */
    @SuppressWarnings("unchecked")
    public List<View> windows() {
        try {
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Object instance = global.getMethod("getInstance").invoke(null);
            Field views = global.getDeclaredField("mViews");
            views.setAccessible(true);
            List<View> all = new ArrayList<>();
            Activity top = top();
            if (top != null && top.getWindow().getDecorView().isShown()) all.add(top.getWindow().getDecorView());
            for (View v : (List<View>) views.get(instance))
                if (v.isShown() && !isActivityWindow(v)) all.add(v);
            return all;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private boolean isActivityWindow(View root) {
        for (ActivityController<? extends Activity> c : activities)
            if (c.get().getWindow().peekDecorView() == root) return true;
        return false;
    }

    private String windowName(View root) {
        for (ActivityController<? extends Activity> c : activities)
            if (c.get().getWindow().getDecorView() == root) return "screen " + c.get().getClass().getSimpleName();
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.getWindow() != null && d.getWindow().getDecorView() == root) return "dialog";
        return "window " + (root.getLayoutParams() instanceof WindowManager.LayoutParams ? ((WindowManager.LayoutParams) root.getLayoutParams()).getTitle() : "");
    }

    private void printNew() {
        printVibration();
        printNotifications();
        List<View> windows = windows();
        for (View root : windows) {
            if (printedWindows.add(root)) say(describe(root));
        }
        Set<View> open = Collections.newSetFromMap(new IdentityHashMap<View, Boolean>());
        open.addAll(windows);
        printedWindows.retainAll(open);
        while (printedToasts < ShadowToast.shownToastCount()) {
            printedToasts++;
            say("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    public String screen() {
        StringBuilder out = new StringBuilder();
        for (View root : windows()) out.append(describe(root));
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        out.append("== phone: music volume ").append(audio.getStreamVolume(AudioManager.STREAM_MUSIC)).append('/')
                .append(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)).append(", speaker since the last screen ")
                .append(audioBytes.getAndSet(0)).append(" bytes").append(soundBytes.getAndSet(0) > 0 ? " with sound" : ", silent").append('\n');
        return out.toString();
    }

    public String describe(View root) {
        StringBuilder out = new StringBuilder("== ").append(windowName(root)).append('\n');
        describe(root, out);
        return out.toString();
    }

    private StringBuilder describe(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return out;   // from a shown window, or a notification's views
        String id = idName(v);
        String text = null;
        if (v instanceof EditText) text = "[edit \"" + ((EditText) v).getText() + "\"]";
        else if (v instanceof CompoundButton) text = "[" + (((CompoundButton) v).isChecked() ? "on" : "off") + "] " + ((TextView) v).getText();
        else if (v instanceof TextView && ((TextView) v).getText().length() > 0) text = "\"" + ((TextView) v).getText() + "\"";
        else if (v instanceof SeekBar) text = "[slider " + ((SeekBar) v).getProgress() + "/" + ((SeekBar) v).getMax() + "]";
        else if (v instanceof WebView) text = "[page " + (((WebView) v).copyBackForwardList().getCurrentItem() == null ? "none"
                : ((WebView) v).copyBackForwardList().getCurrentItem().getUrl()) + ", scripts run on it: " + scripts.getOrDefault(v, Collections.emptyList()) + "]";
        else if (v instanceof ImageView && id != null) text = v.isClickable() ? "[button]" : "[image]";
        else if (id != null && (v.isClickable() || v.hasOnClickListeners())) text = "[button]";
        if (text != null) out.append("  ").append(id == null ? "-" : id).append(' ').append(text.replace('\n', ' ')).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) describe(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    private static String idName(View v) {
        if (v.getId() == View.NO_ID || (v.getId() >>> 24) == 0) return null;
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (android.content.res.Resources.NotFoundException e) {
            return null;
        }
    }

    /** The view with that id name, or else that text, in the topmost window that shows one. */
    public View find(String idName) {
        List<View> windows = windows();
        for (int i = windows.size() - 1; i >= 0; i--) {
            View found = find(windows.get(i), idName);
            if (found != null) return found;
        }
        for (View root : windows) {   // scrolls each list through, as a finger would
            for (AbsListView list : lists(root, new ArrayList<AbsListView>()))
                for (int position = 0; position < list.getCount(); position++) {
                    list.setSelection(position);
                    list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
                    list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
                    View found = find(list, idName);
                    if (found != null) return found;
                }
        }
        throw new IllegalArgumentException("no view " + idName + " on the screen");
    }

    private static List<AbsListView> lists(View v, List<AbsListView> out) {
        if (v.isShown() && v instanceof AbsListView) out.add((AbsListView) v);
        else if (v.isShown() && v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) lists(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    private static View find(View v, String idName) {
        return find(v, idName, false);
    }

    private static View find(View v, String idName, boolean clickable) {
        if (!v.isShown()) return null;
        if ((idName.equals(idName(v)) || (v instanceof TextView && idName.equals(((TextView) v).getText().toString())))
                && (!clickable || v.isClickable())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), idName, clickable);
                if (found != null) return found;
            }
        return null;
    }

    // ---------------------------------------------------------------- a person's hands

    /**
     * A tap: a finger down and up on the middle of the view, through its window as a screen sends
     * it; of a title and a button with one text, on the button.
     */
    public void click(String idName) {
        View v = find(idName);
        View button = v.isClickable() ? null : find(v.getRootView(), idName, true);
        if (button != null) v = button;
        View row = v;   // a row of a list: the list's item click
        while (!row.isClickable() && row.getParent() instanceof View && !(row.getParent() instanceof android.widget.AdapterView)) row = (View) row.getParent();
        if (!row.isClickable() && row.getParent() instanceof android.widget.AdapterView) {
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) row.getParent();
            int position = list.getPositionForView(row);
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
        } else if (v.getWidth() == 0 || v.getHeight() == 0) {
            v.performClick();
        } else {
            int[] at = new int[2];
            v.getLocationInWindow(at);
            float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
            long now = android.os.SystemClock.uptimeMillis();
            View window = v.getRootView();
            if (x >= window.getWidth() || y >= window.getHeight()) {   // off the screen: straight to the view
                window = v;
                x = v.getWidth() / 2f;
                y = v.getHeight() / 2f;
            }
            window.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            window.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 100, android.view.MotionEvent.ACTION_UP, x, y, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        settle();
    }

    /** A tap on a button (by id name) of the newest notification in the shade. */
    public void clickNotification(String idName) {
        List<Notification> shade = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        if (shade.isEmpty()) throw new IllegalArgumentException("no notification");
        View button = shade.get(shade.size() - 1).contentView.apply(app, null)
                .findViewById(app.getResources().getIdentifier(idName, "id", app.getPackageName()));
        if (button == null) throw new IllegalArgumentException("no button " + idName + " in the notification");
        button.performClick();
        settle();
    }

    public void type(String idName, String text) {
        ((EditText) find(idName)).setText(text);
        settle();
    }

    public void slide(String idName, int progress) {
        SeekBar bar = (SeekBar) find(idName);
        SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
        if (l != null) l.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        if (l != null) {
            l.onProgressChanged(bar, progress, true);
            l.onStopTrackingTouch(bar);
        }
        settle();
    }

    public void back() {
        List<View> windows = windows();
        View topWindow = null;   // keys go to the topmost window that takes focus, not to an overlay
        for (View w : windows)
            if (!(w.getLayoutParams() instanceof WindowManager.LayoutParams)
                    || (((WindowManager.LayoutParams) w.getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0) topWindow = w;
        Activity activity = top();
        if (activity != null && topWindow == activity.getWindow().getDecorView()) {
            activity.onBackPressed();
        } else if (topWindow != null) {
            topWindow.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            topWindow.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
        settle();
    }

    /** The home key, then back to the app: the top activity is stopped, then restarted as it was. */
    public void leaveAndReturn() {
        ActivityController<? extends Activity> c = activities.get(activities.size() - 1);
        c.pause().stop();
        settle();
        c.restart().resume();
        settle();
    }

    private Object answeredRequest;

    /** Answers the top activity's pending permission request. */
    public void answerPermissions(boolean allow, boolean askAgainLater) {
        Activity activity = top();
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == answeredRequest) { say("(no permission request)"); return; }
        // Every permission of the request gets the same answer, where Android's dialog can take
        // each apart; on a denial askAgainLater sets the rationale flag, which Android sets on its
        // own.
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            if (allow) shadowOf(app).grantPermissions(request.requestedPermissions[i]);
            else shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(request.requestedPermissions[i], askAgainLater);
        }
        answeredRequest = request;
        // as the system answers: through the activity's result dispatch, which also ends the pending request
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer);
        settle();
    }

    /** The keyboard's action key on a text field: its IME action (search, done, ...) goes to the field. */
    public void enter(String idName) {
        TextView field = (TextView) find(idName);
        field.onEditorAction(field.getImeOptions() & EditorInfo.IME_MASK_ACTION);
        settle();
    }

    private Intent answeredSpeech;

    /** What the person says to the speech recognizer that is listening: its result (an error without RECORD_AUDIO). */
    public void speak(String text) {
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        if (recognizer == null || shadowOf(recognizer).isDestroyed() || shadowOf(recognizer).getLastRecognizerIntent() == null
                || shadowOf(recognizer).getLastRecognizerIntent() == answeredSpeech) { say("(no speech recognizer is listening)"); return; }
        answeredSpeech = shadowOf(recognizer).getLastRecognizerIntent();
        if (app.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            shadowOf(recognizer).triggerOnError(SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS);
        } else {
            Bundle results = new Bundle();
            results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(java.util.Arrays.asList(text)));
            shadowOf(recognizer).triggerOnResults(results);
        }
        settle();
    }

    /**
     * The Wi-Fi as the system reports it: a signal level (dBm) with its broadcast, or the connection
     * lost ("off") and back ("on"), with the supplicant state and network broadcasts.
     */
    public void wifi(String state) {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (state.matches("-?\\d+")) {
            shadowOf(wifiInfo).setRssi(Integer.parseInt(state));
            shadowOf(wifi).setConnectionInfo(wifiInfo);
            broadcast(WifiManager.RSSI_CHANGED_ACTION, WifiManager.EXTRA_NEW_RSSI + "=" + state);
            return;
        }
        boolean on = "on".equals(state);
        SupplicantState supplicant = on ? SupplicantState.COMPLETED : SupplicantState.DISCONNECTED;
        NetworkInfo network = on ? wifiNetwork : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        shadowOf(wifiInfo).setSupplicantState(supplicant);
        shadowOf(wifi).setConnectionInfo(wifiInfo);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network);
        shadowOf(cm).setActiveNetworkInfo(on ? network : null);
        app.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_STATE, (android.os.Parcelable) supplicant));
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, network));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !on));
        settle();
    }

    /**
     * The phone's call state through its call-state listeners: a call that rings or is answered
     * takes the audio focus for a while, and gives it back when it ends (idle).
     */
    public void call(String state) {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        boolean wasIdle = telephony.getCallState() == TelephonyManager.CALL_STATE_IDLE;
        int now = "ringing".equals(state) ? TelephonyManager.CALL_STATE_RINGING
                : "offhook".equals(state) ? TelephonyManager.CALL_STATE_OFFHOOK : TelephonyManager.CALL_STATE_IDLE;
        // Every call state is set with the same caller number.
        shadowOf(telephony).setCallState(now, "01012345678");
        settle();
        // Android moves the audio focus for a call itself; here only a change from idle to ringing
        // or offhook, or back to idle, becomes AUDIOFOCUS_LOSS_TRANSIENT or AUDIOFOCUS_GAIN, so
        // ringing then offhook gives just one loss.
        if (wasIdle && now != TelephonyManager.CALL_STATE_IDLE) focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        else if (!wasIdle && now == TelephonyManager.CALL_STATE_IDLE) focus(AudioManager.AUDIOFOCUS_GAIN);
    }

    /** Another app takes the audio focus (AUDIOFOCUS_LOSS) or gives it back (AUDIOFOCUS_GAIN), as the system tells its holder. */
    public void focus(int change) {
        org.robolectric.shadows.ShadowAudioManager.AudioFocusRequest holder =
                shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest();
        if (holder == null || holder.listener == null) { say("(no app holds the audio focus)"); return; }
        holder.listener.onAudioFocusChange(change);
        settle();
    }

    /** An event the device sends; values that read as whole numbers go as int extras. */
    public void broadcast(String action, String... extras) {
        Intent intent = new Intent(action);
        for (String extra : extras) {
            String[] kv = extra.split("=", 2);
            String value = kv.length > 1 ? kv[1] : "";
            if (value.matches("-?\\d+")) intent.putExtra(kv[0], Integer.parseInt(value));
            else intent.putExtra(kv[0], value);
        }
        app.sendBroadcast(intent);
        settle();
    }

    public void say(String line) {
        System.out.println(line.endsWith("\n") ? line.substring(0, line.length() - 1) : line);
        System.out.flush();
    }
}
