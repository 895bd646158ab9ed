/*
 * Binds a list of AlarmBean items to swipeable item_alarm rows in a RecyclerView. The constructor
 * resolves two text colors and builds one QMUI swipe action, and onCreateViewHolder adds that
 * action to every new AlarmViewHolder. onBindViewHolder reads the bean at the given position,
 * along with the home time unit and language data from Business.INSTANCE. It then fills in a
 * spanned start time, a wrapped repeat label, the switch state and the snooze line. Each bind ends
 * by installing a new row click action and a checkbox touch listener, both carrying this adapter,
 * the position and the bean.
 */
package app.ui.adapter;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrotor.homgar.R;
import com.lorrotor.homgar.bean.AlarmBean;
import kotlin.text.StringsKt;
import com.qmuiteam.qmui.recyclerView.QMUISwipeAction;
import com.qmuiteam.qmui.recyclerView.QMUISwipeViewHolder;
import app.ui.ClickBinder;
import app.util.DensityUtils;

import java.util.ArrayList;

public final class AlarmAdapter extends RecyclerView.Adapter {
    public final Context context;
    /**
     * Public and reassignable. getItemCount reads its size on each call, so whoever edits or
     * replaces the list must notify the adapter before RecyclerView binds again.
     */
    public ArrayList<AlarmBean> alarms;
    public final int activeColor;
    public final int inactiveColor;
    /**
     * Built once and shared by all holders, so every row gets the same padding, background and
     * delete icon.
     */
    public final QMUISwipeAction swipeMenuCreator;
    /**
     * Both listeners stay null until the owner sets them. The bind code never calls them; it only
     * passes this adapter to the row handlers.
     */
    public OnAlarmSwitchListener switchListener;
    public OnAlarmClickListener clickListener;

