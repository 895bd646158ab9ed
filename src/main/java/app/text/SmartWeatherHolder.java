package app.text;

import com.google.gson.Gson;

public final class SmartWeatherHolder {
   /**
    * Single descriptor for smartWeatherStr. Callers index it at 0.
    */
   public static final wi.j_2<Object>[] properties = new wi.j_2[]{new qi.n_2(SmartWeatherHolder.class, "smartWeatherStr", "getSmartWeatherStr()Ljava/lang/String;")};
   public static final SmartWeatherHolder INSTANCE = new SmartWeatherHolder();
   public static final PreferenceDelegate smartWeatherPref;
   public static final Gson gson;

   static {
      // Stored under "smart_weather", with "" as the initial value.
      smartWeatherPref = new PreferenceDelegate<>("smart_weather", "");
      gson = new Gson();
   }

}
