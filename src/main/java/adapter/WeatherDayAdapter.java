/*
 * RecyclerView adapter that shows one cell per forecast day, with a day label, formatted date,
 * weather icon and max/min temperature range. onAttachedToRecyclerView records the list's measured
 * width, and onBindViewHolder divides it among the visible cells. Temperatures come from each
 * day's Fahrenheit fields and are shown as they are or converted to rounded Celsius, depending on
 * the current home's unit, which is read from Business on every bind. A bad date or temperature
 * text makes the bind throw.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import weather.WeatherIconsKt;

import com.lorrotor.homgar.R;
import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.bean.Home;
import com.lorrotor.homgar.bean.QueryDay;

import app.util.ListUtils;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import kotlin.jvm.internal.Intrinsics;

import app.text.DateFormatter;
import text.StringKey;
import app.text.StringResources;

public final class WeatherDayAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
   public final Context context;
   /**
    * getItemCount and bind read this list directly, so after replacing or changing it the
    * RecyclerView must be notified before the view updates.
    */
   public ArrayList<QueryDay> days;
   public final Fragment fragment;
   /**
    * Width in pixels, taken once on attach. It stays 0 until then and is not refreshed if the list
    * is resized later.
    */
   public int itemWidth;
   public final String logTag;

   public WeatherDayAdapter(Context context, Fragment fragment, ArrayList<QueryDay> days) {
      super();
      Intrinsics.checkNotNullParameter(fragment, "fragment");
      this.context = context;
      this.fragment = fragment;
      this.logTag = WeatherDayAdapter.class.getSimpleName();
      this.days = days;
   }

   @Override
   public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      // Any Throwable, including the checked ParseException from parse, is rethrown unchanged
      // through sneakyThrow, so the override needs no throws clause.
      try {
         WeatherDayAdapter.WeatherDayHolder dayHolder = (WeatherDayAdapter.WeatherDayHolder)holder;
         LinearLayout.LayoutParams params;
         // With four or more days, each cell gets a quarter of the width and the rest scroll. With
         // fewer, the width is split evenly. At 1080 px, 7 days give 270 px each and 3 days give
         // 360 px each. Height -1 is MATCH_PARENT. Bind is only reached when the list is
         // non-empty, so the division has a non-zero divisor.
         if (this.days.size() >= 4) {
            params = new LinearLayout.LayoutParams(this.itemWidth / 4, -1);
         } else {
            params = new LinearLayout.LayoutParams(this.itemWidth / this.days.size(), -1);
         }

         holder.itemView.setLayoutParams(params);
         Object item = this.days.get(position);
         Intrinsics.checkNotNullExpressionValue(item, "mDayList[position]");
         QueryDay day = (QueryDay)item;
         // Dates must start in yyyy-MM-dd form, or parse throws ParseException. The calendar uses
         // the default time zone and locale.
         DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
         Calendar calendar = Calendar.getInstance();
         calendar.setTime(format.parse(day.getDate()));
         TextView textView = dayHolder.weekText;
         String text;
         StringKey key;
         // Labels depend on list position, not on the date itself. Position 0 shows today, 1
         // tomorrow and -1 yesterday, and every other position shows the weekday name of its own
         // date (Calendar field 7 is DAY_OF_WEEK). The list is therefore expected to start with
         // today.
         if (position != -1) {
            if (position != 0) {
               if (position != 1) {
                  text = ListUtils.weekDayName(calendar.get(7));
               } else {
                  key = StringKey.DAY_TOMORROW;
                  text = StringResources.StringLookup.getText(key);
               }
            } else {
               key = StringKey.DAY_TODAY;
               text = StringResources.StringLookup.getText(key);
            }
         } else {
            key = StringKey.DAY_YESTERDAY;
            text = StringResources.StringLookup.getText(key);
         }

         textView.setText(text);
         textView = dayHolder.dateText;
         String date = day.getDate();
         // The date line is the raw date string reformatted by DateFormatter, not the parsed
         // calendar.
         textView.setText(DateFormatter.convertDateString(date));
         WeatherIconsKt.loadWeatherIcon(this.context, this.fragment, dayHolder.iconView, day.getWeatherId(), true);
         Business business = Business.INSTANCE;
         Home home = business.getMHome();
         boolean unitIsFahrenheit = false;
         boolean maxInFahrenheit;
         // A home temperature unit of 1 means the raw Fahrenheit values are used. A null home or
         // any other unit gives Celsius.
         if (home != null && home.getTemperatureUnit() == 1) {
            maxInFahrenheit = true;
         } else {
            maxInFahrenheit = false;
         }

         // Temperatures arrive in Fahrenheit and are converted to Celsius otherwise
         int maxTemp;
         if (maxInFahrenheit) {
            maxTemp = Integer.parseInt(day.getTempMaxF());
         } else {
            // The conversion is (F - 32) / 1.8 in double, rounded to whole degrees with mode 4
            // (half up). For example, 70 F gives 21.11, shown as 21. parseInt throws
            // NumberFormatException on text that is not an integer, such as "70.5".
            maxTemp = (new BigDecimal((Integer.parseInt(day.getTempMaxF()) - 32) / 1.8).setScale(0, 4)).intValue();
         }

         // The home is fetched again for each of the three unit checks, so each check reads
         // whatever home Business holds at that moment.
         home = business.getMHome();
         boolean minInFahrenheit;
         if (home != null && home.getTemperatureUnit() == 1) {
            minInFahrenheit = true;
         } else {
            minInFahrenheit = false;
         }

         int minTemp;
         if (minInFahrenheit) {
            minTemp = Integer.parseInt(day.getTempMinF());
         } else {
            minTemp = (new BigDecimal((Integer.parseInt(day.getTempMinF()) - 32) / 1.8).setScale(0, 4)).intValue();
         }

         Home unitHome = business.getMHome();
         if (unitHome != null && unitHome.getTemperatureUnit() == 1) {
            unitIsFahrenheit = true;
         }

         // The same unit label follows both numbers, so it must match the conversion chosen above.
         if (unitIsFahrenheit) {
            StringKey fahrenheitKey = StringKey.UNIT_TEMPERATURE_FAHRENHEIT;
            text = StringResources.StringLookup.getText(fahrenheitKey);
         } else {
            StringKey celsiusKey = StringKey.UNIT_TEMPERATURE_CELSIUS;
            text = StringResources.StringLookup.getText(celsiusKey);
         }

         TextView rangeView = dayHolder.tempRangeText;
         // The text is max, label, slash, min, label. With max 21, min 12 and label L it reads
         // "21L/12L".
         StringBuilder builder = new StringBuilder();
         builder.append(maxTemp);
         builder.append(text);
         builder.append('/');
         builder.append(minTemp);
         builder.append(text);
         rangeView.setText(builder.toString());
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   @Override
   public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      Intrinsics.checkNotNullParameter(parent, "parent");
      // attachToRoot is false because the RecyclerView adds the view itself. Passing parent still
      // lets the layout's XML params resolve, though bind replaces them.
      View view = LayoutInflater.from(this.context).inflate(R.layout.item_sp_info_weather, parent, false);
      Intrinsics.checkNotNullExpressionValue(view, "view");
      return new WeatherDayAdapter.WeatherDayHolder(view);
   }

   @Override
   public int getItemCount() {
      return this.days.size();
   }

   @Override
   public void onAttachedToRecyclerView(RecyclerView recyclerView) {
      Intrinsics.checkNotNullParameter(recyclerView, "recyclerView");
      // Called when the adapter is set on a RecyclerView. It captures the list's current measured
      // width, which bind uses to size cells.
      this.itemWidth = recyclerView.getMeasuredWidth();
   }

   // Rethrows checked exceptions (such as the date ParseException) without declaring them
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The generic cast erases to Throwable, so the original exception is thrown with its real
      // type. The RuntimeException return type only lets callers write throw.
      throw (T) thrown;
   }

   /**
    * Holds the four views of one weather cell, found once when the holder is created. Each lookup
    * throws, naming the id expression, if the layout lacks that view.
    */
   public final class WeatherDayHolder extends RecyclerView.ViewHolder {
      public final ImageView iconView;
      public final TextView dateText;
      public final TextView tempRangeText;
      public final TextView weekText;

      public WeatherDayHolder(View view) {
         super(view);
         View found = view.findViewById(R.id.tvWeek);
         Intrinsics.checkNotNullExpressionValue(found, "view.findViewById(R.id.tvWeek)");
         this.weekText = (TextView)found;
         found = view.findViewById(R.id.tvDate);
         Intrinsics.checkNotNullExpressionValue(found, "view.findViewById(R.id.tvDate)");
         this.dateText = (TextView)found;
         found = view.findViewById(R.id.ivWeather);
         Intrinsics.checkNotNullExpressionValue(found, "view.findViewById(R.id.ivWeather)");
         this.iconView = (ImageView)found;
         view = view.findViewById(R.id.tvTempRange);
         Intrinsics.checkNotNullExpressionValue(view, "view.findViewById(R.id.tvTempRange)");
         this.tempRangeText = (TextView)view;
      }
   }
}
