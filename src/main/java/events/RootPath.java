/*
 * Builds, once at class load, a path of '/' followed by the app's root_name string resource.
 */
package events;

import com.lorrotor.homgar.HomgarApp;
import com.lorrotor.homgar.R;

import app.ui.adapter.ViewUtilsKt;

public final class RootPath {
    public static String path = ViewUtilsKt.charToBuilder('/').append(HomgarApp.Companion.getContext().getString(R.string.root_name)).toString();

}
