/*
 * One click listener reused across screens: the constructor stores an owner object and an int, and
 * onClick switches on that int, casts the owner to the type that case expects and runs its
 * handler. Case 0 builds and shows the home screen's settings popup. Cases 1 to 6 toggle a guide
 * checkbox, expand or collapse sections, page a calendar, step a warning value down or zoom a map
 * out. Any other value toggles one repeat-day flag in a dialog.
 */
package app.home.actions;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorrotor.homgar.R;
import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.bean.Home;
import com.lorrotor.homgar.ui.fragment.HomeFragment;
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.AddMainDeviceStepFragment;
import com.lorrotor.homgar.ui.fragment.device.HTV0537FRF.TiCoreControllerSettingsFragment;
import com.lorrotor.homgar.ui.fragment.device.HTV124B.BlePlanCalendarFragment;
import com.lorrotor.homgar.ui.fragment.device.TariffItemSettingsFragment;
import com.lorrotor.homgar.ui.fragment.device.WarningValueSettingsFragment;
import com.lorrotor.homgar.ui.fragment.GoogleMapFragment;
import com.haibin.calendarview.CalendarView;

import java.math.BigDecimal;

import app.text.PreferenceDelegate;
import text.StringKey;
import app.text.TextManager;
import app.ui.adapter.ViewUtilsKt;
import app.ui.listeners.PopupDeviceManagerListener;
import app.ui.listeners.PopupHomeSettingsListener;
import app.ui.listeners.PopupToggleListTypeListener;
import app.util.DensityUtils;
import androidx.core.view.ViewGroupKt;
import java.util.Iterator;
import app.dialog.RepeatCustomDialog;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import kotlin.jvm.internal.Intrinsics;

/**
 * Click listener shared by several screens; {@code $type} selects which owner's handler runs.
 */
public final class ViewClickDispatcher implements View.OnClickListener {
    /**
     * Must match the owner's type. For example, 3 requires a BlePlanCalendarFragment, and a
     * mismatch throws ClassCastException at the cast.
     */
    public final int $type;
    /**
     * Declared as a context-menu listener, a type that the fragments and the dialog used here all
     * share. Each case casts it back to its concrete type.
     */
    public final View.OnCreateContextMenuListener listener;

    public ViewClickDispatcher(View.OnCreateContextMenuListener listener, int type) {
        this.$type = type;
        this.listener = listener;
    }

