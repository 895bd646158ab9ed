/*
 * Shows a list of PlanBeanNew items as swipeable item_plan rows. onCreateViewHolder inflates a
 * row, wraps it in a PlanViewHolder and adds the single swipe action built in the constructor.
 * onBindViewHolder reads the bean at the holder's adapter position. Using the language, language
 * data, current home and sub-device lookup from Business.INSTANCE, it fills in a two-span start
 * time, either a water amount in the L or GAL unit or a duration, the mode name, a possibly
 * wrapped repeat label and the switch state. Each bind ends by installing a row click action and a
 * checkbox touch listener, both given the bean, the holder and this adapter.
 */
package app.ui.adapter;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import adapter.GatewayViewUtilsKt;
import app.helpers.AppUtils;
import text.StringKey;
import app.text.TextManager;
import com.lorrotor.homgar.R;
import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.bean.Home;
import com.lorrotor.homgar.bean.PlanBeanNew;
import com.lorrotor.homgar.bean.SubDevice;
import com.lorrotor.homgar.constant.ProductModel;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import com.qmuiteam.qmui.recyclerView.QMUISwipeAction;
import com.qmuiteam.qmui.recyclerView.QMUISwipeViewHolder;
import app.ui.ClickBinder;
import app.util.DensityUtils;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * PlanAdapter 类负责展示和管理定时计划列表的适配器，基于 {@link RecyclerView.Adapter} 实现。
 * 处理计划条目的滑动删除、勾选开关、点击事件等交互，并动态展示计划时间、模式、重复等信息。
 */
public final class PlanAdapter extends RecyclerView.Adapter {

    public final Context context;
    /**
     * Public and replaceable. getItemCount reads its size on every call, so any change must be
     * followed by a notify call on the adapter.
     */
    public ArrayList<PlanBeanNew> plans;

    /**
     * Only the position and mode texts are recolored by the on or off state; the time, value and
     * repeat texts are not touched.
     */
    public final int activeColor;
    public final int inactiveColor;
    public final QMUISwipeAction swipeMenuCreator;

    /**
     * Null until the owner sets them; onBindViewHolder never invokes them itself.
     */
    public OnPlanSwitchListener switchListener;
    public OnPlanClickListener clickListener;

    /**
     * Colors are resolved once here, and one QMUISwipeAction is built and shared by every holder.
     * onCreateViewHolder attaches it to each new holder, so a change to the builder affects all
     * rows.
     */
    public PlanAdapter(Context context, ArrayList<PlanBeanNew> plans) {
        this.plans = plans;
        this.context = context;

        activeColor = context.getResources().getColor(R.color.country_item_gray);
        inactiveColor = context.getResources().getColor(R.color.text_delay_gray);

        QMUISwipeAction.ActionBuilder swipeMenuCreatorBuilder = new QMUISwipeAction.ActionBuilder();
        swipeMenuCreatorBuilder.paddingStartEnd(DensityUtils.dpToPx(context, 30));
        swipeMenuCreatorBuilder.backgroundColor(-65536);
        swipeMenuCreatorBuilder.icon(ContextCompat.getDrawable(context, R.mipmap.img_delete));

        swipeMenuCreator = swipeMenuCreatorBuilder.build();
    }

    /**
     * 计划条目点击事件回调接口
     */
    public interface OnPlanClickListener {
        void onItemAction(int position, PlanBeanNew bean);
    }

    /**
     * 计划开关切换事件回调接口
     */
    public interface OnPlanSwitchListener {
        void onItemAction(int position, PlanBeanNew bean);
    }

    /**
     * 计划条目的 ViewHolder，持有各个 UI 控件引用。
     */
    public static final class PlanViewHolder extends QMUISwipeViewHolder {
        public final TextView positionText;
        public final TextView timeTitleText;
        public final TextView timeText;
        public final TextView valueTitleText;
        public final TextView valueText;
        public final TextView modeText;
        public final TextView repeatText;
        public final CheckBox checkBox;
        /**
         * Kept as a plain View because binding only changes its visibility.
         */
        public final View divider;

        public PlanViewHolder(View itemView) {
            super(itemView);
            View positionView = itemView.findViewById(R.id.tvPosition);
            positionText = (TextView) positionView;
            View timeTitleTextView = itemView.findViewById(R.id.tvTimeTitle);
            timeTitleText = (TextView) timeTitleTextView;
            View timeTextView = itemView.findViewById(R.id.tvTime);
            timeText = (TextView) timeTextView;
            View checkBoxView = itemView.findViewById(R.id.cbPlan);
            checkBox = (CheckBox) checkBoxView;
            View valueTitleTextView = itemView.findViewById(R.id.tvValueTitle);
            valueTitleText = (TextView) valueTitleTextView;
            View valueTextView = itemView.findViewById(R.id.tvValue);
            valueText = (TextView) valueTextView;
            View modeTextView = itemView.findViewById(R.id.tvMode);
            modeText = (TextView) modeTextView;
            View repeatTextView = itemView.findViewById(R.id.tvRepeat);
            repeatText = (TextView) repeatTextView;
            View lineView = itemView.findViewById(R.id.line);
            divider = lineView;
        }
    }

