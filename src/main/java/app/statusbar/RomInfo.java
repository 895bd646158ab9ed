package app.statusbar;

import java.lang.reflect.Method;

/** The system's ROM version name ("v5" … for MIUI), read from its system property; "" elsewhere. */
public final class RomInfo {

    public static final String romName = read("ro.miui.ui.version.name");

    private RomInfo() {
    }

    private static String read(String key) {
        try {
            Class<?> properties = Class.forName("android.os.SystemProperties");
            Method get = properties.getMethod("get", String.class);
            Object value = get.invoke(null, key);
            return value instanceof String ? (String) value : "";
        } catch (ReflectiveOperationException | RuntimeException e) {
            return "";
        }
    }
}
