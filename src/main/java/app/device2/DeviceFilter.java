/*
 * A DeviceRule that accepts or rejects a device in a state, and reports a fallback flag.
 */
package app.device2;

import model.DeviceModels.DeviceInfo;
import app.core.DeviceRule;
import app.state.DeviceState;

public interface DeviceFilter extends DeviceRule {
  boolean accepts(DeviceInfo device, DeviceState state);
  boolean usesFallback();
}
