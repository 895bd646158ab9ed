package app.device.mvp;

import com.lorrotor.homgar.bean.Country;

import java.util.List;

import app.base.BaseView;

/**
 * The wildcard lets callers pass a list of any Country subtype.
 */
public interface CountryView extends BaseView {
    default void onCountries(List<? extends Country> countries) { }

    /** The home's zone was saved; TimezoneFragment names it onSetHomeSuccess. */
    default void onZoneUpdated() { onSetHomeSuccess(); }

    default void onSetHomeSuccess() { }
}
