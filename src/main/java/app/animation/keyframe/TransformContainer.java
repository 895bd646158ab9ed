/*
 * Model holding nine animatable transform parts, each stored exactly as passed in. Scale is an
 * AnimatableTextValue and opacity is integer, while start opacity, rotation, skew, skew angle and
 * start rotation are float. As a ContentModel it builds nothing: createContent returns null for
 * any host, composition and layer.
 */
package app.animation.keyframe;

import android.graphics.PointF;

import content.Content;
import layers.Layer;
import model.ContentModel;
import paths.AnchorValue;
import render.Composition;
import render.DrawableHost;

public final class TransformContainer implements ContentModel {
    /**
     * Mutable flag that starts false; nothing in this class sets or reads it.
     */
    public boolean dirty = false;
    public final AnchorValue anchor;
    public final KeyframeAnimatable<PointF, PointF> position;
    public final AnimatableTextValue scale;
    public final AnimatableFloatValue rotation;
    public final AnimatableIntegerValue opacity;
    public final AnimatableFloatValue startOpacity;
    public final AnimatableFloatValue skew;
    public final AnimatableFloatValue skewAngle;
    public final AnimatableFloatValue startRotation;

    public TransformContainer() {
        // In this form every part is null, so a reader must check each field before use.
        this(null, null, null, null, null, null, null, null, null);
    }

    public TransformContainer(AnchorValue anchor, KeyframeAnimatable<PointF, PointF> position, AnimatableTextValue scale, AnimatableFloatValue rotation, AnimatableIntegerValue opacity, AnimatableFloatValue startOpacity, AnimatableFloatValue skew, AnimatableFloatValue skewAngle, AnimatableFloatValue startRotation) {
        this.anchor = anchor;
        this.position = position;
        this.scale = scale;
        this.rotation = rotation;
        this.opacity = opacity;
        this.startOpacity = startOpacity;
        this.skew = skew;
        this.skewAngle = skewAngle;
        this.startRotation = startRotation;
    }

    @Override
    public final Content createContent(DrawableHost drawableHost, Composition composition, Layer layer) {
        return null;
    }
}
