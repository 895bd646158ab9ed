/*
 * Shows the watering plans of a device's ports in a RecyclerView, one swipeable row per
 * PlanBeanNew in the public `plans` list. onCreateViewHolder inflates item_plan and attaches one
 * shared delete swipe action. onBindViewHolder fills in the name, start time, amount or duration,
 * mode, repeat text and enabled state, reading the language and the home's unit settings from
 * Business.INSTANCE on every bind. Start times get two spans over their hour and minute digits,
 * and each bind sets the row's click handler and the checkbox's touch handler again.
 */
package app.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorrotor.homgar.R;
import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.bean.Home;
import com.lorrotor.homgar.bean.PlanBeanNew;

import app.helpers.AppUtils;
import com.qmuiteam.qmui.recyclerView.QMUISwipeAction;
import com.qmuiteam.qmui.recyclerView.QMUISwipeViewHolder;
import text.StringKey;
import app.text.TextManager;
import app.ui.ClickBinder;
import app.util.DensityUtils;
import adapter.GatewayViewUtilsKt;
import adapter.TimerTouchListener;

import java.math.BigDecimal;
import java.util.ArrayList;
import androidx.core.content.ContextCompat;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * Rows are read from `plans` on every bind and count, so a caller that changes or replaces the
 * list has to notify the adapter itself.
 */
public final class BlePortPlanAdapter extends RecyclerView.Adapter {

    public ArrayList<PlanBeanNew> plans;
    public final Context context;
    /**
     * Text colour of name and mode when a plan is on. inactiveColor is used when it is off, and
     * both are read once in the constructor.
     */
    public final int activeColor;
    public final int inactiveColor;
    /**
     * Built once in the constructor: a red background, 30 dp of side padding converted to pixels
     * for this context, and the img_delete icon.
     */
    public final QMUISwipeAction dividerDecoration;
    /**
     * Public and settable by callers; each callback gets the row position and its plan.
     */
    public OnPlanClickListener clickListener;
    public OnPlanActionListener actionListener;

    public BlePortPlanAdapter(Context context, ArrayList<PlanBeanNew> list) {
        super();
        // Throws when the list is null. The context is dereferenced right after, so a null context
        // fails there instead.
        Intrinsics.checkNotNullParameter(list, "plans");
        this.context = context;
        this.plans = list;
        this.activeColor = context.getResources().getColor(R.color.country_item_gray);
        this.inactiveColor = context.getResources().getColor(R.color.text_delay_gray);
        QMUISwipeAction.ActionBuilder builder = new QMUISwipeAction.ActionBuilder();
        builder.paddingStartEnd(DensityUtils.dpToPx(context, 30));
        builder.backgroundColor(Color.RED);
        builder.icon(ContextCompat.getDrawable(context, R.mipmap.img_delete));
        this.dividerDecoration = builder.build();
    }

    /**
     * Looks up every row view once. Each lookup throws at construction when its id is missing from
     * the layout, so all fields are non-null afterwards. Extending QMUISwipeViewHolder lets the
     * row carry swipe actions.
     */
    public static final class PlanViewHolder extends QMUISwipeViewHolder {

        public final TextView nameText;
        public final TextView timeTitle;
        public final TextView timeText;
        public final CheckBox enableCheckBox;
        public final TextView valueTitle;
        public final TextView valueText;
        public final TextView modeText;
        public final TextView repeatText;
        public final View divider;

