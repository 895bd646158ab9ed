/*
 * Holds one sub-device as a Parcelable value: ids, product and model codes, text fields and a list
 * of DevicePanel status entries. The status getters work out battery, charge, leak, shortage and
 * zone states from those panels, and some of them also look up the live device list through
 * Business.INSTANCE. writeToParcel and SubDeviceCreator.createFromParcel must keep the same field
 * order: ten fields, then the panel count, then each panel.
 */
package app.devicedata;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.bean.DevicePanel;
import com.lorrotor.homgar.bean.SubDevice;
import com.lorrotor.homgar.constant.ProductModel;

import java.util.ArrayList;
import java.util.Iterator;


public final class SubDeviceInfo implements Parcelable {
    /**
     * Android uses this to rebuild instances from a Parcel; it reads fields in the order
     * writeToParcel writes them.
     */
    public static final Parcelable.Creator<SubDeviceInfo> CREATOR = new SubDeviceCreator();
    /**
     * Every status getter and writeToParcel iterates this list without a null check, so it must be
     * set before they run.
     */
    public ArrayList<DevicePanel> panels;
    public String info;
    public int channel;
    public String name;
    public String model;
    public int modelCode;
    public String mid;
    public String param;
    public int pCode;
    public String address;
    public String label;

    public SubDeviceInfo(String mid, int channel, String address, int pCode, String model, int modelCode, String name, String label, String info, String param, ArrayList<DevicePanel> panels) {
        this.mid = mid;
        this.channel = channel;
        this.address = address;
        this.pCode = pCode;
        this.model = model;
        this.modelCode = modelCode;
        this.name = name;
        this.label = label;
        this.info = info;
        this.param = param;
        this.panels = panels;
    }

    /**
     * Leaves every field at its default (null or 0), including panels.
     */
    public SubDeviceInfo() {
    }

