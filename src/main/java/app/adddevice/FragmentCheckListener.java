/*
 * Handles checkbox changes for four fragment screens, chosen by mode. Mode 0 switches a Wi-Fi
 * setup button between its next and go-connect labels. Modes 1 and 2 switch a climate readout
 * between dew point and heat index. Any other mode switches a unit settings screen between 24-hour
 * and 12-hour time. Each branch casts the stored fragment to its own type, so a mismatched mode
 * and fragment throws ClassCastException on the first change. Modes 1 and 2 follow one routine:
 * pick the unit suffix from the current home, set the icon and title from the checked state,
 * format the reading or a placeholder, style the last character, then show it.
 */
package app.adddevice;

import android.text.SpannableString;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrotor.homgar.R;
import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.base.BaseFragment;
import com.lorrotor.homgar.bean.DevicePanel;
import com.lorrotor.homgar.bean.Home;
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddMainDeviceApWifiFragment;
import com.lorrotor.homgar.ui.fragment.device.HCS999FRF.HCS999FRFFragment;
import com.lorrotor.homgar.ui.fragment.device.HCS999FRF.HCS999FRF_PFragment;
import com.lorrotor.homgar.ui.fragment.home.UnitSettingsFragment;

import java.math.BigDecimal;
import java.util.Objects;

import adapter.GatewayViewUtilsKt;
import app.dialog.CommonUtils;
import app.helpers.AppUtils;
import network.IpUtils;
import span.PercentSpan;
import app.text.ClimateCalc;
import app.text.Logger;
import text.StringKey;
import app.text.TextManager;
import app.text.VibratorUtils;
import app.ui.adapter.UtilityHelper;
import kotlin.jvm.internal.Intrinsics;

public final class FragmentCheckListener implements CompoundButton.OnCheckedChangeListener {
    // Selects which fragment's checked-change handler this listener runs.
    public final int mode;
    /**
     * Typed as the common base so one listener class serves every mode; the cast to the concrete
     * fragment happens inside each branch.
     */
    public final BaseFragment fragment;

