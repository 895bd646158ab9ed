/*
 * Binds a list of tariff entries to RecyclerView rows, each showing a numbered title, a fee per
 * kWh in the current currency and, except for the first row, a start and end time. The first row
 * is marked as the default and hides its times. Times use a 12-hour layout with separate AM/PM
 * views when the home's time unit is 1. Row clicks go to an optional listener with the row's bound
 * position.
 */
package app.ui.adapter;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import text.StringKey;
import app.text.TextManager;
import app.ui.ClickBinder;

import com.lorrotor.homgar.R;
import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.bean.Home;
import com.lorrotor.homgar.bean.TariffItemBean;
import com.lorrotor.homgar.utils.GlobalCurrencyUtils;

import java.util.ArrayList;
import kotlin.text.StringsKt;

public final class TariffAdapter extends RecyclerView.Adapter {
   public final Context context;
   /**
    * Tariff label from the text lookup, fetched once at construction and prefixed to every row
    * number.
    */
   public final String prefix;
   /**
    * A single space or nothing, depending on whether the current language puts a space between the
    * label and the number.
    */
   public final String separator;
   public ArrayList<com.lorrotor.homgar.bean.TariffItemBean> tariffs;
   /**
    * Optional; when it is null, row clicks are ignored.
    */
   public OnItemClickListener clickListener;

   public TariffAdapter(Context context, ArrayList<TariffItemBean> tariffs) {
      this.context = context;
      this.tariffs = tariffs;
      TextManager.TextLookup lookup = TextManager.lookup;
      StringKey key = StringKey.DEVICE_TARIFF;
      this.prefix = lookup.getText(key);
      String space;
      // The language setting is read once, so it does not change for rows bound later.
      if (Business.INSTANCE.getLanguageBean().getNeedSpace()) {
         space = " ";
      } else {
         space = "";
      }

      this.separator = space;
   }

   @Override
   public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
      TariffAdapter.TariffViewHolder holder = (TariffAdapter.TariffViewHolder)viewHolder;
      Object item = this.tariffs.get(position);
      TariffItemBean tariff = (TariffItemBean)item;
      // Numbers rows from 1, so position 0 shows the label followed by 1.
      holder.titleView.setText(this.prefix + this.separator + (position + 1));
      TextView feeView = holder.feeView;
      String currency = GlobalCurrencyUtils.getCurrencySymbol();
      // For a tariff of 0.15 with symbol $, the text reads "$ 0.15 /kWh".
      feeView.setText(currency + " " + tariff.getTariff() + " /kWh");
      // Row 0 shows the default tag (VISIBLE) and removes the time block (GONE); other rows make
      // the default tag INVISIBLE, keeping its space, and show the times.
      if (position == 0) {
         holder.defaultView.setVisibility(0);
         holder.timeLayout.setVisibility(8);
      } else {
         holder.defaultView.setVisibility(4);
         holder.timeLayout.setVisibility(0);
         LeadingTimeSpan startSpan = new LeadingTimeSpan(this.context);
         TrailingTimeSpan endSpan = new TrailingTimeSpan(this.context);
         SpannableStringBuilder startBuilder = new SpannableStringBuilder();
         SpannableStringBuilder endBuilder = new SpannableStringBuilder();
         boolean showAmPm;
         Home home = Business.INSTANCE.getMHome();
         // With no current home, or any time unit other than 1, the 24-hour branch is used and the
         // AM/PM views are removed.
         if (home != null && home.getTimeUnit() == 1) {
            showAmPm = true;
         } else {
            showAmPm = false;
         }

         if (showAmPm) {
            // The first two characters go to the AM/PM view, the text from index 3 on to the time view.
            holder.startApView.setVisibility(0);
            holder.endApView.setVisibility(0);
            // The time text must be at least 3 characters after trimming, or substring throws; "PM
            // 02:30" gives "PM" and "02:30".
            String start = StringsKt.trim(tariff.getStartTime(true)).toString();
            String startTime = start.substring(3, start.length());
            String startAp = start.substring(0, 2);
            TextView startApView = holder.startApView;
            String startApText = StringsKt.trim(startAp).toString();
            startApView.setText(startApText);
            startBuilder.append(startTime);
            // The span covers the whole time text so its styling applies to every character.
            startBuilder.setSpan(startSpan, 0, startTime.length(), 0);
            holder.startTimeView.setText(startBuilder, TextView.BufferType.SPANNABLE);
            String end = StringsKt.trim(tariff.getEndTime(true)).toString();
            String endTime = end.substring(3, end.length());
            String endAp = end.substring(0, 2);
            TextView endApView = holder.endApView;
            String endApText = StringsKt.trim(endAp).toString();
            endApView.setText(endApText);
            endBuilder.append(endTime);
            endBuilder.setSpan(endSpan, 0, endTime.length(), 0);
            holder.endTimeView.setText(endBuilder, TextView.BufferType.SPANNABLE);
         } else {
            holder.startApView.setVisibility(8);
            holder.endApView.setVisibility(8);
            // In the 24-hour branch the trimmed time is shown whole, with no AM/PM split.
            String startTime = StringsKt.trim(tariff.getStartTime(false)).toString();
            startBuilder.append(startTime);
            startBuilder.setSpan(startSpan, 0, startTime.length(), 0);
            holder.startTimeView.setText(startBuilder, TextView.BufferType.SPANNABLE);
            String endTime = StringsKt.trim(tariff.getEndTime(false)).toString();
            endBuilder.append(endTime);
            endBuilder.setSpan(endSpan, 0, endTime.length(), 0);
            holder.endTimeView.setText(endBuilder, TextView.BufferType.SPANNABLE);
         }
      }

