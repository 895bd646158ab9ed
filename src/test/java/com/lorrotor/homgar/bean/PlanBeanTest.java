/*
 * Checks the display names of the seventh and eighth plans against texts set directly in
 * TextManager.globalText.
 */
package com.lorrotor.homgar.bean;

import static org.junit.Assert.assertEquals;

import app.text.TextManager;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PlanBeanTest {
    @Test
    public void seventhAndEighthPlansAreNamedSeventhAndEighth() throws Exception {
        // Replacing globalText leaves only these keys, so each name can only come from plan_title
        // and the plan_index entries.
        TextManager.globalText = new JSONObject()
                .put("plan_title", "Plan").put("plan_index_5", "5").put("plan_index_6", "6")
                .put("plan_index_7", "7").put("plan_index_8", "8");
        PlanBean plan = new PlanBean(true, 8, 0, 600, 0f, PlanBean.MODE_IRRIGATION, PlanBean.REPEAT_EVERYDAY,
                new Boolean[7], 1, PlanBean.PlanType.TYPE_CONTROLLER, 0, T4Date.Companion.getT4DateCurrentTime());
        // planIndex counts from 0, so 6 and 7 are the seventh and eighth plans.
        plan.setPlanIndex(6);
        // Index 6 gives plan_title, a space and the plan_index_7 text, which makes Plan 7.
        assertEquals("Plan 7", plan.getPositionName());
        plan.setPlanIndex(7);
        assertEquals("Plan 8", plan.getPositionName());
    }
}
