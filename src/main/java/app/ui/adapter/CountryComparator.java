/*
 * Orders Country objects for display by the app language, which is read from Business.INSTANCE on
 * every comparison. Chinese sorts by pinyin. German, French and Hungarian names first go through
 * the matching normalize helper on CountryAdapter.Companion and then a companion compare method.
 * Dutch uses the Hungarian compare without normalizing. Polish, Czech and Slovak walk the
 * normalized names character by character against an alphabet string. Italian, Spanish and every
 * other language fall back to String.compareTo.
 */
package app.ui.adapter;

import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.bean.Country;

import java.util.Comparator;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * Raw Comparator: compare casts both arguments to Country, so sorting a collection that holds any
 * other element type fails with ClassCastException.
 */
public final class CountryComparator implements Comparator {
    /**
     * Adapter this comparator belongs to; it must be non-null, because compare checks it before
     * anything else and throws otherwise.
     */
    public final CountryAdapter owner;

    public CountryComparator(CountryAdapter countryAdapter) {
        this.owner = countryAdapter;
    }

    /**
     * Returns a negative value, zero or a positive value as the first country sorts before, level
     * with or after the second. The language is looked up again for each branch test, so the order
     * follows whatever language is current when a sort runs.
     */
    @Override
    public final int compare(Object obj, Object obj2) {
        Country normalizePolish;
        String areaName;
        CountryAdapter countryAdapter = this.owner;
        Country country = (Country) obj;
        Country country2 = (Country) obj2;
        Intrinsics.checkNotNullParameter(countryAdapter, "this$0");
        Business businessService = Business.INSTANCE;
        // Chinese compares the pinyin strings with String.compareTo, so both countries need a
        // non-null pinyin.
        if (Intrinsics.areEqual(businessService.getLanguage(), "zh-CN")) {
            return country.getPinyin().compareTo(country2.getPinyin());
        }
        // German passes the area name of each normalizeGerman result to compareGerman; the null
        // checks just before each call throw if a country is null.
        if (Intrinsics.areEqual(businessService.getLanguage(), "de")) {
            Intrinsics.checkNotNullExpressionValue(country, "country1");
            Country normalizeGerman = CountryAdapter.Companion.normalizeGerman(country);
            Intrinsics.checkNotNullExpressionValue(country2, "country2");
            return CountryAdapter.Companion.compareGerman(normalizeGerman.getAreaName(), CountryAdapter.Companion.normalizeGerman(country2).getAreaName());
        } else if (Intrinsics.areEqual(businessService.getLanguage(), "fr")) {
            Intrinsics.checkNotNullExpressionValue(country, "country1");
            Country normalizeFrench = CountryAdapter.Companion.normalizeFrench(country);
            Intrinsics.checkNotNullExpressionValue(country2, "country2");
            return CountryAdapter.Companion.compareGerman(normalizeFrench.getAreaName(), CountryAdapter.Companion.normalizeFrench(country2).getAreaName());
        } else if (Intrinsics.areEqual(businessService.getLanguage(), "it")) {
            return country.getAreaName().compareTo(country2.getAreaName());
        } else {
            if (Intrinsics.areEqual(businessService.getLanguage(), "es")) {
                return country.getAreaName().compareTo(country2.getAreaName());
            }
            if (Intrinsics.areEqual(businessService.getLanguage(), "hu")) {
                Intrinsics.checkNotNullExpressionValue(country, "country1");
                Country normalizeHungarian = CountryAdapter.Companion.normalizeHungarian(country);
                Intrinsics.checkNotNullExpressionValue(country2, "country2");
                return CountryAdapter.Companion.compareHungarian(normalizeHungarian.getAreaName(), CountryAdapter.Companion.normalizeHungarian(country2).getAreaName());
            } else if (Intrinsics.areEqual(businessService.getLanguage(), "nl")) {
                return CountryAdapter.Companion.compareHungarian(country.getAreaName(), country2.getAreaName());
            } else {
                // Letters are ordered by their position in the language's alphabet string;
                // when one name is a prefix of the other, the shorter one comes first.
                if (Intrinsics.areEqual(businessService.getLanguage(), "pl")) {
                    Intrinsics.checkNotNullExpressionValue(country, "country1");
                    Country normalizePolish2 = CountryAdapter.Companion.normalizePolish(country);
                    Intrinsics.checkNotNullExpressionValue(country2, "country2");
                    normalizePolish = CountryAdapter.Companion.normalizePolish(country2);
                    areaName = normalizePolish2.getAreaName();
                    String areaName2 = normalizePolish.getAreaName();
                    // length becomes the shorter of the two name lengths, so the loop never reads
                    // past the end of either name.
                    int length = areaName.length();
                    int length2 = areaName2.length();
                    if (length > length2) {
                        length = length2;
                    }
                    int i2 = 0;
                    while (i2 < length) {
                        char charAt = areaName.charAt(i2);
                        CharSequence charSequence = " ()-.A\u0104BC\u0106DE\u0118FGHIJKL\u0141MN\u0143O\u00d3PQRS\u015aTUVWXYZ\u0179\u017ba\u0105bc\u0107de\u0119fghijkl\u0142mn\u0144o\u00f3pqrs\u015btuvwxyz\u017a\u017c";
                        // indexOf returns -1 for a character that is not in the alphabet string,
                        // so such a character sorts before every listed one.
                        int index = StringsKt.indexOf(charSequence, charAt, 0, false);
                        char charAt2 = areaName2.charAt(i2);
                        CharSequence charSequence2 = " ()-.A\u0104BC\u0106DE\u0118FGHIJKL\u0141MN\u0143O\u00d3PQRS\u015aTUVWXYZ\u0179\u017ba\u0105bc\u0107de\u0119fghijkl\u0142mn\u0144o\u00f3pqrs\u015btuvwxyz\u017a\u017c";
                        int u0 = StringsKt.indexOf(charSequence2, charAt2, 0, false);
                        if (index != u0) {
                            // The difference of positions decides: if the first name's character
                            // sits at index 5 and the second's at index 7, the result is -2 and
                            // the first name sorts earlier.
                            return index - u0;
                        }
                        i2++;
                    }
                    if (areaName.length() == areaName2.length()) {
                        return 0;
                    }
                    // All shared characters matched. For "Ab" against "Abc", length is 2, which
                    // equals the first name's length, so the result is -1.
                    return length == areaName.length() ? -1 : 1;
                } else if (Intrinsics.areEqual(businessService.getLanguage(), "cs")) {
                    Intrinsics.checkNotNullExpressionValue(country, "country1");
                    Country normalizeCzech = CountryAdapter.Companion.normalizeCzech(country);
                    Intrinsics.checkNotNullExpressionValue(country2, "country2");
                    normalizePolish = CountryAdapter.Companion.normalizeCzech(country2);
                    areaName = normalizeCzech.getAreaName();
                    String areaName2 = normalizePolish.getAreaName();
                    int length = areaName.length();
                    int length2 = areaName2.length();
                    if (length > length2) {
                        length = length2;
                    }
                    int i3 = 0;
                    while (i3 < length) {
                        char charAt3 = areaName.charAt(i3);
                        CharSequence charSequence3 = " ()-.A\u00c1BC\u010cDEFGHI\u00cdJKLMNOPQR\u0158S\u0160TUVWXYZa\u00e1bc\u010ddefghi\u00edjklmnopqr\u0159s\u0161tuvwxyz";
                        int index = StringsKt.indexOf(charSequence3, charAt3, 0, false);
                        char charAt4 = areaName2.charAt(i3);
                        CharSequence charSequence4 = " ()-.A\u00c1BC\u010cDEFGHI\u00cdJKLMNOPQR\u0158S\u0160TUVWXYZa\u00e1bc\u010ddefghi\u00edjklmnopqr\u0159s\u0161tuvwxyz";
                        int u02 = StringsKt.indexOf(charSequence4, charAt4, 0, false);
                        if (index != u02) {
                            return index - u02;
                        }
                        i3++;
                    }
                    if (areaName.length() == areaName2.length()) {
                        return 0;
                    }
                    return length == areaName.length() ? -1 : 1;
                } else if (!Intrinsics.areEqual(businessService.getLanguage(), "sk")) {
                    return country.getAreaName().compareTo(country2.getAreaName());
                } else {
                    // Slovak runs the same character walk as Czech with an identical alphabet
                    // string, but its names come from normalizeSlovak.
                    Intrinsics.checkNotNullExpressionValue(country, "country1");
                    Country normalizeSlovak = CountryAdapter.Companion.normalizeSlovak(country);
                    Intrinsics.checkNotNullExpressionValue(country2, "country2");
                    normalizePolish = CountryAdapter.Companion.normalizeSlovak(country2);
                    areaName = normalizeSlovak.getAreaName();
                    String areaName2 = normalizePolish.getAreaName();
                    int length = areaName.length();
                    int length2 = areaName2.length();
                    if (length > length2) {
                        length = length2;
                    }
                    int i4 = 0;
                    while (i4 < length) {
                        char charAt5 = areaName.charAt(i4);
                        CharSequence charSequence5 = " ()-.A\u00c1BC\u010cDEFGHI\u00cdJKLMNOPQR\u0158S\u0160TUVWXYZa\u00e1bc\u010ddefghi\u00edjklmnopqr\u0159s\u0161tuvwxyz";
                        int index = StringsKt.indexOf(charSequence5, charAt5, 0, false);
                        char charAt6 = areaName2.charAt(i4);
                        CharSequence charSequence6 = " ()-.A\u00c1BC\u010cDEFGHI\u00cdJKLMNOPQR\u0158S\u0160TUVWXYZa\u00e1bc\u010ddefghi\u00edjklmnopqr\u0159s\u0161tuvwxyz";
                        int u03 = StringsKt.indexOf(charSequence6, charAt6, 0, false);
                        if (index != u03) {
                            return index - u03;
                        }
                        i4++;
                    }
                    if (areaName.length() == areaName2.length()) {
                        return 0;
                    }
                    return length == areaName.length() ? -1 : 1;
                }
            }
        }
    }
}
