/*
 * Keyframe list of StopData values that, while it is constructed, makes each keyframe's start and
 * end carry the same positions array. It then builds a StopDataKeyframeAnimation over the list.
 */
package app.animation.keyframe;

import animators.KeyframeAnimation;
import animators.StopDataKeyframeAnimation;
import frames.Keyframe;
import model.StopData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class AnimatableShapeValue extends BaseKeyframeAnimatable {
    public AnimatableShapeValue(ArrayList list) {
        super(list, 0);
        // Rewrites the caller's list in place. That list is the same object stored as value, so
        // the animation later sees the rebuilt keyframes.
        for (int i = 0; i < list.size(); i += 1) {
            Keyframe keyframe = (Keyframe) list.get(i);
            StopData start = (StopData) keyframe.startValue;
            StopData end = (StopData) keyframe.endValue;
            // A keyframe with a null start or end is left unchanged.
            if (start != null && end != null) {
                float[] startPositions = start.positions;
                float[] endPositions = end.positions;
                // Arrays of equal length are kept as they are, even when their values differ; only
                // a length mismatch triggers the merge.
                if (startPositions.length != endPositions.length) {
                    // Merge both position arrays into one sorted array without duplicates
                    int total = startPositions.length + endPositions.length;
                    float[] merged = new float[total];
                    System.arraycopy(startPositions, 0, merged, 0, startPositions.length);
                    System.arraycopy(endPositions, 0, merged, startPositions.length, endPositions.length);
                    Arrays.sort(merged);
                    // NaN equals nothing, so the first entry is always kept, and after sorting
                    // only the first of each run of equal values survives. Example: [0, 0.5, 1]
                    // and [0, 1] sort to [0, 0, 0.5, 1, 1], then compact to [0, 0.5, 1] with count
                    // 3.
                    float last = Float.NaN;
                    int count = 0;
                    for (int j = 0; j < total; j++) {
                        float position = merged[j];
                        if (position != last) {
                            merged[count] = position;
                            count++;
                            last = merged[j];
                        }
                    }
                    float[] positions = Arrays.copyOfRange(merged, 0, count);
                    StopData newStart = start.withPositions(positions);
                    StopData newEnd = end.withPositions(positions);
                    // The rebuilt keyframe keeps the original's composition, interpolator and
                    // start and end frames; only its two values change.
                    keyframe = new Keyframe<>(keyframe.composition, newStart, newEnd, keyframe.interpolator, keyframe.startFrame, keyframe.endFrame);
                }
            }
            list.set(i, keyframe);
        }
    }

    @Override
    public final KeyframeAnimation<StopData, StopData> getAnimatedValue() {
        return new StopDataKeyframeAnimation((List) this.value);
    }
}