    public AlarmAdapter(Context context, ArrayList<AlarmBean> list) {
        this.alarms = list;
        this.context = context;
        this.activeColor = context.getResources().getColor(R.color.country_item_gray);
        this.inactiveColor = context.getResources().getColor(R.color.text_color_gray);

        QMUISwipeAction.ActionBuilder builder = new QMUISwipeAction.ActionBuilder();
        builder.paddingStartEnd(DensityUtils.dpToPx(context, 30));
        builder.backgroundColor(-65536);
        builder.icon(ContextCompat.getDrawable(context, R.mipmap.img_delete));

        this.swipeMenuCreator = builder.build();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AlarmViewHolder viewHolder = (AlarmViewHolder) holder;
        Object item = this.alarms.get(position);
        AlarmBean bean = (AlarmBean) item;
        SpannableStringBuilder builder = new SpannableStringBuilder();

        TimeDigitsSpan spanTime = new TimeDigitsSpan(this.context);
        TrailingTimeSpan spanAmPm = new TrailingTimeSpan(this.context);

        com.lorrotor.homgar.bean.Home home = com.lorrotor.homgar.api.Business.INSTANCE.getMHome();
        boolean is24 = home != null && home.getTimeUnit() == 1;
        String start;

        // In this branch getStartTime(true) is split. Its first two characters, trimmed, go to
        // amPmText, the character at index 2 is dropped, and the rest from index 3 becomes the
        // spanned text.
        if (is24) {
            start = StringsKt.trim((CharSequence) bean.getStartTime(true)).toString();
            viewHolder.amPmText.setVisibility(View.VISIBLE);
            TextView tv = viewHolder.amPmText;
            String substring = start.substring(0, 2);
            tv.setText(StringsKt.trim((CharSequence) substring).toString());
            String substring2 = start.substring(3, start.length());
            builder.append(StringsKt.trim((CharSequence) substring2).toString());
        } else {
            start = StringsKt.trim((CharSequence) bean.getStartTime(false)).toString();
            // INVISIBLE rather than GONE keeps the view's layout space while it is hidden.
            viewHolder.amPmText.setVisibility(View.INVISIBLE);
            builder.append(StringsKt.trim((CharSequence) start).toString());
        }

        // The fixed offsets expect two digits, a separator and two digits: for 07:30 the first
        // span covers 07 and the second covers 30. Text shorter than five characters makes setSpan
        // throw IndexOutOfBoundsException.
        builder.setSpan(spanTime, 0, 2, 0);
        builder.setSpan(spanAmPm, 3, 5, 0);
        viewHolder.timeText.setText(builder, TextView.BufferType.SPANNABLE);

        String repeatTime = bean.getRepeatTime();
        if (bean.getRepeatMode() != 0) {
            // Any nonzero repeat mode may wrap: a label longer than splitIndex breaks after
            // splitIndex + 1 characters. With getPwdl() of 2, splitIndex is 8, so a 12-character
            // label becomes 9 characters, a newline and 3.
            int splitIndex = (com.lorrotor.homgar.api.Business.INSTANCE.getLanguageBean().getPwdl() * 3) + 2;
            if (repeatTime.length() > splitIndex) {
                String part1 = repeatTime.substring(0, splitIndex + 1);
                String part2 = repeatTime.substring(splitIndex + 1, repeatTime.length());
                repeatTime = part1 + '\n' + part2;
            }
        }
        viewHolder.repeatText.setText(repeatTime);

        // The row counts as on only when the bean is on and canTakeOn() agrees. Colors, checkbox
        // opacity and the snooze icon all follow that one choice.
        if (bean.isTakeOn() && bean.canTakeOn()) {
            viewHolder.alarmCheckBox.setChecked(true);
            viewHolder.amPmText.setTextColor(this.activeColor);
            viewHolder.repeatText.setTextColor(this.activeColor);
            viewHolder.timeText.setTextColor(this.activeColor);
            viewHolder.snoozeText.setTextColor(this.activeColor);
            viewHolder.alarmCheckBox.setAlpha(1.0f);
            viewHolder.snoozeIcon.setImageResource(R.mipmap.img_snooze_active);
        } else {
            viewHolder.alarmCheckBox.setChecked(false);
            viewHolder.amPmText.setTextColor(this.inactiveColor);
            viewHolder.repeatText.setTextColor(this.inactiveColor);
            viewHolder.timeText.setTextColor(this.inactiveColor);
            viewHolder.snoozeText.setTextColor(this.inactiveColor);
            viewHolder.alarmCheckBox.setAlpha(0.5f);
            viewHolder.snoozeIcon.setImageResource(R.mipmap.img_snooze);
        }

        // Mode 0 hides the icon and text with INVISIBLE, so the row keeps its height. Only other
        // modes set the snooze text.
        if (bean.getSnoozeMode() == 0) {
            viewHolder.snoozeIcon.setVisibility(View.INVISIBLE);
            viewHolder.snoozeText.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.snoozeIcon.setVisibility(View.VISIBLE);
            viewHolder.snoozeText.setVisibility(View.VISIBLE);
            viewHolder.snoozeText.setText(bean.getSnoozeStr());
        }

        View itemView = viewHolder.itemView;
        // Both handlers are rebuilt on every bind, replacing the recycled holder's previous ones
        // with this position and bean.
        ClickBinder.bindClick(itemView, new AlarmClickAction(this, position, bean));
        viewHolder.alarmCheckBox.setOnTouchListener(new AlarmTouchListener(viewHolder, bean, this, position));
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup recyclerView, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is still
        // passed so the root's layout params are resolved.
        View itemView = LayoutInflater.from(this.context).inflate(R.layout.item_alarm, recyclerView, false);
        QMUISwipeViewHolder holder = new AlarmViewHolder(itemView);
        holder.addSwipeAction(this.swipeMenuCreator);
        return holder;
    }

    @Override
    public final int getItemCount() {
        return this.alarms.size();
    }

    public interface OnAlarmClickListener {
        void onItemAction(int position, AlarmBean alarm);
    }

    public interface OnAlarmSwitchListener {
        void onItemAction(int position, AlarmBean alarm);
    }

    public static final class AlarmViewHolder extends QMUISwipeViewHolder {
        public final TextView timeText;
        public final TextView amPmText;
        public final TextView repeatText;
        public final ImageView snoozeIcon;
        public final TextView snoozeText;
        public final CheckBox alarmCheckBox;

        /**
         * Views are found and cast once per holder. A view of another type under one of these ids
         * fails here with ClassCastException.
         */
        public AlarmViewHolder(View itemView) {
            super(itemView);
            View tv = itemView.findViewById(R.id.tvTime);
            this.timeText = (TextView) tv;
            View tvAm = itemView.findViewById(R.id.tvAmPm);
            this.amPmText = (TextView) tvAm;
            View cb = itemView.findViewById(R.id.cbAlarm);
            this.alarmCheckBox = (CheckBox) cb;
            View tvRepeat = itemView.findViewById(R.id.tvRepeat);
            this.repeatText = (TextView) tvRepeat;
            View ivSnooze = itemView.findViewById(R.id.ivSnooze);
            this.snoozeIcon = (ImageView) ivSnooze;
            View tvSnooze = itemView.findViewById(R.id.tvSnooze);
            this.snoozeText = (TextView) tvSnooze;
        }
    }
}
