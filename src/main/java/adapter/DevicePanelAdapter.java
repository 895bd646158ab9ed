/*
 * Feeds a RecyclerView with one summary card per DevicePanel, choosing a card layout and filling
 * its texts, icons and warning colours from the panel and from device state looked up through
 * Business.INSTANCE. getItemViewType maps each panel's pCode, its model code and, for hubs and
 * valves, a sub-device to an integer type. onCreateViewHolder turns that integer into one of the
 * inner DeviceViewHolder subclasses, and onBindViewHolder dispatches on the holder's class, so the
 * three methods must agree on the same type numbers. Binding reads shared settings from the
 * current home (volume, length, temperature and pressure units, time and date formats) and the
 * language, and most readings count as live only when the panel and its main device's own panel
 * both report isTakeOn. Each bound card sends taps to the optional OnPanelClickListener with the
 * panel it was bound to.
 */
package adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.dialog.MiscUtils;
import app.util.ListUtils;
import app.ui.ClickBinder;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import app.text.DateUtils;
import app.text.Logger;
import text.StringKey;
import app.text.TextManager;
import app.util.ViewUtils;
import app.device.CommonUtils;

import com.lorrotor.homgar.R;
import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.glide.CheckLoadKt;
import com.lorrotor.homgar.api.http.response.DefaultSubDevice;
import com.lorrotor.homgar.bean.DevicePanel;
import com.lorrotor.homgar.bean.Home;
import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.bean.SubDevice;
import com.lorrotor.homgar.bean.WarningBean;
import com.lorrotor.homgar.constant.ProductModel;
import com.lorrotor.homgar.utils.GlobalModelUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Holders are recycled between positions, which is why the bind branches reset colours, colour
 * filters and visibility before or while setting them; a branch that set a warning colour or hid a
 * block in only one case would carry that state into the next panel shown in the same holder.
 */
public final class DevicePanelAdapter extends RecyclerView.Adapter<DevicePanelAdapter.DeviceViewHolder> {
    /**
     * Optional tap callback; while it is null, taps on a card do nothing. The click handler reads
     * this field at tap time rather than at bind time, so setting it after cards are bound still
     * takes effect for them.
     */
    public OnPanelClickListener listener;

    public final Context context;

    /**
     * Simple class name of the adapter, used as the log tag when a next-plan time field in
     * onBindViewHolder fails to parse as a number.
     */
    public final String tag;

    /**
     * Backing list stored as the caller passed it; getItemCount, getItemViewType, onBindViewHolder
     * and the tap guard all read it directly, so its size and order define the adapter positions
     * at the moment each of them runs.
     */
    public ArrayList<DevicePanel> panels;

    /**
     * Keeps the caller's context for inflating layouts, Glide requests and colour lookups, and
     * keeps the caller's list reference rather than a copy of it.
     */
    public DevicePanelAdapter(Context context, ArrayList<DevicePanel> panels) {
        this.context = context;
        this.tag = DevicePanelAdapter.class.getSimpleName();
        this.panels = panels;
    }

    /**
     * Derives the card type from the panel. The integers returned here are the case keys in
     * onCreateViewHolder; 1 has no case there, so any panel that ends on return 1 gets the
     * HintViewHolder, which only shows '--'. Checks run top to bottom and the first match wins, so
     * a pCode of 1 or 2 is settled by the hub block before any of the ProductModel pCode
     * comparisons below are tried.
     */
    @Override
    public int getItemViewType(int position) {
        DevicePanel panel = panels.get(position);
        int pCode = panel.getPCode();
        // pCode 1 and 2 take the hub path; a model that is not a hub model with one of these codes
        // skips the inner block and returns 1.
        if (pCode == 1 || pCode == 2) {
            if (ProductModel.isHubModel(panel.getModelCode())) {
                ProductModel.DeviceModel model = GlobalModelUtils.Companion.findModelByModelCode(panel.getModelCode());
                ArrayList<DefaultSubDevice> defaultSubDevice;
                // True only when the model is known, its default sub-device list exists, and that
                // list is empty. An unknown model or a null list leaves this false, which sends
                // the panel down the sub-device lookup below instead of the model-code checks
                // further on.
                boolean noDefaultSubDevice = model != null && (defaultSubDevice = model.getDefaultSubDevice()) != null
                        && defaultSubDevice.size() == 0;
                if (!noDefaultSubDevice) {
                    // The hub's card type depends on what sits at sub-device address 1 of this
                    // main device. Example: a hub whose sub-device at address 1 has the
                    // POWER_PLUG_HUB pCode returns 16 and gets a PowerTotalViewHolder; if no
                    // sub-device is found, subPCode stays null and the method returns 1.
                    SubDevice subDevice = Business.INSTANCE.getSubDevice(panel.getPanelId().getMID(), 1);
                    Integer subPCode = subDevice != null ? subDevice.getPcode() : null;
                    if (subPCode != null) {
                        if (subPCode == ProductModel.WEATHER_STATION_1.getPCode()
                                || subPCode == ProductModel.WEATHER_STATION_2.getPCode()) {
                            return 5;
                        }
                        if (subPCode == ProductModel.POWER_PLUG_HUB.getPCode()) {
                            return 16;
                        }
                        if (subPCode == ProductModel.HUB_TIMER.getPCode()) {
                            return 8;
                        }
                        // An 801-family pCode alone is not enough: the sub-device's model code
                        // must also be one of the three MODEL_801 codes to get type 9; any other
                        // model code with that pCode falls through to 1.
                        ProductModel.DeviceModel model801 = ProductModel.MODEL_801_1;
                        if (subPCode == model801.getPCode()) {
                            int subModelCode = subDevice.getModelCode();
                            if (subModelCode == model801.getModelCode()
                                    || subModelCode == ProductModel.MODEL_801_2.getModelCode()
                                    || subModelCode == ProductModel.MODEL_801_3.getModelCode()) {
                                return 9;
                            }
                        }
                    }
                    return 1;
                }
                // Reached only for hub models whose default sub-device list is empty; these are
                // told apart by the hub's own model code, the pump hub giving 20 and the two hub
                // water timers 19, while any other model leaves this block and returns 1.
                int modelCode = panel.getModelCode();
                if (modelCode == ProductModel.PUMP_HUB.getModelCode()) {
                    return 20;
                }
                if (modelCode == ProductModel.HUB_WATER_TIMER_1.getModelCode()
                        || modelCode == ProductModel.HUB_WATER_TIMER_2.getModelCode()) {
                    return 19;
                }
            }
            return 1;
        }
        // Flow water timers get the flow card (2) unless their model code is one of the three
        // no-flow variants, which get type 6, whose bind branch hides the water-usage block and
        // shows only the next plan.
        if (pCode == ProductModel.FLOW_WATER_TIMER_1.getPCode() || pCode == ProductModel.FLOW_WATER_TIMER_2.getPCode()) {
            int modelCode = panel.getModelCode();
            if (modelCode == ProductModel.WATER_TIMER_NO_FLOW_1.getModelCode()
                    || modelCode == ProductModel.WATER_TIMER_NO_FLOW_2.getModelCode()
                    || modelCode == ProductModel.WATER_TIMER_NO_FLOW_3.getModelCode()) {
                return 6;
            }
            return 2;
        }
        // Irrigation valves always use type 6, the same no-usage card as the no-flow timers.
        if (pCode == ProductModel.IRRIGATION_VALVE_1.getPCode() || pCode == ProductModel.IRRIGATION_VALVE_2.getPCode()) {
            return 6;
        }
        if (pCode == ProductModel.TIMER.getPCode()) {
            return 8;
        }
        // Soil sensors split by model: the two soil moisture models get 18, whose bind branch
        // hides temperature and illuminance, and every other soil sensor model gets 3, which shows
        // humidity, temperature and illuminance.
        if (pCode == ProductModel.SOIL_SENSOR.getPCode()) {
            return panel.getModelCode() != ProductModel.SOIL_MOISTURE_SENSOR_1.getModelCode()
                    && panel.getModelCode() != ProductModel.SOIL_MOISTURE_SENSOR_2.getModelCode() ? 3 : 18;
        }
        if (pCode == ProductModel.SOIL_TEMP_SENSOR.getPCode()) {
            return 17;
        }
        if (pCode == ProductModel.FLOW_METER.getPCode()) {
            return 4;
        }
        if (pCode == ProductModel.SOLAR_WATER_TIMER.getPCode()) {
            return 7;
        }
        if (pCode == ProductModel.VALVE_1.getPCode() || pCode == ProductModel.VALVE_2.getPCode()
                || pCode == ProductModel.VALVE_3.getPCode()) {
            // Valve cards depend on the sub-device at the panel's own address: flow support gives
            // 2, which shows last water usage; a missing sub-device or one without flow support
            // gives 6, which hides it.
            SubDevice subDevice = Business.INSTANCE.getSubDevice(panel.getPanelId().getMID(), panel.getAddr());
            return subDevice != null && subDevice.isSupportFlow() ? 2 : 6;
        }
        ProductModel.DeviceModel tempHumiditySensor = ProductModel.TEMP_HUMIDITY_SENSOR;
        if (pCode == tempHumiditySensor.getPCode()) {
            int modelCode = panel.getModelCode();
            // The pool sensor shares the temperature and humidity pCode and is checked first, so
            // it gets 11 whatever the list below contains; model codes outside both checks return
            // 1.
            if (modelCode == ProductModel.POOL_SENSOR.getModelCode()) {
                return 11;
            }
            if (modelCode == tempHumiditySensor.getModelCode()
                    || modelCode == ProductModel.TEMP_HUMIDITY_SENSOR_2.getModelCode()
                    || modelCode == ProductModel.TEMP_HUMIDITY_SENSOR_3.getModelCode()
                    || modelCode == ProductModel.TEMP_HUMIDITY_SENSOR_4.getModelCode()
                    || modelCode == ProductModel.TEMP_HUMIDITY_SENSOR_5.getModelCode()
                    || modelCode == ProductModel.TEMP_HUMIDITY_SENSOR_6.getModelCode()) {
                return 10;
            }
            return 1;
        }
        if (pCode == ProductModel.CO2_SENSOR.getPCode()) {
            return 12;
        }
        if (pCode == ProductModel.RAIN_GAUGE.getPCode()) {
            return 13;
        }
        if (pCode == ProductModel.POWER_PLUG.getPCode()) {
            return 14;
        }
        // Unrecognised pCodes end here and, since 1 has no case in onCreateViewHolder, get the
        // hint card.
        return 1;
    }

