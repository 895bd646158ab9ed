/*
 * Holds one snapshot request made of a JPEG quality, a rotation in degrees and a Void completer,
 * all read through the SnapshotRequest accessors. equals and hashCode use all three fields, with
 * the completer compared through its own equals and hashCode.
 */
package app.async;

import futures.CompleterSource;
import app.helpers.AppUtils;

public final class PendingSnapshot extends GlRenderer.SnapshotRequest {
    public final CompleterSource.Completer<Void> completer;
    public final int jpegQuality;
    public final int rotationDegrees;

    /**
     * Quality and rotation are stored as given with no range check; the argument order differs
     * from the field declaration order, which lists the completer first.
     */
    public PendingSnapshot(int jpegQuality, int rotationDegrees, CompleterSource.Completer<Void> completer) {
        this.jpegQuality = jpegQuality;
        this.rotationDegrees = rotationDegrees;
        this.completer = completer;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // Any SnapshotRequest with the same quality and rotation and an equal completer matches,
        // so two requests with identical numbers but distinct completers are not equal.
        if (obj instanceof GlRenderer.SnapshotRequest) {
            GlRenderer.SnapshotRequest snapshotRequest = (GlRenderer.SnapshotRequest) obj;
            return this.jpegQuality == snapshotRequest.jpegQuality() && this.rotationDegrees == snapshotRequest.rotationDegrees() && this.completer.equals(snapshotRequest.completer());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return ((((this.jpegQuality ^ 1000003) * 1000003) ^ this.rotationDegrees) * 1000003) ^ this.completer.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder builderWith = AppUtils.newBuilderWith("PendingSnapshot{jpegQuality=");
        builderWith.append(this.jpegQuality);
        builderWith.append(", rotationDegrees=");
        builderWith.append(this.rotationDegrees);
        builderWith.append(", completer=");
        builderWith.append(this.completer);
        builderWith.append("}");
        return builderWith.toString();
    }

    @Override
    public CompleterSource.Completer<Void> completer() {
        return this.completer;
    }

    @Override
    public int jpegQuality() {
        return this.jpegQuality;
    }

    @Override
    public int rotationDegrees() {
        return this.rotationDegrees;
    }
}
