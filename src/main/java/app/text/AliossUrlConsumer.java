/*
 * RxJava consumer that forwards a result to one stored Kotlin function, chosen by type. Type 0
 * unwraps an Optional and passes its AliossFileNameBean. Any other type passes the Throwable
 * itself. The same field holds the success or the failure function, depending on which type the
 * instance was built with.
 */
package app.text;

import com.lorrotor.homgar.api.http.response.base.Optional;
import com.lorrotor.homgar.bean.AliossFileNameBean;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import io.reactivex.functions.Consumer;

public final class AliossUrlConsumer implements Consumer {
    public final int type;
    public final Function1 $success;

    public AliossUrlConsumer(int type, Function1 $success) {
        this.type = type;
        this.$success = $success;
    }

    @Override
    public final void accept(Object obj) {
        switch (type) {
            case 0: {
                Function1 $success = this.$success;
                Optional it = (Optional) obj;
                Intrinsics.checkNotNullParameter($success, "$success");
                // The unwrapped value is cast to AliossFileNameBean and passed without further
                // checks.
                $success.invoke((AliossFileNameBean) it.get());
                return;
            }
            default: {
                Function1 $fail = this.$success;
                Throwable it = (Throwable) obj;
                Intrinsics.checkNotNullParameter($fail, "$fail");
                // A null throwable fails this check before the function runs.
                Intrinsics.checkNotNullExpressionValue(it, "it");
                $fail.invoke(it);
                return;
            }
        }
    }
}
