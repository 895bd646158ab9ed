package app.statusbar;

import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Dark status bar icons on the app's light screens. There are three ways: MIUI's window flag
 * (mode 1), Flyme's layout flag (mode 2) and Android's light status bar (mode 3). mode holds the
 * way found to work (0 while not yet probed). The Api classes set it for one window by version.
 */
public final class StatusBarHelper {

    public static int mode = 0;

    private StatusBarHelper() {
    }

    /** MIUI: sets the dark-icon extra flag; false where the window has no such flag. */
    public static boolean tryModeOne(Window window) {
        if (window == null) return false;
        try {
            Class<?> params = Class.forName("android.view.MiuiWindowManager$LayoutParams");
            int darkFlag = params.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE").getInt(null);
            Method setExtraFlags = window.getClass().getMethod("setExtraFlags", int.class, int.class);
            setExtraFlags.invoke(window, darkFlag, darkFlag);
            applyModeThree(window);
            return true;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }

    /** Flyme: sets the dark-icon layout flag; false where the layout has no such flag. */
    public static boolean tryModeTwo(Window window) {
        if (window == null) return false;
        try {
            WindowManager.LayoutParams attributes = window.getAttributes();
            Field darkFlag = WindowManager.LayoutParams.class.getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
            Field meizuFlags = WindowManager.LayoutParams.class.getDeclaredField("meizuFlags");
            darkFlag.setAccessible(true);
            meizuFlags.setAccessible(true);
            meizuFlags.setInt(attributes, meizuFlags.getInt(attributes) | darkFlag.getInt(null));
            window.setAttributes(attributes);
            return true;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }

    /** Android: the light status bar, with dark icons. */
    public static void applyModeThree(Window window) {
        if (window == null) return;
        if (Build.VERSION.SDK_INT >= 30) {
            new Api30(window).setLightStatusBar(true);
        } else {
            new Api23(window, window.getDecorView()).setLightStatusBar(true);
        }
    }

    /** The light status bar through the view's system UI flags (API 23 to 29). */
    public static class Api23 {
        protected final Window window;
        protected final View decorView;

        public Api23(Window window, View decorView) {
            this.window = window;
            this.decorView = decorView;
        }

        @SuppressWarnings("deprecation")
        public void setLightStatusBar(boolean light) {
            int flags = decorView.getSystemUiVisibility();
            if (light) {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            decorView.setSystemUiVisibility(flags);
        }
    }

    /** API 26 to 29: as Api23 (the navigation bar flag is not used). */
    public static class Api26 extends Api23 {
        public Api26(Window window, View decorView) {
            super(window, decorView);
        }
    }

    /** API 30 and up: the window's insets controller. */
    public static class Api30 {
        private final Window window;

        public Api30(Window window) {
            this.window = window;
        }

        public void setLightStatusBar(boolean light) {
            WindowInsetsController controller = window.getInsetsController();
            if (controller == null) return;
            int flag = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS;
            controller.setSystemBarsAppearance(light ? flag : 0, flag);
        }
    }
}
