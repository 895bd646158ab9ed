/*
 * A mutable event message that bundles an Action, a target string, a mode, a listener and eight
 * untyped payload slots, each with its own getter and setter. Senders fill it in, and receivers
 * read the slots back and cast them themselves.
 */
package com.lorrotor.homgar.msg;

import kotlin.Metadata;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

@Metadata
public final class EventMsg {
    /**
     * Holds no members; the mode constants are declared on EventMsg itself.
     */
    public static final Companion Companion = new Companion((DefaultConstructorMarker) null);
    /**
     * The two recognised mode values; a new message starts in SINGLE_MODE.
     */
    public static final String Multi_MODE = "multi";
    public static final String SINGLE_MODE = "single";
    private Action action;
    /**
     * Payload slots are typed as Object and start as null, so each reader must know what the
     * sender stored and cast it.
     */
    private Object data1;
    private Object data2;
    private Object data3;
    private Object data4;
    private Object data5;
    private Object data6;
    private Object data7;
    private Object data8;
    private Object listener;
    private String mode = SINGLE_MODE;
    private String target;

    @Metadata
    public static final class Companion {
        private Companion() {
        }

        /**
         * The marker parameter only picks this overload, which delegates to the private
         * constructor for the static Companion field.
         */
        public Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }

    public final Action getAction() {
        return this.action;
    }

    public final Object getData1() {
        return this.data1;
    }

    public final Object getData2() {
        return this.data2;
    }

    public final Object getData3() {
        return this.data3;
    }

    public final Object getData4() {
        return this.data4;
    }

    public final Object getData5() {
        return this.data5;
    }

    public final Object getData6() {
        return this.data6;
    }

    public final Object getData7() {
        return this.data7;
    }

    public final Object getData8() {
        return this.data8;
    }

    public final Object getListener() {
        return this.listener;
    }

    public final String getMode() {
        return this.mode;
    }

    public final String getTarget() {
        return this.target;
    }

    public final void setAction(Action action) {
        this.action = action;
    }

    public final void setData1(Object obj) {
        this.data1 = obj;
    }

    public final void setData2(Object obj) {
        this.data2 = obj;
    }

    public final void setData3(Object obj) {
        this.data3 = obj;
    }

    public final void setData4(Object obj) {
        this.data4 = obj;
    }

    public final void setData5(Object obj) {
        this.data5 = obj;
    }

    public final void setData6(Object obj) {
        this.data6 = obj;
    }

    public final void setData7(Object obj) {
        this.data7 = obj;
    }

    public final void setData8(Object obj) {
        this.data8 = obj;
    }

    public final void setListener(Object obj) {
        this.listener = obj;
    }

    public final void setMode(String str) {
        // Throws on null, so mode is never null, while every other setter accepts null.
        Intrinsics.checkNotNullParameter(str, "<set-?>");
        this.mode = str;
    }

    public final void setTarget(String str) {
        this.target = str;
    }
}
