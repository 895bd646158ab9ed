/*
 * Full-screen popup that lists the user's homes, with a home-management row as the list footer.
 * The constructor inflates the layout and pads its top with a blank view as tall as the status
 * bar. It then fills the list from Business.INSTANCE.getHomeList() and wires two handlers. A click
 * on the parent layout dismisses the popup, and an item click goes to HomeSelectListener, which
 * uses fragment to open home management.
 */
package app.drawable;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.text.Logger;
import text.StringKey;
import app.text.StringResources;
import app.ui.adapter.HomePageAdapter;

import com.lorrotor.homgar.R;
import com.lorrotor.homgar.api.Business;
import com.lorrotor.homgar.base.BaseMvpFragment;
import com.qmuiteam.qmui.arch.QMUIFragment;

import app.ui.ClickBinder;

public final class SelectHomePopupWindow extends PopupWindow {
    public final View blankView;
    public final View bottomView;
    public final QMUIFragment fragment;
    public final TextView titleText;

    public SelectHomePopupWindow(BaseMvpFragment baseMvpFragment) {
        // -1 for width and height is MATCH_PARENT, so the popup covers the window.
        super(-1, -1);
        this.fragment = baseMvpFragment;
        View inflate = LayoutInflater.from(baseMvpFragment.requireContext()).inflate(R.layout.popup_window_select_home, null, false);
        setContentView(inflate);
        View findViewById = getContentView().findViewById(R.id.lvHome);
        ListView listView = (ListView) findViewById;
        View findViewById2 = getContentView().findViewById(R.id.viewBlank);
        this.blankView = findViewById2;
        View findViewById3 = getContentView().findViewById(R.id.llParent);
        LinearLayout linearLayout = (LinearLayout) findViewById3;
        // Looks up the platform dimension resource by name; identifier 0 means not found, and the
        // blank view then gets height 0.
        int identifier = baseMvpFragment.requireContext().getResources().getIdentifier("status_bar_height", "dimen", "android");
        int dimensionPixelSize = identifier > 0 ? baseMvpFragment.requireContext().getResources().getDimensionPixelSize(identifier) : 0;
        Logger.logError("SelectHomePopupWindow", "statusHeight:" + dimensionPixelSize);
        this.blankView.setLayoutParams(new LinearLayout.LayoutParams(-1, dimensionPixelSize));
        // Focusable with outside touches enabled, so the popup takes key input and a touch outside
        // it can dismiss it.
        setOutsideTouchable(true);
        setFocusable(true);
        View inflate2 = LayoutInflater.from(baseMvpFragment.requireContext()).inflate(R.layout.bottom_homepage, null);
        this.bottomView = inflate2;
        View findViewById4 = inflate2.findViewById(R.id.tvName);
        this.titleText = (TextView) findViewById4;
        View findViewById5 = this.bottomView.findViewById(R.id.ivIcon);
        ImageView imageView = (ImageView) findViewById5;
        this.titleText.setText(StringResources.StringLookup.getText(StringKey.HOME_MANAGEMENT_TITLE));
        imageView.setImageResource(R.mipmap.img_sp_home_settings);
        Context requireContext = baseMvpFragment.requireContext();
        // Adapter rows follow getHomeList() order, so item position n matches home index n in
        // HomeSelectListener.
        listView.setAdapter(new HomePageAdapter(requireContext, Business.INSTANCE.getHomeList()));
        // The guard keeps a single footer at the position equal to the home count, which
        // HomeSelectListener treats as the management entry.
        if (listView.getFooterViewsCount() == 0) {
            listView.addFooterView(this.bottomView);
        }
        ClickBinder.setOnClick(linearLayout, new DismissPopupAction(this));
        ClickBinder.setOnItemClick(listView, new HomeSelectListener(this));
    }
}
