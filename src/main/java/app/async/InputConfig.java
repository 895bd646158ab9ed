/*
 * Pairs a SurfaceEdge with its list of output configs and exposes both through the InputConfigSpec
 * accessors. The constructor rejects either value when null, and equality, hashing and the string
 * form all use both fields.
 */
package app.async;

import java.util.List;

import app.helpers.AppUtils;

public final class InputConfig extends ArrayUtils.InputConfigSpec {
    public final List<ArrayUtils.OutConfig> outConfigs;
    public final SurfaceEdge surfaceEdge;

    /**
     * surfaceEdge is checked first, so when both arguments are null the message names surfaceEdge.
     * The list is kept by reference, so later changes to it by the caller affect equals and
     * hashCode.
     */
    public InputConfig(SurfaceEdge surfaceEdge, List<ArrayUtils.OutConfig> list) {
        if (surfaceEdge == null) {
            throw new NullPointerException("Null surfaceEdge");
        }
        this.surfaceEdge = surfaceEdge;
        if (list != null) {
            this.outConfigs = list;
            return;
        }
        throw new NullPointerException("Null outConfigs");
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // Any InputConfigSpec with equal accessor values counts as equal, not only another
        // InputConfig.
        if (obj instanceof ArrayUtils.InputConfigSpec) {
            ArrayUtils.InputConfigSpec inputConfigSpec = (ArrayUtils.InputConfigSpec) obj;
            return this.surfaceEdge.equals(inputConfigSpec.surfaceEdge()) && this.outConfigs.equals(inputConfigSpec.outConfigs());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return ((this.surfaceEdge.hashCode() ^ 1000003) * 1000003) ^ this.outConfigs.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder builderWith = AppUtils.newBuilderWith("In{surfaceEdge=");
        builderWith.append(this.surfaceEdge);
        builderWith.append(", outConfigs=");
        builderWith.append(this.outConfigs);
        builderWith.append("}");
        return builderWith.toString();
    }

    @Override
    public List<ArrayUtils.OutConfig> outConfigs() {
        return this.outConfigs;
    }

    @Override
    public SurfaceEdge surfaceEdge() {
        return this.surfaceEdge;
    }
}
