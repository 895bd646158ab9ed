package app.text;

import text.StringKey;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

public final class ValidEmailDomains {
    public static final ArrayList<String> ALLOWED_DOMAINS = new ArrayList<>();

    static {
        StringKey invalid_email_format_config = StringKey.INVALID_EMAIL_FORMAT_CONFIG;
        // The configured text (the invalid e-mail format config) is split on "|", one domain a
        // part: the domains the e-mail screens warn about, despite the list's name.
        List domainParts = StringsKt.split(TextManager.TextLookup.getText(invalid_email_format_config), new String[]{"|"}, false, 0);
        ArrayList domains = new ArrayList<>();
        CollectionsKt.toCollection(domainParts, domains);
        ALLOWED_DOMAINS.addAll(domains);
    }

    /**
     * Checks the part of the address from "@" on, the part before its first "." and the part from
     * that "." on against the configured list. True means the address is on it, and its callers
     * then show their e-mail hint.
     */
    public static boolean isAllowedEmailDomain(String email) {
        int indexOfEmailStart = StringsKt.indexOf(email, "@", 0, false);
        if (indexOfEmailStart < 0) {
            return false;
        }
        String emailDomain = email.subSequence(indexOfEmailStart, email.length()).toString();
        int indexOfTopLevelDomain = StringsKt.indexOf(emailDomain, ".", 0, false);
        if (indexOfTopLevelDomain < 0) {
            return false;
        }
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