    @Override
    public final void onClick(View view) {
        switch ($type) {
            case 0: {
                HomeFragment fragment = (HomeFragment) listener;
                Intrinsics.checkNotNullParameter(fragment, "this$0");
                Intrinsics.checkNotNullExpressionValue(view, "it");
                // The popup content is inflated fresh with no parent on every click, so each tap
                // builds a new popup window.
                View contentView = LayoutInflater.from(fragment.getAppContext()).inflate(R.layout.pop_home_settings, null);
                View parentView = contentView.findViewById(R.id.llParent);
                Intrinsics.checkNotNullExpressionValue(parentView, "contentView.findViewById(R.id.llParent)");
                LinearLayout llParent = (LinearLayout) parentView;
                View listTypeView = contentView.findViewById(R.id.llListType);
                Intrinsics.checkNotNullExpressionValue(listTypeView, "contentView.findViewById(R.id.llListType)");
                LinearLayout llListType = (LinearLayout) listTypeView;
                View homeSettingsView = contentView.findViewById(R.id.llHomeSettings);
                Intrinsics.checkNotNullExpressionValue(homeSettingsView, "contentView.findViewById(R.id.llHomeSettings)");
                LinearLayout llHomeSettings = (LinearLayout) homeSettingsView;
                View deviceManagerView = contentView.findViewById(R.id.llDeviceManager);
                Intrinsics.checkNotNullExpressionValue(deviceManagerView, "contentView.findViewById(R.id.llDeviceManager)");
                LinearLayout llDeviceManager = (LinearLayout) deviceManagerView;
                View listTypeTextView = contentView.findViewById(R.id.tvListType);
                Intrinsics.checkNotNullExpressionValue(listTypeTextView, "contentView.findViewById(R.id.tvListType)");
                TextView tvListType = (TextView) listTypeTextView;
                View homeSettingsTextView = contentView.findViewById(R.id.tvHomeSettings);
                Intrinsics.checkNotNullExpressionValue(homeSettingsTextView, "contentView.findViewById(R.id.tvHomeSettings)");
                TextView tvHomeSettings = (TextView) homeSettingsTextView;
                View deviceManagerTextView = contentView.findViewById(R.id.tvDeviceManager);
                Intrinsics.checkNotNullExpressionValue(deviceManagerTextView, "contentView.findViewById(R.id.tvDeviceManager)");
                TextView tvDeviceManager = (TextView) deviceManagerTextView;
                View listTypeImageView = contentView.findViewById(R.id.ivListType);
                Intrinsics.checkNotNullExpressionValue(listTypeImageView, "contentView.findViewById(R.id.ivListType)");
                ImageView ivListType = (ImageView) listTypeImageView;
                View homeSettingsImageView = contentView.findViewById(R.id.ivHomeSettings);
                Intrinsics.checkNotNullExpressionValue(homeSettingsImageView, "contentView.findViewById(R.id.ivHomeSettings)");
                ImageView ivHomeSettings = (ImageView) homeSettingsImageView;
                Business business;
                Home mHome;
                // The preference key is SHARE_TARGET + "_list_type_" + home id + "_" + user id,
                // with false as the default. With no current home the id part becomes the text
                // "null", so every no-home state reads the same key.
                PreferenceDelegate listTypePref = new PreferenceDelegate<>(new StringBuilder().append((business = Business.INSTANCE).getSHARE_TARGET())
                        .append("_list_type_").append((mHome = business.getMHome()) != null ? mHome.getHid() : null)
                        .append('_').append(business.getUID()).toString(), Boolean.FALSE);
                // A stored false shows the list-view icon and the linear label, and a stored true
                // shows the grid-view icon and the grid label. The same delegate instance is
                // handed to the toggle listener further down.
                if (!(Boolean) listTypePref.getValue(PopupToggleListTypeListener.isListTypeProperty)) {
                    ivListType.setImageResource(R.mipmap.img_sp_listview);
                    ViewUtilsKt.setTextFromResult(TextManager.lookup, StringKey.LIST_LINEAR_VIEW, tvListType);
                } else {
                    ivListType.setImageResource(R.mipmap.img_sp_gridview);
                    ViewUtilsKt.setTextFromResult(TextManager.lookup, StringKey.LIST_GRID_VIEW, tvListType);
                }
                ViewUtilsKt.setTextFromResult(TextManager.lookup, StringKey.HOME_TITLE, tvHomeSettings);
                tvDeviceManager.setText(TextManager.TextLookup.getText(StringKey.DEVICE_MANAGEMENT_TITLE));
                // Widest child decides the popup width, capped by the layout width minus a margin
                Iterator<View> childIterator = ViewGroupKt.iterator(llParent);
                int maxWidth = 0;
                while (childIterator.hasNext()) {
                    View child = (View) childIterator.next();
                    // Both measure specs use mode 0, UNSPECIFIED, so each child reports its
                    // natural width.
                    child.measure(View.MeasureSpec.makeMeasureSpec(0, 0), View.MeasureSpec.makeMeasureSpec(0, 0));
                    int measuredWidth = child.getMeasuredWidth();
                    if (measuredWidth > maxWidth) {
                        maxWidth = measuredWidth;
                    }
                }
                // Example: a layout width of 1080 px and 12 dp converting to 36 px give a cap of
                // 1044. A widest child of 1200 px is clamped to 1044, while one of 800 px keeps
                // 800.
                int maxAllowedWidth = Business.INSTANCE.getLayoutWidth() - DensityUtils.dpToPx(fragment.getAppContext(), 12);
                int popupWidth = maxWidth > maxAllowedWidth ? maxAllowedWidth : maxWidth;
                ViewGroup.LayoutParams parentParams = llParent.getLayoutParams();
                parentParams.width = popupWidth;
                llParent.setLayoutParams(parentParams);
                Iterator<View> childIterator2 = ViewGroupKt.iterator(llParent);
                while (childIterator2.hasNext()) {
                    View child = (View) childIterator2.next();
                    ViewGroup.LayoutParams childParams = child.getLayoutParams();
                    // -1 is MATCH_PARENT, so every row stretches to the parent's fixed width and
                    // the rows line up whatever their text length.
                    childParams.width = -1;
                    child.setLayoutParams(childParams);
                }
                Business currentBusiness = Business.INSTANCE;
                Home currentHome = currentBusiness.getMHome();
                Integer owner;
                // An owner code of 1 shows the device manager row. A null home, a null owner or
                // any other value falls back to checking for a right code of 1. If neither holds,
                // the row keeps the visibility set in the layout.
                boolean isOwner = currentHome != null && (owner = currentHome.getOwner()) != null && owner.intValue() == 1;
                if (!isOwner) {
                    Home home = currentBusiness.getMHome();
                    Integer rightCode;
                    boolean hasRight = home != null && (rightCode = home.getRightCode()) != null && rightCode.intValue() == 1;
                    if (hasRight) {
                        llDeviceManager.setVisibility(0);
                    }
                } else {
                    llDeviceManager.setVisibility(0);
                }
                // -2 is WRAP_CONTENT in both dimensions. Making the popup outside-touchable and
                // focusable lets a tap outside it or the back key dismiss it.
                PopupWindow window = new PopupWindow(contentView, -2, -2);
                window.setOutsideTouchable(true);
                window.setFocusable(true);
                // Measured after the parent's width was fixed, so this width reflects the clamp
                // above.
                contentView.measure(0, 0);
                int popupMeasuredWidth = contentView.getMeasuredWidth();
                View btnManageRoom = fragment.btnManageRoom;
                if (btnManageRoom == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("btnManageRoom");
                    throw null;
                }
                // Example: a popup of 600 px, a button of 120 px and 6 dp as 18 px give offsetX =
                // 600 - 60 - 18 = 522. Integer division drops the half pixel for odd button
                // widths.
                int offsetX = popupMeasuredWidth - btnManageRoom.getMeasuredWidth() / 2 - DensityUtils.dpToPx(fragment.getAppContext(), 6);
                // The window exists before the row listeners are created, so each of them is given
                // this popup instance.
                llListType.setOnClickListener(new PopupToggleListTypeListener(window, listTypePref, 1));
                llHomeSettings.setOnClickListener(new PopupHomeSettingsListener(window, fragment, 1));
                llDeviceManager.setOnClickListener(new PopupDeviceManagerListener(fragment, 2, window));
                // The popup is anchored to the clicked view and shifted left by offsetX;
                // btnManageRoom only supplies its width. That view must be bound, or the lookup
                // above throws.
                window.showAsDropDown(view, -offsetX, 0);
                return;
            }
            case 1: {
                AddMainDeviceStepFragment fragment = (AddMainDeviceStepFragment) listener;
                Intrinsics.checkNotNullParameter(fragment, "this$0");
                CompoundButton guideCheckBox = fragment.guideCheckBox;
                if (guideCheckBox == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("cbGuide");
                    throw null;
                }
                // Flips the checkbox, which fires any checked-change listener set on it.
                guideCheckBox.setChecked(!guideCheckBox.isChecked());
                return;
            }
            case 2: {
                TiCoreControllerSettingsFragment fragment = (TiCoreControllerSettingsFragment) listener;
                Intrinsics.checkNotNullParameter(fragment, "this$0");
                View content2Layout = fragment.llContent2;
                if (content2Layout == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("llContent2");
                    throw null;
                }
                // VISIBLE (0) collapses the section and turns the chevron to 0 degrees, while GONE
                // (8) expands it and turns the chevron to 90. INVISIBLE (4) matches neither
                // branch, so the click then does nothing.
                int visibility = content2Layout.getVisibility();
                if (visibility != 0) {
                    if (visibility == 8) {
                        View chevron = fragment.iv2Chevron1;
                        if (chevron == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("iv2Chevron1");
                            throw null;
                        }
                        chevron.setRotation(90.0F);
                        View content = fragment.llContent2;
                        if (content == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("llContent2");
                            throw null;
                        }
                        content.setVisibility(0);
                    }
                } else {
                    View chevron = fragment.iv2Chevron1;
                    if (chevron == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("iv2Chevron1");
                        throw null;
                    }
                    chevron.setRotation(0.0F);
                    View content = fragment.llContent2;
                    if (content == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("llContent2");
                        throw null;
                    }
                    content.setVisibility(8);
                }
                return;
            }
            case 3: {
                BlePlanCalendarFragment fragment = (BlePlanCalendarFragment) listener;
                Intrinsics.checkNotNullParameter(fragment, "this$0");
                CalendarView calendarView = fragment.calendarView;
                if (calendarView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mCalendarView");
                    throw null;
                }
                // Moves the calendar to its next page and leaves every other view untouched.
                calendarView.scrollToNext();
                return;
            }
            case 4: {
                TariffItemSettingsFragment fragment = (TariffItemSettingsFragment) listener;
                Intrinsics.checkNotNullParameter(fragment, "this$0");
                View startTimePicker = fragment.startTimePicker;
                if (startTimePicker == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("tpStartTime");
                    throw null;
                }
                // The start picker is always hidden, so at most one of the two pickers is open
                // after this click.
                startTimePicker.setVisibility(8);
                View endTimePicker = fragment.endTimePicker;
                if (endTimePicker == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("tpEndTime");
                    throw null;
                }
                // The end picker toggles. A hidden picker is shown with its chevron rotated to 90,
                // and any other state hides it and rotates the chevron back to 0.
                if (endTimePicker.getVisibility() == 8) {
                    View endPicker = fragment.endTimePicker;
                    if (endPicker == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("tpEndTime");
                        throw null;
                    }
                    endPicker.setVisibility(0);
                    View endChevron = fragment.endChevron;
                    if (endChevron == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("ivChevron3");
                        throw null;
                    }
                    endChevron.setRotation(90.0F);
                } else {
                    View endPicker = fragment.endTimePicker;
                    if (endPicker == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("tpEndTime");
                        throw null;
                    }
                    endPicker.setVisibility(8);
                    View endChevron = fragment.endChevron;
                    if (endChevron == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("ivChevron3");
                        throw null;
                    }
                    endChevron.setRotation(0.0F);
                }
                return;
            }
            case 5: {
                WarningValueSettingsFragment fragment = (WarningValueSettingsFragment) listener;
                Intrinsics.checkNotNullParameter(fragment, "this$0");
                // Step down by one unit of the last decimal place, rounded half up
                float floatValue = new BigDecimal(String.valueOf(fragment.highValue - 1.0F / (float) Math.pow(10.0F, fragment.scale)))
                        .setScale(fragment.scale, 4).floatValue();
                // A step that would fall below lowValue is discarded, but refreshValues(true) is
                // called either way.
                if (floatValue >= fragment.lowValue) {
                    fragment.highValue = floatValue;
                }
                fragment.refreshValues(true);
                return;
            }
            case 6: {
                GoogleMapFragment fragment = (GoogleMapFragment) listener;
                Intrinsics.checkNotNullParameter(fragment, "this$0");
                GoogleMap map = fragment.googleMap;
                // With no map set, the click is ignored.
                if (map != null) {
                    map.animateCamera(CameraUpdateFactory.zoomOut());
                }
                return;
            }
            default: {
                RepeatCustomDialog dialog = (RepeatCustomDialog) listener;
                Intrinsics.checkNotNullParameter(dialog, "this$0");
                // Index 5 needs an array of at least six entries, and a null entry would throw
                // NullPointerException on unboxing. The flag is flipped in place, then
                // refreshSelection is called.
                Boolean[] repeatDays = dialog.repeatDays;
                repeatDays[5] = !repeatDays[5];
                dialog.refreshSelection();
                return;
            }
        }
    }
}
