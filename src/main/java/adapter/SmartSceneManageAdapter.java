/*
 * Lists smart scenes for management. Each row shows the scene name and a delete button, and its
 * background and divider depend on where it sits, so the rows form one rounded block.
 * onCreateViewHolder inflates the row and ManageViewHolder caches its views. onBindViewHolder
 * fills them and attaches a SceneItemClickLambda built from this adapter, the bound position and
 * the scene.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorrotor.homgar.R;
import com.lorrotor.homgar.api.http.response.SmartSceneQueryResponse;

import java.util.ArrayList;

import app.ui.ClickBinder;

public final class SmartSceneManageAdapter extends RecyclerView.Adapter {
   public final Context context;
   public final ArrayList<SmartSceneQueryResponse> scenes;
   /**
    * Holds the SceneDeleteListener set by the adapter's user; null until set.
    */
   public SmartSceneManageAdapter.SceneDeleteListener listener;

   public SmartSceneManageAdapter(Context context, ArrayList<SmartSceneQueryResponse> scenes) {
      this.context = context;
      this.scenes = scenes;
   }

   @Override
   public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View view = LayoutInflater.from(this.context).inflate(R.layout.item_sp_smart_scene_manage, parent, false);
      return new SmartSceneManageAdapter.ManageViewHolder(view);
   }

   @Override
   public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
      SmartSceneManageAdapter.ManageViewHolder holder = (SmartSceneManageAdapter.ManageViewHolder) viewHolder;
      SmartSceneQueryResponse scene = this.scenes.get(position);
      holder.nameText.setText(scene.getSceneName());
      // The position passed is the one from this bind, captured in the click object together with
      // the scene.
      ClickBinder.setOnClick(holder.deleteButton, new SceneItemClickLambda(this, position, scene));

      // 按首尾位置设置背景和分割线
      View contentLayout;
      View divider;
      // A lone item gets bg_event_round and a hidden divider (4 is View.INVISIBLE, 0 is
      // View.VISIBLE). Otherwise the first row takes bg_event_top, the last row takes
      // bg_event_bottom with its divider hidden, and middle rows get white. With 3 scenes,
      // positions 0, 1 and 2 get top, white and bottom.
      if (position == 0 && position == this.getItemCount() - 1) {
         contentLayout = holder.contentLayout;
         // Each view is null-checked because findViewById returns null when the layout lacks the
         // id.
         if (contentLayout != null) {
            contentLayout.setBackgroundResource(R.drawable.bg_event_round);
         }

         divider = holder.divider;
         if (divider != null) {
            divider.setVisibility(4);
         }
      } else if (position == 0) {
         contentLayout = holder.contentLayout;
         if (contentLayout != null) {
            contentLayout.setBackgroundResource(R.drawable.bg_event_top);
         }

         divider = holder.divider;
         if (divider != null) {
            divider.setVisibility(0);
         }
      } else if (position == this.getItemCount() - 1) {
         contentLayout = holder.contentLayout;
         if (contentLayout != null) {
            contentLayout.setBackgroundResource(R.drawable.bg_event_bottom);
         }

         divider = holder.divider;
         if (divider != null) {
            divider.setVisibility(4);
         }
      } else {
         contentLayout = holder.contentLayout;
         if (contentLayout != null) {
            contentLayout.setBackgroundColor(this.context.getResources().getColor(R.color.white));
         }

         divider = holder.divider;
         if (divider != null) {
            divider.setVisibility(0);
         }
      }

   }

   @Override
   public final int getItemCount() {
      return this.scenes.size();
   }

   public interface SceneDeleteListener {
      void onDeleteClicked(int position, SmartSceneQueryResponse scene);
   }

   public static final class ManageViewHolder extends RecyclerView.ViewHolder {
      public final TextView nameText;
      public final ImageButton deleteButton;
      public RelativeLayout contentLayout;
      public View divider;

      public ManageViewHolder(View view) {
         super(view);
         View found = view.findViewById(R.id.tvName);
         this.nameText = (TextView)found;
         found = view.findViewById(R.id.ibDelete);
         this.deleteButton = (ImageButton)found;
         // Unlike nameText and deleteButton, these two fields are not final, and the bind code
         // tolerates them being null.
         this.contentLayout = (RelativeLayout)view.findViewById(R.id.llContent);
         this.divider = view.findViewById(R.id.line);
      }
   }
}
