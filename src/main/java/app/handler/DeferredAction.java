/*
 * Holds an owner, a key, an extra value, a listener and a kind, and acts on them only when a() is
 * called. Kind 0 treats the owner as a z0_2, and any other kind treats it as a k0.a_2. In both
 * paths the F and r calls are skipped when m(key) returns false.
 */
package app.handler;

import java.util.Iterator;

import app.handler.n1_2;
import app.handler.z0_2;
import y.i2;
import y.v1_2;
import y.z1_2;

/* Re-applies the session setup for the owner when it is still bound to the given key; kind selects the owner type. */
public final class DeferredAction implements v1_2.c {

    public final int kind;
    public final n1_2 owner;
    public final String key;
    public final i2 extra;
    public final z1_2 listener;

    @Override
    public final void a() {
        switch (this.kind) {
            case 0:
                z0_2 useCase = (z0_2) this.owner;
                String key = this.key;
                y.p1_2 sessionConfig = (y.p1_2) this.extra;
                z1_2 onSurfaceAttached = this.listener;
                if (!useCase.m(key)) {
                    break;
                } else {
                    useCase.F(useCase.I(key, sessionConfig, onSurfaceAttached).e());
                    useCase.r();
                    break;
                }
            // Every kind other than 0 lands here, so the owner must be a k0.a_2 or the cast throws
            // ClassCastException.
            default:
                k0.a_2 parent = (k0.a_2) this.owner;
                String key2 = this.key;
                i2 sessionConfigDummy = this.extra;
                z1_2 onSurfaceAttached2 = this.listener;
                // H runs before the m check, so it happens even when the rest of this branch is
                // skipped.
                parent.H();
                if (!parent.m(key2)) {
                    break;
                } else {
                    parent.F(parent.I(key2, sessionConfigDummy, onSurfaceAttached2));
                    parent.r();
                    k0.e_2 children = parent.o;
                    // b0.o_2.a() runs once, before the loop hands each element of children.a to k.
                    b0.o_2.a();
                    Iterator it = children.a.iterator();
                    while (it.hasNext()) {
                        children.k((n1_2) it.next());
                    }
                    break;
                }
        }
    }

    public DeferredAction(n1_2 owner, String key, i2 extra, z1_2 listener, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.key = key;
        this.extra = extra;
        this.listener = listener;
    }
}
