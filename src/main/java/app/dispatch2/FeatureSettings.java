/*
 * Immutable value holding a camera mode and a required maximum bit depth, exposed as a and b
 * through n2_2.b_2. Equality compares those two accessors against any n2_2.b_2, not only this
 * class, and hashCode mixes both fields with 1000003.
 */
package app.dispatch2;

import app.helpers.AppUtils;

public final class FeatureSettings extends n2_2.b_2 {
    public final int cameraMode;
    public final int requiredMaxBitDepth;

    public FeatureSettings(int cameraMode, int requiredMaxBitDepth) {
        this.cameraMode = cameraMode;
        this.requiredMaxBitDepth = requiredMaxBitDepth;
    }

    @Override
    public final int a() {
        return this.cameraMode;
    }

    @Override
    public final int b() {
        return this.requiredMaxBitDepth;
    }

    public final boolean equals(Object obj) {
        // Because any n2_2.b_2 with equal a and b matches, objects of another subclass can be
        // equal to this one.
        return obj == this || ((obj instanceof n2_2.b_2) && this.cameraMode == ((n2_2.b_2) obj).a() && this.requiredMaxBitDepth == ((n2_2.b_2) obj).b());
    }

    public final int hashCode() {
        // Int arithmetic wraps; e.g. mode 0 and depth 8 give 1000003 * 1000003 = -721379959 after
        // overflow, then XOR 8 gives -721379967.
        return ((this.cameraMode ^ 1000003) * 1000003) ^ this.requiredMaxBitDepth;
    }

    public final String toString() {
        StringBuilder s = AppUtils.newBuilderWith("FeatureSettings{cameraMode=");
        s.append(this.cameraMode);
        s.append(", requiredMaxBitDepth=");
        return AppUtils.appendIntAndString(s, this.requiredMaxBitDepth, "}");
    }
}