        public PlanViewHolder(View view) {
            super(view);
            View findViewById = view.findViewById(R.id.tvPosition);
            Intrinsics.checkNotNullExpressionValue(findViewById, "itemView.findViewById(R.id.tvPosition)");
            this.nameText = (TextView) findViewById;
            View findViewById2 = view.findViewById(R.id.tvTimeTitle);
            Intrinsics.checkNotNullExpressionValue(findViewById2, "itemView.findViewById(R.id.tvTimeTitle)");
            this.timeTitle = (TextView) findViewById2;
            View findViewById3 = view.findViewById(R.id.tvTime);
            Intrinsics.checkNotNullExpressionValue(findViewById3, "itemView.findViewById(R.id.tvTime)");
            this.timeText = (TextView) findViewById3;
            View findViewById4 = view.findViewById(R.id.cbPlan);
            Intrinsics.checkNotNullExpressionValue(findViewById4, "itemView.findViewById(R.id.cbPlan)");
            this.enableCheckBox = (CheckBox) findViewById4;
            View findViewById5 = view.findViewById(R.id.tvValueTitle);
            Intrinsics.checkNotNullExpressionValue(findViewById5, "itemView.findViewById(R.id.tvValueTitle)");
            this.valueTitle = (TextView) findViewById5;
            View findViewById6 = view.findViewById(R.id.tvValue);
            Intrinsics.checkNotNullExpressionValue(findViewById6, "itemView.findViewById(R.id.tvValue)");
            this.valueText = (TextView) findViewById6;
            View findViewById7 = view.findViewById(R.id.tvMode);
            Intrinsics.checkNotNullExpressionValue(findViewById7, "itemView.findViewById(R.id.tvMode)");
            this.modeText = (TextView) findViewById7;
            View findViewById8 = view.findViewById(R.id.tvRepeat);
            Intrinsics.checkNotNullExpressionValue(findViewById8, "itemView.findViewById(R.id.tvRepeat)");
            this.repeatText = (TextView) findViewById8;
            View findViewById9 = view.findViewById(R.id.line);
            Intrinsics.checkNotNullExpressionValue(findViewById9, "itemView.findViewById(R.id.line)");
            this.divider = findViewById9;
        }
    }

    public static interface OnPlanClickListener {
        void onPlanClick(int position, PlanBeanNew plan);
    }

    public static interface OnPlanActionListener {
        void onPlanAction(int position, PlanBeanNew plan);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        String str;
        PlanViewHolder holder = (PlanViewHolder) viewHolder;
        // The plan is read through holder.getAdapterPosition(), not through the position argument.
        PlanBeanNew planBeanNew = this.plans.get(holder.getAdapterPosition());
        Intrinsics.checkNotNullExpressionValue(planBeanNew, "planList[holder.adapterPosition]");

        // The divider is hidden on the plan whose planIndex is 0 and shown on every other. Both
        // branches run because holders are recycled.
        if (planBeanNew.getPlanIndex() == 0) {
            holder.divider.setVisibility(View.GONE);
        } else {
            holder.divider.setVisibility(View.VISIBLE);
        }

        // A Chinese UI gets a full-width colon with no space, and every other language ": ". This
        // separator is appended to each row title below.
        Business businessInstance = Business.INSTANCE;
        if (Intrinsics.areEqual(businessInstance.getLanguage(), "zh-CN")) {
            str = "：";
        } else {
            str = ": ";
        }

        holder.nameText.setText(planBeanNew.getPositionName());

        TextManager.TextLookup textLookup = TextManager.lookup;
        textLookup.getClass();
        holder.timeTitle.setText(TextManager.TextLookup.getText(StringKey.COMMON_START_TIME) + str);

