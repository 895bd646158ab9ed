/*
 * Orders CurrencyBean objects by their code string and hands the comparison to
 * ListUtils.compareValues; both arguments must be CurrencyBean objects or the cast throws.
 */
package app.ui.adapter;

import com.lorrotor.homgar.bean.CurrencyBean;

import app.util.ListUtils;

import java.util.Comparator;

public final class CurrencyCodeComparator<T> implements Comparator {
    @Override // java.util.Comparator
    public final int compare(Object first, Object second) {
        return ListUtils.compareValues(((CurrencyBean) first).getCode(), ((CurrencyBean) second).getCode());
    }
}
