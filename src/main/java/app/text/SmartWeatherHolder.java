/*
 * Shares one preference delegate for the "smart_weather" entry, which defaults to "", a Gson
 * instance, and the property reference that accesses it as smartWeatherStr.
 */
package app.text;

import com.google.gson.Gson;
import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.reflect.KProperty;

public final class SmartWeatherHolder {
   public static final KProperty<Object>[] properties = new KProperty[]{new MutablePropertyReference1Impl(SmartWeatherHolder.class, "smartWeatherStr", "getSmartWeatherStr()Ljava/lang/String;", 0)};
   public static final SmartWeatherHolder INSTANCE = new SmartWeatherHolder();
   public static final PreferenceDelegate smartWeatherPref;
   public static final Gson gson;

   static {
      smartWeatherPref = new PreferenceDelegate<>("smart_weather", "");
      gson = new Gson();
   }

}
