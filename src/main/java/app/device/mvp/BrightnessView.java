/*
 * Setters for brightness and speed; unlike its neighbours, it does not extend BaseView.
 */
package app.device.mvp;

public interface BrightnessView {
    void setBrightness(int brightness);
    void setSpeed(float speed);
}
