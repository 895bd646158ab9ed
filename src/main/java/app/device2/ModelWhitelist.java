/*
 * Publishes a fixed-size list of two model strings as a DeviceRule.
 */
package app.device2;

import java.util.Arrays;
import java.util.List;

import app.core.DeviceRule;

public class ModelWhitelist implements DeviceRule {
  public static final List<String> supportedModels = Arrays.asList("SM-N9208", "SM-G920V");
}
