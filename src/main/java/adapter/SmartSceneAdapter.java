/*
 * Binds the smart-scene list. Each row shows the scene name, a summary that counts conditions and
 * actions, an on/off checkbox, and up to two icons per side with a '...' marker for more. While
 * binding, onBindViewHolder checks every condition and action against the devices known to
 * Business. It sets the scene's enable flag to 0 when a referenced device is missing or its model
 * differs. A disabled scene is dimmed, its checkbox is unchecked and locked, and its info text is
 * replaced. loadSceneIcon picks each icon, and row clicks reach the listener set on this adapter
 * through SceneClickListener.
 */
package adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorrotor.homgar.R;
import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.api.http.glide.CheckLoadKt;
import com.lorrotor.homgar.api.http.response.SmartSceneQueryResponse;
import com.lorrotor.homgar.api.http.response.SmartSceneSubInfo;
import com.lorrotor.homgar.bean.MainDevice;
import com.lorrotor.homgar.bean.SubDevice;
import com.lorrotor.homgar.constant.ProductModel;
import com.lorrotor.homgar.utils.GlobalModelUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;

import java.util.ArrayList;

import app.device.CommonUtils;
import text.StringKey;
import app.text.StringResources;
import app.ui.ClickBinder;
import app.ui.adapter.ViewUtilsKt;

/**
 * 智能场景
 */
public final class SmartSceneAdapter extends RecyclerView.Adapter {
   public final Context context;
   /**
    * Backing list; getItemCount and onBindViewHolder take positions from it.
    */
   public final ArrayList<SmartSceneQueryResponse> scenes;
   /**
    * Starts as the same list object as scenes; SceneClickListener checks clicked positions against
    * its size.
    */
   public ArrayList<SmartSceneQueryResponse> filteredScenes;
   /**
    * Receives row clicks; while it is null, clicks do nothing.
    */
   public SceneActionListener listener;

   public SmartSceneAdapter(Context context, ArrayList<SmartSceneQueryResponse> scenes) {
      this.context = context;
      this.scenes = scenes;
      this.filteredScenes = scenes;
   }


