/*
 * Accepts a device only on a positivo "twist 2 pro" build (case-insensitive), when the device kind
 * is 0 and the state is DEFAULT, and reports no fallback.
 */
package app.device2;

import android.os.Build;

import model.DeviceModels.DeviceInfo;
import app.state.DeviceState;

public class BrandModelFilter implements DeviceFilter {
  @Override
  public final boolean accepts(DeviceInfo device, DeviceState state) {
    boolean isPositivoTwist =
        "positivo".equalsIgnoreCase(Build.BRAND)
            && "twist 2 pro".equalsIgnoreCase(Build.MODEL);
    return isPositivoTwist
        && device.getKind() == 0
        && state == DeviceState.DEFAULT;
  }

  @Override
  public final boolean usesFallback() {
    return false;
  }
}
