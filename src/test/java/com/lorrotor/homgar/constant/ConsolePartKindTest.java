package com.lorrotor.homgar.constant;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ConsolePartKindTest {
    @Test
    public void eachConsolesOwnPartIsClassedLikeTheV7s() {
        // A Wi-Fi console's own part (its sub device 1) is classed as the Wi-Fi device, as the V7's is.
        for (ProductModel.DeviceModel part : new ProductModel.DeviceModel[]{
                ProductModel.HWS388WRF_V7, ProductModel.HWS019WRF_V2, ProductModel.HIS019WRF_V3}) {
            assertTrue(part.getModel(), ProductModel.isMainDeviceModel(part.getPCode()));
            assertFalse(part.getModel(), ProductModel.isDeviceProduct(part.getPCode()));
        }
    }
}
