/*
 * The host's part of the start (AppStart) and of the tests that run the app as a user would: under
 * Robolectric, against the cloud stand-in in stubs/server, it launches HomgarApp's SplashActivity,
 * builds each activity the app starts, and follows user steps, one a line:
 *   tap <view id name or visible text> | tap <view id name> <n> | type <view id name> <text> | back | wait <ms> | show
 *   | shot <file.png> | restart | fix <latitude> <longitude>
 * where {code} in a typed text is the last verification code the stand-in logged, tap's n picks the n-th of several
 * views with one id, and fix gives the phone a position (its GPS reports it every second from then on),
 * and prints each screen as it comes. It does a phone's part for the app: the services the app
 * binds or starts run (AndroidServices), worker threads sleep in real time (RealTimeSleep), a tap
 * scrolls its target into view and touches it as a finger does, a result goes back to the
 * activity that asked for it, a picture asked for is a picture the host makes, a permission
 * asked for is allowed, so is a request to turn Bluetooth on, a step reaches only what the user sees
 * (the top activity's screen and its dialogs, no view another covers; while a dialog is shown, only
 * the top dialog), the phone joins a device's access point in the Wi-Fi settings and rejoins its
 * home network once the device, given the home's Wi-Fi settings, leaves its AP mode, and when the
 * app ends its own process the run ends there.
 */
package com.lorrotor.homgar.start;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrotor.homgar.cloud.CloudStandIn;

import ble2.BleHelper;

import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import static org.robolectric.Shadows.shadowOf;

