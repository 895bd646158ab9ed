/*
 * Consumes a weather query response for HomeTabPresenter. It first stores the response's key under
 * keyIndex and keyType. If the daily forecast holds at least one item, it caches the response
 * under that key and shows it on the home view. Otherwise it logs the response under the
 * presenter's tag and reports failure to the view with an empty message.
 */
package app.device;

import com.lorrotor.homgar.api.http.response.base.Optional;
import com.lorrotor.homgar.bean.QueryWeatherDaily;
import com.lorrotor.homgar.bean.QueryWeatherInfo;
import com.lorrotor.homgar.utils.LocalWeatherUtils;

import java.util.Collection;

import app.device.mvp.HomeView;
import app.text.Logger;
import io.reactivex.functions.Consumer;

public final class WeatherInfoConsumer implements Consumer {

    public final int keyIndex;
    public final int keyType;
    public final HomeTabPresenter presenter;

    public WeatherInfoConsumer(int keyIndex, int keyType, HomeTabPresenter homePresenter) {
        this.keyIndex = keyIndex;
        this.keyType = keyType;
        this.presenter = homePresenter;
    }

    @Override
    public final void accept(Object obj) {
        int i = this.keyIndex;
        int j = this.keyType;
        HomeTabPresenter homePresenter = this.presenter;
        Optional optional = (Optional) obj;
        QueryWeatherInfo queryWeatherInfo = (QueryWeatherInfo) optional.get();
        // The key is saved before the forecast is checked, so a response that ends on the failure
        // path still updates the stored key.
        LocalWeatherUtils.INSTANCE.saveWeatherKey(i, j, queryWeatherInfo.getKey());
        QueryWeatherDaily daily = queryWeatherInfo.getDaily();
        // Three cases fall through to failure: a null daily block, a null item list and an empty
        // list. For example, a daily block with zero items skips the cache and calls
        // onWeatherFailed("").
        if ((daily != null ? daily.getItems() : null) != null) {
            QueryWeatherDaily daily2 = queryWeatherInfo.getDaily();
            boolean hasItems = false;
            if (daily2 != null) {
                Collection items = daily2.getItems();
                if (items != null && !items.isEmpty()) {
                    hasItems = true;
                }
            }
            if (hasItems) {
                String key = queryWeatherInfo.getKey();
                // Caching happens before the view is checked, so the data is stored even when no
                // view is attached.
                LocalWeatherUtils.INSTANCE.cacheWeatherInfo(key, 3, queryWeatherInfo);
                HomeView homeView = (HomeView) homePresenter.view;
                if (homeView != null) {
                    homeView.showWeather(queryWeatherInfo);
                    return;
                }
                return;
            }
        }
        // String.valueOf logs the whole response via its toString, so the failed payload can be
        // inspected.
        Logger.logError(homePresenter.tag, String.valueOf(queryWeatherInfo));
        HomeView homeView2 = (HomeView) homePresenter.view;
        if (homeView2 != null) {
            homeView2.onWeatherFailed("");
        }
    }
}