    /**
     * Branches first on pCode, then on modelCode. Battery hubs read their own matching panel or a
     * panel found in the global device list. The dual port model reads port 2 of the first panel.
     * Anything else reads the first panel's battery. Falls back to 0 when nothing matches or
     * panels is empty.
     */
    public final int getBattery() {
        if(this.pCode == ProductModel.BATTERY_HUB.getPCode() || this.pCode == ProductModel.BATTERY_HUB_PLUS.getPCode()) {
            int modelCode = this.modelCode;
            if(modelCode == ProductModel.PORT_BATTERY_MODEL.getModelCode()
                    || modelCode == ProductModel.PORT_BATTERY_MODEL_PLUS.getModelCode()
                    || modelCode == ProductModel.PORT_BATTERY_MODEL_PRO.getModelCode()) {
                // the battery is reported by the panel of the same model
                for(DevicePanel panel : this.panels) {
                    if(panel.getModelCode() == this.modelCode) {
                        return panel.getBat();
                    }
                }
            }
            else {
                Business business = Business.INSTANCE;
                // Looks the panel up in the global device list by this device's mid, not in this
                // object's own panels.
                DevicePanel subDevicePanel = business.getSubDevicePanel(business.getDeviceList(), this.mid, 1, 1, 0);
                // A panel of any other product is ignored, so the method returns 0.
                if(subDevicePanel != null && subDevicePanel.getPCode() == ProductModel.BATTERY_SUB_PANEL.getPCode()) {
                    return subDevicePanel.getBat();
                }
            }
        }
        else if(this.modelCode == ProductModel.DUAL_PORT_MODEL.getModelCode()) {
            Iterator<DevicePanel> iterator = this.panels.iterator();
            if(iterator.hasNext()) {
                return iterator.next().getOtherPortBat(2);
            }
        }
        else {
            Iterator<DevicePanel> iterator = this.panels.iterator();
            if(iterator.hasNext()) {
                return iterator.next().getBat();
            }
        }

        return 0;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    public final int getPCode() {
        return this.pCode;
    }

    public final int getChannel() {
        return this.channel;
    }

    public final int getModelCode() {
        return this.modelCode;
    }

    public final String getMid() {
        return this.mid;
    }

    /**
     * Channel 0 yields the mid alone. Any other channel yields "mid#sid", for example mid "A1"
     * with sid "5" gives "A1#5". If the sub-device lookup fails, StringBuilder appends "null",
     * giving "A1#null". The lookup runs even for channel 0.
     */
    public final String getDeviceId() {
        SubDevice subDevice = Business.INSTANCE.getSubDevice(this.mid, this.channel);
        return this.channel != 0
                ? new StringBuilder().append(this.mid).append('#').append(subDevice != null ? subDevice.getSid() : null)
                .toString() : this.mid;
    }

    /**
     * Returns the first strictly positive charge status in panel order, so 0 and negative values
     * are skipped.
     */
    public final int getChargeStatus() {
        for(DevicePanel panel : this.panels) {
            if(panel.getChargeStatus() > 0) {
                return panel.getChargeStatus();
            }
        }

        return 0;
    }

    /**
     * Only the first panel is consulted; an empty list gives false.
     */
    public final boolean isTakeOn() {
        Iterator<DevicePanel> iterator = this.panels.iterator();
        if(iterator.hasNext()) {
            return iterator.next().isTakeOn();
        }

        return false;
    }

    public final boolean getHasWaterLeak() {
        for(DevicePanel panel : this.panels) {
            if(panel.isWaterLeak()) {
                return true;
            }
        }

        return false;
    }

    public final boolean getHasWaterShortage() {
        for(DevicePanel panel : this.panels) {
            if(panel.isWaterShortage()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true as soon as a checked zone entry reads false in the panel's not-detected list.
     * 406 controller panels use this device's own sub-device. 801 hub panels use the hub's
     * channel-1 sub-device and its enable flags.
     */
    public final boolean getHasUndetectedZone() {
        for(DevicePanel panel : this.panels) {
            if(panel.getPCode() == ProductModel.ZONE_406_CONTROLLER.getPCode()) {
                SubDevice subDevice = Business.INSTANCE.getSubDevice(this.mid, this.channel);
                boolean mainValve = subDevice != null ? subDevice.getMainValve() : false;
                ArrayList<Boolean> zoneNotDetected = panel.is406ZoneNotDetected();
                // For example, with size 4 and a main valve, only indices 0 to 2 are checked.
                int size = zoneNotDetected.size();
                for(int i = 0; i < size; i++) {
                    boolean notDetected = zoneNotDetected.get(i);
                    // with a main valve the last entry is skipped
                    if((!mainValve || i != zoneNotDetected.size() - 1) && !notDetected) {
                        return true;
                    }
                }
                // Keeps a 406 panel from also being tested against the 801 hub code.
                continue;
            }

            if(panel.getPCode() == ProductModel.ZONE_801_HUB.getPCode()) {
                Business business = Business.INSTANCE;
                // Channel 1 of the hub's own MID is used, not this object's channel.
                SubDevice subDevice = business.getSubDevice(panel.getPanelId().getMID(), 1);
                if(subDevice != null && (subDevice.getModelCode() == ProductModel.ZONE_801_MODEL.getModelCode()
                        || subDevice.getModelCode() == ProductModel.ZONE_801_MODEL_PLUS.getModelCode()
                        || subDevice.getModelCode() == ProductModel.ZONE_801_MODEL_PRO.getModelCode())) {
                    ArrayList<Boolean> enableZones = subDevice.get801EnableZones();
                    boolean zoneDetectEnable = subDevice.get801ZoneDetectEnable();
                    DevicePanel subDevicePanel = business.getSubDevicePanel(business.getDeviceList(),
                            panel.getPanelId().getMID(), 1, 1, 0);
                    ArrayList<Boolean> zoneNotDetected = subDevicePanel != null ? subDevicePanel.is801ZoneNotDetected() : null;
                    if(zoneNotDetected != null) {
                        // Always reads eight entries, so enableZones and zoneNotDetected need at
                        // least eight elements. With detection disabled, this loop never returns
                        // true.
                        for(int i = 0; i < 8; i++) {
                            if(zoneDetectEnable && enableZones.get(i) && !zoneNotDetected.get(i).booleanValue()) {
                                return true;
                            }
                        }
                    }
                }
            }
        }

        return false;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        // Write order must match the read order in createFromParcel exactly, or every later field
        // is read from the wrong position.
        out.writeString(this.mid);
        out.writeInt(this.channel);
        out.writeString(this.address);
        out.writeInt(this.pCode);
        out.writeString(this.model);
        out.writeInt(this.modelCode);
        out.writeString(this.name);
        out.writeString(this.label);
        out.writeString(this.info);
        out.writeString(this.param);
        // panel count, then each panel
        out.writeInt(this.panels.size());
        Iterator iterator = this.panels.iterator();
        while(iterator.hasNext()) {
            // writeParcelable records each panel's class along with its data, so readParcelable
            // can rebuild it.
            out.writeParcelable((Parcelable) iterator.next(), flags);
        }
    }

    public static final class SubDeviceCreator implements Parcelable.Creator {

        @Override
        public final Object createFromParcel(Parcel parcel) {
            String mid = parcel.readString();
            int channel = parcel.readInt();
            String address = parcel.readString();
            int pCode = parcel.readInt();
            String model = parcel.readString();
            int modelCode = parcel.readInt();
            String name = parcel.readString();
            String label = parcel.readString();
            String info = parcel.readString();
            String param = parcel.readString();
            // The count written by writeToParcel drives how many panels are read back.
            int count = parcel.readInt();
            ArrayList<DevicePanel> panels = new ArrayList<>(count);
            for(int i = 0; i != count; i++) {
                // The class loader of SubDeviceInfo is used to resolve the panel class while
                // reading.
                panels.add(parcel.readParcelable(SubDeviceInfo.class.getClassLoader()));
            }
            return new SubDeviceInfo(mid, channel, address, pCode, model, modelCode, name, label, info, param, panels);
        }

        @Override
        public final Object[] newArray(int size) {
            // Returns an array of the given size with null elements, as Parcelable.Creator
            // requires.
            return new SubDeviceInfo[size];
        }
    }
}
