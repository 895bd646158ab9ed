package adapter;

import android.view.View;

import com.lorrotor.homgar.api.http.response.SmartSceneQueryResponse;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

/**
 * Click handler for one scene row. The index and scene are fixed when the handler is built, so the
 * delete callback gets the values from that bind.
 */
public final class SceneItemClickLambda extends Lambda<Unit> implements Function1<View, Unit> {
   public final SmartSceneManageAdapter adapter;
   public final int index;
   public final SmartSceneQueryResponse scene;

   public SceneItemClickLambda(SmartSceneManageAdapter adapter, int index, SmartSceneQueryResponse scene) {
      super(1);
      this.adapter = adapter;
      this.index = index;
      this.scene = scene;
   }

   @Override
   public final Unit invoke(View it) {
      Intrinsics.checkNotNullParameter(it, "it");
      // The listener is read at click time; if none is set, the click does nothing.
      SmartSceneManageAdapter.SceneDeleteListener listener = this.adapter.listener;
      if (listener != null) {
         listener.onDeleteClicked(this.index, this.scene);
      }

      return Unit.INSTANCE;
   }
}
