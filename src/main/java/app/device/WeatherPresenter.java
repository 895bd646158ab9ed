/*
 * Queries weather for one area/app pair and sends the result to a WeatherView. Pairs that failed
 * before are stored in a comma-separated preference and skipped without a request. Otherwise the
 * method builds a signed request from a timestamp, a random nonce and the requested forecast keys.
 * Success goes to WeatherConsumer. Failure goes to DeviceCallback, which gets the failed-location
 * list and the tag for this pair.
 */
package app.device;

import android.os.Handler;
import android.os.Looper;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.BaseObservableKt;
import com.lorrotor.homgar.api.http.HomgarClient;
import com.lorrotor.homgar.api.http.ServiceGenerator;
import com.lorrotor.homgar.utils.LocalWeatherUtils;

import app.device.mvp.WeatherView;
import app.helpers.AppUtils;
import app.helpers.TransformUtils;
import app.text.PreferenceDelegate;
import app.base.BasePresenter;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import com.uber.autodispose.ObservableSubscribeProxy;
import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.reflect.KProperty;
import kotlin.text.StringsKt;

public final class WeatherPresenter extends BasePresenter<WeatherView> {
    public static final KProperty<Object>[] $$delegatedProperties = new KProperty[]{new MutablePropertyReference1Impl(WeatherPresenter.class, "errorLocation", "getErrorLocation()Ljava/lang/String;", 0)};
    public final HomgarClient client = ServiceGenerator.INSTANCE.createHomgarService(Business.INSTANCE.getMToken());
    /**
     * Backs the errorLocation property named in $$delegatedProperties. Its value is read as a
     * comma-separated list of "app_area" tags.
     */
    public final PreferenceDelegate errorLocation$delegate = new PreferenceDelegate("error_weather_location", "");

    public final Disposable fetchWeather(int area, int app, boolean HA1, boolean DA1) {
        // Comma separated tags of locations whose weather query failed before
        ArrayList errorLocationList = TransformUtils.copyToList(StringsKt.split((String) errorLocation$delegate.getValue($$delegatedProperties[0]), new String[]{","}, false, 0));
        // For example, app 3 and area 12 give the tag "3_12".
        final String locationTag = app + "_" + area;
        if (errorLocationList.contains(locationTag)) {
            // A known-bad location gets no request. A UI action is posted to the main thread after
            // 100 ms, and null is returned instead of a Disposable.
            new Handler(Looper.getMainLooper()).postDelayed(new androidx.activity.UiActionRunnable(this, 10), 100L);
            return null;
        }
        final long timestamp = System.currentTimeMillis();
        Random random = new Random();
        StringBuffer sb = new StringBuffer();

        // The nonce is 50 characters, each picked at random from the 62 letters and digits. The
        // server signature covers this nonce together with the timestamp.
        for (int i = 0; i < 50; i++) {
            sb.append("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".charAt(random.nextInt(62)));
        }

        String nonce = sb.toString();
        String sign = Business.INSTANCE.getWeatherSignature(String.valueOf(timestamp), nonce);
        List<String> keyList = new ArrayList<>();
        if (HA1) {
            keyList.add("av2.h1a");
        }

        if (DA1) {
            keyList.add("av2.d1a");
        }

        // Join the requested keys with commas
        String keys = "";
        int index = 0;

        for (int size = keyList.size(); index < size; ++index) {
            // Every key except the last gets a trailing comma. With both flags set, the first pass
            // gives "av2.h1a," and the second appends "av2.d1a", so keys is "av2.h1a,av2.d1a".
            // With neither flag set, it stays empty.
            String queryKey = keyList.size() + -1 == index ? keyList.get(index) : AppUtils.appendStringAndChar(new StringBuilder(), keyList.get(index), ',');
            keys = AppUtils.newBuilderWith(keys).append(queryKey).toString();
        }

        String weatherKey = LocalWeatherUtils.INSTANCE.getWeatherKey(area, app);
        Observable observable = BaseObservableKt.configurationCode(this.client.queryWeather("YOUR_WEATHER_API_KEY",
                timestamp, nonce, sign, area, app, weatherKey, keys, 48, 7));
        WeatherView currentView = this.view;
        Intrinsics.checkNotNull(currentView);
        // The error consumer gets the failed-location list and the tag, so it can act on this
        // location after a failure.
        return ((ObservableSubscribeProxy) observable.as(currentView.bindLifecycle())).subscribe(new WeatherConsumer(this, area, app, HA1, DA1), new DeviceCallback(this, errorLocationList, locationTag, 8));
    }
}
