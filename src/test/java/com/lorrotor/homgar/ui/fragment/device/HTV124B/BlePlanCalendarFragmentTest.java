/*
 * Checks that BlePlanCalendarFragment.getSeasonValue gives 100 when a month's pair in the season
 * dp is not hex. It registers an HTV124B model with one dp entry, builds a SubDevice from JSON
 * whose param holds that dp, and sets it into the fragment by reflection.
 */
package com.lorrotor.homgar.ui.fragment.device.HTV124B;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.lorrotor.homgar.api.http.response.RecDeviceDpModel;
import com.lorrotor.homgar.bean.SubDevice;
import com.lorrotor.homgar.constant.ProductModel;
import com.lorrotor.homgar.utils.GlobalModelUtils;

import app.text.PreferenceDelegate;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BlePlanCalendarFragmentTest {
    @Test
    public void aSeasonParamWithANonHexPairGives100() throws Exception {
        // The log the fallback writes to keeps its settings here, as the app sets them up.
        PreferenceDelegate.preferences = RuntimeEnvironment.getApplication().getSharedPreferences("test", 0);
        // An HTV124B whose season dp (type 22, code 23, port 1) is dp 50; its 24 characters hold "zz" in March.
        ProductModel.DeviceModel model = ProductModel.HTV124B.copy(531);
        // Only this one entry is left, so dp 50 is the model's sole dp.
        model.setDpList(new ArrayList<>());
        model.getDpList().add(new Gson().fromJson("{\"dpCode\":23,\"dpId\":50,\"dpPort\":1,\"dpType\":0}", RecDeviceDpModel.class));
        GlobalModelUtils.deviceModels.add(model);
        // pcode 531 is the number the model was made with. The param's "50=" prefix ties its 24
        // characters to dp 50.
        SubDevice device = new Gson().fromJson("{\"pcode\":531,\"modelCode\":641,\"param\":\"50=6464zz646464646464646464\"}", SubDevice.class);
        BlePlanCalendarFragment fragment = new BlePlanCalendarFragment();
        // The private field is set directly, so no fragment lifecycle runs before the call.
        Field subDevice = BlePlanCalendarFragment.class.getDeclaredField("subDevice");
        subDevice.setAccessible(true);
        subDevice.set(fragment, device);
        assertEquals(100, fragment.getSeasonValue(1));
    }
}
