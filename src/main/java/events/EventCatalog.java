/*
 * Catalog of event kinds, each pairing an integer code with a text key and a display name. The
 * constants are built once at class load and take their first names from TextManager, so that
 * lookup must be usable before the class is first touched. getAllEvents refreshes each constant's
 * name from its key and returns the shared instances in a fixed order. isKnownEvent tests an
 * EventBean's code against catalog codes, and the getters hand out the same constants. Because
 * names are reloaded in place, every holder of a constant sees the newest text.
 */
package events;

import com.lorrotor.homgar.bean.EventBean;

import java.util.ArrayList;

import text.StringKey;
import app.text.TextManager;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class EventCatalog {
    /**
     * The third argument fixes the initial name at class load; loadName later replaces it with the
     * text for the second argument.
     */
    public static final Event wateringRecord = new Event(1, StringKey.EVENT_WATERING_RECORD, TextManager.lookup.getText(StringKey.EVENT_WATERING_RECORD));
    public static final Event waterUsageRecord = new Event(2, StringKey.EVENT_WATER_USAGE_RECORD, TextManager.lookup.getText(StringKey.EVENT_WATER_USAGE_RECORD));
    public static final Event waterControlRecord = new Event(3, StringKey.EVENT_WATER_CONTROL_RECORD, TextManager.lookup.getText(StringKey.EVENT_WATER_CONTROL_RECORD));
    public static final Event gatewayStatusRecord = new Event(4, StringKey.EVENT_GATEWAY_STATUS_RECORD, TextManager.lookup.getText(StringKey.EVENT_GATEWAY_STATUS_RECORD));
    public static final Event subDevicePowerOn = new Event(5, StringKey.EVENT_SUBDEVICE_POWER_ON, TextManager.lookup.getText(StringKey.EVENT_SUBDEVICE_POWER_ON));
    public static final Event socketControl = new Event(6, StringKey.EVENT_SOCKET_CONTROL, TextManager.lookup.getText(StringKey.EVENT_SOCKET_CONTROL));
    public static final Event valveDetection = new Event(9, StringKey.EVENT_VALVE_DETECTION, TextManager.lookup.getText(StringKey.EVENT_VALVE_DETECTION));
    public static final Event closeAlarm = new Event(10, StringKey.EVENT_CLOSE_ALARM, TextManager.lookup.getText(StringKey.EVENT_CLOSE_ALARM));

    /**
     * The hex codes from 0x80 up follow the small codes; no constant here uses 7, 8, 0x8a or 0x8e.
     */
    public static final Event waterLeakAlarm = new Event(0x80, StringKey.EVENT_WATER_LEAK_ALARM, TextManager.lookup.getText(StringKey.EVENT_WATER_LEAK_ALARM));
    public static final Event excessiveWaterConsumption = new Event(0x81, StringKey.EVENT_EXCESSIVE_WATER_CONS, TextManager.lookup.getText(StringKey.EVENT_EXCESSIVE_WATER_CONS));
    public static final Event excessivePowerConsumption = new Event(0x82, StringKey.EVENT_EXCESSIVE_POWER_CONS, TextManager.lookup.getText(StringKey.EVENT_EXCESSIVE_POWER_CONS));
    public static final Event lowTemperatureWarning = new Event(0x83, StringKey.EVENT_LOW_TEMPERATURE_WARNING, TextManager.lookup.getText(StringKey.EVENT_LOW_TEMPERATURE_WARNING));
    public static final Event highTemperatureWarning = new Event(0x84, StringKey.EVENT_HIGH_TEMPERATURE_WARNING, TextManager.lookup.getText(StringKey.EVENT_HIGH_TEMPERATURE_WARNING));
    public static final Event freeze = new Event(0x85, StringKey.EVENT_FREEZE, TextManager.lookup.getText(StringKey.EVENT_FREEZE));
    public static final Event lowHumidity = new Event(0x86, StringKey.EVENT_LOW_HUMIDITY, TextManager.lookup.getText(StringKey.EVENT_LOW_HUMIDITY));
    public static final Event highHumidity = new Event(0x87, StringKey.EVENT_HIGH_HUMIDITY, TextManager.lookup.getText(StringKey.EVENT_HIGH_HUMIDITY));
    public static final Event waterShortageAlarm = new Event(0x88, StringKey.EVENT_WATER_SHORTAGE_ALARM, TextManager.lookup.getText(StringKey.EVENT_WATER_SHORTAGE_ALARM));
    public static final Event co2Excessive = new Event(0x89, StringKey.EVENT_CO2_EXCESSIVE, TextManager.lookup.getText(StringKey.EVENT_CO2_EXCESSIVE));
    public static final Event powerExcessive = new Event(0x8b, StringKey.EVENT_POWER_EXCESSIVE, TextManager.lookup.getText(StringKey.EVENT_POWER_EXCESSIVE));
    public static final Event costExcessive = new Event(0x8c, StringKey.EVENT_COST_EXCESSIVE, TextManager.lookup.getText(StringKey.EVENT_COST_EXCESSIVE));

    // The name is taken from the content key, not from the event key.
    public static final Event valveFailure = new Event(0x8d, StringKey.EVENT_VALVE_FAILURE, TextManager.lookup.getText(StringKey.CONTENT_VALVE_FAILURE));
    /**
     * Its key is DEVICE_BAT_LOW, used both as nameKey and for the initial name, rather than an
     * EVENT_ key.
     */
    public static final Event lowBattery = new Event(0x8f, StringKey.DEVICE_BAT_LOW, TextManager.lookup.getText(StringKey.DEVICE_BAT_LOW));


    /**
     * Returns a new list on each call, but its elements are the shared static constants, not
     * copies, and each has its name reloaded from its key just before being added.
     */
    public static ArrayList<Event> getAllEvents() {
        var arrayList = new ArrayList<Event>();
        Event event;
        event = wateringRecord;
        event.loadName();
        arrayList.add(event);
        event = waterUsageRecord;
        event.loadName();
        arrayList.add(event);
        event = waterControlRecord;
        event.loadName();
        arrayList.add(event);
        event = gatewayStatusRecord;
        event.loadName();
        arrayList.add(event);
        event = subDevicePowerOn;
        event.loadName();
        arrayList.add(event);
        event = socketControl;
        event.loadName();
        arrayList.add(event);
        event = valveDetection;
        event.loadName();
        arrayList.add(event);
        event = closeAlarm;
        event.loadName();
        arrayList.add(event);
        event = waterLeakAlarm;
        event.loadName();
        arrayList.add(event);
        event = excessiveWaterConsumption;
        event.loadName();
        arrayList.add(event);
        event = excessivePowerConsumption;
        event.loadName();
        arrayList.add(event);
        event = lowTemperatureWarning;
        event.loadName();
        arrayList.add(event);
        event = highTemperatureWarning;
        event.loadName();
        arrayList.add(event);
        event = freeze;
        event.loadName();
        arrayList.add(event);
        // The list order follows these steps, so highHumidity comes before lowHumidity although
        // the fields declare them the other way round; any caller relying on positions sees this
        // order.
        event = highHumidity;
        event.loadName();
        arrayList.add(event);
        event = lowHumidity;
        event.loadName();
        arrayList.add(event);
        event = waterShortageAlarm;
        event.loadName();
        arrayList.add(event);
        event = co2Excessive;
        event.loadName();
        arrayList.add(event);
        event = powerExcessive;
        event.loadName();
        arrayList.add(event);
        event = costExcessive;
        event.loadName();
        arrayList.add(event);
        event = valveFailure;
        // Here valveFailure's name switches from the CONTENT_VALVE_FAILURE text set at class load
        // to the EVENT_VALVE_FAILURE text of its nameKey.
        event.loadName();
        arrayList.add(event);
        event = lowBattery;
        event.loadName();
        arrayList.add(event);
        return arrayList;
    }

    /**
     * The getters return the same shared instances as the fields, so each Event carries its
     * initial name until getAllEvents reloads it.
     */
    public static Event getCloseAlarm() {
        return closeAlarm;
    }

    public static Event getCo2Excessive() {
        return co2Excessive;
    }

    public static Event getCostExcessive() {
        return costExcessive;
    }

    public static Event getExcessiveWaterConsumption() {
        return excessiveWaterConsumption;
    }

    public static Event getFreeze() {
        return freeze;
    }

    public static Event getGatewayStatusRecord() {
        return gatewayStatusRecord;
    }

    public static Event getHighHumidity() {
        return highHumidity;
    }

    public static Event getHighTemperatureWarning() {
        return highTemperatureWarning;
    }

    public static Event getLowHumidity() {
        return lowHumidity;
    }

    public static Event getLowBattery() {
        return lowBattery;
    }

    public static Event getLowTemperatureWarning() {
        return lowTemperatureWarning;
    }

    public static Event getPowerExcessive() {
        return powerExcessive;
    }

    public static Event getSocketControl() {
        return socketControl;
    }

    public static Event getSubDevicePowerOn() {
        return subDevicePowerOn;
    }

    public static Event getValveDetection() {
        return valveDetection;
    }

    public static Event getValveFailure() {
        return valveFailure;
    }

    public static Event getWaterControlRecord() {
        return waterControlRecord;
    }

    public static Event getWaterLeakAlarm() {
        return waterLeakAlarm;
    }

    public static Event getWaterShortageAlarm() {
        return waterShortageAlarm;
    }

    public static Event getWaterUsageRecord() {
        return waterUsageRecord;
    }

    public static Event getWateringRecord() {
        return wateringRecord;
    }

    /**
     * Compares only the bean's code, with ==, against the listed catalog codes and returns true at
     * the first match; names and keys play no part. The code is read without a null check, so a
     * null bean throws.
     */
    public static boolean isKnownEvent(EventBean event) {
        var code = event.getCode();
        return
                code == wateringRecord.getCode() ||
                        code == waterUsageRecord.getCode() ||
                        code == waterLeakAlarm.getCode() ||
                        code == gatewayStatusRecord.getCode() ||
                        code == waterControlRecord.getCode() ||
                        code == subDevicePowerOn.getCode() ||
                        code == socketControl.getCode() ||
                        code == valveDetection.getCode() ||
                        code == closeAlarm.getCode() ||
                        code == highTemperatureWarning.getCode() ||
                        code == lowTemperatureWarning.getCode() ||
                        code == freeze.getCode() ||
                        code == highHumidity.getCode() ||
                        code == lowHumidity.getCode() ||
                        code == excessiveWaterConsumption.getCode() ||
                        code == waterShortageAlarm.getCode() ||
                        code == co2Excessive.getCode() ||
                        code == powerExcessive.getCode() ||
                        code == costExcessive.getCode() ||
                        code == valveFailure.getCode() ||
                        code == lowBattery.getCode();
    }

    /**
     * Value holder for one catalog entry: code and nameKey are fixed, while name can be replaced
     * by loadName.
     */
    public static final class Event {
        public final int code;
        @Nullable
        public final StringKey nameKey;
        @NotNull
        public String name;

        public Event(int i, @Nullable StringKey stringKey, String str) {
            this.code = i;
            this.nameKey = stringKey;
            this.name = str;
        }

        public final void loadName() {
            // With a null nameKey the name becomes an empty string; otherwise TextManager supplies
            // the text for the key, overwriting any earlier name.
            String n = "";
            StringKey key = this.nameKey;
            if (key != null) {
                n = TextManager.lookup.getText(key);
            }
            this.name = n;
        }

        @NotNull
        @Override
        public String toString() {
            // Produces text such as Event(code=2, nameKey=<key>, name=<name>), with the code
            // printed in decimal, so 0x80 shows as 128.
            return "Event" + '(' +
                    "code=" +
                    this.code +
                    ", " +
                    "nameKey=" +
                    this.nameKey +
                    ", " +
                    "name=" +
                    this.name + ')';
        }

        public final int getCode() {
            return this.code;
        }

        public final String getName() {
            return this.name;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof Event)) {
                return false;
            }
            Event event = (Event) other;
            if (this.code != event.code) {
                return false;
            }
            // Keys are compared with !=, by reference, and a null key equals only another null
            // key.
            if (this.nameKey != event.nameKey) {
                return false;
            }
            // The name takes part in equality, so two Events with the same code and key differ
            // once their names differ, for example before and after loadName on one of them.
            return Intrinsics.areEqual(this.name, event.name);
        }

        @Override
        public int hashCode() {
            // Hash of code, key and name: for code 2 with a null key it is (2*31 + 0)*31 +
            // name.hashCode(), that is 1922 plus the name's hash; since name is mutable, an
            // Event's hash changes when loadName changes its text.
            return ((this.code * 31 + (this.nameKey == null ? 0 : this.nameKey.hashCode())) * 31) + this.name.hashCode();
        }
    }
}
