/*
 * The Event tab's job, through the app's own screens against the cloud stand-in: the tab loads the
 * home's events from the stand-in (/app/device/event/list) and, for a new home with none, shows its
 * empty hint; the filter bar opens, the event type and device screens open from it, and what is
 * picked there shows in the bar and queries the list again (by that type), which stays empty.
 * No event can be made without a device's hardware (only BleService reports one).
 */
package com.lorrotor.homgar.start;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lorrotor.homgar.R;
import com.lorrotor.homgar.ui.fragment.device.EventFragment;
import com.qmuiteam.qmui.arch.QMUIFragmentActivity;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class EventTabTest extends AppHost {
    @Test
    public void theEventTabShowsTheHomesEventsAndFiltersThemByTypeAndDevice() throws Exception {
        List<String> steps = signUp("tabs-events@example.com");
        steps.addAll(Arrays.asList("tap rbEvent", "wait 2000", "tap btnQuery", "wait 1000",
                "tap tvType", "wait 1500", "tap Watering record", "wait 2000",
                "tap tvDevice", "wait 1500", "tap All", "wait 2000"));
        assertTrue(follow(steps));
        assertTrue(title(), title().startsWith("MainActivity / MainFragment > EventFragment"));
        assertEquals("Watering record", shownText("tvType"));
        assertEquals("All", shownText("tvDevice"));
        assertTrue(eventPage(R.id.llHint).isShown());
        assertEquals("No events yet", ((TextView) eventPage(R.id.tvHint)).getText().toString());
    }

    /** The view with this id on the Event tab's page, below any window on top. */
    private View eventPage(int id) {
        for (Fragment page : ((QMUIFragmentActivity) top()).currentFragment().getChildFragmentManager().getFragments())
            if (page instanceof EventFragment) return page.requireView().findViewById(id);
        throw new IllegalStateException("no Event page");
    }
}
