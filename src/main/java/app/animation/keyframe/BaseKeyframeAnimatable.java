/*
 * Holds one value whose meaning depends on type: a keyframe list for the animatable subclasses, a
 * pool of reusable objects capped at 20, or a scope. The list form answers getKeyframes, isStatic
 * and toString. The pool form lends objects through acquirePooled and takes them back through
 * recycle. The four hook methods throw unless a subclass overrides them.
 */
package app.animation.keyframe;

import callback.ValueCallback;
import frames.Keyframe;
import pool.Poolable;
import resolution.ResolvableValue;
import resolution.ValueFactory;
import scope.Scope;
import text.CharTable;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;

// type selects what value holds: 0 a keyframe list, 1 a queue of reusable objects, 3 a scope
public abstract class BaseKeyframeAnimatable implements KeyframeAnimatable {
    public final int type;
    public final Object value;

    public BaseKeyframeAnimatable(Object value, int type) {
        this.type = type;
        this.value = value;
    }

    // Takes a pooled object, or creates a new one when the pool is empty
    public final Poolable acquirePooled() {
        final Queue queue = (Queue) this.value;
        final Poolable pooled = (Poolable) queue.poll();
        // With an empty pool this falls to createPooled, which throws
        // UnsupportedOperationException unless a subclass overrides it.
        return pooled == null ? this.createPooled() : pooled;
    }

    // No keyframe list (type 0) has these four; a kind that uses one overrides it.
    public BaseKeyframeAnimatable setValueCallback(final ValueCallback valueCallback) {
        throw new UnsupportedOperationException();
    }

    public ValueFactory createFactory() {
        throw new UnsupportedOperationException();
    }

    public Poolable createPooled() {
        throw new UnsupportedOperationException();
    }

    public ResolvableValue resolveValue(final int gradientType, final ResolvableValue value) {
        throw new UnsupportedOperationException();
    }

    public final void recycle(final Poolable pooled) {
        // Keeps at most 20 queued objects; when 20 are already held, the returned object is not
        // kept. The cap matches the queue's initial capacity.
        if (((Queue) this.value).size() < 20) {
            ((Queue) this.value).offer(pooled);
        }
    }

    public BaseKeyframeAnimatable() {
        this.type = 1;
        char[] chars = CharTable.CHARS;
        this.value = new ArrayDeque<>(20);
    }

    public BaseKeyframeAnimatable(Scope scope) {
        this.type = 3;
        // A null scope fails here with the message scope == null, so value is never null in this
        // form.
        if (scope == null) {
            throw new NullPointerException("scope == null");
        }
        this.value = scope;
    }

    @Override
    public final List getKeyframes() {
        return (List) this.value;
    }

    @Override
    public final boolean isStatic() {
        // True for no keyframes, or for exactly one keyframe that reports itself static; two or
        // more keyframes never count as static.
        return ((List) this.value).isEmpty() || ((List) this.value).size() == 1 && ((Keyframe) ((List) this.value).get(0)).isStatic();
    }

    @Override
    public final String toString() {
        switch (this.type) {
            case 0: {
                StringBuilder builder = new StringBuilder();
                // An empty list yields an empty string, while types other than 0 fall back to
                // Object.toString.
                if (!((List) this.value).isEmpty()) {
                    builder.append("values=");
                    builder.append(Arrays.toString(((List) this.value).toArray()));
                }
                return builder.toString();
            }
            default:
                return super.toString();
        }
    }
}
