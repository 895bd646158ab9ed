/*
 * Shared touch handler for two kinds of toggle rows, chosen by the type given at construction.
 * Type 0 serves a plan list section and reports a multi-zone plan. Any other type serves a smart
 * scene row and reports the scene with its position. On release, both branches vibrate and pass
 * the inverse of the row's checkbox state to the owner adapter's listener, and both consume every
 * touch.
 */
package adapter;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.lorrotor.homgar.api.http.response.SmartSceneQueryResponse;
import com.lorrotor.homgar.bean.MultiZonePlanBean;

import kotlin.jvm.internal.Intrinsics;

import app.text.VibratorUtils;
import app.ui.adapter.PlanListAdapter;

public final class ToggleTouchListener implements View.OnTouchListener {
   /**
    * The type chooses the branch in onTouch. The holder, owner and payload must be the types that
    * branch casts to, or it throws ClassCastException.
    */
   public final int type;
   public final RecyclerView.ViewHolder holder;
   public final RecyclerView.Adapter owner;
   public final Object payload;

   /**
    * The argument order differs from the field order: type comes last here.
    */
   public ToggleTouchListener(RecyclerView.ViewHolder holder, RecyclerView.Adapter owner, Object payload, int type) {
      this.type = type;
      this.holder = holder;
      this.owner = owner;
      this.payload = payload;
   }

   @Override
   public final boolean onTouch(View view, MotionEvent event) {
      // Type 0 toggles a multi-zone plan, any other type toggles a smart scene
      switch (this.type) {
         case 0: {
            RecyclerView.ViewHolder holder = this.holder;
            PlanListAdapter adapter = (PlanListAdapter)this.owner;
            Object plan = this.payload;
            Intrinsics.checkNotNullParameter(holder, "$holder");
            Intrinsics.checkNotNullParameter(adapter, "this$0");
            Intrinsics.checkNotNullParameter(plan, "$plan");
            // Only ACTION_UP (1) acts, so each tap is reported once, on release.
            if (event.getAction() == 1) {
               PlanListAdapter.SectionHolder sectionHolder = (PlanListAdapter.SectionHolder)holder;
               boolean checked;
               // An unchecked box gives true and a checked one gives false. The box itself is not
               // toggled here.
               if (sectionHolder.getDelayCheckBox().isChecked() ^ true) {
                  checked = true;
               } else {
                  checked = false;
               }

               Context context = adapter.getContext();
               // The vibration runs before the listener check, so it fires even when no listener
               // is set.
               VibratorUtils.vibrate2(context);
               PlanListAdapter.PlanActionListener listener = adapter.getActionListener();
               if (listener != null) {
                  sectionHolder.getAdapterPosition();
                  // The plan must be a MultiZonePlanBean, or this cast throws.
                  listener.onMultiZoneToggled((MultiZonePlanBean)plan, checked);
               }
            }

            // Returning true consumes the event, so the touched view's own onTouchEvent and click
            // handling are skipped.
            return true;
         }
         default: {
            // In this branch the holder must be a SceneViewHolder, the owner a SmartSceneAdapter
            // and the payload a SmartSceneQueryResponse.
            SmartSceneAdapter.SceneViewHolder sceneHolder = (SmartSceneAdapter.SceneViewHolder)this.holder;
            SmartSceneAdapter adapter = (SmartSceneAdapter)this.owner;
            SmartSceneQueryResponse scene = (SmartSceneQueryResponse)this.payload;
            Intrinsics.checkNotNullParameter(sceneHolder, "$holder");
            Intrinsics.checkNotNullParameter(adapter, "this$0");
            Intrinsics.checkNotNullParameter(scene, "$scene");
            if (event.getAction() == 1) {
               // The same inversion applies as in the plan branch: an enabled scene requests
               // false.
               boolean checked = !sceneHolder.enableCheck.isChecked();
               Context context = adapter.context;
               VibratorUtils.vibrate2(context);
               SmartSceneAdapter.SceneActionListener listener = adapter.listener;
               if (listener != null) {
                  // The position is read at release time, so it follows item moves. It is -1 if
                  // the holder is no longer bound.
                  listener.onSwitchChanged(sceneHolder.getAdapterPosition(), checked, scene);
               }
            }

            // Every scene touch is consumed as well, whatever its action.
            return true;
         }
      }
   }
}
