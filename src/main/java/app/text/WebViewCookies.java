/*
 * Writes the app's session and display settings into the WebView cookie store for the configured
 * host. These are the token, language, unit, currency, app code and version, language data
 * versions, background and theme colors and, when logged in, an e-mail. syncCookies reads these
 * from Business.INSTANCE, resources and package info on every call, and toHex renders colors for
 * the color cookies. The two language versions come from per-language preference entries bound to
 * the property references built in the static block.
 */
package app.text;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.webkit.CookieManager;

import com.lorrotor.homgar.HomgarApp;
import com.lorrotor.homgar.R;
import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.bean.Home;
import com.lorrotor.homgar.bean.User;
import kotlin.jvm.internal.MutablePropertyReference0Impl;
import kotlin.reflect.KProperty;
import theme.ThemeColors;

public final class WebViewCookies {
   public static final WebViewCookies INSTANCE;
   public static final String TAG;
   public static final KProperty<Object>[] DELEGATED_PROPERTIES;

   static {
      WebViewCookies instance = new WebViewCookies();
      INSTANCE = instance;
      // Index 0 is passed for languageVer and index 1 for languagePrivateVer in syncCookies, so
      // this order must match those reads.
      KProperty[] properties = new KProperty[]{(KProperty)(new MutablePropertyReference0Impl(WebViewCookies.class, "languageVer", "<v#0>", 0)), (KProperty)(new MutablePropertyReference0Impl(WebViewCookies.class, "languagePrivateVer", "<v#1>", 0))};
      DELEGATED_PROPERTIES = properties;
      TAG = instance.getClass().getSimpleName();
   }

   // Converts a color to its "rrggbb" hex form, each channel padded to two digits.
   public static String toHex(int color) {
      // Example: 0xFF0A8000 gives red "a", green "80" and blue "0", padded to "0a8000". The alpha
      // channel is dropped.
      String red = Integer.toString(Color.red(color), 16);
      String green = Integer.toString(Color.green(color), 16);
      String blue = Integer.toString(Color.blue(color), 16);
      String redHex;
      if(red.length() == 1) {
         redHex = "0" + red;
      } else {
         redHex = red;
      }

      String greenHex;
      if(green.length() == 1) {
         greenHex = "0" + green;
      } else {
         greenHex = green;
      }

      String blueHex;
      if(blue.length() == 1) {
         blueHex = "0" + blue;
      } else {
         blueHex = blue;
      }

      return redHex + greenHex + blueHex;
   }

   public static void syncCookies(Context context) {
      try {
         Business business = Business.INSTANCE;
         Integer defaultVersion = 0;
         // Each key starts with the language code, so every language keeps its own version
         // counters, both defaulting to 0.
         PreferenceDelegate<Integer> languageVer = new PreferenceDelegate<>(business.getLanguage() + "_language_ver", defaultVersion);
         PreferenceDelegate<Integer> languagePrivateVer = new PreferenceDelegate<>(business.getLanguage() + "_language_private_ver", defaultVersion);
         String hostName = business.getHOST_NAME();
         String bgColor = toHex(context.getColor(R.color.bg_app));
         CookieManager cookieManager = CookieManager.getInstance();
         cookieManager.setAcceptCookie(true);
         cookieManager.setCookie(hostName, "token=" + business.getMToken());
         cookieManager.setCookie(hostName, "lang=" + business.getLanguage());
         Home home = business.getMHome();
         // With no home the cookie value becomes the text "null"; the currency cookie behaves the
         // same way.
         cookieManager.setCookie(hostName, "unit=" + (home != null ? home.getUnit() : null));
         cookieManager.setCookie(hostName, "appCode=1");
         Home currencyHome = business.getMHome();
         cookieManager.setCookie(hostName, "currency=" + (currencyHome != null ? Integer.valueOf(currencyHome.getCurrency()) : null));
         Context appContext = HomgarApp.Companion.getContext();
         PackageManager packageManager = appContext.getPackageManager();
         // Package info comes from the application context rather than the passed context. An
         // unknown package name throws NameNotFoundException, which the catch rethrows.
         PackageInfo packageInfo = packageManager.getPackageInfo(appContext.getPackageName(), 0);
         String versionName = packageInfo.versionName;
         cookieManager.setCookie(hostName, "appVersion=" + versionName);
         KProperty<Object>[] properties = DELEGATED_PROPERTIES;
         // Example: versions 3 and 7 give "langVersion=3_7".
         String langVersion = "langVersion=" + ((Integer) languageVer.getValue(properties[0])).intValue() + "_" + ((Integer) languagePrivateVer.getValue(properties[1])).intValue();
         cookieManager.setCookie(hostName, langVersion);
         cookieManager.setCookie(hostName, "bgColor=#" + bgColor);
         if(business.isLogin()) {
            User user = business.getMUser();
            String email;
            if(user != null) {
               email = user.getEmail();
            } else {
               email = null;
            }

            // Fall back to the temporary e-mail when none is set yet.
            if(email == null || email.length() == 0) {
               User tmpUser = business.getMUser();
               email = tmpUser != null ? tmpUser.getTmpEmail() : null;
            }

            // When neither e-mail is set, no email cookie is written at all.
            if(email != null && email.length() > 0) {
               cookieManager.setCookie(hostName, "email=" + email);
            }
         }

         String themeColor = toHex(ThemeColors.getColor(context, 1));
         Logger.logError(TAG, "rgb:" + themeColor);
         cookieManager.setCookie(hostName, "color=#" + themeColor);
         // flush writes the in-memory cookies to persistent storage.
         cookieManager.flush();
      } catch (Throwable thrown) {
         // Any throwable is rethrown as is, without wrapping.
         throw sneakyThrow(thrown);
      }
   }

   // Rethrows a checked exception without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The cast to T is erased and so never checked, which lets a checked throwable leave
      // unwrapped; the method never returns normally.
      throw (T) thrown;
   }
}
