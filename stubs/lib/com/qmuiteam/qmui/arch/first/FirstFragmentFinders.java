/*
 * Small working replacement for QMUI arch's FirstFragmentFinders, written from the app's calls:
 * finds an activity's finder by its class name, <Activity>_FragmentFinder, and keeps one each.
 */
package com.qmuiteam.qmui.arch.first;

import java.util.HashMap;
import java.util.Map;

public final class FirstFragmentFinders {
    private static final FirstFragmentFinders INSTANCE = new FirstFragmentFinders();
    private final Map<Class<?>, FirstFragmentFinder> finders = new HashMap<>();

    public static FirstFragmentFinders getInstance() {
        return INSTANCE;
    }

    /** The activity's finder, or null when the activity has none. */
    public synchronized FirstFragmentFinder get(Class<?> activityClass) {
        if (finders.containsKey(activityClass)) {
            return finders.get(activityClass);
        }
        FirstFragmentFinder finder = null;
        try {
            Class<?> finderClass = Class.forName(activityClass.getName() + "_FragmentFinder", true,
                    activityClass.getClassLoader());
            finder = (FirstFragmentFinder) finderClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException ignored) {
            // No generated finder for this activity.
        }
        finders.put(activityClass, finder);
        return finder;
    }
}
