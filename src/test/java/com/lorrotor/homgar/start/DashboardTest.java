/*
 * The home page's dashboard job: after a gateway is added, a room added in the home's settings
 * shows as a tab of the home page (after "all devices" and the new home's rooms), and the
 * gateway's card shows the status the server answers for it (/app/device/multipleDeviceStatus,
 * asked once AliMqttService has subscribed the home's devices).
 */
package com.lorrotor.homgar.start;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lorrotor.homgar.ui.fragment.HomeFragment;
import com.qmuiteam.qmui.widget.tab.QMUITabSegment;
import com.qmuiteam.qmui.widget.tab.QMUITabView;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import app.text.TextManager;
import text.StringKey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class DashboardTest extends AppHost {
    @Test
    public void theHomePageShowsItsRoomsAsTabsAndTheDeviceWithItsStatus() throws Exception {
        List<String> steps = AddDeviceTest.addGateway("dashboard@example.com");
        steps.addAll(Arrays.asList("tap btnManageRoom", "wait 1000", "tap llHomeSettings", "wait 1500", "tap rlRoom", "wait 1000",
                "tap btnAdd", "wait 1000", "tap llName", "wait 500", "type editText Shed", "tap btnConfirm", "wait 500",
                "tap btnSave", "wait 1500", "back", "wait 1000", "back", "wait 2000"));
        assertTrue(follow(steps));
        assertTrue(title(), title().startsWith("MainActivity / MainFragment > HomeFragment"));
        QMUITabSegment tabs = null;
        for (Fragment main : ((FragmentActivity) top()).getSupportFragmentManager().getFragments())
            for (Fragment child : main.getChildFragmentManager().getFragments())
                if (child instanceof HomeFragment) tabs = ((HomeFragment) child).tabsRoom;
        // All devices, the new home's two rooms and Shed, each drawn as a tab.
        assertEquals(4, tabs.getTabCount());
        assertEquals("Shed", tabs.getTab(3).getText().toString());
        assertEquals(4, tabViews(tabs));
        assertEquals("Gateway", shownText("tvName"));
        assertEquals(TextManager.TextLookup.getText(StringKey.STATUS_ONLINE), shownText("tvOpen"));
    }

    private static int tabViews(View view) {
        if (view instanceof QMUITabView) return view.isShown() ? 1 : 0;
        int count = 0;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) count += tabViews(((ViewGroup) view).getChildAt(i));
        return count;
    }
}
