/*
 * Shows a list of TimerBean items as swipeable item_timer rows. The constructor prepares two
 * colors and one shared QMUI swipe action, and onCreateViewHolder inflates each row into a
 * TimerViewHolder and attaches that action. onBindViewHolder reads the bean at the given position
 * and uses the language, language data and current home from Business.INSTANCE. From these it
 * builds a spanned start time, an on or off status icon and label, a possibly wrapped repeat label
 * and the switch state. Binding can also write to the bean itself, and each bind installs a row
 * click action and a checkbox touch listener holding this adapter, the position and the bean.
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

import text.StringKey;
import app.text.TextManager;
import com.lorrotor.homgar.R;
import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.bean.Home;
import com.lorrotor.homgar.bean.TimerBean;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import com.qmuiteam.qmui.recyclerView.QMUISwipeAction;
import com.qmuiteam.qmui.recyclerView.QMUISwipeViewHolder;
import app.ui.ClickBinder;
import app.util.DensityUtils;

import java.util.ArrayList;

public final class TimerAdapter extends RecyclerView.Adapter {

    public final Context context;
    /**
     * Read by position during binds. onBindViewHolder may change the beans in it; see the takeOn
     * check there.
     */
    public ArrayList<TimerBean> timers;
    /**
     * Applied only to the position text. The status icon shows the same state through its selected
     * flag and opacity.
     */
    public final int activeColor;
    public final int inactiveColor;
    public final QMUISwipeAction swipeMenuCreator;
    /**
     * Null until the owner sets them; the bind code only hands this adapter to the row handlers.
     */
    public OnTimerSwitchListener switchListener;
    public OnTimerClickListener clickListener;

    /**
     * Colors are resolved once here, and one QMUISwipeAction is shared by every holder created
     * in onCreateViewHolder.
     */
    public TimerAdapter(Context context, ArrayList<TimerBean> timers) {
        this.timers = timers;
        this.context = context;

        activeColor = context.getResources().getColor(R.color.country_item_gray);
        inactiveColor = context.getResources().getColor(R.color.text_delay_gray);

        QMUISwipeAction.ActionBuilder swipeMenuCreatorBuilder = new QMUISwipeAction.ActionBuilder();
        swipeMenuCreatorBuilder.paddingStartEnd(DensityUtils.dpToPx(context, 30));
        swipeMenuCreatorBuilder.backgroundColor(-65536);
        swipeMenuCreatorBuilder.icon(ContextCompat.getDrawable(context, R.mipmap.img_delete));

        swipeMenuCreator = swipeMenuCreatorBuilder.build();
    }

    public interface OnTimerClickListener {
        void onItemAction(int position, TimerBean bean);
    }

    public interface OnTimerSwitchListener {
        void onItemAction(int position, TimerBean bean);
    }

    public static final class TimerViewHolder extends QMUISwipeViewHolder {
        public final TextView positionText;
        public final TextView timeTitleText;
        public final TextView timeText;
        public final ImageView statusIcon;
        public final TextView statusNameText;
        public final TextView repeatText;
        public final CheckBox checkBox;
        /**
         * Kept as a plain View because binding only changes its visibility.
         */
        public final View divider;

        public TimerViewHolder(View itemView) {
            super(itemView);
            View positionView = itemView.findViewById(R.id.tvPosition);
            positionText = (TextView) positionView;

            View timeTitleTextView = itemView.findViewById(R.id.tvTimeTitle);
            timeTitleText = (TextView) timeTitleTextView;

            View timeTextView = itemView.findViewById(R.id.tvTime);
            timeText = (TextView) timeTextView;

            View checkBoxView = itemView.findViewById(R.id.cbTimer);
            checkBox = (CheckBox) checkBoxView;

            View statusIconView = itemView.findViewById(R.id.ivStatus);
            statusIcon = (ImageView) statusIconView;

            View statusNameTextView = itemView.findViewById(R.id.tvStatusName);
            statusNameText = (TextView) statusNameTextView;

            View repeatTextView = itemView.findViewById(R.id.tvRepeat);
            repeatText = (TextView) repeatTextView;

            View lineView = itemView.findViewById(R.id.line);
            divider = lineView;
        }
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TimerViewHolder viewHolder = (TimerViewHolder) holder;
        // Read by the position argument, the same value handed to the click and touch handlers
        // below.
        Object obj = timers.get(position);
        TimerBean timerBean = (TimerBean) obj;

        // Timer index 0 hides the divider with GONE; every other index shows it.
        if (timerBean.getTimerIndex() == 0) {
            viewHolder.divider.setVisibility(View.GONE);
        } else {
            viewHolder.divider.setVisibility(View.VISIBLE);
        }

        // Only an exact zh-CN match picks the full-width colon without a space; null or any other
        // language gives ": ".
        String separator = Intrinsics.areEqual(Business.INSTANCE.getLanguage(), "zh-CN") ? "：" : ": ";

        viewHolder.positionText.setText(timerBean.getPositionName());
        viewHolder.timeTitleText.setText(TextManager.TextLookup.getText(StringKey.COMMON_START_TIME) + separator);

        TimeDigitsSpan hourSpan = new TimeDigitsSpan(context);
        TrailingTimeSpan minuteSpan = new TrailingTimeSpan(context);
        SpannableStringBuilder spBuilder = new SpannableStringBuilder();

        Home home = Business.INSTANCE.getMHome();
        // start is the offset of the two-digit hour in the built text. It is the length of the
        // leading chars plus any space when they go first, and 0 otherwise.
        int start = 0;

        // Time unit 1 needs a loaded home. The first two trimmed characters of getStartTime(true)
        // form hourStr, and the text from index 3 on is the time. hourStr goes before or after the
        // time as isApmStart() says, with one space when getNeedSpace() is true.
        if (home != null && home.getTimeUnit() == 1) {
            String startTime = StringsKt.trim((CharSequence) timerBean.getStartTime(true)).toString();
            String amPm = startTime.substring(0, 2);
            String hourStr = StringsKt.trim((CharSequence) amPm).toString();

            if (Business.INSTANCE.getLanguageBean().isApmStart()) {
                spBuilder.append(hourStr);
                if (Business.INSTANCE.getLanguageBean().getNeedSpace()) {
                    spBuilder.append(" ");
                }
                // Taking the builder length instead of a fixed count follows the real prefix size
                // after trimming: a two-character prefix plus a space gives 3.
                start = spBuilder.length();
            }

            String minutePart = startTime.substring(3, startTime.length());
            spBuilder.append(StringsKt.trim((CharSequence) minutePart).toString());

            if (!Business.INSTANCE.getLanguageBean().isApmStart()) {
                if (Business.INSTANCE.getLanguageBean().getNeedSpace()) {
                    spBuilder.append(" ");
                }
                spBuilder.append(String.valueOf(hourStr));
            }
        } else {
            String startTime = timerBean.getStartTime(false);
            spBuilder.append(StringsKt.trim((CharSequence) StringsKt.trim((CharSequence) startTime).toString()).toString());
        }

        // hourSpan covers start to start + 2 and minuteSpan covers start + 3 to start + 5,
        // skipping one separator. For 07:30 with no leading prefix, start is 0 and the spans cover
        // 07 and 30. The text needs at least start + 5 characters or setSpan throws.
        spBuilder.setSpan(hourSpan, start, start + 2, 0);
        spBuilder.setSpan(minuteSpan, start + 3, start + 5, 0);
        viewHolder.timeText.setText(spBuilder, TextView.BufferType.SPANNABLE);

        // Mode 1 shows the on selector and label, and mode 0 the off ones. Any other mode sets
        // neither.
        if (timerBean.getMode() == 1) {
            viewHolder.statusIcon.setImageResource(R.drawable.selector_timer_on);
            viewHolder.statusNameText.setText(TextManager.TextLookup.getText(StringKey.WIFI_SOCKET_TAKE_ON));
        } else if (timerBean.getMode() == 0) {
            viewHolder.statusIcon.setImageResource(R.drawable.selector_timer_off);
            viewHolder.statusNameText.setText(TextManager.TextLookup.getText(StringKey.WIFI_SOCKET_TAKE_OFF));
        }

        String repeatTime = timerBean.getRepeatTime();
        // Only repeat mode 4 wraps, after languageIndex + 1 characters, and only when the label is
        // longer than languageIndex. With getPwdl() of 3, languageIndex is 11, so a 15-character
        // label becomes 12 characters, a newline and 3.
        if (timerBean.getRepeatMode() == 4) {
            int languageIndex = (Business.INSTANCE.getLanguageBean().getPwdl() * 3) + 2;
            if (repeatTime.length() > languageIndex) {
                int splitIndex = languageIndex + 1;
                String firstPart = repeatTime.substring(0, splitIndex);
                String secondPart = repeatTime.substring(splitIndex, repeatTime.length());
                repeatTime = firstPart + "\n" + secondPart;
            }
        }
        viewHolder.repeatText.setText(repeatTime);

        // This writes to the bean in the list, not just to the views. For an on timer with repeat
        // mode 0, a false canTakeOn() turns the bean off before the checkbox and the handlers
        // below read it.
        if (timerBean.isTakeOn() && timerBean.getRepeatMode() == 0) {
            timerBean.setTakeOn(timerBean.canTakeOn());
        }

        // setSelected picks the state of the on or off selector drawable set above, and the icon
        // is drawn at half opacity when the timer is off.
        if (timerBean.isTakeOn()) {
            viewHolder.checkBox.setChecked(true);
            viewHolder.positionText.setTextColor(activeColor);
            viewHolder.statusIcon.setSelected(true);
            viewHolder.statusIcon.setAlpha(1.0f);
        } else {
            viewHolder.checkBox.setChecked(false);
            viewHolder.positionText.setTextColor(inactiveColor);
            viewHolder.statusIcon.setSelected(false);
            viewHolder.statusIcon.setAlpha(0.5f);
        }

        View itemView = viewHolder.itemView;
        // Fresh handlers on each bind, carrying this position and the possibly updated bean.
        ClickBinder.bindClick(itemView, new TimerClickAction(this, position, timerBean));
        viewHolder.checkBox.setOnTouchListener(new TimerTouchListener(viewHolder, timerBean, this, position));
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to its parent itself.
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_timer, parent, false);
        QMUISwipeViewHolder viewHolder = new TimerViewHolder(itemView);
        viewHolder.addSwipeAction(swipeMenuCreator);
        return viewHolder;
    }

    @Override
    public final int getItemCount() {
        return timers.size();
    }
}