    /**
     * Stores the mode and fragment without checking that they match; a mismatch only shows when
     * the first change arrives.
     */
    public FragmentCheckListener(BaseFragment baseFragment, int i) {
        this.mode = i;
        this.fragment = baseFragment;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        // Text for the readout in modes 1 and 2. It starts as the unit suffix alone, then becomes
        // the value or -- with that suffix appended.
        String appendScaled;
        switch (this.mode) {
            case 0:
                // Mode 0 expects the Wi-Fi setup fragment; currentStep is written before any view
                // is touched, so it changes even if the button check below throws.
                AddMainDeviceApWifiFragment apWifiFragment = (AddMainDeviceApWifiFragment) this.fragment;
                int apWifiIndex = AddMainDeviceApWifiFragment.DEFAULT_INDEX;
                Intrinsics.checkNotNullParameter(apWifiFragment, "this$0");
                // currentStep mirrors the checkbox: 1 while checked, 0 otherwise.
                apWifiFragment.currentStep = z ? 1 : 0;
                if (z) {
                    Button button = apWifiFragment.nextButton;
                    // A null nextButton throws UninitializedPropertyAccessException named btnNext.
                    if (button == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("btnNext");
                        throw null;
                    }
                    CommonUtils.bindButtonText(TextManager.lookup, StringKey.BUTTON_NEXT_TEXT, button);
                    Logger logger = Logger.instance;
                    String logTag = apWifiFragment.tag;
                    // When checked, the button shows the next label and the message local ip: plus
                    // the getLocalIp result is logged at error level under the fragment's tag.
                    StringBuilder message = AppUtils.newBuilderWith("local ip:");
                    message.append(IpUtils.getLocalIp());
                    Logger.logError(logTag, message.toString());
                    return;
                }
                // Unchecked: the button label returns to go-connect; nothing is logged.
                Button button2 = apWifiFragment.nextButton;
                if (button2 != null) {
                    CommonUtils.bindButtonText(TextManager.lookup, StringKey.BUTTON_GO_CONNECT, button2);
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("btnNext");
                    throw null;
                }
            case 1:
                // Mode 1 expects the HCS999FRF fragment and reads its subDevicePanel and views.
                HCS999FRFFragment frfFragment = (HCS999FRFFragment) this.fragment;
                Intrinsics.checkNotNullParameter(frfFragment, "this$0");
                DevicePanel devicePanel = frfFragment.subDevicePanel;
                // Without a sub-device panel, nothing changes, not even the icon or title.
                if (devicePanel != null) {
                    Business business = Business.INSTANCE;
                    Home home = business.getMHome();
                    // The current home must exist; checkNotNull throws NullPointerException
                    // otherwise.
                    Intrinsics.checkNotNull(home);
                    // Temperature unit 0 selects the Celsius suffix; every other value selects
                    // Fahrenheit.
                    if (home.getTemperatureUnit() == 0) {
                        TextManager.TextLookup lookup = TextManager.lookup;
                        StringKey key = StringKey.UNIT_TEMPERATURE_CELSIUS;
                        // getText is called statically; the requireNonNull only throws if
                        // TextManager.lookup itself is null.
                        Objects.requireNonNull(lookup);
                        appendScaled = TextManager.TextLookup.getText(key);
                    } else {
                        TextManager.TextLookup lookup2 = TextManager.lookup;
                        StringKey key2 = StringKey.UNIT_TEMPERATURE_FAHRENHEIT;
                        Objects.requireNonNull(lookup2);
                        appendScaled = TextManager.TextLookup.getText(key2);
                    }
                    // Unchecked shows dew point with its icon; the checked path further down shows
                    // heat index.
                    if (!z) {
                        ImageView imageView = frfFragment.ivStatus1;
                        if (imageView == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("ivStatus1");
                            throw null;
                        }
                        imageView.setImageResource(R.mipmap.img_hcs016frf_td);
                        TextView textView = frfFragment.tvTDTitle;
                        if (textView == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("tvTDTitle");
                            throw null;
                        }
                        TextManager.TextLookup lookup3 = TextManager.lookup;
                        StringKey key3 = StringKey.WEATHER_DEW_POINT;
                        Objects.requireNonNull(lookup3);
                        textView.setText(TextManager.TextLookup.getText(key3));
                        // A reading is valid only when the panel is on, the Fahrenheit temperature
                        // equals none of three excluded values, and humidity is not -1. Otherwise
                        // the text becomes -- followed by the unit.
                        if (devicePanel.isTakeOn() && devicePanel.getTemperatureF() != 5000.0f && devicePanel.getTemperatureF() != 32767.0f && devicePanel.getTemperatureF() != -32768.0f && devicePanel.getHumidity() != -1) {
                            Float[] stepValues = ClimateCalc.STEP_VALUES;
                            float temperatureF = devicePanel.getTemperatureF();
                            int humidity = devicePanel.getHumidity();
                            Home home2 = business.getMHome();
                            Intrinsics.checkNotNull(home2);
                            // Humidity, Fahrenheit temperature and the home's unit are passed in;
                            // a result of exactly -1 is treated as no value.
                            float lookupLevel = ClimateCalc.lookupLevel(humidity, temperatureF, home2.getTemperatureUnit());
                            if (lookupLevel == -1.0f) {
                                // No value gives the same text as an invalid reading: -- plus the
                                // unit.
                                appendScaled = UtilityHelper.concat2("--", appendScaled);
                            } else {
                                // The float goes through String.valueOf so that BigDecimal gets
                                // its short decimal form rather than its full binary value. Scale
                                // 1, rounding mode 4 (half up) and the unit suffix are then passed
                                // to appendScaled.
                                appendScaled = GatewayViewUtilsKt.appendScaled(new BigDecimal(String.valueOf(lookupLevel)), 1, 4, new StringBuilder(), appendScaled);
                            }
                        } else {
                            appendScaled = UtilityHelper.concat2("--", appendScaled);
                        }
                        SpannableString spannableString = new SpannableString(appendScaled);
                        // Only the last character, which always belongs to the unit suffix, gets
                        // the PercentSpan; flag 17 is SPAN_INCLUSIVE_EXCLUSIVE. The string is
                        // never empty here, since it always holds a value or --.
                        spannableString.setSpan(new PercentSpan(0.2f, 2), spannableString.length() - 1, spannableString.length(), 17);
                        TextView textView2 = frfFragment.tvTD;
                        if (textView2 != null) {
                            // tvTD is set last. If it is null, the exception fires after the icon
                            // and title have already changed.
                            textView2.setText(spannableString);
                            return;
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("tvTD");
                            throw null;
                        }
                    }
                    // Checked: the icon and title switch to heat index.
                    ImageView imageView2 = frfFragment.ivStatus1;
                    if (imageView2 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("ivStatus1");
                        throw null;
                    }
                    imageView2.setImageResource(R.mipmap.img_hcs016frf_hot);
                    TextView textView3 = frfFragment.tvTDTitle;
                    if (textView3 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("tvTDTitle");
                        throw null;
                    }
                    TextManager.TextLookup lookup4 = TextManager.lookup;
                    StringKey key4 = StringKey.WEATHER_HEAT_INDEX;
                    Objects.requireNonNull(lookup4);
                    textView3.setText(TextManager.TextLookup.getText(key4));
                    if (devicePanel.isTakeOn() && devicePanel.getTemperatureF() != 5000.0f && devicePanel.getTemperatureF() != 32767.0f && devicePanel.getTemperatureF() != -32768.0f && devicePanel.getHumidity() != -1) {
                        Float[] stepValues2 = ClimateCalc.STEP_VALUES;
                        float temperatureF2 = devicePanel.getTemperatureF();
                        int humidity2 = devicePanel.getHumidity();
                        Home home3 = business.getMHome();
                        Intrinsics.checkNotNull(home3);
                        // Heat index comes from interpolateTableValue; a result of exactly -1.0
                        // means no value and shows --.
                        double interpolateTableValue = ClimateCalc.interpolateTableValue(humidity2, temperatureF2, home3.getTemperatureUnit());
                        if (interpolateTableValue == -1.0d) {
                            appendScaled = UtilityHelper.concat2("--", appendScaled);
                        } else {
                            // The double goes straight into BigDecimal and is rounded half up to
                            // one decimal before the suffix. For example, 91.25 becomes 91.3.
                            appendScaled = new BigDecimal(interpolateTableValue).setScale(1, 4) + appendScaled;
                        }
                    } else {
                        appendScaled = UtilityHelper.concat2("--", appendScaled);
                    }
                    SpannableString spannableString2 = new SpannableString(appendScaled);
                    spannableString2.setSpan(new PercentSpan(0.2f, 2), spannableString2.length() - 1, spannableString2.length(), 17);
                    TextView textView4 = frfFragment.tvTD;
                    if (textView4 != null) {
                        textView4.setText(spannableString2);
                        return;
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("tvTD");
                        throw null;
                    }
                }
                // Reached only when the panel is null, leaving the screen unchanged.
                return;
            case 2:
                // Mode 2 runs the same dew point and heat index routine as mode 1, on the
                // HCS999FRF_P fragment's panel and views.
                HCS999FRF_PFragment frfPFragment = (HCS999FRF_PFragment) this.fragment;
                Intrinsics.checkNotNullParameter(frfPFragment, "this$0");
                DevicePanel devicePanel2 = frfPFragment.subDevicePanel;
                // A null panel leaves this screen unchanged as well.
                if (devicePanel2 != null) {
                    Business business2 = Business.INSTANCE;
                    Home home4 = business2.getMHome();
                    Intrinsics.checkNotNull(home4);
                    if (home4.getTemperatureUnit() == 0) {
                        TextManager.TextLookup lookup5 = TextManager.lookup;
                        StringKey key5 = StringKey.UNIT_TEMPERATURE_CELSIUS;
                        Objects.requireNonNull(lookup5);
                        appendScaled = TextManager.TextLookup.getText(key5);
                    } else {
                        TextManager.TextLookup lookup6 = TextManager.lookup;
                        StringKey key6 = StringKey.UNIT_TEMPERATURE_FAHRENHEIT;
                        Objects.requireNonNull(lookup6);
                        appendScaled = TextManager.TextLookup.getText(key6);
                    }
                    if (!z) {
                        ImageView imageView3 = frfPFragment.ivStatus1;
                        if (imageView3 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("ivStatus1");
                            throw null;
                        }
                        imageView3.setImageResource(R.mipmap.img_hcs016frf_td);
                        TextView textView5 = frfPFragment.tvTDTitle;
                        if (textView5 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("tvTDTitle");
                            throw null;
                        }
                        TextManager.TextLookup lookup7 = TextManager.lookup;
                        StringKey key7 = StringKey.WEATHER_DEW_POINT;
                        Objects.requireNonNull(lookup7);
                        textView5.setText(TextManager.TextLookup.getText(key7));
                        // Same validity test as mode 1: panel on, temperature not one of the
                        // excluded values, humidity not -1.
                        if (devicePanel2.isTakeOn() && devicePanel2.getTemperatureF() != 5000.0f && devicePanel2.getTemperatureF() != 32767.0f && devicePanel2.getTemperatureF() != -32768.0f && devicePanel2.getHumidity() != -1) {
                            Float[] stepValues3 = ClimateCalc.STEP_VALUES;
                            float temperatureF3 = devicePanel2.getTemperatureF();
                            int humidity3 = devicePanel2.getHumidity();
                            Home home5 = business2.getMHome();
                            Intrinsics.checkNotNull(home5);
                            // A lookup result of exactly -1 shows -- plus the unit; any other
                            // value is formatted to one decimal, half up, through appendScaled.
                            float lookupLevel2 = ClimateCalc.lookupLevel(humidity3, temperatureF3, home5.getTemperatureUnit());
                            if (lookupLevel2 == -1.0f) {
                                appendScaled = UtilityHelper.concat2("--", appendScaled);
                            } else {
                                appendScaled = GatewayViewUtilsKt.appendScaled(new BigDecimal(String.valueOf(lookupLevel2)), 1, 4, new StringBuilder(), appendScaled);
                            }
                        } else {
                            appendScaled = UtilityHelper.concat2("--", appendScaled);
                        }
                        SpannableString spannableString3 = new SpannableString(appendScaled);
                        // Spans only the final character, as in mode 1.
                        spannableString3.setSpan(new PercentSpan(0.2f, 2), spannableString3.length() - 1, spannableString3.length(), 17);
                        TextView textView6 = frfPFragment.tvTD;
                        if (textView6 != null) {
                            textView6.setText(spannableString3);
                            return;
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("tvTD");
                            throw null;
                        }
                    }
                    ImageView imageView4 = frfPFragment.ivStatus1;
                    if (imageView4 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("ivStatus1");
                        throw null;
                    }
                    imageView4.setImageResource(R.mipmap.img_hcs016frf_hot);
                    TextView textView7 = frfPFragment.tvTDTitle;
                    if (textView7 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("tvTDTitle");
                        throw null;
                    }
                    TextManager.TextLookup lookup8 = TextManager.lookup;
                    StringKey key8 = StringKey.WEATHER_HEAT_INDEX;
                    Objects.requireNonNull(lookup8);
                    textView7.setText(TextManager.TextLookup.getText(key8));
                    if (devicePanel2.isTakeOn() && devicePanel2.getTemperatureF() != 5000.0f && devicePanel2.getTemperatureF() != 32767.0f && devicePanel2.getTemperatureF() != -32768.0f && devicePanel2.getHumidity() != -1) {
                        Float[] stepValues4 = ClimateCalc.STEP_VALUES;
                        float temperatureF4 = devicePanel2.getTemperatureF();
                        int humidity4 = devicePanel2.getHumidity();
                        Home home6 = business2.getMHome();
                        Intrinsics.checkNotNull(home6);
                        double interpolateTableValue2 = ClimateCalc.interpolateTableValue(humidity4, temperatureF4, home6.getTemperatureUnit());
                        if (interpolateTableValue2 == -1.0d) {
                            appendScaled = UtilityHelper.concat2("--", appendScaled);
                        } else {
                            // Rounded half up to one decimal before the suffix. For example, an
                            // interpolated 72.04 shows as 72.0.
                            appendScaled = new BigDecimal(interpolateTableValue2).setScale(1, 4) + appendScaled;
                        }
                    } else {
                        appendScaled = UtilityHelper.concat2("--", appendScaled);
                    }
                    SpannableString spannableString4 = new SpannableString(appendScaled);
                    spannableString4.setSpan(new PercentSpan(0.2f, 2), spannableString4.length() - 1, spannableString4.length(), 17);
                    TextView textView8 = frfPFragment.tvTD;
                    if (textView8 != null) {
                        textView8.setText(spannableString4);
                        return;
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("tvTD");
                        throw null;
                    }
                }
                // Reached only when the panel is null.
                return;
            default:
                // Any mode other than 0, 1 and 2 expects the unit settings fragment.
                UnitSettingsFragment unitFragment = (UnitSettingsFragment) this.fragment;
                Intrinsics.checkNotNullParameter(unitFragment, "this$0");
                // The vibration happens first on every toggle, in both directions, even if a label
                // check below throws.
                VibratorUtils.vibrate2(unitFragment.getAppContext());
                // Checked means 24-hour time; unchecked means 12-hour time.
                if (z) {
                    TextView textView9 = unitFragment.tvTime;
                    if (textView9 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("tvTime");
                        throw null;
                    }
                    String text24 = unitFragment.unit24H;
                    // unit24H and unit12H must be set before toggling; a null label throws
                    // UninitializedPropertyAccessException.
                    if (text24 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("unit24H");
                        throw null;
                    }
                    textView9.setText(text24);
                    // Masking with 0xfe clears bit 0, and also any bit above 7. For example, flags
                    // 3 become 2.
                    unitFragment.unitFlags &= 0xfe;
                    return;
                }
                TextView textView10 = unitFragment.tvTime;
                if (textView10 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("tvTime");
                    throw null;
                }
                String text12 = unitFragment.unit12H;
                if (text12 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("unit12H");
                    throw null;
                }
                textView10.setText(text12);
                // Setting bit 0 turns 2 into 3 and leaves 3 unchanged; the label change above
                // happens first.
                unitFragment.unitFlags |= 1;
                return;
        }
    }
}
