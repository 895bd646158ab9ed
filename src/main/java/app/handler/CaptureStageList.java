/*
 * Keeps a read-only copy of a non-empty list of i0_2 stages and hands it back from a(). A null or
 * empty list throws IllegalArgumentException at construction.
 */
package app.handler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import y.g0_2;
import y.i0_2;

public final class CaptureStageList implements g0_2 {
    public final List<i0_2> stages;

    public CaptureStageList(List<i0_2> list) {
        if (list == null || list.isEmpty()) {
            throw new IllegalArgumentException("Cannot set an empty CaptureStage list.");
        }
        // Copying before wrapping means later changes to the caller's list never show through
        // stages.
        this.stages = Collections.unmodifiableList(new ArrayList<>(list));
    }

    @Override
    public final List<i0_2> a() {
        return this.stages;
    }
}
