/*
 * The Plan and Smart tabs, through the app's own screens against the cloud stand-in: the Smart tab
 * asks the stand-in for the home's scenes (/app/scene/2.0.5/list) and, with none, shows its hint
 * with the create button; the Plan tab builds its list from the home's devices and, with none, shows
 * its no-plan hint. (The plan calendar opens only from a device's plan screen.)
 */
package com.lorrotor.homgar.start;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.ui.adapter.SimpleMultiPlanAdapter;
import com.lorrotor.homgar.R;
import com.lorrotor.homgar.bean.MultiZonePlanBean;
import com.lorrotor.homgar.bean.PlanBeanNew;
import com.lorrotor.homgar.bean.T4Date;
import com.lorrotor.homgar.smartPlus.ui.fragment.SpPlanFragment;
import com.lorrotor.homgar.smartPlus.ui.fragment.SpSmartFragment;
import com.qmuiteam.qmui.arch.QMUIFragmentActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PlanAndSmartTabTest extends AppHost {
    @Test
    public void thePlanAndSmartTabsShowTheirEmptyLists() throws Exception {
        List<String> steps = signUp("tabs-plans@example.com");
        steps.addAll(Arrays.asList("tap rbSmart", "wait 2000", "tap rbPlan", "wait 2000"));
        assertTrue(follow(steps));
        assertTrue(title(), title().startsWith("MainActivity / MainFragment > SpPlanFragment"));
        assertTrue(page(SpPlanFragment.class, R.id.llHint).isShown());
        assertEquals("No plans yet", ((TextView) page(SpPlanFragment.class, R.id.tvHint)).getText().toString());
        // The Smart page, opened before, stays beside the Plan page.
        assertTrue(page(SpSmartFragment.class, R.id.llHint).isShown());
        assertEquals("Create a scene", ((TextView) page(SpSmartFragment.class, R.id.btnAddDevice)).getText().toString());
        // A plan every 2 days (what the plan calendar asks) runs on its effective day and two days on, not between.
        for (int day = 10; day <= 11; day++) {
            PlanBeanNew plan = new PlanBeanNew(true, 8, 0, 600, 0f, PlanBeanNew.MODE_IRRIGATION, PlanBeanNew.REPEAT_INTERVAL_DAY,
                    new Boolean[7], 1, PlanBeanNew.PlanType.TYPE_CONTROLLER, 2, new T4Date(0, 0, 0, day, 6, 2027), null, null);
            assertTrue("from June " + day, plan.canExecute(new T4Date(0, 0, 0, day, 6, 2027))
                    && !plan.canExecute(new T4Date(0, 0, 0, day + 1, 6, 2027)) && plan.canExecute(new T4Date(0, 0, 0, day + 2, 6, 2027)));
        }
    }

    /** The plan calendar's list shows a day of a multi-zone plan, then a day of a one-port plan. */
    @Test
    public void thePlanCalendarListTakesBothPlanKinds() {
        Integer[] durations = new Integer[12];
        Arrays.fill(durations, 100);
        MultiZonePlanBean portPlan = new MultiZonePlanBean();
        portPlan.setPort(1);
        SimpleMultiPlanAdapter adapter = new SimpleMultiPlanAdapter(RuntimeEnvironment.getApplication(), durations,
                new ArrayList<>(Arrays.asList(new MultiZonePlanBean())));
        ListView list = new ListView(RuntimeEnvironment.getApplication());
        list.setAdapter(adapter);
        lay(list);
        adapter.setPlans(new ArrayList<>(Arrays.asList(portPlan)));
        adapter.notifyDataSetChanged();
        lay(list);
        assertEquals(1, list.getChildCount());
    }

    private static void lay(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1440, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 720, 1440);
    }

    /** The view with this id on the main screen's page of this kind, below any window on top. */
    private View page(Class<? extends Fragment> kind, int id) {
        for (Fragment page : ((QMUIFragmentActivity) top()).currentFragment().getChildFragmentManager().getFragments())
            if (kind.isInstance(page)) return page.requireView().findViewById(id);
        throw new IllegalStateException("no " + kind.getSimpleName() + " page");
    }
}