   @Override
   public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      // attachToRoot is false because RecyclerView adds the row itself; the parent only supplies
      // layout params.
      View view = LayoutInflater.from(this.context).inflate(R.layout.item_sp_smart_scene, parent, false);
      return new SceneViewHolder(view);
   }

   @Override
   public final int getItemCount() {
      return this.scenes.size();
   }

   @Override
   public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
      SceneViewHolder holder = (SceneViewHolder) viewHolder;
      SmartSceneQueryResponse scene = this.scenes.get(position);
      holder.nameText.setText(scene.getSceneName());

      // 条件和动作栏位显示
      TextView infoText = holder.infoText;
      StringBuilder builder = new StringBuilder();
      ArrayList<SmartSceneSubInfo> conditions = scene.getConditions();
      // With 3 conditions and 2 actions, the builder holds "3 ", the SCENE_CONDITIONS text, ", 2 "
      // before it goes to appendAndSetText with the SCENE_TASKS key; a null list counts as 0.
      StringBuilder summary = builder.append(conditions != null ? conditions.size() : 0).append(' ');
      StringKey key = StringKey.SCENE_CONDITIONS;
      summary = summary.append(StringResources.Companion.getText(key)).append(", ");
      ArrayList<SmartSceneSubInfo> actions = scene.getActions();
      int actionCount = actions != null ? actions.size() : 0;
      CommonUtils.appendAndSetText(StringKey.SCENE_TASKS, summary.append(actionCount).append(' '), infoText);

      // The checked state comes from open == 1, and it is forced to false further down if the
      // scene turns out disabled.
      holder.enableCheck.setChecked(scene.getOpen() == 1);

      // 条件栏位 超过1条垂直居中，否则居中
      ArrayList<SmartSceneSubInfo> conditionList = scene.getConditions();
      int size2 = conditionList != null ? conditionList.size() : 0;
      // 16 is Gravity.CENTER_VERTICAL and 17 is Gravity.CENTER.
      if (size2 > 1) {
         holder.conditionLayout.setGravity(16);
      } else {
         holder.conditionLayout.setGravity(17);
      }

      // 动作栏位 超过1条垂直居中，否则居中
      ArrayList<SmartSceneSubInfo> actionList = scene.getActions();
      int size1 = actionList != null ? actionList.size() : 0;
      if (size1 > 1) {
         holder.actionLayout.setGravity(16);
      } else {
         holder.actionLayout.setGravity(17);
      }

      // A recycled row may still show the second icon or the "..." marker from an earlier scene,
      // so these are hidden before the loops turn them back on. The icons are cleared too.
      holder.condition2Icon.setVisibility(View.GONE);
      holder.action2Icon.setVisibility(View.GONE);
      holder.conditionMoreLayout.setVisibility(View.GONE);
      holder.actionMoreLayout.setVisibility(View.GONE);
      // Glide.clear cancels any pending load into the view, so a request from the previous scene
      // cannot land on the new row. loadSceneIcon may leave a view untouched, which is why the
      // drawable is also reset.
      Glide.with(this.context).clear(holder.condition1Icon);
      holder.condition1Icon.setImageDrawable(null);
      Glide.with(this.context).clear(holder.action1Icon);
      holder.action1Icon.setImageDrawable(null);
      Glide.with(this.context).clear(holder.condition2Icon);
      holder.condition2Icon.setImageDrawable(null);
      Glide.with(this.context).clear(holder.action2Icon);
      holder.action2Icon.setImageDrawable(null);

      // 显示场景界面右侧 条件栏位图标
      ArrayList<SmartSceneSubInfo> conditionsList = scene.getConditions();
      boolean isEmpty = conditionsList == null || conditionsList.isEmpty();
      if (!isEmpty) {
         int count = scene.getConditions().size();

         // Each condition feeds the enable check and, by index, the icons: index 0 goes to
         // condition1Icon, index 1 makes condition2Icon visible, and index 2 or more shows the
         // '...' layout.
         for(int i = 0; i < count; ++i) {
            SmartSceneSubInfo condition = scene.getConditions().get(i);
            // enable控制是否可执行
            // 当mid和addr有值时
            Integer mid = condition.getMid();
            // Entries without a positive mid skip the device check. A null or non-zero addr names
            // a sub-device, looked up with addr 0 when null; addr 0 names the main device.
            if (mid != null && mid > 0) {
               Integer addr = condition.getAddr();
               if (addr == null || addr != 0) {
                  SubDevice sub = Business.INSTANCE.getSubDevice(String.valueOf(condition.getMid()),
                          condition.getAddr() != null ? condition.getAddr() : 0);
                  if (sub != null) {
                     int subModelCode = sub.getModelCode();
                     Integer modelCode = condition.getModelCode();
                     // Example: mid 5, addr 3, condition modelCode 12, and the sub-device found
                     // has modelCode 14, so enable becomes 0. A null condition modelCode also
                     // disables the scene.
                     if (modelCode == null || subModelCode != modelCode) {
                        // setEnable(0) changes the scene object held in the list. Nothing in this
                        // adapter sets it back to 1, so the flag stays through later binds of the
                        // same scene.
                        scene.setEnable(0);
                     }
                  } else {
                     scene.setEnable(0);
                  }
               } else {
                  // 0：主机，判断主机是否存在
                  MainDevice mainDevice = Business.INSTANCE.getMainDevice(String.valueOf(condition.getMid()));
                  if (mainDevice == null) {
                     scene.setEnable(0);
                  }
               }
            }

            if (i == 0) {
               // 条件1，显示右侧icon
               this.loadSceneIcon(scene.getConditions().get(i), holder.condition1Icon, 0);
            }

            if (i == 1) {
               // 条件2，显示右侧icon
               holder.condition2Icon.setVisibility(View.VISIBLE);
               this.loadSceneIcon(scene.getConditions().get(i), holder.condition2Icon, 0);
            }

            if (i > 1) {
               // 条件大于2个，显示'...'
               holder.conditionMoreLayout.setVisibility(View.VISIBLE);
            }
         }
      }

      // 显示场景界面右侧 动作栏位图标
      ArrayList<SmartSceneSubInfo> actionsList = scene.getActions();
      isEmpty = actionsList == null || actionsList.isEmpty();
      if (!isEmpty) {
         int count = scene.getActions().size();

         // Same device check and icon placement as the conditions loop, but type 1 goes to
         // loadSceneIcon, so an action with code 1 gets the message icon.
         for(int x = 0; x < count; ++x) {
            SmartSceneSubInfo action = scene.getActions().get(x);
            // enable控制是否可执行
            Integer mid = action.getMid();
            // 当mid和addr有值时
            if (mid != null && mid > 0) {
               Integer addr = action.getAddr();
               if (addr == null || addr != 0) {
                  SubDevice sub = Business.INSTANCE.getSubDevice(String.valueOf(action.getMid()),
                          action.getAddr() != null ? action.getAddr() : 0);
                  if (sub != null) {
                     int subModelCode = sub.getModelCode();
                     Integer modelCode = action.getModelCode();
                     if (modelCode == null || subModelCode != modelCode) {
                        scene.setEnable(0);
                     }
                  } else {
                     scene.setEnable(0);
                  }
               } else {
                  MainDevice mainDevice = Business.INSTANCE.getMainDevice(String.valueOf(action.getMid()));
                  if (mainDevice == null) {
                     scene.setEnable(0);
                  }
               }
            }

            // 动作1，显示右侧icon
            if (x == 0) {
               this.loadSceneIcon(scene.getActions().get(x), holder.action1Icon, 1);
            }
            // 动作2，显示右侧icon
            if (x == 1) {
               holder.action2Icon.setVisibility(View.VISIBLE);
               this.loadSceneIcon(scene.getActions().get(x), holder.action2Icon, 1);
            }
            // 动作大于2个，显示'...'
            if (x > 1) {
               holder.actionMoreLayout.setVisibility(View.VISIBLE);
            }
         }
      }

      // Checked after both loops, so a missing or mismatched device in either list disables the
      // scene.
      if (scene.getEnable() == 0) {
         // 设备不存在和modelCode不同时，灰色
         holder.enableCheck.setChecked(false);
         // Alpha and text colour are set in both branches because rows are reused; otherwise a row
         // dimmed for one scene would stay dimmed for the next.
         holder.condition1Icon.setAlpha(0.4f);
         holder.condition2Icon.setAlpha(0.4f);
         holder.conditionMoreIcon.setAlpha(0.4f);
         holder.action1Icon.setAlpha(0.4f);
         holder.action2Icon.setAlpha(0.4f);
         holder.actionMoreIcon.setAlpha(0.4f);

         // 信息栏位显示场景不可用
         TextView statusText = holder.infoText;
         ViewUtilsKt.setTextFromResult(StringResources.lookup, StringKey.SCENE_UNAVAILABLE, statusText);
         holder.infoText.setTextColor(Color.parseColor("#FF7D00"));

         // 关闭开关按钮
         holder.enableCheck.setEnabled(false);
      } else {
         // 开关按钮
         holder.enableCheck.setEnabled(true);
         // Only enabled scenes get a fresh ToggleTouchListener, built from the holder, this
         // adapter and the scene.
         holder.enableCheck.setOnTouchListener(new ToggleTouchListener(holder,
                 this, scene, 1));
         // 恢复正常状态颜色
         holder.condition1Icon.setAlpha(1.0f);
         holder.condition2Icon.setAlpha(1.0f);
         holder.conditionMoreIcon.setAlpha(1.0f);
         holder.action1Icon.setAlpha(1.0f);
         holder.action2Icon.setAlpha(1.0f);
         holder.actionMoreIcon.setAlpha(1.0f);
         holder.infoText.setTextColor(Color.parseColor("#86909C"));
      }

      View item = holder.itemView;
      // A new listener on every bind captures this holder and scene, so a reused row reports the
      // scene it now shows.
      ClickBinder.setOnClick(item, new SceneClickListener(this, holder, scene));
   }

   /**
    * Sets the icon for one condition (type 0) or action (type 1). A non-null, non-zero modelCode
    * picks a device picture loaded through Glide and returns; otherwise the entry's code picks a
    * built-in icon.
    */
   public final void loadSceneIcon(SmartSceneSubInfo condition, ImageView icon, int type) {
      if (condition.getModelCode() != null) {
         Integer model = condition.getModelCode();
         if (model == null || model != 0) {
            int modelCode = condition.getModelCode();
            // An unknown model code loads nothing, and the view keeps the empty state that
            // onBindViewHolder gave it.
            ProductModel.DeviceModel deviceModel = GlobalModelUtils.Companion.findModelByModelCode(modelCode);
            if (deviceModel != null) {
               RequestManager requestManager;
               // For an accessory whose gateway is found through mid, the gateway's model image is
               // shown in place of the accessory's. If the gateway's model is unknown, null goes
               // to checkLoad with the placeholder set.
               if (deviceModel.getAccessoryFlag() && condition.getMid() != null) {
                  MainDevice gw = Business.INSTANCE.getMainDevice(String.valueOf(condition.getMid()));
                  if (gw != null) {
                     // 配件显示所属主机的图片
                     int mainModelCode = gw.getModelCode();
                     ProductModel.DeviceModel gwModel = GlobalModelUtils.Companion.findModelByModelCode(mainModelCode);
                     requestManager = Glide.with(this.context);
                     ((RequestBuilder) CheckLoadKt.checkLoad(requestManager, gwModel != null ? gwModel.getRealImage() : null).placeholder(R.mipmap.img_device_search_default)).into(icon);
                  } else {
                     requestManager = Glide.with(this.context);
                     ((RequestBuilder) CheckLoadKt.checkLoad(requestManager, deviceModel.getRealImage()).placeholder(R.mipmap.img_device_search_default)).into(icon);
                  }
               } else {
                  requestManager = Glide.with(this.context);
                  ((RequestBuilder) CheckLoadKt.checkLoad(requestManager, deviceModel.getRealImage()).placeholder(R.mipmap.img_device_search_default)).into(icon);
               }
            }

            return;
         }
      }

      // An action with code 1 gets the message icon. Every other entry maps its code to an icon in
      // two steps: code 4 gives index 2 and the rainfall-probability icon, and a condition with
      // code 1 gives index 0 and the timing icon.
      if (type != 1 || condition.getCode() != 1) {
         byte iconIndex;
         switch(condition.getCode()) {
         case 1:
         case 2:
            iconIndex = 0;
            break;
         case 3:
            iconIndex = 5;
            break;
         case 4:
            iconIndex = 2;
            break;
         case 5:
            iconIndex = 3;
            break;
         case 6:
            iconIndex = 4;
            break;
         case 7:
            iconIndex = 1;
            break;
         // Codes outside 1–7 return without setting an image, leaving the view as it was.
         default:
            return;
         }

         int iconRes;
         switch(iconIndex) {
         case 0:
            iconRes = R.mipmap.icon_timing_condition_56;
            break;
         case 1:
            iconRes = R.mipmap.icon_air_velocity_56;
            break;
         case 2:
            iconRes = R.mipmap.icon_rainfall_probability_56;
            break;
         case 3:
            iconRes = R.mipmap.icon_temperature_56;
            break;
         case 4:
            iconRes = R.mipmap.icon_humidity_56;
            break;
         case 5:
            iconRes = R.mipmap.icon_sunny_56;
            break;
         default:
            iconRes = 0;
         }

         icon.setImageResource(iconRes);
      } else {
         icon.setImageResource(R.mipmap.icon_smart_message_56);
      }
   }

   /**
    * onItemClicked is called through SceneClickListener with the scene of the clicked row.
    */
   public interface SceneActionListener {
      void onSwitchChanged(int position, boolean checked, SmartSceneQueryResponse scene);

      void onItemClicked(SmartSceneQueryResponse scene);
   }

   /**
    * Looks up the row's views once per inflated layout, so binds avoid repeated findViewById
    * calls.
    */
   public static final class SceneViewHolder extends RecyclerView.ViewHolder {
      public final TextView nameText;
      public final TextView infoText;
      public final CheckBox enableCheck;
      public final LinearLayout conditionLayout;
      public final ImageView condition1Icon;
      public final ImageView condition2Icon;
      public final LinearLayout conditionMoreLayout;
      public final ImageView conditionMoreIcon;
      public final LinearLayout actionLayout;
      public final ImageView action1Icon;
      public final ImageView action2Icon;
      public final LinearLayout actionMoreLayout;
      public final ImageView actionMoreIcon;

      public SceneViewHolder(View view) {
         super(view);
         View found = view.findViewById(R.id.tvSceneName);
         this.nameText = (TextView)found;
         found = view.findViewById(R.id.tvSceneInfo);
         this.infoText = (TextView)found;
         found = view.findViewById(R.id.cbSceneEnable);
         this.enableCheck = (CheckBox)found;
         found = view.findViewById(R.id.ivLink);
         ImageView linkIcon = (ImageView)found;
         found = view.findViewById(R.id.llCondition);
         this.conditionLayout = (LinearLayout)found;
         found = view.findViewById(R.id.ivCondition1);
         this.condition1Icon = (ImageView)found;
         found = view.findViewById(R.id.ivCondition2);
         this.condition2Icon = (ImageView)found;
         found = view.findViewById(R.id.llConditionMore);
         this.conditionMoreLayout = (LinearLayout)found;
         found = view.findViewById(R.id.ivConditionMore);
         this.conditionMoreIcon = (ImageView)found;
         found = view.findViewById(R.id.llAction);
         this.actionLayout = (LinearLayout)found;
         found = view.findViewById(R.id.ivAction1);
         this.action1Icon = (ImageView)found;
         found = view.findViewById(R.id.ivAction2);
         this.action2Icon = (ImageView)found;
         found = view.findViewById(R.id.llActionMore);
         this.actionMoreLayout = (LinearLayout)found;
         found = view.findViewById(R.id.ivActionMore);
         this.actionMoreIcon = (ImageView)found;
      }
   }
}