@RunWith(AppHost.Runner.class)
@Config(sdk = 35, qualifiers = "w360dp-h720dp-xhdpi", shadows = {NoNativeLibraries.class, NoNativeLibraries.NoJsEngine.class, AndroidServices.class, RealTimeSleep.class, NumericAddresses.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppHost {
    /** Starts the stand-in and points the app's server settings at it before HomgarApp is created. */
    public static class Runner extends RobolectricTestRunner {
        private static CloudStandIn cloud;

        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
            try {
                if (cloud == null) cloud = new CloudStandIn(0).start();
            } catch (Exception e) {
                throw new InitializationError(e);
            }
            // The device's time zone, one the app's zone list holds, whatever this machine's is.
            TimeZone.setDefault(TimeZone.getTimeZone("Europe/London"));
            System.setProperty("homgar.api.type", "http://");
            System.setProperty("homgar.host.name", "127.0.0.1");
            System.setProperty("homgar.host.port", String.valueOf(cloud.port()));
            System.setProperty("homgar.udp.broadcast", "127.0.0.1");
            System.setProperty("homgar.udp.multicast", "127.0.0.1");
            System.setProperty("homgar.udp.port", String.valueOf(cloud.devicePort()));
            System.setProperty("homgar.remote.address", "127.0.0.1");
            // The sandbox loads its own copy of every app class, but java.* is shared.
            System.getProperties().put("homgar.start.code", (Supplier<String>) cloud::lastCode);
            System.getProperties().put("homgar.start.pairing", (Supplier<String>) cloud::deviceSettings);
            System.getProperties().put("homgar.start.leftAp", (IntSupplier) cloud::deviceLeftAccessPoint);
        }
    }

    /**
     * The README's example steps (stubs/server/start-steps.txt) for this account, screenshots left
     * out: register through the app, log in and create the first home, which ends on the main screen.
     */
    protected static List<String> signUp(String account) throws Exception {
        List<String> steps = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get("stubs/server/start-steps.txt")))
            if (!line.startsWith("shot")) steps.add(line.replace("ann@example.com", account));
        return steps;
    }

    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /** The activity that started each activity of the stack for a result, and the intent it used. */
    private final Map<Activity, Activity> askedBy = new IdentityHashMap<>();
    private final Map<Activity, Intent> askedWith = new IdentityHashMap<>();
    private final Set<Intent> forResult = Collections.newSetFromMap(new IdentityHashMap<>());
    private ShadowActivity.PermissionsRequest allowed;
    /** The phone's position (the fix step), which its GPS gives the app every second, and when it last did. */
    private Location fix;
    private long fixedAt;
    private String screen = "";
    /** While the phone is on the device's network: how often the device had left its AP mode when the phone joined it. */
    private int leftApAtJoin = -1;
    private Toast toast;

    /** Thrown where the app ends its own process: the run ends there, the JVM goes on. */
    static class AppClosed extends SecurityException {
    }

    private static volatile boolean closed;
    private static final SecurityManager EXIT_GUARD = new SecurityManager() {
        @Override
        public void checkPermission(Permission permission) {
        }

        @Override
        public void checkPermission(Permission permission, Object context) {
        }

        @Override
        public void checkExit(int status) {
            closed = true;
            throw new AppClosed();
        }
    };

    /** Launches the app at SplashActivity and follows the steps; false when the app closed on the way. */
    @SuppressWarnings({"unchecked", "removal"})
    protected boolean follow(List<String> steps) throws Exception {
        Supplier<String> code = (Supplier<String>) System.getProperties().get("homgar.start.code");
        closed = false;
        // A phone's shared storage is there for the app.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        onHomeWifi();
        // Robolectric's choreographer, left free, moves the paused clock a frame on for each frame, so an
        // endless animation (the smart-config search's loading icon) would end a 120 s countdown at once.
        // Paused, frames come as the clock moves, in real time as on a phone.
        ShadowChoreographer.setPaused(true);
        System.setSecurityManager(EXIT_GUARD);
        try {
            launch(new Intent().setClassName(RuntimeEnvironment.getApplication(), "com.lorrotor.homgar.ui.activity.SplashActivity"));
            settle(500);
            for (String line : steps) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                System.out.println("> " + line);
                String[] word = line.split("\\s+", 3);
                switch (word[0]) {
                    case "tap": tap(line.substring(3).trim()); break;
                    case "type": ((TextView) find(word[1])).setText(word.length > 2 ? word[2].replace("{code}", code.get()) : ""); break;
                    case "back": back(); break;
                    case "wait": settle(Long.parseLong(word[1])); break;
                    case "show": show(); break;
                    case "shot": shot(word[1]); break;
                    case "restart": restart(); break;
                    case "fix": fix = new Location(LocationManager.GPS_PROVIDER); fix.setLatitude(Double.parseDouble(word[1])); fix.setLongitude(Double.parseDouble(word[2])); fixedAt = 0; break;
                    default: throw new IllegalArgumentException("unknown step: " + line);
                }
                settle(300);
                if (stack.isEmpty() || closed) break;
            }
        } catch (AppClosed e) {
            closed = true;
        } finally {
            System.setSecurityManager(null);
        }
        if (closed) stack.clear();
        if (stack.isEmpty()) System.out.println("== the app closed");
        return !stack.isEmpty();
    }

    /** The app's activities end with its process, and it starts again on the same install. */
    private void restart() throws Exception {
        System.out.println("== the app ends, and starts again");
        try {
            if (!stack.isEmpty()) stack.pop().pause().stop().destroy();
            while (!stack.isEmpty()) stack.pop().destroy();
        } catch (AppClosed e) {
            // the app ending its own process is what a restart does anyway
        }
        stack.clear();
        closed = false;
        AndroidServices.reset();
        launch(new Intent().setClassName(RuntimeEnvironment.getApplication(), "com.lorrotor.homgar.ui.activity.SplashActivity"));
        settle(500);
    }

    /** The activity a window's context belongs to, or null. */
    private static Activity owner(Context context) {
        while (!(context instanceof Activity) && context instanceof ContextWrapper) context = ((ContextWrapper) context).getBaseContext();
        return context instanceof Activity ? (Activity) context : null;
    }

    /** The back key goes to the dialog on top of the screen, else to the activity. */
    private void back() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--)
            if (dialogs.get(i).isShowing() && owner(dialogs.get(i).getContext()) == top()) {
                dialogs.get(i).onBackPressed();
                return;
            }
        top().onBackPressed();
    }

    protected Activity top() {
        return stack.peek().get();
    }

    @SuppressWarnings("unchecked")
    private void launch(Intent intent) throws Exception {
        Activity caller = stack.isEmpty() ? null : top();
        ShadowActivity.IntentForResult asked;
        while (caller != null && (asked = shadowOf(caller).getNextStartedActivityForResult()) != null) forResult.add(asked.intent);
        Class<? extends Activity> type;
        try {
            type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (Exception e) {
            boolean answers = caller != null && forResult.remove(intent);
            if (answers && isPictureRequest(intent)) answerWithPicture(caller, intent);
            else if (BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(intent.getAction())) {
                System.out.println("  (the phone asks to turn Bluetooth on: the user allows)");
                shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
                if (answers) shadowOf(caller).receiveResult(intent, Activity.RESULT_OK, null);
            }
            else if (Settings.ACTION_WIFI_SETTINGS.equals(intent.getAction())) joinDeviceNetwork();
            else if (Settings.ACTION_BLUETOOTH_SETTINGS.equals(intent.getAction())) {
                System.out.println("  (in the Bluetooth settings the user turns Bluetooth on)");
                shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
            }
            else if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) System.out.println("  (leaves the app: " + intent + ")");
            return;
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 && !stack.isEmpty()) {
            stack.pop().pause().stop().destroy();
            while (!stack.isEmpty()) stack.pop().destroy();
        }
        ActivityController<? extends Activity> below = stack.peek();
        if (below != null) below.pause();
        stack.push(Robolectric.buildActivity(type, intent).setup());
        if (caller != null && forResult.remove(intent)) {
            askedBy.put(top(), caller);
            askedWith.put(top(), intent);
        }
        if (below != null) below.stop();
    }

    /**
     * The phone is on the home's Wi-Fi (wlan0, "Garden-WiFi"), with location on and location and Bluetooth allowed; the DHCP
     * server of the network it is on (the device's own address on its network) is this machine.
     */
    private static void onHomeWifi() {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf((Application) app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE);
        // It has Bluetooth LE (off until the user turns it on in the settings).
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BleHelper.instance = null; // made again on this phone
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        joinWifi("Garden-WiFi", "10:20:30:40:50:60");
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.serverAddress = 0x0100007f; // 127.0.0.1
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        Network network = connectivity.getActiveNetwork();
        LinkProperties link = new LinkProperties();
        link.setInterfaceName("wlan0");
        shadowOf(connectivity).setLinkProperties(network, link);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities);
    }

    private static void joinWifi(String ssid, String bssid) {
        Context app = RuntimeEnvironment.getApplication();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * In the system's Wi-Fi settings the user joins the access point of the device in pairing
     * (HomGar_ and its BSSID's end), which the cloud stand-in plays on this machine: the phone
     * leaves the home's Wi-Fi and the app hears the network go and come.
     */
    private void joinDeviceNetwork() {
        System.out.println("  (in the Wi-Fi settings the phone joins the device's network HomGar_eeff)");
        leftApAtJoin = leftAp();
        moveTo("HomGar_eeff", "aa:bb:cc:dd:ee:ff");
    }

    /** Once the device, given the home's Wi-Fi settings, leaves its AP mode, the phone rejoins its saved home network. */
    private void rejoinHomeOnceDeviceLeft() {
        if (leftApAtJoin < 0 || leftAp() == leftApAtJoin) return;
        leftApAtJoin = -1;
        System.out.println("  (the device left its access point: the phone rejoins its saved network Garden-WiFi)");
        moveTo("Garden-WiFi", "10:20:30:40:50:60");
    }

    private static int leftAp() {
        return ((IntSupplier) System.getProperties().get("homgar.start.leftAp")).getAsInt();
    }

    /** The phone leaves its network for this one: the app hears the network go and come. */
    private static void moveTo(String ssid, String bssid) {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = connectivity.getActiveNetwork();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) callback.onLost(network);
        joinWifi(ssid, bssid);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) callback.onAvailable(network);
    }

    private static boolean isPictureRequest(Intent intent) {
        return MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction())
                || ((Intent.ACTION_PICK.equals(intent.getAction()) || Intent.ACTION_GET_CONTENT.equals(intent.getAction()))
                && intent.getType() != null && intent.getType().startsWith("image/"));
    }

    /** As the camera or the gallery would: a picture the host makes, written where the app asked, or handed back as a file. */
    private static void answerWithPicture(Activity caller, Intent intent) throws Exception {
        Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        new Canvas(picture).drawColor(0xFF2E7D32);
        Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Intent data = new Intent();
        if (output == null) {
            File file = new File(caller.getCacheDir(), "picked-" + System.currentTimeMillis() + ".jpg");
            output = Uri.fromFile(file);
            data.setData(output);
        }
        try (OutputStream out = caller.getContentResolver().openOutputStream(output)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        System.out.println("  (a picture answers " + intent.getAction() + ": " + output + ")");
        shadowOf(caller).receiveResult(intent, Activity.RESULT_OK, data);
    }

    /** A finished activity's result goes back to the activity that asked for it, before that one resumes. */
    private void finished(ActivityController<? extends Activity> done) {
        Activity caller = askedBy.remove(done.get());
        Intent request = askedWith.remove(done.get());
        if (caller != null && !caller.isDestroyed())
            shadowOf(caller).receiveResult(request, shadowOf(done.get()).getResultCode(), shadowOf(done.get()).getResultIntent());
    }

    /** Runs the main looper in step with real time, so the app's background threads can answer. */
    private void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        do {
            Thread.sleep(20);
            ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(20));
            rejoinHomeOnceDeviceLeft();
            // A device draws the screen every frame; animated drawables (the splash GIF) move on when drawn.
            if (!stack.isEmpty()) draw(top().getWindow().getDecorView());
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) launch(next);
            // The top activity is resumed and the ones below are stopped.
            if (!stack.isEmpty() && top().isFinishing()) {
                finished(stack.peek());
                stack.pop().pause().stop().destroy();
                while (!stack.isEmpty() && top().isFinishing()) {
                    finished(stack.peek());
                    stack.pop().destroy();
                }
                if (!stack.isEmpty()) stack.peek().restart().resume();
            }
            for (ActivityController<? extends Activity> c : new ArrayList<>(stack))
                if (c != stack.peek() && c.get().isFinishing()) {
                    finished(c);
                    c.destroy();
                    stack.remove(c);
                }
            if (fix != null && System.currentTimeMillis() - fixedAt >= 1000) {
                fixedAt = System.currentTimeMillis();
                fix.setTime(fixedAt);
                fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(new Location(fix));
            }
            // A permission the app asks for is allowed, as the user would on the system's prompt.
            ShadowActivity.PermissionsRequest ask = stack.isEmpty() ? null : shadowOf(top()).getLastRequestedPermission();
            if (ask != null && ask != allowed) {
                allowed = ask;
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ask.requestedPermissions);
                int[] granted = new int[ask.requestedPermissions.length];
                System.out.println("  (permission allowed: " + String.join(", ", ask.requestedPermissions) + ")");
                top().onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, granted);
            }
        } while (System.currentTimeMillis() < end && !stack.isEmpty() && !closed);
        if (stack.isEmpty() || closed) return;
        Toast latest = ShadowToast.getLatestToast();
        if (latest != null && latest != toast) System.out.println("  toast: " + (ShadowToast.getTextOfLatestToast() != null ? ShadowToast.getTextOfLatestToast() : texts(latest.getView())));
        toast = latest;
        String now = title();
        if (!now.equals(screen)) show();
    }

    private Bitmap frame;

    private void draw(View root) {
        if (root.getWidth() <= 0 || root.getHeight() <= 0) return;
        if (frame == null || frame.getWidth() != root.getWidth() || frame.getHeight() != root.getHeight())
            frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(frame));
    }

    /** The app's windows, top first: dialogs and pop-ups over the top activity, then the activity. */
    @SuppressWarnings("unchecked")
    private List<View> windows() throws Exception {
        Class<?> global = Class.forName("android.view.WindowManagerGlobal");
        Field views = global.getDeclaredField("mViews");
        views.setAccessible(true);
        List<View> all = new ArrayList<>((List<View>) views.get(global.getMethod("getInstance").invoke(null)));
        Collections.reverse(all);
        // Windows stack by type (an activity under its dialogs), then the later over the earlier.
        all.sort((a, b) -> Integer.compare(((WindowManager.LayoutParams) b.getLayoutParams()).type, ((WindowManager.LayoutParams) a.getLayoutParams()).type));
        List<View> shown = new ArrayList<>();
        for (View root : all) {
            // An activity's own window has the app's context (a DecorContext), not the activity: it is the top one's or hidden.
            boolean activityWindow = root.getContext().getClass().getSimpleName().equals("DecorContext");
            Activity owner = owner(root.getContext());
            boolean mine = activityWindow ? root == top().getWindow().getDecorView() : owner == null || owner == top();
            if (mine && root.getVisibility() == View.VISIBLE && root.isAttachedToWindow()) shown.add(root);
        }
        return shown;
    }

    private static List<View> views(View root) {
        List<View> list = new ArrayList<>();
        if (!root.isShown()) return list;
        list.add(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) list.addAll(views(((ViewGroup) root).getChildAt(i)));
        return list;
    }

    private static String idName(View v) {
        try {
            return v.getId() == View.NO_ID ? "" : v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return "";
        }
    }

    private static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v != null) for (View child : views(v)) if (child instanceof TextView) sb.append(((TextView) child).getText()).append(' ');
        return sb.toString().trim();
    }

    /**
     * The shown view whose id name is this, else whose text (or empty field's hint) is this, else holds it;
     * one on the screen first (not on a pager's page beside it, nor scrolled out of view), never one
     * that another covers. "<id name> <n>" is the n-th shown view with that id, in reading order.
     */
    private View find(String what) throws Exception {
        List<View> shown = windows(), reach = reachable(shown);
        try {
            return find(what, reach);
        } catch (IllegalStateException notThere) {
            if (reach.size() == shown.size()) throw notThere;
            find(what, shown); // not under the dialog either: that says so
            View dialog = reach.get(reach.size() - 1);
            throw new IllegalStateException(what + " lies under the dialog shown (" + dialogOf(dialog).getClass().getSimpleName()
                    + " \"" + texts(dialog) + "\"): it takes the touches until it is closed");
        }
    }

    /** The shown dialog (modal) whose window this is, or null. */
    private static Dialog dialogOf(View window) {
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && d.getWindow() != null && d.getWindow().getDecorView() == window
                    && (d.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL) == 0) return d;
        return null;
    }

    /** The windows a touch reaches, top first: while a modal dialog is shown, it and the windows over it. */
    private static List<View> reachable(List<View> shown) {
        for (int i = 0; i < shown.size(); i++) if (dialogOf(shown.get(i)) != null) return shown.subList(0, i + 1);
        return shown;
    }

    private View find(String what, List<View> windows) throws Exception {
        String[] nth = what.split(" ");
        if (nth.length == 2 && nth[1].matches("\\d+")) {
            List<View> like = new ArrayList<>();
            for (View root : windows)
                for (View v : views(root)) if (idName(v).equals(nth[0]) && cover(v) == null) like.add(v);
            like.sort((a, b) -> {
                int[] p = new int[2], q = new int[2];
                a.getLocationOnScreen(p);
                b.getLocationOnScreen(q);
                return p[1] != q[1] ? Integer.compare(p[1], q[1]) : Integer.compare(p[0], q[0]);
            });
            int n = Integer.parseInt(nth[1]);
            if (n >= 1 && n <= like.size()) return like.get(n - 1);
        }
        String covered = "";
        for (int pass = 0; pass < 6; pass++)
            for (View root : windows)
                for (View v : views(root)) {
                    if (pass % 2 == 0 && !v.getGlobalVisibleRect(new Rect())) continue;
                    CharSequence hint = v instanceof TextView ? ((TextView) v).getHint() : null;
                    String text = v instanceof TextView ? (((TextView) v).getText().length() > 0 || hint == null ? ((TextView) v).getText() : hint).toString().trim() : "";
                    if (!(pass < 2 ? idName(v).equals(what) : pass < 4 ? text.equalsIgnoreCase(what) : text.contains(what))) continue;
                    if (cover(v) == null) return v;
                    covered = " (one lies under " + cover(v).getClass().getSimpleName() + " " + idName(cover(v)) + ")";
                }
        throw new IllegalStateException("nothing shown is called " + what + covered);
    }

    /**
     * The view drawn after it in the same screen (under the window's content), with a background that shows,
     * that lies over all of it (a fragment over another in one container), or null.
     */
    private static View cover(View v) {
        for (View c = v; c.getId() != android.R.id.content && c.getParent() instanceof ViewGroup; c = (View) c.getParent()) {
            ViewGroup parent = (ViewGroup) c.getParent();
            if (c.getWidth() == 0 || c.getHeight() == 0) continue; // not laid out yet: nothing to cover
            for (int i = parent.indexOfChild(c) + 1; i < parent.getChildCount(); i++) {
                View s = parent.getChildAt(i);
                boolean shows = s.getBackground() != null && s.getBackground().getOpacity() != PixelFormat.TRANSPARENT;
                if (s.getVisibility() == View.VISIBLE && shows && s.getLeft() <= c.getLeft() && s.getTop() <= c.getTop()
                        && s.getRight() >= c.getRight() && s.getBottom() >= c.getBottom()) return s;
            }
        }
        return null;
    }

    private void tap(String what) throws Exception {
        View v = reveal(what);
        if (v instanceof TextView && ((TextView) v).getText() instanceof Spanned) {
            Spanned text = (Spanned) ((TextView) v).getText();
            int at = text.toString().indexOf(what);
            ClickableSpan[] spans = at < 0 ? new ClickableSpan[0] : text.getSpans(at, at + what.length(), ClickableSpan.class);
            if (spans.length > 0) {
                spans[0].onClick(v);
                return;
            }
        }
        // A finger on the view's middle: down and up go to the view, or to the nearest view around it that
        // takes touches (a clickable row, a list for its rows), as the screen sends them.
        View target = v;
        while (!takesTouch(target) && target.getParent() instanceof View) target = (View) target.getParent();
        int[] at = new int[2], base = new int[2];
        v.getLocationInWindow(at);
        target.getLocationInWindow(base);
        float x = at[0] - base[0] + v.getWidth() / 2f, y = at[1] - base[1] + v.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(time, SystemClock.uptimeMillis(), action, x, y, 0);
            event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
            target.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    private static boolean takesTouch(View v) throws Exception {
        Field info = View.class.getDeclaredField("mListenerInfo");
        info.setAccessible(true);
        Object listeners = info.get(v);
        Field touch = listeners == null ? null : listeners.getClass().getDeclaredField("mOnTouchListener");
        if (touch != null) touch.setAccessible(true);
        return v.isClickable() || v.isLongClickable() || v instanceof AdapterView || v instanceof RecyclerView
                || (touch != null && touch.get(listeners) != null);
    }

    /**
     * The view as find() gives it, brought into view as a finger would scroll it: when it is not
     * among the laid-out views, each list, grid or scroll view is scrolled on (then back) until it is.
     */
    private View reveal(String what) throws Exception {
        View v = null;
        try {
            v = find(what);
        } catch (IllegalStateException notYet) {
            search:
            for (int direction : new int[]{1, -1})
                for (View root : reachable(windows()))
                    for (View list : views(root)) {
                        if (!(list instanceof AbsListView || list instanceof RecyclerView || list instanceof ScrollView || list instanceof NestedScrollView)) continue;
                        while (list.isShown() && list.canScrollVertically(direction)) {
                            int by = direction * Math.max(1, list.getHeight() * 2 / 3);
                            if (list instanceof AbsListView) ((AbsListView) list).scrollListBy(by);
                            else list.scrollBy(0, by);
                            settle(50);
                            try {
                                v = find(what);
                                break search;
                            } catch (IllegalStateException stillNot) {
                                // scroll on
                            }
                        }
                    }
            if (v == null) throw notYet;
        }
        if (v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true)) settle(50);
        return v;
    }

    /** The text of the shown view with this id name. */
    protected String shownText(String id) throws Exception {
        return ((TextView) find(id)).getText().toString();
    }

    protected String title() throws Exception {
        Activity activity = top();
        StringBuilder title = new StringBuilder(activity.getClass().getSimpleName());
        if (activity instanceof FragmentActivity) {
            Fragment fragment = null;
            try {
                fragment = (Fragment) activity.getClass().getMethod("currentFragment").invoke(activity);
            } catch (NoSuchMethodException e) {
                for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) if (f.isVisible()) fragment = f;
            }
            if (fragment != null) {
                title.append(" / ").append(fragment.getClass().getSimpleName());
                for (Fragment child : fragment.getChildFragmentManager().getFragments())
                    if (child.isResumed() && child.isVisible() && child.getUserVisibleHint()) title.append(" > ").append(child.getClass().getSimpleName());
            }
        }
        if (windows().size() > 1) title.append(" + ").append(windows().size() - 1).append(" window(s) on top");
        return title.toString();
    }

    private void show() throws Exception {
        screen = title();
        System.out.println("== " + screen);
        for (View root : windows()) {
            if (windows().size() > 1) System.out.println(root != top().getWindow().getDecorView() ? "  -- window on top" : "  -- the screen below");
            for (View v : views(root)) {
                String id = idName(v).isEmpty() ? "" : " #" + idName(v), kind = v.getClass().getSimpleName(), state = v.isEnabled() ? "" : " (disabled)";
                if (v instanceof EditText)
                    System.out.println("  input" + id + " \"" + ((EditText) v).getText() + "\"" + (((EditText) v).getHint() == null ? "" : " hint \"" + ((EditText) v).getHint() + "\"") + state);
                else if (v instanceof CompoundButton)
                    System.out.println("  " + kind + id + (((CompoundButton) v).isChecked() ? " [x] " : " [ ] ") + "\"" + ((TextView) v).getText() + "\"" + state);
                else if (v instanceof TextView && ((TextView) v).getText().length() > 0)
                    System.out.println("  " + (v.isClickable() ? "button" : "text") + id + " \"" + ((TextView) v).getText() + "\"" + state);
                else if (v.isClickable() && !id.isEmpty())
                    System.out.println("  control " + kind + id + state);
            }
        }
    }

    private void shot(String file) throws Exception {
        View base = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, base.getWidth()), Math.max(1, base.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        List<View> bottomFirst = windows();
        Collections.reverse(bottomFirst);
        for (View window : bottomFirst) {
            canvas.save();
            if (window != base) canvas.translate((base.getWidth() - window.getWidth()) / 2f, (base.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  wrote " + file);
    }
}