        // Water-usage plans show an amount; every other control mode shows a duration text.
        if (planBeanNew.getPlanControlMode() == PlanBeanNew.PlanControlMode.MODE_WATER_USAGE) {
            holder.valueTitle.setText(TextManager.TextLookup.getText(StringKey.COMMON_WATER_CONSUMPTION) + str);

            Home home = businessInstance.getMHome();
            // volumeUnit 0 picks the litre unit. With no home, both this check and the one below
            // take the gallon path.
            boolean isLiters = home != null && home.getVolumeUnit() == 0;
            
            String unitText;
            if (isLiters) {
                unitText = TextManager.TextLookup.getText(StringKey.UNIT_CAPACITY_L);
            } else {
                unitText = TextManager.TextLookup.getText(StringKey.UNIT_CAPACITY_GAL);
            }

            Home home2 = businessInstance.getMHome();
            boolean isLiters2 = home2 != null && home2.getVolumeUnit() == 0;

            float waterVolume;
            if (isLiters2) {
                waterVolume = planBeanNew.getTempWaterVolume();
            } else {
                // The stored volume is multiplied by 0.2642 and rounded half-up (rounding mode 4)
                // to one decimal through its decimal string, then capped at 1585. For example, 100
                // gives 26.42 and then 26.4, while 6000 gives 1585.2 and is capped to 1585.
                waterVolume = new BigDecimal(String.valueOf(planBeanNew.getTempWaterVolume() * 0.2642f)).setScale(1, 4).floatValue();
                if (waterVolume > 1585.0f) {
                    waterVolume = 1585.0f;
                }
            }

            String volumeString;
            // Whole amounts are printed without decimals, e.g. 1585.0 becomes "1585" plus the
            // unit. Others go through appendScaled with scale 1 and rounding mode 4.
            if (waterVolume == ((float) Math.floor(waterVolume))) {
                volumeString = AppUtils.appendIntAndString(new StringBuilder(), (int)waterVolume, unitText);
            } else {
                volumeString = GatewayViewUtilsKt.appendScaled(new BigDecimal(String.valueOf(waterVolume)), 1, 4, new StringBuilder(), unitText);
            }

            holder.valueText.setText(volumeString);

        } else {
            holder.valueTitle.setText(TextManager.TextLookup.getText(StringKey.PLAN_SETTINGS_DURATION) + str);
            // Other modes show the plan's own duration text unscaled.
            holder.valueText.setText(planBeanNew.getDurationTime());
        }

        MonospaceHourSpan zoneOneSpan = new MonospaceHourSpan(this.context);
        TimeDigitsSpan monospaceSpan = new TimeDigitsSpan(this.context);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();

        int startIndex;
        
        Home home3 = businessInstance.getMHome();
        // timeUnit 1 selects the 12-hour layout. With no home, the 24-hour text from
        // getStartTime(false) is used.
        boolean isTimeUnit12 = home3 != null && home3.getTimeUnit() == 1;

        if (isTimeUnit12) {
            // Expects a two-character prefix, one separator and then "HH:MM": "PM 07:30" gives the
            // prefix "PM" and the suffix "07:30". A trimmed text shorter than three characters
            // makes substring throw StringIndexOutOfBoundsException.
            String trimmedTime = StringsKt.trim(planBeanNew.getStartTime(true)).toString();
            String timePrefix = trimmedTime.substring(0, 2);
            Intrinsics.checkNotNullExpressionValue(timePrefix, "this as java.lang.String\u2026ing(startIndex, endIndex)");
            String trimmedPrefix = StringsKt.trim(timePrefix).toString();
            startIndex = 0;

            // When isApmStart is set, the prefix (plus an optional space) goes before the time and
            // the span start moves past them.
            if (businessInstance.getLanguageBean().isApmStart()) {
                spannableStringBuilder.append(trimmedPrefix);
                if (businessInstance.getLanguageBean().getNeedSpace()) {
                    spannableStringBuilder.append(" ");
                }
                // startIndex becomes the offset where the time digits begin: 3 for "PM 07:30" with
                // the space, 2 without it.
                startIndex = spannableStringBuilder.length();
            }

            String timeSuffix = trimmedTime.substring(3, trimmedTime.length());
            Intrinsics.checkNotNullExpressionValue(timeSuffix, "this as java.lang.String\u2026ing(startIndex, endIndex)");
            spannableStringBuilder.append(StringsKt.trim(timeSuffix).toString());

            // Otherwise the prefix follows the time, as in "07:30 PM", and startIndex stays 0.
            if (!businessInstance.getLanguageBean().isApmStart()) {
                if (businessInstance.getLanguageBean().getNeedSpace()) {
                    spannableStringBuilder.append(" ");
                }
                spannableStringBuilder.append(String.valueOf(trimmedPrefix));
            }
        } else {
            // The 24-hour text goes in trimmed, with its digits starting at offset 0.
            spannableStringBuilder.append(StringsKt.trim(StringsKt.trim(planBeanNew.getStartTime(false)).toString()).toString());
            startIndex = 0;
        }

