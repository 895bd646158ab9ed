/*
 * The rooms job: home settings > rooms (RoomManagementFragment) > add (CreateRoomFragment, name
 * dialog, save) creates the room on the server and lists it; its row opens the room's settings
 * (RoomSettingsFragment), where the name dialog renames it, and the list shows the new name.
 */
package com.lorrotor.homgar.start;

import android.widget.TextView;

import com.lorrotor.homgar.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class RoomTest extends AppHost {
    @Test
    public void theOwnerCreatesARoomAndRenamesItFromTheList() throws Exception {
        List<String> steps = signUp("rooms@example.com");
        steps.addAll(Arrays.asList("tap btnManageRoom", "wait 1000", "tap llHomeSettings", "wait 1500",
                "tap rlRoom", "wait 1000", "tap btnAdd", "wait 1000", "tap llName", "wait 500", "# a name typed with a trailing space",
                "tap btnConfirm", "wait 500", "tap btnSave", "wait 1500"));
        steps.addAll(Arrays.asList("tap Shed", "wait 1000", "# the room is stored trimmed", "tap rlName", "wait 500", "type editText Barn", "tap btnConfirm", "wait 1500",
                "tap btnSave", "wait 1000", "tap Barn", "wait 1000"));
        assertTrue(follow(StepChecks.withChecks(steps, line -> {
            if (line.startsWith("# a name")) ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.editText)).setText("Shed ");
            else assertEquals("Shed", shownText("tvName"));
        })));
        assertEquals("MainActivity / RoomSettingsFragment", title());
        assertEquals("Barn", shownText("tvName"));
    }
}
