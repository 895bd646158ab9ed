/*
 * Declares a DeviceRule type that adds no fields or methods.
 */
package app.device2;

import app.core.DeviceRule;

public class SceneTimerRule implements DeviceRule {
}
