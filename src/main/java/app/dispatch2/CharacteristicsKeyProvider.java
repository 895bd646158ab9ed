/*
 * Answers camera characteristic key lookups by forwarding each key to the held p.t_2 object's a
 * method.
 */
package app.dispatch2;

import android.hardware.camera2.CameraCharacteristics;

public final class CharacteristicsKeyProvider implements s.c {
    public final int mode;
    public final p.t_2 characteristics;

    public CharacteristicsKeyProvider(p.t_2 characteristics, int mode) {
        this.mode = mode;
        this.characteristics = characteristics;
    }

    @Override
    public final Object b(CameraCharacteristics.Key key) {
        // The switch has only a default branch, so every mode value takes the same lookup.
        switch (this.mode) {
            default:
                return this.characteristics.a(key);
        }
    }
}
