package app.device.mvp;

import java.util.List;

import app.base.BaseView;

/**
 * What the product presenter reports to the screen that lists the product groups.
 */
public interface ProductGroupView extends BaseView {
    void showProductGroups(List productGroups);
}
