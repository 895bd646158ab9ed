/*
 * Small working replacement for QMUI arch's FirstFragmentFinder, written from the app's
 * *_FragmentFinder classes: maps the fragments an activity can open first to ids and back.
 */
package com.qmuiteam.qmui.arch.first;

import com.qmuiteam.qmui.arch.QMUIFragment;

public interface FirstFragmentFinder {
    /** -1 when the class is not registered. */
    int getIdByFragmentClass(Class<? extends QMUIFragment> fragmentClass);

    /** null when the id is not registered. */
    Class<? extends QMUIFragment> getFragmentClassById(int id);
}
