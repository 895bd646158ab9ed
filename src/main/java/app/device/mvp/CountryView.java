package app.device.mvp;

import com.lorrotor.homgar.bean.Country;

import java.util.List;

import app.base.BaseView;

/**
 * The wildcard lets callers pass a list of any Country subtype.
 */
public interface CountryView extends BaseView {
    void onCountries(List<? extends Country> countries);
}
