/*
 * Item-click listener for a soil-type list. A tap copies the tapped entry's type and parameter
 * into the fragment's selection and asks it to redraw. Taps are ignored when editing is disabled
 * or the position lies past the end of soilTypes.
 */
package app.ui.listener;

import android.view.View;
import android.widget.AdapterView;

import com.lorrotor.homgar.bean.SoilTypeDataBean;
import com.lorrotor.homgar.ui.fragment.device.HCS021FRF.SecondSensorSoilTypeFragment;

import kotlin.jvm.internal.Intrinsics;

public final class SoilTypeSelectListener implements AdapterView.OnItemClickListener {
    public final SecondSensorSoilTypeFragment fragment;

    public SoilTypeSelectListener(SecondSensorSoilTypeFragment secondSensorSoilTypeFragment) {
        this.fragment = secondSensorSoilTypeFragment;
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int i, long j) {
        SecondSensorSoilTypeFragment secondSensorSoilTypeFragment = this.fragment;
        Intrinsics.checkNotNullParameter(secondSensorSoilTypeFragment, "this$0");
        // The size check makes taps at a position of soilTypes.size() or more do nothing instead
        // of throwing IndexOutOfBoundsException.
        if (i < secondSensorSoilTypeFragment.soilTypes.size() && secondSensorSoilTypeFragment.canEdit) {
            Object obj = secondSensorSoilTypeFragment.soilTypes.get(i);
            // Throws NullPointerException if the list holds null at this position.
            Intrinsics.checkNotNullExpressionValue(obj, "soilTypes[position]");
            SoilTypeDataBean soilTypeDataBean = (SoilTypeDataBean) obj;
            // Both selection fields are set before refreshData, so the refresh sees the type and
            // parameter of the same entry.
            secondSensorSoilTypeFragment.selectedSoilType = soilTypeDataBean.getType();
            secondSensorSoilTypeFragment.selectedParam = soilTypeDataBean.getParam();
            secondSensorSoilTypeFragment.refreshData();
        }
    }
}
