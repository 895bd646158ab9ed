/*
 * Delivers a synchronously produced activity result for requestCode through the owning registry.
 * The request code is looked up in b, and with no key found nothing happens. If f has no entry for
 * the key, or the entry's a is null, the key is removed from h and the value is stored in g.
 * Otherwise the entry's callback receives the value only when removing the key from e succeeds, so
 * a repeated run delivers nothing.
 */
package androidx.activity;

import androidx.activity.result.ActivityResultRegistry;
import androidx.activity.result.contract.ActivityResultContract.SynchronousResult;

public final class e_2 implements Runnable {

    public final ComponentActivity.b owner;

    public final int requestCode;

    public final SynchronousResult result;

    public e_2(ComponentActivity.b owner, int requestCode, SynchronousResult result) {
        this.owner = owner;
        this.requestCode = requestCode;
        this.result = result;
    }

    @Override
    public final void run() {
        ActivityResultRegistry owner = this.owner;
        int requestCode = this.requestCode;
        Object obj = this.result.a;
        String str = (String) owner.b.get(requestCode);
        if (str != null) {
            ActivityResultRegistry.a_2 entry = (ActivityResultRegistry.a_2) owner.f.get(str);
            if (entry == null || entry.a == null) {
                owner.h.remove(str);
                owner.g.put(str, obj);
                return;
            }
            if (owner.e.remove(str)) {
                entry.a.onActivityResult(obj);
            }
        }
    }
}