    /**
     * 绑定 ViewHolder，展示计划数据，并设置点击与开关事件。
     */
    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PlanViewHolder viewHolder = (PlanViewHolder) holder;
        // Looks up the plan by getAdapterPosition() rather than by the position parameter, which
        // this method does not otherwise use.
        Object obj = plans.get(viewHolder.getAdapterPosition());
        PlanBeanNew planBeanNew = (PlanBeanNew) obj;

        // Plan index 0 hides the divider with GONE, so it takes no space; every other index shows
        // it.
        if (planBeanNew.getPlanIndex() == 0) {
            viewHolder.divider.setVisibility(View.GONE);
        } else {
            viewHolder.divider.setVisibility(View.VISIBLE);
        }

        // A full-width colon with no space is used only for an exact zh-CN match. areEqual is
        // null-safe, so a null language gets ": ".
        String separator = Intrinsics.areEqual(Business.INSTANCE.getLanguage(), "zh-CN") ? "：" : ": ";

        viewHolder.positionText.setText(planBeanNew.getPositionName());
        viewHolder.timeTitleText.setText(TextManager.TextLookup.getText(StringKey.COMMON_START_TIME) + separator);

        // Water-usage plans show an amount with a unit; every other control mode shows
        // getDurationTime() as it is.
        if (planBeanNew.getPlanControlMode() == PlanBeanNew.PlanControlMode.MODE_WATER_USAGE) {
            viewHolder.valueTitleText.setText(TextManager.TextLookup.getText(StringKey.COMMON_WATER_CONSUMPTION) + separator);

            String unit;
            float capacity;
            Home home = Business.INSTANCE.getMHome();
            // The L label needs a loaded home with volume unit 0. A null home or any other unit
            // gives GAL, and the same test below picks the number, so label and value agree.
            if (home != null && home.getVolumeUnit() == 0) {
                unit = TextManager.TextLookup.getText(StringKey.UNIT_CAPACITY_L);
            } else {
                unit = TextManager.TextLookup.getText(StringKey.UNIT_CAPACITY_GAL);
            }

            Home home2 = Business.INSTANCE.getMHome();
            if (home2 != null && home2.getVolumeUnit() == 0) {
                capacity = planBeanNew.getTempWaterVolume();
            } else {
                // For GAL, the stored volume is scaled by 0.2642, taken through its decimal
                // string, rounded to one decimal with mode 4 (ROUND_HALF_UP) and capped at 1585.
                // Example: 100 gives 26.42, then 26.4; 6000 gives 1585.2, which the cap turns into
                // 1585.
                capacity = new BigDecimal(String.valueOf(0.2642f * planBeanNew.getTempWaterVolume())).setScale(1, 4).floatValue();
                if (capacity > 1585.0f) {
                    capacity = 1585.0f;
                }
            }

            String valueText;
            // A whole value such as 1585.0 goes to appendIntAndString as the int 1585. Anything
            // else goes to appendScaled with scale 1 and the same rounding mode, so 26.4 keeps its
            // decimal.
            if (capacity == (float) Math.floor(capacity)) {
                valueText = AppUtils.appendIntAndString(new StringBuilder(), (int) capacity, unit);
            } else {
                StringBuilder valueBuilder = new StringBuilder();
                valueText = GatewayViewUtilsKt.appendScaled(new BigDecimal(String.valueOf(capacity)), 1, 4, valueBuilder, unit);
            }
            viewHolder.valueText.setText(valueText);
        } else {
            viewHolder.valueTitleText.setText(TextManager.TextLookup.getText(StringKey.PLAN_SETTINGS_DURATION) + separator);
            viewHolder.valueText.setText(planBeanNew.getDurationTime());
        }

        LeadingTimeSpan hourSpan = new LeadingTimeSpan(context);
        MinuteDigitsSpan minuteSpan = new MinuteDigitsSpan(context);
        SpannableStringBuilder spBuilder = new SpannableStringBuilder();

        Home home3 = Business.INSTANCE.getMHome();
        boolean is12Hour = home3 != null && home3.getTimeUnit() == 1;