        // The two spans cover the hour digits [startIndex, startIndex+2) and the minute digits
        // [startIndex+3, startIndex+5), skipping the colon. "07:30 PM" gets 0–2 and 3–5, while "PM
        // 07:30" gets 3–5 and 6–8. A text shorter than startIndex+5 makes setSpan throw
        // IndexOutOfBoundsException.
        spannableStringBuilder.setSpan(zoneOneSpan, startIndex, startIndex + 2, 0);
        spannableStringBuilder.setSpan(monospaceSpan, startIndex + 3, startIndex + 5, 0);
        holder.timeText.setText(spannableStringBuilder, TextView.BufferType.SPANNABLE);

        holder.modeText.setText(planBeanNew.getModeName());
        String repeatTime = planBeanNew.getRepeatTime();
        // In repeat mode 4 the text is split into two lines after character pwdl*3+2 of the
        // language bean. With pwdl 2 the cut falls after index 8, so a 15-character text becomes 9
        // characters, a newline and 6. Texts of at most 8 characters are left unchanged, and one
        // of exactly 9 gets a trailing newline.
        if (planBeanNew.getRepeatMode() == 4) {
            int pwdfIndex = (businessInstance.getLanguageBean().getPwdl() * 3) + 2;
            if (repeatTime.length() > pwdfIndex) {
                String firstPart = repeatTime.substring(0, pwdfIndex + 1);
                Intrinsics.checkNotNullExpressionValue(firstPart, "this as java.lang.String\u2026ing(startIndex, endIndex)");
                String secondPart = repeatTime.substring(pwdfIndex + 1, repeatTime.length());
                Intrinsics.checkNotNullExpressionValue(secondPart, "this as java.lang.String\u2026ing(startIndex, endIndex)");
                repeatTime = firstPart + "\n" + secondPart;
            }
        }
        holder.repeatText.setText(repeatTime);

        // The checkbox mirrors isTakeOn, and name and mode take the active or inactive colour.
        // Each branch sets all three because holders are recycled.
        if (planBeanNew.isTakeOn()) {
            holder.enableCheckBox.setChecked(true);
            holder.nameText.setTextColor(this.activeColor);
            holder.modeText.setTextColor(this.activeColor);
        } else {
            holder.enableCheckBox.setChecked(false);
            holder.nameText.setTextColor(this.inactiveColor);
            holder.modeText.setTextColor(this.inactiveColor);
        }

        View view = holder.itemView;
        Intrinsics.checkNotNullExpressionValue(view, "holder.itemView");
        // Both listeners are set again on every bind with this row's plan, replacing those of the
        // plan the holder showed before. ClickBinder drops a second tap on the row within 500 ms
        // of the last accepted one.
        ClickBinder.bind(view, new PlanItemClickAction(this, holder, planBeanNew));
        // The checkbox is driven through a touch listener built from the holder, the plan, this
        // adapter and 1, not through a checked-change listener.
        holder.enableCheckBox.setOnTouchListener(new TimerTouchListener(holder, planBeanNew, this, 1));
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup recyclerView, int i) {
        Intrinsics.checkNotNullParameter(recyclerView, "parent");
        // Inflated against the parent without attaching it, so the layout's own size attributes
        // are resolved against the RecyclerView.
        View inflate = LayoutInflater.from(this.context).inflate(R.layout.item_plan, recyclerView, false);
        Intrinsics.checkNotNullExpressionValue(inflate, "view");
        PlanViewHolder planViewHolder = new PlanViewHolder(inflate);
        // Every holder gets the same swipe action instance.
        planViewHolder.addSwipeAction(this.dividerDecoration);
        return planViewHolder;
    }

    @Override
    public final int getItemCount() {
        // Counts whatever list `plans` holds now, including one assigned after construction.
        return this.plans.size();
    }
}
