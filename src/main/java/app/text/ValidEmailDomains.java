package app.text;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class ValidEmailDomains {
    public static final ArrayList<String> ALLOWED_DOMAINS = new ArrayList<>();

    static {
        StringKey invalid_email_format_config = StringKey.INVALID_EMAIL_FORMAT_CONFIG;
        // The configured text is split on "|", with one allowed entry per part.
        List domainParts = yi.m_2.F0(TextManager.TextLookup.getText(invalid_email_format_config), new String[]{"|"}, 0, 6);
        ArrayList domains = new ArrayList<>();
        gi.j_2.b0(domainParts, domains);
        ALLOWED_DOMAINS.addAll(domains);
    }

    /**
     * Checks the part of the address from "@" on, the part before its first "." and the part from
     * that "." on against the configured list.
     */
    public static boolean isAllowedEmailDomain(String email) {
        int indexOfEmailStart = yi.m_2.v0(email, "@", 0, false, 6);
        String emailDomain = email.subSequence(indexOfEmailStart, email.length()).toString();
        int indexOfTopLevelDomain = yi.m_2.v0(emailDomain, ".", 0, false, 6);
        ArrayList<String> list = new ArrayList<>();
        list.add(emailDomain);
        String substring = emailDomain.substring(0, indexOfTopLevelDomain);
        list.add(substring);
        String substring2 = emailDomain.substring(indexOfTopLevelDomain, emailDomain.length());
        list.add(substring2);
        Iterator<String> it = list.iterator();
        while (it.hasNext()) {
            if (ALLOWED_DOMAINS.contains(it.next())) {
                return true;
            }
        }
        return false;
    }
}