        // hourEnd ends up as the index where the two hour digits begin. It is 2 after a leading
        // two-character prefix, 3 when a space follows that prefix, and 0 when the prefix goes
        // last or the time has no prefix. The first two trimmed characters of getStartTime(true)
        // are that prefix, the character at index 2 is dropped, and the time comes from index 3
        // on.
        int hourEnd = 2;
        if (is12Hour) {
            String startTime = StringsKt.trim((CharSequence) planBeanNew.getStartTime(true)).toString();
            String amPm = startTime.substring(0, 2);
            String hourText = StringsKt.trim((CharSequence) amPm).toString();

            // isApmStart() puts the prefix before the time. getNeedSpace() adds one space between
            // prefix and time, on whichever side the prefix ends up.
            if (Business.INSTANCE.getLanguageBean().isApmStart()) {
                spBuilder.append(hourText);
                if (Business.INSTANCE.getLanguageBean().getNeedSpace()) {
                    spBuilder.append(" ");
                    hourEnd++;
                }
            } else {
                hourEnd = 0;
            }

            String minutePart = startTime.substring(3, startTime.length());
            String minuteText = StringsKt.trim((CharSequence) minutePart).toString();
            spBuilder.append(minuteText);

            if (!Business.INSTANCE.getLanguageBean().isApmStart()) {
                if (Business.INSTANCE.getLanguageBean().getNeedSpace()) {
                    spBuilder.append(" ");
                }
                spBuilder.append(String.valueOf(hourText));
            }
        } else {
            String timeText = StringsKt.trim((CharSequence) planBeanNew.getStartTime(false)).toString();
            spBuilder.append(StringsKt.trim((CharSequence) timeText).toString());
            hourEnd = 0;
        }

        // The first span covers two characters from hourEnd, and the second covers two characters
        // starting three later, skipping the separator. Example: prefix, space, then 07:30 gives
        // hourEnd 3, so the spans cover 07 at 3 to 5 and 30 at 6 to 8.
        spBuilder.setSpan(hourSpan, hourEnd, hourEnd + 2, 0);
        int offset = hourEnd + 3;
        spBuilder.setSpan(minuteSpan, offset, offset + 2, 0);
        viewHolder.timeText.setText(spBuilder, TextView.BufferType.SPANNABLE);

        // The sub-device is found by getMID() and getAddr(). Only when it exists and its model
        // code equals the flush device's does the flush label replace getModeName().
        SubDevice subDevice = Business.INSTANCE.getSubDevice(planBeanNew.getMID(), planBeanNew.getAddr());
        boolean isFlush = subDevice != null && subDevice.getModelCode() == ProductModel.FLUSH_DEVICE.getModelCode();
        viewHolder.modeText.setText(isFlush ? TextManager.TextLookup.getText(StringKey.DEVICE_FLUSH) : planBeanNew.getModeName());

        String repeatTime = planBeanNew.getRepeatTime();
        // Only repeat mode 4 wraps, breaking after languageIndex + 1 characters once the label is
        // longer than languageIndex. With getPwdl() of 1, languageIndex is 5, so a 9-character
        // label becomes 6 characters, a newline and 3.
        if (planBeanNew.getRepeatMode() == 4) {
            int languageIndex = (Business.INSTANCE.getLanguageBean().getPwdl() * 3) + 2;
            if (repeatTime.length() > languageIndex) {
                int splitIndex = languageIndex + 1;
                String firstPart = repeatTime.substring(0, splitIndex);
                String secondPart = repeatTime.substring(splitIndex, repeatTime.length());
                repeatTime = firstPart + "\n" + secondPart;
            }
        }
        viewHolder.repeatText.setText(repeatTime);

        // The checkbox follows isTakeOn() alone, with no canTakeOn() check.
        if (planBeanNew.isTakeOn()) {
            viewHolder.checkBox.setChecked(true);
            viewHolder.positionText.setTextColor(activeColor);
            viewHolder.modeText.setTextColor(activeColor);
        } else {
            viewHolder.checkBox.setChecked(false);
            viewHolder.positionText.setTextColor(inactiveColor);
            viewHolder.modeText.setTextColor(inactiveColor);
        }

        View itemView = viewHolder.itemView;
        // Both handlers get the bean and the holder rather than a position, and they are replaced
        // on every bind.
        ClickBinder.bindClick(itemView, new PlanClickAction(planBeanNew, viewHolder, this));
        viewHolder.checkBox.setOnTouchListener(new PlanTouchListener(planBeanNew, viewHolder, this));
    }

    /**
     * 创建 ViewHolder，并为其设置滑动菜单（删除）。
     */
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent still
        // supplies layout params for the root.
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_plan, parent, false);
        QMUISwipeViewHolder viewHolder = new PlanViewHolder(itemView);
        viewHolder.addSwipeAction(swipeMenuCreator);
        return viewHolder;
    }

    /**
     * 获取计划列表项总数。
     */
    @Override
    public final int getItemCount() {
        return plans.size();
    }
}
