/*
 * Lazily created singleton holding two static collections: an items list and a string-keyed
 * concurrent map of PanelEntry lists. The map is created once at class load. The list is replaced
 * each time a new instance is built.
 */
package app.registry;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import app.panel.PanelEntry;

public final class DeviceRegistry {
    public static DeviceRegistry instance;
    public static ArrayList items;
    public static final ConcurrentHashMap<String, List<PanelEntry>> panelCache;

    static {
        panelCache = new ConcurrentHashMap<String, List<PanelEntry>>();
    }

    public DeviceRegistry() {
        // Each construction replaces the shared static list, discarding any earlier items.
        DeviceRegistry.items = new ArrayList();
    }

    public static final DeviceRegistry getInstance() {
        // An instance is created only when none exists yet; later calls return the same one.
        if(DeviceRegistry.instance == null) {
            DeviceRegistry.instance = new DeviceRegistry();
        }

        return DeviceRegistry.instance;
    }
}
