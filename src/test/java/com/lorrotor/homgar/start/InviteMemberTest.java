/*
 * The member job: home settings > members (MemberListFragment) > add (InviteMemberFragment)
 * invites an account by email; once that account has registered and logged in (after the
 * inviter logs out: Me > account > log out), its Homes screen (HomeManagementFragment) lists the
 * invitation, and accepting it adds the inviter's home to its home list.
 */
package com.lorrotor.homgar.start;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class InviteMemberTest extends AppHost {
    @Test
    public void anInvitedAccountSeesTheInvitationAndJoinsTheHome() throws Exception {
        List<String> steps = signUp("inviter@example.com"), invitee = signUp("invitee@example.com");
        steps.addAll(Arrays.asList("tap btnManageRoom", "wait 1000", "tap llHomeSettings", "wait 1500",
                "tap rlMembers", "wait 1500", "tap btnAdd", "wait 1000", "type etAccount invitee@example.com", "tap btnInvited", "wait 1500",
                "back", "back", "wait 1000", "tap rbMe", "wait 1000", "tap topLayout", "wait 1000", "tap btnLogout", "wait 2000"));
        // The invitee registers from the login screen, which keeps the policy box ticked, and names their own home Cabin.
        invitee = invitee.subList(invitee.indexOf("tap tvRegister"), invitee.size());
        invitee.remove(invitee.lastIndexOf("tap cbPolicy"));
        for (String line : invitee) steps.add(line.replace("Garden", "Cabin"));
        steps.addAll(Arrays.asList("tap llHome", "wait 1000", "tap llManage", "wait 1500",
                "tap btnAccept", "wait 2000"));
        assertTrue(follow(steps));
        assertTrue(title(), title().startsWith("MainActivity / MainFragment > HomeFragment"));
        assertEquals("Garden", shownText("tvHome"));
    }
}
