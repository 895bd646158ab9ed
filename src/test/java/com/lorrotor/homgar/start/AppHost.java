/*
 * The host's part of the start (AppStart) and of the tests that run the app as a user would: under
 * Robolectric, against the cloud stand-in in stubs/server, it launches HomgarApp's SplashActivity,
 * builds each activity the app starts, and follows user steps, one a line:
 *   tap <view id name or visible text> | type <view id name> <text> | back | wait <ms> | show | shot <file.png>
 * where {code} in a typed text is the last verification code the stand-in logged,
 * and prints each screen as it comes.
 */
package com.lorrotor.homgar.start;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lorrotor.homgar.cloud.CloudStandIn;

import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.TimeZone;
import java.util.function.Supplier;

import static org.robolectric.Shadows.shadowOf;

@RunWith(AppHost.Runner.class)
@Config(sdk = 35, qualifiers = "w360dp-h720dp-xhdpi", shadows = NoNativeLibraries.class)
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
            System.setProperty("homgar.remote.address", "127.0.0.1");
            // The sandbox loads its own copy of every app class, but java.* is shared.
            System.getProperties().put("homgar.start.code", (Supplier<String>) cloud::lastCode);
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
    private String screen = "";
    private Toast toast;

    /** Launches the app at SplashActivity and follows the steps; false when the app closed on the way. */
    @SuppressWarnings("unchecked")
    protected boolean follow(List<String> steps) throws Exception {
        Supplier<String> code = (Supplier<String>) System.getProperties().get("homgar.start.code");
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
                default: throw new IllegalArgumentException("unknown step: " + line);
            }
            settle(300);
            if (stack.isEmpty()) {
                System.out.println("== the app closed");
                return false;
            }
        }
        return true;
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
        Class<? extends Activity> type;
        try {
            type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (Exception e) {
            System.out.println("  (leaves the app: " + intent + ")");
            return;
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 && !stack.isEmpty()) {
            stack.pop().pause().stop().destroy();
            while (!stack.isEmpty()) stack.pop().destroy();
        }
        ActivityController<? extends Activity> below = stack.peek();
        if (below != null) below.pause();
        stack.push(Robolectric.buildActivity(type, intent).setup());
        if (below != null) below.stop();
    }

    /** Runs the main looper in step with real time, so the app's background threads can answer. */
    private void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        do {
            Thread.sleep(20);
            ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(20));
            // A device draws the screen every frame; animated drawables (the splash GIF) move on when drawn.
            if (!stack.isEmpty()) draw(top().getWindow().getDecorView());
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) launch(next);
            // The top activity is resumed and the ones below are stopped.
            if (!stack.isEmpty() && top().isFinishing()) {
                stack.pop().pause().stop().destroy();
                while (!stack.isEmpty() && top().isFinishing()) stack.pop().destroy();
                if (!stack.isEmpty()) stack.peek().restart().resume();
            }
            for (ActivityController<? extends Activity> c : new ArrayList<>(stack))
                if (c != stack.peek() && c.get().isFinishing()) {
                    c.destroy();
                    stack.remove(c);
                }
        } while (System.currentTimeMillis() < end && !stack.isEmpty());
        if (stack.isEmpty()) return;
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
            Activity owner = owner(root.getContext());
            if ((owner == null || owner == top()) && root.getVisibility() == View.VISIBLE && root.isAttachedToWindow()) shown.add(root);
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

    /** The shown view whose id name is this, else whose text (or empty field's hint) is this, else holds it. */
    private View find(String what) throws Exception {
        for (int pass = 0; pass < 3; pass++)
            for (View root : windows())
                for (View v : views(root)) {
                    CharSequence hint = v instanceof TextView ? ((TextView) v).getHint() : null;
                    String text = v instanceof TextView ? (((TextView) v).getText().length() > 0 || hint == null ? ((TextView) v).getText() : hint).toString().trim() : "";
                    if (pass == 0 ? idName(v).equals(what) : pass == 1 ? text.equalsIgnoreCase(what) : text.contains(what)) return v;
                }
        throw new IllegalStateException("nothing shown is called " + what);
    }

    private void tap(String what) throws Exception {
        View v = find(what);
        if (v instanceof TextView && ((TextView) v).getText() instanceof Spanned) {
            Spanned text = (Spanned) ((TextView) v).getText();
            int at = text.toString().indexOf(what);
            ClickableSpan[] spans = at < 0 ? new ClickableSpan[0] : text.getSpans(at, at + what.length(), ClickableSpan.class);
            if (spans.length > 0) {
                spans[0].onClick(v);
                return;
            }
        }
        while (!v.isClickable() && v.getParent() instanceof View && !(v.getParent() instanceof AdapterView)) v = (View) v.getParent();
        if (v.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            int position = list.getPositionForView(v);
            list.performItemClick(v, position, list.getItemIdAtPosition(position));
        } else {
            v.performClick();
        }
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