      // Every row but the last shows its divider; on the last row it is INVISIBLE, so the row
      // keeps its height.
      if (position != this.tariffs.size() - 1) {
         holder.divider.setVisibility(0);
      } else {
         holder.divider.setVisibility(4);
      }

      View itemView = holder.itemView;
      // A fresh listener per bind captures this position; if items move without a rebind, clicks
      // report the old index.
      ClickBinder.setOnClick(itemView, new PositionClickListener(this, position));
   }

   @Override
   public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      // Passing false lets the RecyclerView attach the row; the parent only supplies layout
      // params.
      View view = LayoutInflater.from(this.context).inflate(R.layout.item_tariff, parent, false);
      return new TariffAdapter.TariffViewHolder(view);
   }

   @Override
   public int getItemCount() {
      return this.tariffs.size();
   }

   public interface OnItemClickListener {
      void onItemClick(int position);
   }

   /**
    * Looks up each row's subviews once at construction, so binding only sets text and visibility.
    */
   public static final class TariffViewHolder extends RecyclerView.ViewHolder {
      public final View divider;
      public final TextView endApView;
      public final TextView endTimeView;
      public final TextView feeView;
      public final TextView startApView;
      public final TextView startTimeView;
      public final TextView titleView;
      public final RelativeLayout timeLayout;
      public final TextView toView;
      public final TextView defaultView;

      public TariffViewHolder(View itemView) {
         super(itemView);
         View view = itemView.findViewById(R.id.tvTariffTitle);
         this.titleView = (TextView)view;
         view = itemView.findViewById(R.id.tvDefault);
         this.defaultView = (TextView)view;
         view = itemView.findViewById(R.id.tvFee);
         this.feeView = (TextView)view;
         view = itemView.findViewById(R.id.ivChevron);
         view = (ImageView)view;
         view = itemView.findViewById(R.id.rlTime);
         this.timeLayout = (RelativeLayout)view;
         view = itemView.findViewById(R.id.tvStartTime);
         this.startTimeView = (TextView)view;
         view = itemView.findViewById(R.id.tvTo);
         this.toView = (TextView)view;
         view = itemView.findViewById(R.id.tvEndTime);
         this.endTimeView = (TextView)view;
         view = itemView.findViewById(R.id.tvStartAp);
         this.startApView = (TextView)view;
         view = itemView.findViewById(R.id.tvEndAp);
         this.endApView = (TextView)view;
         view = itemView.findViewById(R.id.line);
         this.divider = view;
      }
   }
}
