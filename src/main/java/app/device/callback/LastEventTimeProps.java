package app.device.callback;

import qi.l_2;

import wi.j_2;

/**
 * The array holds exactly one entry, at index 0.
 */
public final class LastEventTimeProps {

    // Metadata of the delegated local property "lastEventTime".
    public static final j_2<Object>[] properties = new j_2[]{new l_2(LastEventTimeProps.class, "lastEventTime", "<v#0>", 0)};
}
