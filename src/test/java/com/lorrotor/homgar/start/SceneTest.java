/*
 * The Smart tab's scenes, through the app's own screens against the cloud stand-in: two scenes
 * saved as the scene editor saves them are listed; the menu's "Close all" switches both off
 * (/app/scene/2.0.5/open); the menu's manage page deletes one (/app/scene/2.0.5/delete), its
 * loading closes and the page lists the one left.
 */
package com.lorrotor.homgar.start;

import android.view.View;
import android.widget.CompoundButton;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrotor.homgar.R;
import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.smartPlus.ui.fragment.SpSmartFragment;
import com.qmuiteam.qmui.arch.QMUIFragmentActivity;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SceneTest extends AppHost {
    @Test
    public void scenesCloseAllTogetherAndOneIsDeleted() throws Exception {
        List<String> steps = signUp("scenes@example.com");
        // The Smart page's menu button is pressed in a check: the Plan page beside it has a button of that id too.
        steps.addAll(Arrays.asList("# two scenes saved", "tap rbSmart", "wait 2000",
                "# menu", "wait 500", "tap Close all", "wait 2000", "# both switched off",
                "# menu", "wait 500", "tap llManage", "wait 1500", "tap ibDelete", "wait 500", "tap btnConfirm", "wait 2000"));
        assertTrue(follow(StepChecks.withChecks(steps, line -> {
            if (line.contains("saved")) {
                for (String name : new String[]{"Morning", "Evening"})
                    StepChecks.post("/app/scene/2.0.5/add", "{\"hid\":\"" + Business.INSTANCE.getMHome().getHid() + "\",\"sceneName\":\"" + name
                            + "\",\"sceneFlags\":\"\",\"enable\":1,\"open\":1,\"conditions\":[],\"actions\":[]}");
                return;
            }
            View page = null;
            for (Fragment f : ((QMUIFragmentActivity) top()).currentFragment().getChildFragmentManager().getFragments())
                if (f instanceof SpSmartFragment) page = f.requireView();
            if (line.contains("menu")) {
                page.findViewById(R.id.btnSettings).performClick();
                return;
            }
            RecyclerView list = page.findViewById(R.id.rvSmartScene);
            assertEquals(2, list.getAdapter().getItemCount());
            for (int i = 0; i < list.getChildCount(); i++) assertFalse(((CompoundButton) list.getChildAt(i).findViewById(R.id.cbSceneEnable)).isChecked());
        })));
        assertEquals("MainActivity / SpSmartManageFragment", title());
        assertEquals(1, ((RecyclerView) top().findViewById(R.id.rvDeleteManage)).getChildCount());
    }
}