    /**
     * Inflates the layout for the type and wraps it in the matching holder. Several types share
     * one layout and differ only in which views their holder looks up and what the bind branch
     * shows or hides: the 103 layout serves types 2, 6 and 19, 021 serves 3, 17 and 18, 801 serves
     * 9 and 20, 012 serves 11 and 13, and 551 serves 14 and 16. Passing the parent with
     * attachToRoot false lets the layout params be resolved against the RecyclerView while leaving
     * attachment to it.
     */
    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        DeviceViewHolder holder;
        switch (viewType) {
            case 2:
                holder = new WaterUsageTextViewHolder(inflater.inflate(R.layout.item_sp_info_device_103, parent, false));
                break;
            case 3:
                holder = new SoilHumidityViewHolder(inflater.inflate(R.layout.item_sp_info_device_021, parent, false));
                break;
            case 4:
                holder = new WaterUsageValueViewHolder(inflater.inflate(R.layout.item_sp_info_device_008, parent, false));
                break;
            case 5:
                holder = new WeatherViewHolder(inflater.inflate(R.layout.item_sp_info_device_019, parent, false));
                break;
            case 6:
                holder = new WaterUsageLayoutViewHolder(inflater.inflate(R.layout.item_sp_info_device_103, parent, false));
                break;
            case 7:
                holder = new SolarChargeViewHolder(inflater.inflate(R.layout.item_sp_info_device_115, parent, false));
                break;
            case 8:
                holder = new NextPlanViewHolder(inflater.inflate(R.layout.item_sp_info_device_004, parent, false));
                break;
            case 9:
                holder = new NextPlanTimeViewHolder(inflater.inflate(R.layout.item_sp_info_device_801, parent, false));
                break;
            case 10:
                holder = new TempHumidityViewHolder(inflater.inflate(R.layout.item_sp_info_device_666, parent, false));
                break;
            case 11:
                holder = new SwimPoolViewHolder(inflater.inflate(R.layout.item_sp_info_device_012, parent, false));
                break;
            case 12:
                holder = new Co2ViewHolder(inflater.inflate(R.layout.item_sp_info_device_0530, parent, false));
                break;
            case 13:
                holder = new RainfallViewHolder(inflater.inflate(R.layout.item_sp_info_device_012, parent, false));
                break;
            case 14:
                holder = new PowerViewHolder(inflater.inflate(R.layout.item_sp_info_device_551, parent, false));
                break;
            case 16:
                holder = new PowerTotalViewHolder(inflater.inflate(R.layout.item_sp_info_device_551, parent, false));
                break;
            case 17:
                holder = new SoilTempViewHolder(inflater.inflate(R.layout.item_sp_info_device_021, parent, false));
                break;
            case 18:
                holder = new SoilHumidityLayoutViewHolder(inflater.inflate(R.layout.item_sp_info_device_021, parent, false));
                break;
            case 19:
                holder = new WaterUsageViewHolder(inflater.inflate(R.layout.item_sp_info_device_103, parent, false));
                break;
            case 20:
                holder = new PumpNextPlanViewHolder(inflater.inflate(R.layout.item_sp_info_device_801, parent, false));
                break;
            // Any type without a case, including 1, gets the generic hint card.
            default:
                holder = new HintViewHolder(inflater.inflate(R.layout.item_sp_info_device_unknown, parent, false));
                break;
        }
        return holder;
    }

    @Override
    @SuppressLint("SimpleDateFormat")
    public void onBindViewHolder(DeviceViewHolder holder, int position) {
        DevicePanel panel = panels.get(position);
        // The model is looked up again from the panel's model code here; nothing from
        // getItemViewType is carried over to the bind.
        ProductModel.DeviceModel model = GlobalModelUtils.Companion.findModelByModelCode(panel.getModelCode());
        if (model != null) {
            RequestManager requestManager = Glide.with(context);
            ((RequestBuilder) CheckLoadKt.checkLoad(requestManager, model.getRealImage())
                    .placeholder(R.mipmap.img_device_default)).into(holder.getIcon());
        } else {
            // Clearing first cancels any Glide load still pending from the panel this recycled
            // holder showed before, so it cannot finish later and replace the default image set on
            // the next line.
            Glide.with(context).clear(holder.getIcon());
            holder.getIcon().setImageResource(R.mipmap.img_device_default);
        }
        holder.getName().setText(panel.getEventDisplayName(true));
        Business business = Business.INSTANCE;
        // mainOnline stays false when the main device or its own panel cannot be found; the
        // branches that test it then show '--' no matter what the bound panel's own isTakeOn says.
        MainDevice mainDevice = business.getMainDevice(panel.getPanelId().getMID());
        boolean mainOnline = false;
        if (mainDevice != null) {
            // The main device panel is searched in a one-element list built from mainDevice alone,
            // so only that device's panel can match, not one of another main device with the same
            // id in the full list.
            DevicePanel mainDevicePanel = business.getMainDevicePanel(ListUtils.arrayListOf(new MainDevice[]{mainDevice}),
                    panel.getPanelId().getMID());
            if (mainDevicePanel != null) {
                mainOnline = mainDevicePanel.isTakeOn();
            }
        }
        // Shared placeholder text; a few branches show it directly or overwrite it and then show
        // it, which is safe because only one branch runs per bind.
        String str = "--";
        if (holder instanceof WaterUsageViewHolder) {
            // The water usage block is hidden when the main device reports no flow support.
            // Otherwise it is shown.
            if (mainDevice != null && !mainDevice.supportFlow()) {
                ((WaterUsageViewHolder) holder).getLayout().setVisibility(View.GONE);
            } else {
                ((WaterUsageViewHolder) holder).getLayout().setVisibility(View.VISIBLE);
            }
            WaterUsageViewHolder waterUsageViewHolder = (WaterUsageViewHolder) holder;
            // TextManager titles can contain line breaks; these become spaces, and for zh-CN every
            // space is then removed. Example: a title 'A\nB' shows as 'A B', or as 'AB' when the
            // language is zh-CN.
            String usageTitle = TextManager.Companion.getText(StringKey.DEVICE_LAST_WATER_USAGE).replace("\n", " ");
            waterUsageViewHolder.getWaterUsageTitle().setText(Intrinsics.areEqual(business.getLanguage(), "zh-CN")
                    ? usageTitle.replace(" ", "") : usageTitle);
            String planTitle = TextManager.Companion.getText(StringKey.NEXT_PLAN_TIME).replace("\n", " ");
            waterUsageViewHolder.getNextPlanTitle().setText(Intrinsics.areEqual(business.getLanguage(), "zh-CN")
                    ? planTitle.replace(" ", "") : planTitle);
            String nextPlan = "";
            if (mainDevice != null) {
                // The hub card takes its next plan from the main device itself (called with 1),
                // unlike the valve card, which asks the sub-device for its port's plan.
                String nextPlanTime = mainDevice.getNextPlanTime(1);
                if (nextPlanTime != null) {
                    nextPlan = nextPlanTime;
                }
            }
            if (nextPlan.length() > 0) {
                Date parse = CommonUtils.parseDate("yyyy/MM/dd HH:mm", nextPlan);
                Home mHome = business.getMHome();
                // The plan string is parsed with 'yyyy/MM/dd HH:mm'. The display pattern puts time
                // on the first line and date on the second: timeUnit 0 gives 'HH:mm', any other
                // unit or no home gives 'hh:mm' with a $1 token before it when isApmStart is true
                // and after it otherwise; the date line is the home's date format (looked up with
                // null when there is no home) followed by ' $2'. Both tokens go to
                // DateUtils.formatDefault as part of the pattern.
                String hTTimeFormat = mHome != null && mHome.getTimeUnit() == 0 ? "HH:mm"
                        : business.getLanguageBean().isApmStart() ? "$1 hh:mm" : "hh:mm $1";
                StringBuilder builder = new StringBuilder();
                Home mHome1 = business.getMHome();
                Integer dateFormat = mHome1 != null ? Integer.valueOf(mHome1.getDateFormat()) : null;
                String datePattern = builder.append(DateUtils.dateFormatOf(dateFormat).getFormat()).append(" $2").toString();
                waterUsageViewHolder.getNextPlanTime().setText(DateUtils.formatDefault(DateUtils.INSTANCE,
                        hTTimeFormat + '\n' + datePattern, parse.getTime()));
            } else {
                waterUsageViewHolder.getNextPlanTime().setText("--");
            }
            // Last consumption is read from the main device's panel in the full device list, so
            // the hub card shows the hub's value; 0.0 is shown when that panel is missing. Volume
            // unit 0 gives the litre text, any other unit or no home the gallon text, and the
            // float is concatenated as Java prints it, e.g. 12.5 shows as '12.5' followed by the
            // unit.
            DevicePanel mainDevicePanle2 = business.getMainDevicePanel(business.getDeviceList(), panel.getPanelId().getMID());
            float lastWaterCons = mainDevicePanle2 != null ? mainDevicePanle2.getLastWaterCons() : 0.0f;
            Home mHome2 = business.getMHome();
            String text = mHome2 != null && mHome2.getVolumeUnit() == 0
                    ? TextManager.Companion.getText(StringKey.UNIT_CAPACITY_L)
                    : TextManager.Companion.getText(StringKey.UNIT_CAPACITY_GAL);
            waterUsageViewHolder.getWaterUsageValue().setText(lastWaterCons + text);
        } else if (holder instanceof WaterUsageTextViewHolder) {
            // Flow timer and flow valve card: same titles and time formatting as the hub card, but
            // the plan time comes from this panel's sub-device port and the usage value from the
            // panel itself; this branch never changes any block's visibility.
            WaterUsageTextViewHolder waterUsageTextViewHolder = (WaterUsageTextViewHolder) holder;
            String usageTitle = TextManager.Companion.getText(StringKey.DEVICE_LAST_WATER_USAGE).replace("\n", " ");
            waterUsageTextViewHolder.getWaterUsageTitle().setText(Intrinsics.areEqual(business.getLanguage(), "zh-CN")
                    ? usageTitle.replace(" ", "") : usageTitle);
            String planTitle = TextManager.Companion.getText(StringKey.NEXT_PLAN_TIME).replace("\n", " ");
            waterUsageTextViewHolder.getNextPlanTitle().setText(Intrinsics.areEqual(business.getLanguage(), "zh-CN")
                    ? planTitle.replace(" ", "") : planTitle);
            // getSubDevice takes the main id and the panel's address; a missing sub-device or a
            // null port time both leave the string empty, which shows '--'.
            SubDevice subDevice = business.getSubDevice(panel.getPanelId().getMID(), panel.getAddr());
            String nextTimerTime = "";
            if (subDevice != null) {
                String portNextPlanTime = subDevice.getPortNextPlanTime(panel.getPort());
                if (portNextPlanTime != null) {
                    nextTimerTime = portNextPlanTime;
                }
            }
            if (nextTimerTime.length() > 0) {
                Date parse2 = CommonUtils.parseDate("yyyy/MM/dd HH:mm", nextTimerTime);
                Home mHome3 = business.getMHome();
                String hTTimeFormat2 = mHome3 != null && mHome3.getTimeUnit() == 0 ? "HH:mm"
                        : business.getLanguageBean().isApmStart() ? "$1 hh:mm" : "hh:mm $1";
                StringBuilder builder = new StringBuilder();
                Home mHome1 = business.getMHome();
                Integer dateFormat = mHome1 != null ? Integer.valueOf(mHome1.getDateFormat()) : null;
                String datePattern = builder.append(DateUtils.dateFormatOf(dateFormat).getFormat()).append(" $2").toString();
                waterUsageTextViewHolder.getNextPlanTime().setText(DateUtils.formatDefault(DateUtils.INSTANCE,
                        hTTimeFormat2 + '\n' + datePattern, parse2.getTime()));
            } else {
                waterUsageTextViewHolder.getNextPlanTime().setText("--");
            }
            float lastWaterCons2 = panel.getLastWaterCons();
            Home mHome4 = business.getMHome();
            String text2 = mHome4 != null && mHome4.getVolumeUnit() == 0
                    ? TextManager.Companion.getText(StringKey.UNIT_CAPACITY_L)
                    : TextManager.Companion.getText(StringKey.UNIT_CAPACITY_GAL);
            waterUsageTextViewHolder.getWaterUsageValue().setText(lastWaterCons2 + text2);
        } else if (holder instanceof WaterUsageLayoutViewHolder) {
            // No-usage card for no-flow timers and valves: the usage block is hidden on each bind
            // and only the next plan title and time are filled.
            WaterUsageLayoutViewHolder waterUsageLayoutViewHolder = (WaterUsageLayoutViewHolder) holder;
            waterUsageLayoutViewHolder.getLayout().setVisibility(View.GONE);
            String planTitle = TextManager.Companion.getText(StringKey.NEXT_PLAN_TIME).replace("\n", " ");
            waterUsageLayoutViewHolder.getNextPlanTitle().setText(Intrinsics.areEqual(business.getLanguage(), "zh-CN")
                    ? planTitle.replace(" ", "") : planTitle);
            SubDevice subDevice2 = business.getSubDevice(panel.getPanelId().getMID(), panel.getAddr());
            String nextTimerTime = "";
            // Sub-devices with the 406 model's pCode read their plan through get406NextPlan; any
            // other sub-device uses the port-based time for this panel's port, and a missing
            // sub-device leaves the string empty.
            if (subDevice2 != null && subDevice2.getPcode() == ProductModel.getModel406().getPCode()) {
                nextTimerTime = subDevice2.get406NextPlan();
            } else if (subDevice2 != null) {
                String portNextPlanTime = subDevice2.getPortNextPlanTime(panel.getPort());
                if (portNextPlanTime != null) {
                    nextTimerTime = portNextPlanTime;
                }
            }
            if (nextTimerTime.length() > 0) {
                Date parse3 = CommonUtils.parseDate("yyyy/MM/dd HH:mm", nextTimerTime);
                Home mHome5 = business.getMHome();
                String hTTimeFormat3 = mHome5 != null && mHome5.getTimeUnit() == 0 ? "HH:mm"
                        : business.getLanguageBean().isApmStart() ? "$1 hh:mm" : "hh:mm $1";
                StringBuilder builder = new StringBuilder();
                Home mHome1 = business.getMHome();
                Integer dateFormat = mHome1 != null ? Integer.valueOf(mHome1.getDateFormat()) : null;
                String datePattern = builder.append(DateUtils.dateFormatOf(dateFormat).getFormat()).append(" $2").toString();
                waterUsageLayoutViewHolder.getNextPlanTime().setText(DateUtils.formatDefault(DateUtils.INSTANCE,
                        hTTimeFormat3 + '\n' + datePattern, parse3.getTime()));
            } else {
                waterUsageLayoutViewHolder.getNextPlanTime().setText("--");
            }
        } else if (holder instanceof SoilHumidityViewHolder) {
            // Readings are shown only when both the hub and this sensor report isTakeOn; otherwise
            // humidity, temperature and illuminance all become '--'.
            if (mainOnline && panel.isTakeOn()) {
                SoilHumidityViewHolder soilHumidityViewHolder = (SoilHumidityViewHolder) holder;
                // A humidity of -1 shows '--'; any other value, e.g. 42, shows '42%'.
                soilHumidityViewHolder.getSoilHumidity().setText(panel.getHumidity() != -1
                        ? new StringBuilder().append(panel.getHumidity()).append('%').toString() : "--");
                TextView temp = soilHumidityViewHolder.getTemp();
                // The text starts as 'LL' and is replaced in every case except -32768: exactly
                // 5000 gives '--', 32767 gives 'HH', and any other value is formatted with the
                // home's temperature unit text (Celsius for unit 0, Fahrenheit for other units or
                // no home). The float goes through String.valueOf before BigDecimal, so the number
                // formatted is its short printed form, e.g. 21.3 rather than the longer binary
                // expansion of 21.3f.
                String tempText = "LL";
                if (panel.getDisplayTemperature() != 5000.0f) {
                    if (panel.getDisplayTemperature() == 32767.0f) {
                        tempText = "HH";
                    } else if (panel.getDisplayTemperature() != -32768.0f) {
                        Home mHome6 = business.getMHome();
                        String unit = mHome6 != null && mHome6.getTemperatureUnit() == 0
                                ? TextManager.Companion.getText(StringKey.UNIT_TEMPERATURE_CELSIUS)
                                : TextManager.Companion.getText(StringKey.UNIT_TEMPERATURE_FAHRENHEIT);
                        tempText = ViewUtils.formatNumber(new BigDecimal(String.valueOf(panel.getDisplayTemperature())),
                                1, 4, new StringBuilder(), unit);
                    }
                } else {
                    tempText = "--";
                }
                temp.setText(tempText);
                // Illuminance -1 falls back to the shared '--'; other values get 'LX' appended,
                // e.g. 350 becomes '350LX'.
                soilHumidityViewHolder.getIllumination().setText(panel.getIlluminance() != -1
                        ? panel.getIlluminance() + "LX" : str);
            } else {
                SoilHumidityViewHolder soilHumidityViewHolder2 = (SoilHumidityViewHolder) holder;
                soilHumidityViewHolder2.getSoilHumidity().setText("--");
                soilHumidityViewHolder2.getTemp().setText("--");
                soilHumidityViewHolder2.getIllumination().setText("--");
            }
        } else if (holder instanceof SoilHumidityLayoutViewHolder) {
            SoilHumidityLayoutViewHolder soilHumidityLayoutViewHolder = (SoilHumidityLayoutViewHolder) holder;
            // Temperature and illuminance rows are hidden on each bind, leaving humidity as the
            // only reading for the two soil moisture models.
            soilHumidityLayoutViewHolder.getIlluminationLayout().setVisibility(View.GONE);
            soilHumidityLayoutViewHolder.getTempLayout().setVisibility(View.GONE);
            if (mainOnline && panel.isTakeOn()) {
                soilHumidityLayoutViewHolder.getSoilHumidity().setText(panel.getHumidity() != -1
                        ? new StringBuilder().append(panel.getHumidity()).append('%').toString() : str);
            } else {
                soilHumidityLayoutViewHolder.getSoilHumidity().setText("--");
            }
        } else if (holder instanceof SoilTempViewHolder) {
            SoilTempViewHolder soilTempViewHolder = (SoilTempViewHolder) holder;
            soilTempViewHolder.getIlluminationLayout().setVisibility(View.GONE);
            // The temperature icon is replaced on each bind because the 021 layout is shared with
            // the other soil cards, and the illuminance row is hidden.
            soilTempViewHolder.getTempIcon().setImageResource(R.mipmap.img_sp_info_soil_temp);
            if (mainOnline && panel.isTakeOn()) {
                soilTempViewHolder.getSoilHumidity().setText(panel.getHumidity() != -1
                        ? new StringBuilder().append(panel.getHumidity()).append('%').toString() : "--");
                TextView temp2 = soilTempViewHolder.getTemp();
                // Here the shared str becomes the result: it stays '--' for exactly 5000, becomes
                // 'HH' or 'LL' for 32767 or -32768, and holds the formatted temperature with its
                // unit otherwise.
                if (panel.getDisplayTemperature() != 5000.0f) {
                    if (panel.getDisplayTemperature() == 32767.0f) {
                        str = "HH";
                    } else if (panel.getDisplayTemperature() == -32768.0f) {
                        str = "LL";
                    } else {
                        Home mHome7 = business.getMHome();
                        String unit2 = mHome7 != null && mHome7.getTemperatureUnit() == 0
                                ? TextManager.Companion.getText(StringKey.UNIT_TEMPERATURE_CELSIUS)
                                : TextManager.Companion.getText(StringKey.UNIT_TEMPERATURE_FAHRENHEIT);
                        str = ViewUtils.formatNumber(new BigDecimal(String.valueOf(panel.getDisplayTemperature())),
                                1, 4, new StringBuilder(), unit2);
                    }
                }
                temp2.setText(str);
            } else {
                soilTempViewHolder.getSoilHumidity().setText("--");
                soilTempViewHolder.getTemp().setText("--");
            }
        } else if (holder instanceof WaterUsageValueViewHolder) {
            WaterUsageValueViewHolder waterUsageValueViewHolder = (WaterUsageValueViewHolder) holder;
            TextView valueTitle = waterUsageValueViewHolder.getValueTitle();
            String title;
            // zh-CN wraps the title in full-width parentheses (U+FF08 and U+FF09), other languages
            // in ASCII ones.
            if (Intrinsics.areEqual(business.getLanguage(), "zh-CN")) {
                title = new StringBuilder().append('\uff08').append(TextManager.Companion.getText(StringKey.DEVICE_TODAY_WATER_USAGE))
                        .append('\uff09').toString();
            } else {
                title = new StringBuilder().append('(').append(TextManager.Companion.getText(StringKey.DEVICE_TODAY_WATER_USAGE))
                        .append(')').toString();
            }
            valueTitle.setText(title);
            TextView waterUsage = waterUsageValueViewHolder.getWaterUsage();
            // Today's usage is shown only when hub and meter are online and the value is not -1;
            // otherwise the shared '--' remains. The float is concatenated as printed, so 3.0
            // shows '3.0' followed by the litre or gallon text.
            if (mainOnline && panel.isTakeOn() && panel.getTodayWaterUsage() != -1.0f) {
                Home mHome8 = business.getMHome();
                String text7 = mHome8 != null && mHome8.getVolumeUnit() == 0
                        ? TextManager.Companion.getText(StringKey.UNIT_CAPACITY_L)
                        : TextManager.Companion.getText(StringKey.UNIT_CAPACITY_GAL);
                str = panel.getTodayWaterUsage() + text7;
            }
            waterUsage.setText(str);
        } else if (holder instanceof WeatherViewHolder) {
            // Text colours and icon filters are reset to normal before any reading is judged, so a
            // warning colour from a previously bound panel never carries over; the offline branch
            // at the end only sets texts and relies on this reset.
            int normalColor = Color.parseColor("#1D2129");
            int warningColor = Color.parseColor("#F53F3F");
            WeatherViewHolder weatherViewHolder = (WeatherViewHolder) holder;
            weatherViewHolder.getTemp().setTextColor(normalColor);
            weatherViewHolder.getHumidity().setTextColor(normalColor);
            weatherViewHolder.getAirPressure().setTextColor(normalColor);
            weatherViewHolder.getTempIcon().clearColorFilter();
            weatherViewHolder.getHumidityIcon().clearColorFilter();
            weatherViewHolder.getAirPressureIcon().clearColorFilter();
            // Both the sensor kind and the warning thresholds come from the sub-device at address
            // 1; a missing sub-device or a null param gives an empty string to
            // getWarningBeanByParam.
            SubDevice subDevice3 = business.getSubDevice(panel.getPanelId().getMID(), 1);
            boolean alarmSensor = subDevice3 != null && subDevice3.getPcode() == ProductModel.getAlarmWeatherSensor().getPCode();
            String warningParam = "";
            if (subDevice3 != null) {
                String weatherSensorWarningParam = subDevice3.getWeatherSensorWarningParam();
                if (weatherSensorWarningParam != null) {
                    warningParam = weatherSensorWarningParam;
                }
            }
            WarningBean temperatureJsonBean = WarningBean.Companion.getWarningBeanByParam(warningParam);
            // the alarm weather sensor shows air pressure only when it supports it
            boolean showAirPressure = !(subDevice3 != null
                    && subDevice3.getPcode() == ProductModel.getAlarmWeatherSensor().getPCode()
                    && !subDevice3.getSensorAirPressureFunc());
            // Readings come from the sub panel found in the full device list for this main device
            // (address 1), not from the hub panel that owns the card. When it is missing,
            // temperature falls back to 5000, humidity to -1 and pressure to 0, each of which
            // prints '--'.
            DevicePanel subDevicePanel = business.getSubDevicePanel(business.getDeviceList(), panel.getPanelId().getMID(), 1, 1, 0);
            if (mainOnline && panel.isTakeOn()) {
                float displayTemperature = subDevicePanel != null ? subDevicePanel.getDisplayTemperature() : 5000.0f;
                if (displayTemperature != 5000.0f) {
                    if (displayTemperature == 32767.0f) {
                        weatherViewHolder.getTemp().setText("HH");
                        // At 'HH' and 'LL' the warning colour needs only the matching high or low
                        // flag and an alarm weather sensor; no threshold comparison is made.
                        if (temperatureJsonBean.isHighTempOn() && alarmSensor) {
                            weatherViewHolder.getTemp().setTextColor(warningColor);
                            weatherViewHolder.getTempIcon().setColorFilter(warningColor);
                        } else {
                            weatherViewHolder.getTemp().setTextColor(normalColor);
                            weatherViewHolder.getTempIcon().clearColorFilter();
                        }
                    } else if (displayTemperature == -32768.0f) {
                        weatherViewHolder.getTemp().setText("LL");
                        if (temperatureJsonBean.isLowTempOn() && alarmSensor) {
                            weatherViewHolder.getTemp().setTextColor(warningColor);
                            weatherViewHolder.getTempIcon().setColorFilter(warningColor);
                        } else {
                            weatherViewHolder.getTemp().setTextColor(normalColor);
                            weatherViewHolder.getTempIcon().clearColorFilter();
                        }
                    } else {
                        Home mHome9 = business.getMHome();
                        String unit3 = mHome9 != null && mHome9.getTemperatureUnit() == 0
                                ? TextManager.Companion.getText(StringKey.UNIT_TEMPERATURE_CELSIUS)
                                : TextManager.Companion.getText(StringKey.UNIT_TEMPERATURE_FAHRENHEIT);
                        // The reading and both thresholds pass through formatValue and back to
                        // float before comparing, so the test works on the same rounded values the
                        // card shows. The text is Float.toString of that parsed value plus the
                        // unit, so an integral reading prints with a trailing '.0', e.g. '25.0'.
                        float parseFloat = Float.parseFloat(formatValue(displayTemperature));
                        float parseFloat2 = Float.parseFloat(formatValue(temperatureJsonBean.getDisplayHighTemp()));
                        float parseFloat3 = Float.parseFloat(formatValue(temperatureJsonBean.getDisplayLowTemp()));
                        weatherViewHolder.getTemp().setText(parseFloat + unit3);
                        // Only an alarm weather sensor turns the temperature red, and both limits
                        // are inclusive: with the high flag on and a high threshold of 30.0, a
                        // reading of 30.0 is coloured while 29.9 stays normal. High is tested
                        // first, so a reading meeting both limits is coloured by the high test.
                        if (temperatureJsonBean.isHighTempOn() && alarmSensor && parseFloat >= parseFloat2) {
                            weatherViewHolder.getTemp().setTextColor(warningColor);
                            weatherViewHolder.getTempIcon().setColorFilter(warningColor);
                        } else if (temperatureJsonBean.isLowTempOn() && alarmSensor && parseFloat <= parseFloat3) {
                            weatherViewHolder.getTemp().setTextColor(warningColor);
                            weatherViewHolder.getTempIcon().setColorFilter(warningColor);
                        } else {
                            weatherViewHolder.getTemp().setTextColor(normalColor);
                            weatherViewHolder.getTempIcon().clearColorFilter();
                        }
                    }
                } else {
                    weatherViewHolder.getTemp().setText("--");
                }
                int intValue = subDevicePanel != null ? subDevicePanel.getHumidity() : -1;
                TextView humidity = weatherViewHolder.getHumidity();
                String str3;
                if (intValue != -1) {
                    // Humidity warnings here do not require an alarm weather sensor, unlike the
                    // temperature ones; both limits are inclusive, so with the high flag on and a
                    // limit of 80 a reading of 80 is coloured.
                    if ((temperatureJsonBean.isHighHumidityOn() && intValue >= temperatureJsonBean.getHighHumidity())
                            || (temperatureJsonBean.isLowHumidityOn() && intValue <= temperatureJsonBean.getLowHumidity())) {
                        weatherViewHolder.getHumidity().setTextColor(warningColor);
                        weatherViewHolder.getHumidityIcon().setColorFilter(warningColor);
                    } else {
                        weatherViewHolder.getHumidity().setTextColor(normalColor);
                        weatherViewHolder.getHumidityIcon().clearColorFilter();
                    }
                    str3 = intValue + "%";
                } else {
                    str3 = "--";
                }
                humidity.setText(str3);
                float dA = subDevicePanel != null ? subDevicePanel.getDisplayAirPressure() : 0.0f;
                // Unit choice: air pressure unit 1 uses the inHg text with two decimals, 2 uses
                // the mmHg text with none, and any other value, including no home, uses the part
                // of the Pa unit text before its first '/' with no decimals.
                if (showAirPressure) {
                    Home mHome = business.getMHome();
                    Integer dAU = mHome != null ? mHome.getAirPressureUnit() : null;
                    String text6;
                    int scale;
                    if (dAU == null || dAU.intValue() != 1) {
                        if (dAU == null || dAU.intValue() != 2) {
                            text6 = StringsKt.split(TextManager.Companion.getText(StringKey.UNIT_SETTINGS_UNIT_PA),
                                    new String[]{"/"}, false, 0).get(0);
                        } else {
                            text6 = TextManager.Companion.getText(StringKey.UNIT_SETTINGS_UNIT_MMHG);
                        }
                        scale = 0;
                    } else {
                        text6 = TextManager.Companion.getText(StringKey.UNIT_SETTINGS_UNIT_INHG);
                        scale = 2;
                    }
                    TextView airPressure = weatherViewHolder.getAirPressure();
                    String pressureText;
                    // A pressure of exactly 0 shows '--' and the two special values 32767 and
                    // 32768 print 'HH' or 'LL' followed by the unit text; anything else is
                    // formatted by ViewUtils.formatNumber with the scale picked above and the unit
                    // text.
                    if (dA != 0.0f) {
                        if (dA == 32767.0f) {
                            pressureText = "HH" + text6;
                        } else if (dA == 32768.0f) {
                            pressureText = "LL" + text6;
                        } else {
                            pressureText = ViewUtils.formatNumber(new BigDecimal(String.valueOf(dA)), scale, 4,
                                    new StringBuilder(), text6);
                        }
                    } else {
                        pressureText = "--";
                    }
                    airPressure.setText(pressureText);
                } else {
                    weatherViewHolder.getAirPressure().setText("--");
                }
            } else {
                weatherViewHolder.getHumidity().setText("--");
                weatherViewHolder.getTemp().setText("--");
                weatherViewHolder.getAirPressure().setText("--");
            }
        } else if (holder instanceof SolarChargeViewHolder) {
            SolarChargeViewHolder solarChargeViewHolder = (SolarChargeViewHolder) holder;
            // Solar timer card. Its plan title is only trimmed at both ends for zh-CN, whereas the
            // other cards strip every space from theirs.
            solarChargeViewHolder.getTitle().setText(TextManager.Companion.getText(StringKey.DEVICE_SOLAR_CHARGE));
            TextView nextPlanTitle = solarChargeViewHolder.getNextPlanTitle();
            String planTitle = TextManager.Companion.getText(StringKey.NEXT_PLAN_TIME);
            planTitle = planTitle.replace("\n", " ");
            if (Intrinsics.areEqual(business.getLanguage(), "zh-CN")) {
                planTitle = StringsKt.trim((CharSequence) planTitle).toString();
            }
            nextPlanTitle.setText(planTitle);
            SubDevice subDevice4 = business.getSubDevice(panel.getPanelId().getMID(), panel.getAddr());
            String nextTimerTime2 = "";
            if (subDevice4 != null) {
                String portNextPlanTime = subDevice4.getPortNextPlanTime(panel.getPort());
                if (portNextPlanTime != null) {
                    nextTimerTime2 = portNextPlanTime;
                }
            }
            if (nextTimerTime2.length() > 0) {
                Date parse4 = CommonUtils.parseDate("yyyy/MM/dd HH:mm", nextTimerTime2);
                Home mHome10 = business.getMHome();
                String hTTimeFormat4 = mHome10 != null && mHome10.getTimeUnit() == 0 ? "HH:mm"
                        : business.getLanguageBean().isApmStart() ? "$1 hh:mm" : "hh:mm $1";
                StringBuilder builder = new StringBuilder();
                Home mHome1 = business.getMHome();
                Integer dateFormat = mHome1 != null ? Integer.valueOf(mHome1.getDateFormat()) : null;
                String datePattern = builder.append(DateUtils.dateFormatOf(dateFormat).getFormat()).append(" $2").toString();
                solarChargeViewHolder.getNextPlanTime().setText(DateUtils.formatDefault(DateUtils.INSTANCE,
                        hTTimeFormat4 + '\n' + datePattern, parse4.getTime()));
            } else {
                solarChargeViewHolder.getNextPlanTime().setText("--");
            }
            // With no sub-device the model is looked up for code 0. The solar block is hidden when
            // the sub-device model's panelId string equals the NoSolarTimer model code written in
            // decimal; otherwise it is shown and its icon tinted.
            ProductModel.DeviceModel subModel = GlobalModelUtils.Companion.findModelByModelCode(subDevice4 != null
                    ? subDevice4.getModelCode() : 0);
            if (Intrinsics.areEqual(subModel != null ? subModel.getPanelId() : null,
                    String.valueOf(ProductModel.getNoSolarTimer().getModelCode()))) {
                solarChargeViewHolder.getLayout().setVisibility(View.GONE);
            } else {
                solarChargeViewHolder.getLayout().setVisibility(View.VISIBLE);
                if (mainOnline && panel.isTakeOn()) {
                    // Charge status 1 keeps the icon's own colours; any other status, and the
                    // offline case, tints it grey with SRC_IN, so every opaque pixel of the icon
                    // takes the grey.
                    if (panel.getChargeStatus() == 1) {
                        solarChargeViewHolder.getIcon3().clearColorFilter();
                    } else {
                        solarChargeViewHolder.getIcon3().setColorFilter(new PorterDuffColorFilter(Color.parseColor("#86909C"),
                                PorterDuff.Mode.SRC_IN));
                    }
                } else {
                    solarChargeViewHolder.getIcon3().setColorFilter(new PorterDuffColorFilter(Color.parseColor("#86909C"),
                            PorterDuff.Mode.SRC_IN));
                }
            }
        } else if (holder instanceof NextPlanViewHolder) {
            // For a timer whose panel address is 0, the times are read from the sub panel at
            // address 1 of the same main device; any other address, or a missing sub panel, uses
            // the bound panel itself.
            DevicePanel timerPanel = null;
            if (panel.getAddr() == 0) {
                timerPanel = business.getSubDevicePanel(business.getDeviceList(), panel.getPanelId().getMID(), 1, 1, 0);
            }
            if (timerPanel == null) {
                timerPanel = panel;
            }
            // workMode 0 shows the next opening time and 1 the next closing time; any other mode
            // changes neither title nor time, so the holder keeps whatever it showed before.
            if (mainOnline && timerPanel.isTakeOn()) {
                int workMode = timerPanel.getWorkMode();
                if (workMode != 0) {
                    if (workMode == 1) {
                        // The timer panel's ID is split on '_'; its first part is passed as the
                        // main id and its second, parsed as an int, as the sub-device address.
                        List<String> idParts = StringsKt.split(timerPanel.getID(), new String[]{"_"}, false, 0);
                        SubDevice subByMainId = business.getSubDevice(idParts.get(0), Integer.parseInt(idParts.get(1)));
                        String nextTimerTime;
                        if (subByMainId != null) {
                            // getNextTimerTime gets 0 here for the closing time, while the opening
                            // branch below passes 1.
                            nextTimerTime = subByMainId.getNextTimerTime(0, timerPanel.getPort());
                        } else {
                            nextTimerTime = "";
                        }
                        NextPlanViewHolder nextPlanViewHolder = (NextPlanViewHolder) holder;
                        nextPlanViewHolder.getNextPlanTitle().setText(TextManager.Companion.getText(StringKey.TIMER_NEXT_CLOSE_TIME));
                        if (nextTimerTime.length() == 0) {
                            nextPlanViewHolder.getNextPlanTime().setText("--");
                        } else {
                            try {
                                // The time string is read by fixed character positions, matching a
                                // 'yyyy?MM?dd?HH?mm' layout where each ? is any single separator.
                                // Calendar fields 1, 2, 5, 11 and 12 are YEAR, MONTH,
                                // DAY_OF_MONTH, HOUR_OF_DAY and MINUTE; MONTH is zero-based, so
                                // the parsed month is lowered by 1, e.g. '07' is stored as 6.
                                // Seconds and milliseconds keep the current clock values from
                                // Calendar.getInstance.
                                String substring = nextTimerTime.substring(0, 4);
                                String substring2 = nextTimerTime.substring(5, 7);
                                String substring3 = nextTimerTime.substring(8, 10);
                                String substring4 = nextTimerTime.substring(11, 13);
                                String substring5 = nextTimerTime.substring(14, 16);
                                Calendar instance2 = Calendar.getInstance();
                                instance2.set(1, Integer.parseInt(substring));
                                instance2.set(2, Integer.parseInt(substring2) - 1);
                                instance2.set(5, Integer.parseInt(substring3));
                                instance2.set(11, Integer.parseInt(substring4));
                                instance2.set(12, Integer.parseInt(substring5));
                                Home mHome11 = business.getMHome();
                                String hTTimeFormat5 = mHome11 != null && mHome11.getTimeUnit() == 0 ? "HH:mm"
                                        : business.getLanguageBean().isApmStart() ? "$1 hh:mm" : "hh:mm $1";
                                StringBuilder builder = new StringBuilder();
                                Home mHome1 = business.getMHome();
                                Integer dateFormat = mHome1 != null ? Integer.valueOf(mHome1.getDateFormat()) : null;
                                // Unlike the other cards, time and date are joined by a space on
                                // one line, and the state label sits on its own line above them.
                                String pattern = hTTimeFormat5 + " "
                                        + builder.append(DateUtils.dateFormatOf(dateFormat).getFormat()).append(" $2").toString();
                                ((NextPlanViewHolder) holder).getNextPlanTime()
                                        .setText(TextManager.Companion.getText(StringKey.STATE_OFF) + "\n"
                                        + DateUtils.format(pattern, instance2.getTimeInMillis(), null));
                            } catch (NumberFormatException e) {
                                // A non-numeric field is only logged under the adapter's tag; the
                                // time text is not set in that case.
                                MiscUtils.logThrowable(e, Logger.instance, tag);
                            }
                        }
                    }
                } else {
                    // Opening-time branch for workMode 0; it mirrors the closing branch, passing 1
                    // to getNextTimerTime and using the STATE_ON label and TIMER_NEXT_OPEN_TIME
                    // title.
                    List<String> idParts = StringsKt.split(timerPanel.getID(), new String[]{"_"}, false, 0);
                    SubDevice subByMainId2 = business.getSubDevice(idParts.get(0), Integer.parseInt(idParts.get(1)));
                    String nextTimerTime;
                    if (subByMainId2 != null) {
                        nextTimerTime = subByMainId2.getNextTimerTime(1, timerPanel.getPort());
                    } else {
                        nextTimerTime = "";
                    }
                    NextPlanViewHolder nextPlanViewHolder = (NextPlanViewHolder) holder;
                    nextPlanViewHolder.getNextPlanTitle().setText(TextManager.Companion.getText(StringKey.TIMER_NEXT_OPEN_TIME));
                    if (nextTimerTime.length() == 0) {
                        nextPlanViewHolder.getNextPlanTime().setText("--");
                    } else {
                        try {
                            String substring = nextTimerTime.substring(0, 4);
                            String substring2 = nextTimerTime.substring(5, 7);
                            String substring3 = nextTimerTime.substring(8, 10);
                            String substring4 = nextTimerTime.substring(11, 13);
                            String substring5 = nextTimerTime.substring(14, 16);
                            Calendar instance3 = Calendar.getInstance();
                            instance3.set(1, Integer.parseInt(substring));
                            instance3.set(2, Integer.parseInt(substring2) - 1);
                            instance3.set(5, Integer.parseInt(substring3));
                            instance3.set(11, Integer.parseInt(substring4));
                            instance3.set(12, Integer.parseInt(substring5));
                            Home mHome12 = business.getMHome();
                            String hTTimeFormat6 = mHome12 != null && mHome12.getTimeUnit() == 0 ? "HH:mm"
                                    : business.getLanguageBean().isApmStart() ? "$1 hh:mm" : "hh:mm $1";
                            StringBuilder builder = new StringBuilder();
                            Home mHome1 = business.getMHome();
                            Integer dateFormat = mHome1 != null ? Integer.valueOf(mHome1.getDateFormat()) : null;
                            String pattern = hTTimeFormat6 + " "
                                    + builder.append(DateUtils.dateFormatOf(dateFormat).getFormat()).append(" $2").toString();
                            ((NextPlanViewHolder) holder).getNextPlanTime()
                                    .setText(TextManager.Companion.getText(StringKey.STATE_ON) + "\n"
                                    + DateUtils.format(pattern, instance3.getTimeInMillis(), null));
                        } catch (NumberFormatException e2) {
                            MiscUtils.logThrowable(e2, Logger.instance, tag);
                        }
                    }
                }
            } else {
                // When the hub or the timer is offline, the title is emptied and the time shows
                // '--'.
                NextPlanViewHolder nextPlanViewHolder = (NextPlanViewHolder) holder;
                nextPlanViewHolder.getNextPlanTime().setText("--");
                nextPlanViewHolder.getNextPlanTitle().setText("");
            }
        } else if (holder instanceof NextPlanTimeViewHolder) {
            NextPlanTimeViewHolder nextPlanTimeViewHolder = (NextPlanTimeViewHolder) holder;
            String planTitle = TextManager.Companion.getText(StringKey.NEXT_PLAN_TIME).replace("\n", " ");
            nextPlanTimeViewHolder.getNextPlanTitle().setText(Intrinsics.areEqual(business.getLanguage(), "zh-CN")
                    ? planTitle.replace(" ", "") : planTitle);
            // The 801 card reads its plan from the sub-device at address 1; a missing sub-device,
            // null or empty plan all show '--'.
            SubDevice subByMainId3 = business.getSubDevice(panel.getPanelId().getMID(), 1);
            String nextPlan2;
            if (subByMainId3 != null) {
                nextPlan2 = subByMainId3.get801NextPlan();
            } else {
                nextPlan2 = null;
            }
            if (nextPlan2 != null && nextPlan2.length() > 0) {
                Date parse5 = CommonUtils.parseDate("yyyy/MM/dd HH:mm", nextPlan2);
                Home mHome13 = business.getMHome();
                String hTTimeFormat7 = mHome13 != null && mHome13.getTimeUnit() == 0 ? "HH:mm"
                        : business.getLanguageBean().isApmStart() ? "$1 hh:mm" : "hh:mm $1";
                StringBuilder builder = new StringBuilder();
                Home mHome1 = business.getMHome();
                Integer dateFormat = mHome1 != null ? Integer.valueOf(mHome1.getDateFormat()) : null;
                String datePattern = builder.append(DateUtils.dateFormatOf(dateFormat).getFormat()).append(" $2").toString();
                nextPlanTimeViewHolder.getNextPlanTime().setText(DateUtils.formatDefault(DateUtils.INSTANCE,
                        hTTimeFormat7 + '\n' + datePattern, parse5.getTime()));
            } else {
                nextPlanTimeViewHolder.getNextPlanTime().setText("--");
            }
        } else if (holder instanceof PowerTotalViewHolder) {
            // The title is COMMON_TOTAL, then a space only when the language bean asks for one,
            // then the DEVICE_POWER text appended by ViewUtils.appendValue.
            String needSpace = business.getLanguageBean().getNeedSpace() ? " " : "";
            StringBuilder titleBuilder = new StringBuilder()
                    .append(TextManager.Companion.getText(StringKey.COMMON_TOTAL)).append(needSpace);
            String title = ViewUtils.appendValue(StringKey.DEVICE_POWER, titleBuilder);
            PowerTotalViewHolder powerTotalViewHolder = (PowerTotalViewHolder) holder;
            powerTotalViewHolder.getTotalTitle().setText(title);
            // Only the hub panel's own isTakeOn gates this card, not mainOnline; each plug is then
            // checked on its own.
            if (panel.isTakeOn()) {
                MainDevice mainDevice1 = business.getMainDevice(panel.getPanelId().getMID());
                ArrayList<SubDevice> subDevices;
                float totalPower = 0.0f;
                // Sums the power of each sub-device with the power plug pCode whose panel is
                // found, online and not -1. Example: plugs reading 300 and 900 plus one offline
                // plug give a total of 1200.
                if (mainDevice1 != null && (subDevices = mainDevice1.getSubDevices()) != null) {
                    Iterator<SubDevice> iterator = subDevices.iterator();
                    while (iterator.hasNext()) {
                        SubDevice device = iterator.next();
                        if (device.getPcode() == ProductModel.getPowerPlugModel().getPCode()) {
                            DevicePanel subDevicePanel2 = Business.INSTANCE.getSubDevicePanel(
                                    ListUtils.arrayListOf(new MainDevice[]{mainDevice1}),
                                    panel.getPanelId().getMID(), device.getAddr(), 1, 0);
                            if (subDevicePanel2 != null && subDevicePanel2.isTakeOn() && subDevicePanel2.getPower() != -1.0f) {
                                totalPower += subDevicePanel2.getPower();
                            }
                        }
                    }
                }
                // Scaling table: under 1000 shows W with one decimal, 1000 to under 10000 W with
                // none, 10000 to under 100000 kW with two decimals, 100000 to under 1000000 kW
                // with one, and 1000000 or more kW with none. Values matching no range, such as
                // negatives, get no unit, no division and scale 0. Worked: 1200 gives '1200W',
                // 15000 gives '15.00kW', 250000 gives '250.0kW'.
                String unit = "kW";
                float divisor = 1000.0f;
                int scale;
                if (totalPower >= 0.0f && totalPower < 1000.0f) {
                    unit = "W";
                    divisor = 1.0f;
                    scale = 1;
                } else if (totalPower >= 1000.0f && totalPower < 10000.0f) {
                    unit = "W";
                    divisor = 1.0f;
                    scale = 0;
                } else if (totalPower >= 10000.0f && totalPower < 100000.0f) {
                    unit = "kW";
                    divisor = 1000.0f;
                    scale = 2;
                } else if (totalPower >= 100000.0f && totalPower < 1000000.0f) {
                    scale = 1;
                } else {
                    if (!(totalPower >= 1000000.0f && totalPower < 9999000.0f) && !(totalPower >= 9999000.0f)) {
                        unit = "";
                        divisor = 1.0f;
                    }
                    scale = 0;
                }
                // The double constructor of BigDecimal keeps the exact binary value of the
                // quotient, and HALF_UP rounding is applied to that exact value.
                String total = new BigDecimal((double) totalPower / divisor).setScale(scale, RoundingMode.HALF_UP).toString();
                powerTotalViewHolder.getTotal().setText(total + unit);
            } else {
                powerTotalViewHolder.getTotal().setText("--");
            }
        } else if (holder instanceof PowerViewHolder) {
            // Single plug card: the same scaling table as the total, applied to this panel's power
            // as a double, and shown only when both the plug and the hub are online.
            String text8 = TextManager.Companion.getText(StringKey.DEVICE_POWER);
            PowerViewHolder powerViewHolder = (PowerViewHolder) holder;
            powerViewHolder.getTotalTitle().setText(text8);
            if (panel.isTakeOn() && mainOnline) {
                double power = panel.getPower();
                String str4 = "kW";
                float n3 = 1000.0f;
                int scale2;
                if (power >= 0.0 && power < 1000.0) {
                    str4 = "W";
                    n3 = 1.0f;
                    scale2 = 1;
                } else if (power >= 1000.0 && power < 10000.0) {
                    str4 = "W";
                    n3 = 1.0f;
                    scale2 = 0;
                } else if (power >= 10000.0 && power < 100000.0) {
                    str4 = "kW";
                    n3 = 1000.0f;
                    scale2 = 2;
                } else if (power >= 100000.0 && power < 1000000.0) {
                    scale2 = 1;
                } else {
                    if (!(power >= 1000000.0 && power < 9999000.0) && !(power >= 9999000.0)) {
                        str4 = "";
                        n3 = 1.0f;
                    }
                    scale2 = 0;
                }
                String total = new BigDecimal(power / n3).setScale(scale2, RoundingMode.HALF_UP).toString();
                powerViewHolder.getTotal().setText(total + str4);
            } else {
                powerViewHolder.getTotal().setText("--");
            }
        } else if (holder instanceof RainfallViewHolder) {
            // Rainfall shares the 012 layout with the pool card, whose branch hides the value
            // title and swaps the icon, so this branch shows the title again and restores the
            // rainfall icon on each bind.
            RainfallViewHolder rainfallViewHolder = (RainfallViewHolder) holder;
            rainfallViewHolder.getValueTitle().setVisibility(View.VISIBLE);
            rainfallViewHolder.getIcon2().setImageResource(R.mipmap.img_sp_info_rainfall);
            TextView valueTitle2 = rainfallViewHolder.getValueTitle();
            String title;
            if (Intrinsics.areEqual(business.getLanguage(), "zh-CN")) {
                title = new StringBuilder().append('\uff08').append(TextManager.Companion.getText(StringKey.DEVICE_24_HOUR_ACCUMULATED))
                        .append('\uff09').toString();
            } else {
                title = new StringBuilder().append('(').append(TextManager.Companion.getText(StringKey.DEVICE_24_HOUR_ACCUMULATED))
                        .append(')').toString();
            }
            valueTitle2.setText(title);
            if (mainOnline && panel.isTakeOn()) {
                Home mHome14 = business.getMHome();
                String text3;
                // Length unit 0 gives the millimetre text, any other unit or no home the inch
                // text; the one-day rainfall float is appended as printed, e.g. '4.5' followed by
                // the unit.
                if (mHome14 != null && mHome14.getLengthUnit() == 0) {
                    text3 = TextManager.Companion.getText(StringKey.UNIT_LENGTH_MM);
                } else {
                    text3 = TextManager.Companion.getText(StringKey.UNIT_LENGTH_INCH);
                }
                rainfallViewHolder.getRainfall().setText(panel.getOneDayRainfall() + text3);
            } else {
                rainfallViewHolder.getRainfall().setText("--");
            }
        } else if (holder instanceof TempHumidityViewHolder) {
            // Colours and icon filters are reset first, for the same recycling reason as the
            // weather card.
            int parseColor = Color.parseColor("#1D2129");
            int parseColor2 = Color.parseColor("#F53F3F");
            TempHumidityViewHolder tempHumidityViewHolder = (TempHumidityViewHolder) holder;
            tempHumidityViewHolder.getTemp().setTextColor(parseColor);
            tempHumidityViewHolder.getTempIcon().clearColorFilter();
            tempHumidityViewHolder.getHumidity().setTextColor(parseColor);
            tempHumidityViewHolder.getHumidityIcon().clearColorFilter();
            // Thresholds come from the DP sensor param (called with 1) when the found sub-device
            // has the DP sensor model code, and from the weather sensor param otherwise; a missing
            // sub-device or null param becomes an empty string.
            SubDevice findSubDevice = ViewUtils.findSubDevice(panel, business, panel.getPanelId().getMID());
            String warningParam = "";
            WarningBean p3;
            if (findSubDevice != null && findSubDevice.getModelCode() == ProductModel.getDpSensor().getModelCode()) {
                String sensorDPWarningParam = findSubDevice.getSensorDPWarningParam(1);
                if (sensorDPWarningParam != null) {
                    warningParam = sensorDPWarningParam;
                }
                p3 = WarningBean.Companion.getWarningBeanByParam(warningParam);
            } else {
                if (findSubDevice != null) {
                    String weatherSensorWarningParam = findSubDevice.getWeatherSensorWarningParam();
                    if (weatherSensorWarningParam != null) {
                        warningParam = weatherSensorWarningParam;
                    }
                }
                p3 = WarningBean.Companion.getWarningBeanByParam(warningParam);
            }
            // Unlike the weather card, colouring here does not depend on the sensor kind, and the
            // temperature test compares the raw reading with the raw thresholds, without
            // formatValue. Both limits are inclusive, and high is tested before low.
            if (mainOnline && panel.isTakeOn()) {
                float displayTemperature = panel.getDisplayTemperature();
                if (displayTemperature != 5000.0f) {
                    if (displayTemperature == 32767.0f) {
                        tempHumidityViewHolder.getTemp().setText("HH");
                        if (p3.isHighTempOn()) {
                            tempHumidityViewHolder.getTemp().setTextColor(parseColor2);
                            tempHumidityViewHolder.getTempIcon().setColorFilter(parseColor2, PorterDuff.Mode.SRC_IN);
                        } else {
                            tempHumidityViewHolder.getTemp().setTextColor(parseColor);
                            tempHumidityViewHolder.getTempIcon().clearColorFilter();
                        }
                    } else if (displayTemperature == -32768.0f) {
                        tempHumidityViewHolder.getTemp().setText("LL");
                        if (p3.isLowTempOn()) {
                            tempHumidityViewHolder.getTemp().setTextColor(parseColor2);
                            tempHumidityViewHolder.getTempIcon().setColorFilter(parseColor2, PorterDuff.Mode.SRC_IN);
                        } else {
                            tempHumidityViewHolder.getTemp().setTextColor(parseColor);
                            tempHumidityViewHolder.getTempIcon().clearColorFilter();
                        }
                    } else {
                        Home mHome15 = business.getMHome();
                        String unit4;
                        if (mHome15 != null && mHome15.getTemperatureUnit() == 0) {
                            unit4 = TextManager.Companion.getText(StringKey.UNIT_TEMPERATURE_CELSIUS);
                        } else {
                            unit4 = TextManager.Companion.getText(StringKey.UNIT_TEMPERATURE_FAHRENHEIT);
                        }
                        tempHumidityViewHolder.getTemp().setText(ViewUtils.formatNumber(
                                new BigDecimal(String.valueOf(displayTemperature)), 1, 4, new StringBuilder(), unit4));
                        if (p3.isHighTempOn() && displayTemperature >= p3.getDisplayHighTemp()) {
                            tempHumidityViewHolder.getTemp().setTextColor(parseColor2);
                            tempHumidityViewHolder.getTempIcon().setColorFilter(parseColor2, PorterDuff.Mode.SRC_IN);
                        } else if (p3.isLowTempOn() && displayTemperature <= p3.getDisplayLowTemp()) {
                            tempHumidityViewHolder.getTemp().setTextColor(parseColor2);
                            tempHumidityViewHolder.getTempIcon().setColorFilter(parseColor2, PorterDuff.Mode.SRC_IN);
                        } else {
                            tempHumidityViewHolder.getTemp().setTextColor(parseColor);
                            tempHumidityViewHolder.getTempIcon().clearColorFilter();
                        }
                    }
                } else {
                    tempHumidityViewHolder.getTemp().setText("--");
                }
                // Humidity -1 shows '--' and skips colouring; otherwise the inclusive high and low
                // limits decide the colour, e.g. with the low flag on and a limit of 30 a reading
                // of 30 is coloured.
                int intValue2 = panel.getHumidity();
                TextView humidity2 = tempHumidityViewHolder.getHumidity();
                String text9;
                if (intValue2 != -1) {
                    if ((p3.isHighHumidityOn() && intValue2 >= p3.getHighHumidity())
                            || (p3.isLowHumidityOn() && intValue2 <= p3.getLowHumidity())) {
                        tempHumidityViewHolder.getHumidity().setTextColor(parseColor2);
                        tempHumidityViewHolder.getHumidityIcon().setColorFilter(parseColor2, PorterDuff.Mode.SRC_IN);
                    } else {
                        tempHumidityViewHolder.getHumidity().setTextColor(parseColor);
                        tempHumidityViewHolder.getHumidityIcon().clearColorFilter();
                    }
                    text9 = intValue2 + "%";
                } else {
                    text9 = "--";
                }
                humidity2.setText(text9);
            } else {
                tempHumidityViewHolder.getHumidity().setText("--");
                tempHumidityViewHolder.getTemp().setText("--");
            }
        } else if (holder instanceof SwimPoolViewHolder) {
            // The pool temperature is shown in the view the holder calls rainfall; the value title
            // is hidden and the icon swapped, which is why the rainfall branch restores both.
            SwimPoolViewHolder swimPoolViewHolder = (SwimPoolViewHolder) holder;
            swimPoolViewHolder.getValueTitle().setVisibility(View.GONE);
            swimPoolViewHolder.getIcon2().setImageResource(R.mipmap.img_sp_info_swim_pool);
            if (mainOnline && panel.isTakeOn()) {
                SubDevice findSubDevice2 = ViewUtils.findSubDevice(panel, business, panel.getPanelId().getMID());
                String str5;
                if (findSubDevice2 == null || (str5 = findSubDevice2.getWeatherSensorWarningParam()) == null) {
                    str5 = "";
                }
                WarningBean warningBeanByParam = WarningBean.Companion.getWarningBeanByParam(str5);
                int companionColor = Color.parseColor("#F53F3F");
                // Nothing is reset at the top of this branch, so each path below sets both the
                // text colour and the icon filter, the normal colour coming from the colour
                // resource.
                int tempColor = context.getColor(R.color.color_1d2129);
                if (panel.getDisplayTemperature() != 5000.0f) {
                    if (panel.getDisplayTemperature() == 32767.0f) {
                        swimPoolViewHolder.getRainfall().setText("HH");
                        if (warningBeanByParam.isHighTempOn()) {
                            swimPoolViewHolder.getRainfall().setTextColor(companionColor);
                            swimPoolViewHolder.getIcon2().setColorFilter(companionColor, PorterDuff.Mode.SRC_IN);
                        } else {
                            swimPoolViewHolder.getRainfall().setTextColor(tempColor);
                            swimPoolViewHolder.getIcon2().clearColorFilter();
                        }
                    } else if (panel.getDisplayTemperature() == -32768.0f) {
                        swimPoolViewHolder.getRainfall().setText("LL");
                        if (warningBeanByParam.isLowTempOn()) {
                            swimPoolViewHolder.getRainfall().setTextColor(companionColor);
                            swimPoolViewHolder.getIcon2().setColorFilter(companionColor, PorterDuff.Mode.SRC_IN);
                        } else {
                            swimPoolViewHolder.getRainfall().setTextColor(tempColor);
                            swimPoolViewHolder.getIcon2().clearColorFilter();
                        }
                    } else {
                        Home mHome16 = business.getMHome();
                        String text4;
                        if (mHome16 != null && mHome16.getTemperatureUnit() == 0) {
                            text4 = TextManager.Companion.getText(StringKey.UNIT_TEMPERATURE_CELSIUS);
                        } else {
                            text4 = TextManager.Companion.getText(StringKey.UNIT_TEMPERATURE_FAHRENHEIT);
                        }
                        swimPoolViewHolder.getRainfall().setText(ViewUtils.formatNumber(
                                new BigDecimal(String.valueOf(panel.getDisplayTemperature())), 1, 4, new StringBuilder(), text4));
                        if (warningBeanByParam.isHighTempOn()
                                && panel.getDisplayTemperature() >= warningBeanByParam.getDisplayHighTemp()) {
                            swimPoolViewHolder.getRainfall().setTextColor(companionColor);
                            swimPoolViewHolder.getIcon2().setColorFilter(companionColor, PorterDuff.Mode.SRC_IN);
                        } else if (warningBeanByParam.isLowTempOn()
                                && panel.getDisplayTemperature() <= warningBeanByParam.getDisplayLowTemp()) {
                            swimPoolViewHolder.getRainfall().setTextColor(companionColor);
                            swimPoolViewHolder.getIcon2().setColorFilter(companionColor, PorterDuff.Mode.SRC_IN);
                        } else {
                            swimPoolViewHolder.getRainfall().setTextColor(tempColor);
                            swimPoolViewHolder.getIcon2().clearColorFilter();
                        }
                    }
                } else {
                    swimPoolViewHolder.getRainfall().setText("--");
                    swimPoolViewHolder.getRainfall().setTextColor(tempColor);
                    swimPoolViewHolder.getIcon2().clearColorFilter();
                }
            } else {
                swimPoolViewHolder.getRainfall().setText("--");
                swimPoolViewHolder.getRainfall().setTextColor(context.getColor(R.color.color_1d2129));
                swimPoolViewHolder.getIcon2().clearColorFilter();
            }
        } else if (holder instanceof Co2ViewHolder) {
            // CO2 text colour and icon are reset to normal first and only turned to the warning
            // colour when a warning value is set (not -1) and the concentration reaches it; e.g. a
            // warning value of 1000 colours a reading of 1000 but not 999.
            int parseColor3 = Color.parseColor("#1D2129");
            int parseColor4 = Color.parseColor("#F53F3F");
            Co2ViewHolder co2ViewHolder = (Co2ViewHolder) holder;
            co2ViewHolder.getTemp().setTextColor(parseColor3);
            co2ViewHolder.getHumidity().setTextColor(parseColor3);
            co2ViewHolder.getCo2().setTextColor(parseColor3);
            co2ViewHolder.getCo2Icon().clearColorFilter();
            if (mainOnline && panel.isTakeOn()) {
                if (panel.getCo2Concentration() != -1) {
                    if (panel.getCo2WarningValue() != -1 && panel.getCo2Concentration() >= panel.getCo2WarningValue()) {
                        co2ViewHolder.getCo2().setTextColor(parseColor4);
                        co2ViewHolder.getCo2Icon().setColorFilter(parseColor4, PorterDuff.Mode.SRC_IN);
                    }
                    co2ViewHolder.getCo2().setText(panel.getCo2Concentration() + "PPM");
                } else {
                    co2ViewHolder.getCo2().setText("--");
                }
                // Temperature uses the same 5000, 32767 and -32768 cases as the other cards, here
                // as one flat chain; a humidity of -1 shows '--' as elsewhere.
                if (panel.getDisplayTemperature() == 5000.0f) {
                    co2ViewHolder.getTemp().setText("--");
                } else if (panel.getDisplayTemperature() == 32767.0f) {
                    co2ViewHolder.getTemp().setText("HH");
                } else if (panel.getDisplayTemperature() == -32768.0f) {
                    co2ViewHolder.getTemp().setText("LL");
                } else {
                    Home mHome17 = business.getMHome();
                    String unit5;
                    if (mHome17 != null && mHome17.getTemperatureUnit() == 0) {
                        unit5 = TextManager.Companion.getText(StringKey.UNIT_TEMPERATURE_CELSIUS);
                    } else {
                        unit5 = TextManager.Companion.getText(StringKey.UNIT_TEMPERATURE_FAHRENHEIT);
                    }
                    co2ViewHolder.getTemp().setText(ViewUtils.formatNumber(
                            new BigDecimal(String.valueOf(panel.getDisplayTemperature())), 1, 4, new StringBuilder(), unit5));
                }
                co2ViewHolder.getHumidity().setText(panel.getHumidity() != -1
                        ? new StringBuilder().append(panel.getHumidity()).append('%').toString() : "--");
            } else {
                co2ViewHolder.getTemp().setText("--");
                co2ViewHolder.getCo2().setText("--");
                co2ViewHolder.getHumidity().setText("--");
                co2ViewHolder.getCo2().setTextColor(parseColor3);
                co2ViewHolder.getCo2Icon().clearColorFilter();
            }
        } else if (holder instanceof PumpNextPlanViewHolder) {
            PumpNextPlanViewHolder pumpNextPlanViewHolder = (PumpNextPlanViewHolder) holder;
            String planTitle = TextManager.Companion.getText(StringKey.NEXT_PLAN_TIME).replace("\n", " ");
            pumpNextPlanViewHolder.getNextPlanTitle().setText(Intrinsics.areEqual(business.getLanguage(), "zh-CN")
                    ? planTitle.replace(" ", "") : planTitle);
            // The pump card reads its plan from the main device's pump plan (called with 1); a
            // missing device or a null plan gives an empty string and '--'.
            MainDevice pumpMainDevice = business.getMainDevice(panel.getPanelId().getMID());
            String pumpNextPlanTime;
            if (pumpMainDevice == null || (pumpNextPlanTime = pumpMainDevice.getPumpNextPlanTime(1)) == null) {
                pumpNextPlanTime = "";
            }
            if (pumpNextPlanTime.length() > 0) {
                Date parse6 = CommonUtils.parseDate("yyyy/MM/dd HH:mm", pumpNextPlanTime);
                Home mHome18 = business.getMHome();
                String format4 = mHome18 != null && mHome18.getTimeUnit() == 0 ? "HH:mm"
                        : business.getLanguageBean().isApmStart() ? "$1 hh:mm" : "hh:mm $1";
                StringBuilder builder = new StringBuilder();
                Home mHome1 = business.getMHome();
                Integer dateFormat = mHome1 != null ? Integer.valueOf(mHome1.getDateFormat()) : null;
                String datePattern = builder.append(DateUtils.dateFormatOf(dateFormat).getFormat()).append(" $2").toString();
                pumpNextPlanViewHolder.getNextPlanTime().setText(DateUtils.formatDefault(DateUtils.INSTANCE,
                        format4 + '\n' + datePattern, parse6.getTime()));
            } else {
                pumpNextPlanViewHolder.getNextPlanTime().setText("--");
            }
        } else if (holder instanceof HintViewHolder) {
            ((HintViewHolder) holder).getHint().setText("--");
        }
        // A new click handler is bound on each bind. It captures this bind's panel but checks the
        // holder's current adapter position against the list size at tap time, so taps while the
        // holder has no position (-1) or sits beyond a list that has since shrunk do nothing.
        View itemView = holder.itemView;
        ClickBinder.bind(itemView, new Function1<View, Unit>() {
            @Override
            public Unit invoke(View it) {
                int size = DevicePanelAdapter.this.panels.size();
                int adapterPosition = holder.getAdapterPosition();
                if (adapterPosition >= 0 && adapterPosition < size) {
                    OnPanelClickListener clickListener = DevicePanelAdapter.this.listener;
                    if (clickListener != null) {
                        clickListener.onPanelClick(panel);
                    }
                }
                return Unit.INSTANCE;
            }
        });
    }

    /**
     * Turns a float into the text used by the weather temperature comparison. Going through
     * String.valueOf hands BigDecimal the float's short decimal form, e.g. 0.1f becomes 0.1 rather
     * than 0.100000001490116..., before ViewUtils.formatScaled produces the string that the caller
     * parses back to float.
     */
    public String formatValue(float value) {
        return ViewUtils.formatScaled(new BigDecimal(String.valueOf(value)), 1, 4,
                "BigDecimal(value.toStrin\u2026ROUND_HALF_UP).toString()");
    }

    @Override
    public int getItemCount() {
        // Size of the backing list at call time.
        return this.panels.size();
    }

    /**
     * Base of each card: holds the device icon and name views that onBindViewHolder fills before
     * its type branch. The holders are inner classes, so each instance keeps a reference to the
     * adapter that created it. A layout passed in must contain ivDevice as an ImageView and tvName
     * as a TextView; a view of another class fails the cast here.
     */
    public class DeviceViewHolder extends RecyclerView.ViewHolder {
        public final ImageView icon;
        public final TextView name;

        public DeviceViewHolder(View view) {
            super(view);
            View findViewById = view.findViewById(R.id.ivDevice);
            this.icon = (ImageView) findViewById;
            View findViewById2 = view.findViewById(R.id.tvName);
            this.name = (TextView) findViewById2;
        }

        public final ImageView getIcon() {
            return this.icon;
        }

        public final TextView getName() {
            return this.name;
        }
    }

    /**
     * Fallback card for types without a dedicated holder, including 1; its bind only puts '--'
     * into tvHint.
     */
    public final class HintViewHolder extends DeviceViewHolder {
        public final TextView hint;

        public HintViewHolder(View view) {
            super(view);
            View findViewById = view.findViewById(R.id.tvHint);
            this.hint = (TextView) findViewById;
        }

        public final TextView getHint() {
            return this.hint;
        }
    }

    /**
     * Type 19 card on the 103 layout; lyWaterUsage is shown or hidden from the main device's flow
     * support on each bind.
     */
    public final class WaterUsageViewHolder extends DeviceViewHolder {
        public final LinearLayout layout;

        public final TextView waterUsageValue;

        public final TextView waterUsageTitle;

        public final TextView nextPlanTime;

        public final TextView nextPlanTitle;

        public WaterUsageViewHolder(View view) {
            super(view);
            View findViewById = view.findViewById(R.id.lyWaterUsage);
            this.layout = (LinearLayout) findViewById;
            View findViewById2 = view.findViewById(R.id.tvWaterUsageValue);
            this.waterUsageValue = (TextView) findViewById2;
            View findViewById3 = view.findViewById(R.id.tvWaterUsageTitle);
            this.waterUsageTitle = (TextView) findViewById3;
            View findViewById4 = view.findViewById(R.id.tvNextPlanTime);
            this.nextPlanTime = (TextView) findViewById4;
            View findViewById5 = view.findViewById(R.id.tvNextPlanTitle);
            this.nextPlanTitle = (TextView) findViewById5;
        }

        public final LinearLayout getLayout() {
            return this.layout;
        }

        public final TextView getNextPlanTime() {
            return this.nextPlanTime;
        }

        public final TextView getNextPlanTitle() {
            return this.nextPlanTitle;
        }

        public final TextView getWaterUsageTitle() {
            return this.waterUsageTitle;
        }

        public final TextView getWaterUsageValue() {
            return this.waterUsageValue;
        }
    }

    /**
     * Type 2 card on the 103 layout; it has no reference to the usage block, so its bind never
     * changes that block's visibility.
     */
    public final class WaterUsageTextViewHolder extends DeviceViewHolder {
        public final TextView waterUsageValue;

        public final TextView waterUsageTitle;

        public final TextView nextPlanTime;

        public final TextView nextPlanTitle;

        public WaterUsageTextViewHolder(View view) {
            super(view);
            View findViewById = view.findViewById(R.id.tvWaterUsageValue);
            this.waterUsageValue = (TextView) findViewById;
            View findViewById2 = view.findViewById(R.id.tvWaterUsageTitle);
            this.waterUsageTitle = (TextView) findViewById2;
            View findViewById3 = view.findViewById(R.id.tvNextPlanTime);
            this.nextPlanTime = (TextView) findViewById3;
            View findViewById4 = view.findViewById(R.id.tvNextPlanTitle);
            this.nextPlanTitle = (TextView) findViewById4;
        }

        public final TextView getNextPlanTime() {
            return this.nextPlanTime;
        }

        public final TextView getNextPlanTitle() {
            return this.nextPlanTitle;
        }

        public final TextView getWaterUsageTitle() {
            return this.waterUsageTitle;
        }

        public final TextView getWaterUsageValue() {
            return this.waterUsageValue;
        }
    }

    /**
     * Type 6 card on the 103 layout; it also holds the usage views, but its bind only hides their
     * block and fills the plan title and time.
     */
    public final class WaterUsageLayoutViewHolder extends DeviceViewHolder {
        public final LinearLayout layout;

        public final TextView waterUsageValue;

        public final TextView waterUsageTitle;

        public final TextView nextPlanTime;

        public final TextView nextPlanTitle;

        public WaterUsageLayoutViewHolder(View view) {
            super(view);
            View findViewById = view.findViewById(R.id.lyWaterUsage);
            this.layout = (LinearLayout) findViewById;
            View findViewById2 = view.findViewById(R.id.tvWaterUsageValue);
            this.waterUsageValue = (TextView) findViewById2;
            View findViewById3 = view.findViewById(R.id.tvWaterUsageTitle);
            this.waterUsageTitle = (TextView) findViewById3;
            View findViewById4 = view.findViewById(R.id.tvNextPlanTime);
            this.nextPlanTime = (TextView) findViewById4;
            View findViewById5 = view.findViewById(R.id.tvNextPlanTitle);
            this.nextPlanTitle = (TextView) findViewById5;
        }

        public final LinearLayout getLayout() {
            return this.layout;
        }

        public final TextView getNextPlanTime() {
            return this.nextPlanTime;
        }

        public final TextView getNextPlanTitle() {
            return this.nextPlanTitle;
        }
    }

    /**
     * Type 3 card on the 021 layout, showing humidity, temperature and illuminance as text.
     */
    public final class SoilHumidityViewHolder extends DeviceViewHolder {
        public final TextView soilHumidity;

        public final TextView temp;

        public final TextView illumination;

        public SoilHumidityViewHolder(View view) {
            super(view);
            View findViewById = view.findViewById(R.id.tvSoilHumidity);
            this.soilHumidity = (TextView) findViewById;
            View findViewById2 = view.findViewById(R.id.ivSoilHumidity);
            ImageView imageView = (ImageView) findViewById2;
            View findViewById3 = view.findViewById(R.id.tvTemp);
            this.temp = (TextView) findViewById3;
            View findViewById4 = view.findViewById(R.id.ivTemp);
            ImageView imageView2 = (ImageView) findViewById4;
            View findViewById5 = view.findViewById(R.id.tvIllumination);
            this.illumination = (TextView) findViewById5;
            View findViewById6 = view.findViewById(R.id.ivIllumination);
            ImageView imageView3 = (ImageView) findViewById6;
        }

        public final TextView getIllumination() {
            return this.illumination;
        }

        public final TextView getSoilHumidity() {
            return this.soilHumidity;
        }

        public final TextView getTemp() {
            return this.temp;
        }
    }

    /**
     * Type 18 card on the 021 layout; the temperature and illuminance rows are kept as layouts so
     * the bind can hide them whole.
     */
    public final class SoilHumidityLayoutViewHolder extends DeviceViewHolder {
        public final TextView soilHumidity;

        public final LinearLayout tempLayout;

        public final LinearLayout illuminationLayout;

        public SoilHumidityLayoutViewHolder(View view) {
            super(view);
            View findViewById = view.findViewById(R.id.tvSoilHumidity);
            this.soilHumidity = (TextView) findViewById;
            View findViewById2 = view.findViewById(R.id.ivSoilHumidity);
            ImageView imageView = (ImageView) findViewById2;
            View findViewById3 = view.findViewById(R.id.llTemp);
            this.tempLayout = (LinearLayout) findViewById3;
            View findViewById4 = view.findViewById(R.id.lyIllumination);
            this.illuminationLayout = (LinearLayout) findViewById4;
        }

        public final LinearLayout getIlluminationLayout() {
            return this.illuminationLayout;
        }

        public final TextView getSoilHumidity() {
            return this.soilHumidity;
        }

        public final LinearLayout getTempLayout() {
            return this.tempLayout;
        }
    }

    /**
     * Type 17 card on the 021 layout; it keeps the temperature icon because the bind replaces its
     * image with the soil temperature one, and the illuminance row so it can be hidden.
     */
    public final class SoilTempViewHolder extends DeviceViewHolder {
        public final TextView soilHumidity;

        public final TextView temp;

        public final ImageView tempIcon;

        public final LinearLayout illuminationLayout;

        public SoilTempViewHolder(View view) {
            super(view);
            View findViewById = view.findViewById(R.id.tvSoilHumidity);
            this.soilHumidity = (TextView) findViewById;
            View findViewById2 = view.findViewById(R.id.ivSoilHumidity);
            ImageView imageView = (ImageView) findViewById2;
            View findViewById3 = view.findViewById(R.id.tvTemp);
            this.temp = (TextView) findViewById3;
            View findViewById4 = view.findViewById(R.id.ivTemp);
            this.tempIcon = (ImageView) findViewById4;
            View findViewById5 = view.findViewById(R.id.lyIllumination);
            this.illuminationLayout = (LinearLayout) findViewById5;
        }

        public final ImageView getTempIcon() {
            return this.tempIcon;
        }

        public final LinearLayout getIlluminationLayout() {
            return this.illuminationLayout;
        }

        public final TextView getSoilHumidity() {
            return this.soilHumidity;
        }

        public final TextView getTemp() {
            return this.temp;
        }
    }

    /**
     * Type 4 card for a flow meter's water usage today, with a bracketed title.
     */
    public final class WaterUsageValueViewHolder extends DeviceViewHolder {
        public final TextView valueTitle;

        public final TextView waterUsage;

        public WaterUsageValueViewHolder(View view) {
            super(view);
            View findViewById = view.findViewById(R.id.tvValueTitle);
            this.valueTitle = (TextView) findViewById;
            View findViewById2 = view.findViewById(R.id.tvWaterUsage);
            this.waterUsage = (TextView) findViewById2;
            View findViewById3 = view.findViewById(R.id.ivWaterUsage);
            ImageView imageView = (ImageView) findViewById3;
        }

        public final TextView getValueTitle() {
            return this.valueTitle;
        }

        public final TextView getWaterUsage() {
            return this.waterUsage;
        }
    }

    /**
     * Type 7 card; icon3 is the charge icon tinted from the charge status, and layout is the block
     * hidden for the no-solar model.
     */
    public final class SolarChargeViewHolder extends DeviceViewHolder {
        public final LinearLayout layout;

        public final ImageView icon3;

        public final TextView title;

        public final TextView nextPlanTime;

        public final TextView nextPlanTitle;

        public SolarChargeViewHolder(View view) {
            super(view);
            View findViewById = view.findViewById(R.id.lySolarCharge);
            this.layout = (LinearLayout) findViewById;
            View findViewById2 = view.findViewById(R.id.ivSolarCharge);
            this.icon3 = (ImageView) findViewById2;
            View findViewById3 = view.findViewById(R.id.tvSolarChargeTitle);
            this.title = (TextView) findViewById3;
            View findViewById4 = view.findViewById(R.id.tvNextPlanTime);
            this.nextPlanTime = (TextView) findViewById4;
            View findViewById5 = view.findViewById(R.id.tvNextPlanTitle);
            this.nextPlanTitle = (TextView) findViewById5;
        }

        public final ImageView getIcon3() {
            return this.icon3;
        }

        public final LinearLayout getLayout() {
            return this.layout;
        }

        public final TextView getNextPlanTime() {
            return this.nextPlanTime;
        }

        public final TextView getNextPlanTitle() {
            return this.nextPlanTitle;
        }

        public final TextView getTitle() {
            return this.title;
        }
    }

    /**
     * Type 8 card for timers and hub timers; its title switches between the next opening and next
     * closing time.
     */
    public final class NextPlanViewHolder extends DeviceViewHolder {
        public final TextView nextPlanTime;

        public final TextView nextPlanTitle;

        public NextPlanViewHolder(View view) {
            super(view);
            View findViewById = view.findViewById(R.id.tvNextPlanTime);
            this.nextPlanTime = (TextView) findViewById;
            View findViewById2 = view.findViewById(R.id.tvNextPlanTitle);
            this.nextPlanTitle = (TextView) findViewById2;
        }

        public final TextView getNextPlanTime() {
            return this.nextPlanTime;
        }

        public final TextView getNextPlanTitle() {
            return this.nextPlanTitle;
        }
    }

    /**
     * Type 9 card for the 801 models on the 801 layout.
     */
    public final class NextPlanTimeViewHolder extends DeviceViewHolder {
        public final TextView nextPlanTime;

        public final TextView nextPlanTitle;

        public NextPlanTimeViewHolder(View view) {
            super(view);
            View findViewById = view.findViewById(R.id.tvNextPlanTime);
            this.nextPlanTime = (TextView) findViewById;
            View findViewById2 = view.findViewById(R.id.tvNextPlanTitle);
            this.nextPlanTitle = (TextView) findViewById2;
        }

        public final TextView getNextPlanTime() {
            return this.nextPlanTime;
        }

        public final TextView getNextPlanTitle() {
            return this.nextPlanTitle;
        }
    }

    /**
     * Type 16 card; it looks up the same view ids as PowerViewHolder on the shared 551 layout but
     * is bound with a summed total.
     */
    public final class PowerTotalViewHolder extends DeviceViewHolder {
        public final TextView total;

        public final TextView totalTitle;

        public PowerTotalViewHolder(View view) {
            super(view);
            View findViewById = view.findViewById(R.id.tvPowerTotal);
            this.total = (TextView) findViewById;
            View findViewById2 = view.findViewById(R.id.tvPowerTotalTitle);
            this.totalTitle = (TextView) findViewById2;
        }

        public final TextView getTotal() {
            return this.total;
        }

        public final TextView getTotalTitle() {
            return this.totalTitle;
        }
    }

    /**
     * Type 14 card for a single power plug's own reading.
     */
    public final class PowerViewHolder extends DeviceViewHolder {
        public final TextView total;

        public final TextView totalTitle;

        public PowerViewHolder(View view) {
            super(view);
            View findViewById = view.findViewById(R.id.tvPowerTotal);
            this.total = (TextView) findViewById;
            View findViewById2 = view.findViewById(R.id.tvPowerTotalTitle);
            this.totalTitle = (TextView) findViewById2;
        }

        public final TextView getTotal() {
            return this.total;
        }

        public final TextView getTotalTitle() {
            return this.totalTitle;
        }
    }

    /**
     * Type 13 card; getIcon2 returns the field icon3, which the bind resets to the rainfall image
     * each time.
     */
    public final class RainfallViewHolder extends DeviceViewHolder {
        public final TextView valueTitle;

        public final TextView rainfall;

        public final ImageView icon3;

        public RainfallViewHolder(View view) {
            super(view);
            View findViewById = view.findViewById(R.id.tvValueTitle);
            this.valueTitle = (TextView) findViewById;
            View findViewById2 = view.findViewById(R.id.tvRainfall);
            this.rainfall = (TextView) findViewById2;
            View findViewById3 = view.findViewById(R.id.ivRainfall);
            this.icon3 = (ImageView) findViewById3;
        }

        public final ImageView getIcon2() {
            return this.icon3;
        }

        public final TextView getRainfall() {
            return this.rainfall;
        }

        public final TextView getValueTitle() {
            return this.valueTitle;
        }
    }

    /**
     * Type 10 card; the icons are kept so their colour filters can mark warnings.
     */
    public final class TempHumidityViewHolder extends DeviceViewHolder {
        public final TextView temp;

        public final ImageView tempIcon;

        public final TextView humidity;

        public final ImageView humidityIcon;

        public TempHumidityViewHolder(View view) {
            super(view);
            View findViewById = view.findViewById(R.id.llTemp);
            LinearLayout linearLayout = (LinearLayout) findViewById;
            View findViewById2 = view.findViewById(R.id.tvTemp);
            this.temp = (TextView) findViewById2;
            View findViewById3 = view.findViewById(R.id.ivTemp);
            this.tempIcon = (ImageView) findViewById3;
            View findViewById4 = view.findViewById(R.id.llHumidity);
            LinearLayout linearLayout2 = (LinearLayout) findViewById4;
            View findViewById5 = view.findViewById(R.id.tvHumidity);
            this.humidity = (TextView) findViewById5;
            View findViewById6 = view.findViewById(R.id.ivHumidity);
            this.humidityIcon = (ImageView) findViewById6;
        }

        public final ImageView getHumidityIcon() {
            return this.humidityIcon;
        }

        public final ImageView getTempIcon() {
            return this.tempIcon;
        }

        public final TextView getHumidity() {
            return this.humidity;
        }

        public final TextView getTemp() {
            return this.temp;
        }
    }

    /**
     * Type 11 pool card on the 012 layout; the view named rainfall carries the pool temperature.
     */
    public final class SwimPoolViewHolder extends DeviceViewHolder {
        public final TextView valueTitle;

        public final TextView rainfall;

        public final ImageView icon3;

        public SwimPoolViewHolder(View view) {
            super(view);
            View findViewById = view.findViewById(R.id.tvValueTitle);
            this.valueTitle = (TextView) findViewById;
            View findViewById2 = view.findViewById(R.id.tvRainfall);
            this.rainfall = (TextView) findViewById2;
            View findViewById3 = view.findViewById(R.id.ivRainfall);
            this.icon3 = (ImageView) findViewById3;
        }

        public final ImageView getIcon2() {
            return this.icon3;
        }

        public final TextView getRainfall() {
            return this.rainfall;
        }

        public final TextView getValueTitle() {
            return this.valueTitle;
        }
    }

    /**
     * Type 12 card; the CO2 icon is kept because it is the only icon on this card that the bind
     * tints.
     */
    public final class Co2ViewHolder extends DeviceViewHolder {
        public final TextView co2;

        public final ImageView co2Icon;

        public final TextView temp;

        public final TextView humidity;

        public Co2ViewHolder(View view) {
            super(view);
            View findViewById = view.findViewById(R.id.llCo2);
            LinearLayout linearLayout = (LinearLayout) findViewById;
            View findViewById2 = view.findViewById(R.id.tvCo2);
            this.co2 = (TextView) findViewById2;
            View findViewById3 = view.findViewById(R.id.ivCo2);
            this.co2Icon = (ImageView) findViewById3;
            View findViewById4 = view.findViewById(R.id.llTemp);
            LinearLayout linearLayout2 = (LinearLayout) findViewById4;
            View findViewById5 = view.findViewById(R.id.tvTemp);
            this.temp = (TextView) findViewById5;
            View findViewById6 = view.findViewById(R.id.ivTemp);
            ImageView imageView = (ImageView) findViewById6;
            View findViewById7 = view.findViewById(R.id.llHumidity);
            LinearLayout linearLayout3 = (LinearLayout) findViewById7;
            View findViewById8 = view.findViewById(R.id.tvHumidity);
            this.humidity = (TextView) findViewById8;
            View findViewById9 = view.findViewById(R.id.ivHumidity);
            ImageView imageView2 = (ImageView) findViewById9;
        }

        public final ImageView getCo2Icon() {
            return this.co2Icon;
        }

        public final TextView getCo2() {
            return this.co2;
        }

        public final TextView getHumidity() {
            return this.humidity;
        }

        public final TextView getTemp() {
            return this.temp;
        }
    }

    /**
     * Type 5 card for weather stations; the air pressure icon is kept so its filter can be cleared
     * on each bind.
     */
    public final class WeatherViewHolder extends DeviceViewHolder {
        public final TextView temp;

        public final ImageView tempIcon;

        public final TextView humidity;

        public final ImageView humidityIcon;

        public final TextView airPressure;

        public final ImageView airPressureIcon;

        public WeatherViewHolder(View view) {
            super(view);
            View findViewById = view.findViewById(R.id.tvTemp);
            this.temp = (TextView) findViewById;
            View findViewById2 = view.findViewById(R.id.ivTemp);
            this.tempIcon = (ImageView) findViewById2;
            View findViewById3 = view.findViewById(R.id.tvHumidity);
            this.humidity = (TextView) findViewById3;
            View findViewById4 = view.findViewById(R.id.ivHumidity);
            this.humidityIcon = (ImageView) findViewById4;
            View findViewById5 = view.findViewById(R.id.tvAirPressure);
            this.airPressure = (TextView) findViewById5;
            View findViewById6 = view.findViewById(R.id.ivAirPressure);
            this.airPressureIcon = (ImageView) findViewById6;
        }

        public final ImageView getAirPressureIcon() {
            return this.airPressureIcon;
        }

        public final ImageView getHumidityIcon() {
            return this.humidityIcon;
        }

        public final ImageView getTempIcon() {
            return this.tempIcon;
        }

        public final TextView getAirPressure() {
            return this.airPressure;
        }

        public final TextView getHumidity() {
            return this.humidity;
        }

        public final TextView getTemp() {
            return this.temp;
        }
    }

    /**
     * Type 20 card for pump hubs on the 801 layout.
     */
    public final class PumpNextPlanViewHolder extends DeviceViewHolder {
        public final TextView nextPlanTime;

        public final TextView nextPlanTitle;

        public PumpNextPlanViewHolder(View view) {
            super(view);
            View findViewById = view.findViewById(R.id.tvNextPlanTime);
            this.nextPlanTime = (TextView) findViewById;
            View findViewById2 = view.findViewById(R.id.tvNextPlanTitle);
            this.nextPlanTitle = (TextView) findViewById2;
        }

        public final TextView getNextPlanTime() {
            return this.nextPlanTime;
        }

        public final TextView getNextPlanTitle() {
            return this.nextPlanTitle;
        }
    }

    /**
     * Receives the DevicePanel the tapped card was bound with, captured at bind time rather than
     * read from the list at the tapped position.
     */
    public interface OnPanelClickListener {
        void onPanelClick(DevicePanel panel);
    }
}
