/*
 * Handles tab switches for two device-choosing fragments, selected by the kind passed to the
 * constructor. Kind 0 treats the fragment as a ChooseAllDeviceFragment and, for each known tab id,
 * sets the visibility of all five device grids. Any other kind treats the fragment as a
 * ChooseRealDeviceFragment, refills its product adapter with either every product model or only
 * those whose product column matches the tab id, then scrolls the manual-add view to the top. The
 * fragment's actual class must match the kind, otherwise the cast throws ClassCastException on the
 * first tab change.
 */
package devicelist;

import app.ui.adapter.ProductListAdapter;

import android.view.View;
import android.widget.TabHost;

import androidx.core.widget.NestedScrollView;

import kotlin.collections.CollectionsKt;

import com.lorrotor.homgar.base.BaseMvpFragment;
import com.lorrotor.homgar.bean.ProductColumn;
import com.lorrotor.homgar.constant.ProductModel;
import com.lorrotor.homgar.ui.fragment.addDevice.ChooseAllDeviceFragment;
import com.lorrotor.homgar.ui.fragment.addDevice.addDeviceByScanCode.ChooseRealDeviceFragment;
import com.lorrotor.homgar.utils.GlobalModelUtils;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;

public final class TabChangeListener implements TabHost.OnTabChangeListener {
    /**
     * Selects the branch in onTabChanged: 0 for the grid switching, and any other value for the
     * product-list filter.
     */
    public final int kind;
    /**
     * The owning fragment, cast on each tab change to the concrete type that kind selects.
     */
    public final BaseMvpFragment fragment;

    @Override
    public final void onTabChanged(String str) {
        switch (this.kind) {
            case 0:
                ChooseAllDeviceFragment chooseAllDeviceFragment = (ChooseAllDeviceFragment) this.fragment;
                int i = ChooseAllDeviceFragment.DEFAULT_INT;
                Intrinsics.checkNotNullParameter(chooseAllDeviceFragment, "this$0");
                // A null tab id, or one that matches no case below, returns without touching any
                // grid.
                if (str != null) {
                    switch (str) {
                        // Each case writes all five grids, so the result does not depend on which
                        // tab was showing before. 0 is View.VISIBLE and 8 is View.GONE. tabCtrl
                        // shows only the control-device grid.
                        case "tabCtrl":
                            View mainView = chooseAllDeviceFragment.gvMainDevice;
                            if (mainView == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("gvMainDevice");
                                throw null;
                            }
                            // If a later grid field was never assigned, the throw comes after the
                            // earlier grids have already changed visibility.
                            mainView.setVisibility(8);
                            View subView = chooseAllDeviceFragment.gvSubDevice;
                            if (subView == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("gvSubDevice");
                                throw null;
                            }
                            subView.setVisibility(8);
                            View ctrlView = chooseAllDeviceFragment.gvCtrlDevice;
                            if (ctrlView == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("gvCtrlDevice");
                                throw null;
                            }
                            ctrlView.setVisibility(0);
                            View sensorView = chooseAllDeviceFragment.gvSensorDevice;
                            if (sensorView == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("gvSensorDevice");
                                throw null;
                            }
                            sensorView.setVisibility(8);
                            View othersView = chooseAllDeviceFragment.gvOthersDevice;
                            if (othersView != null) {
                                othersView.setVisibility(8);
                                return;
                            } else {
                                Intrinsics.throwUninitializedPropertyAccessException("gvOthersDevice");
                                throw null;
                            }
                        // tabAll is the only tab that shows two grids, the main and sub device
                        // grids; the control, sensor and others grids are hidden.
                        case "tabAll":
                            View mainView2 = chooseAllDeviceFragment.gvMainDevice;
                            if (mainView2 == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("gvMainDevice");
                                throw null;
                            }
                            mainView2.setVisibility(0);
                            View subView2 = chooseAllDeviceFragment.gvSubDevice;
                            if (subView2 == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("gvSubDevice");
                                throw null;
                            }
                            subView2.setVisibility(0);
                            View ctrlView2 = chooseAllDeviceFragment.gvCtrlDevice;
                            if (ctrlView2 == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("gvCtrlDevice");
                                throw null;
                            }
                            ctrlView2.setVisibility(8);
                            View sensorView2 = chooseAllDeviceFragment.gvSensorDevice;
                            if (sensorView2 == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("gvSensorDevice");
                                throw null;
                            }
                            sensorView2.setVisibility(8);
                            View othersView2 = chooseAllDeviceFragment.gvOthersDevice;
                            if (othersView2 != null) {
                                othersView2.setVisibility(8);
                                return;
                            } else {
                                Intrinsics.throwUninitializedPropertyAccessException("gvOthersDevice");
                                throw null;
                            }
                        // tabGateway shows only the main device grid, so unlike tabAll it hides
                        // the sub device grid.
                        case "tabGateway":
                            View mainView3 = chooseAllDeviceFragment.gvMainDevice;
                            if (mainView3 == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("gvMainDevice");
                                throw null;
                            }
                            mainView3.setVisibility(0);
                            View subView3 = chooseAllDeviceFragment.gvSubDevice;
                            if (subView3 == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("gvSubDevice");
                                throw null;
                            }
                            subView3.setVisibility(8);
                            View ctrlView3 = chooseAllDeviceFragment.gvCtrlDevice;
                            if (ctrlView3 == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("gvCtrlDevice");
                                throw null;
                            }
                            ctrlView3.setVisibility(8);
                            View sensorView3 = chooseAllDeviceFragment.gvSensorDevice;
                            if (sensorView3 == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("gvSensorDevice");
                                throw null;
                            }
                            sensorView3.setVisibility(8);
                            View othersView3 = chooseAllDeviceFragment.gvOthersDevice;
                            if (othersView3 != null) {
                                othersView3.setVisibility(8);
                                return;
                            } else {
                                Intrinsics.throwUninitializedPropertyAccessException("gvOthersDevice");
                                throw null;
                            }
                        // tabOthers shows only the others grid and hides the four grids above.
                        case "tabOthers":
                            View mainView4 = chooseAllDeviceFragment.gvMainDevice;
                            if (mainView4 == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("gvMainDevice");
                                throw null;
                            }
                            mainView4.setVisibility(8);
                            View subView4 = chooseAllDeviceFragment.gvSubDevice;
                            if (subView4 == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("gvSubDevice");
                                throw null;
                            }
                            subView4.setVisibility(8);
                            View ctrlView4 = chooseAllDeviceFragment.gvCtrlDevice;
                            if (ctrlView4 == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("gvCtrlDevice");
                                throw null;
                            }
                            ctrlView4.setVisibility(8);
                            View sensorView4 = chooseAllDeviceFragment.gvSensorDevice;
                            if (sensorView4 == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("gvSensorDevice");
                                throw null;
                            }
                            sensorView4.setVisibility(8);
                            View othersView4 = chooseAllDeviceFragment.gvOthersDevice;
                            if (othersView4 != null) {
                                othersView4.setVisibility(0);
                                return;
                            } else {
                                Intrinsics.throwUninitializedPropertyAccessException("gvOthersDevice");
                                throw null;
                            }
                        // tabSensor shows only the sensor grid.
                        case "tabSensor":
                            View mainView5 = chooseAllDeviceFragment.gvMainDevice;
                            if (mainView5 == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("gvMainDevice");
                                throw null;
                            }
                            mainView5.setVisibility(8);
                            View subView5 = chooseAllDeviceFragment.gvSubDevice;
                            if (subView5 == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("gvSubDevice");
                                throw null;
                            }
                            subView5.setVisibility(8);
                            View ctrlView5 = chooseAllDeviceFragment.gvCtrlDevice;
                            if (ctrlView5 == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("gvCtrlDevice");
                                throw null;
                            }
                            ctrlView5.setVisibility(8);
                            View sensorView5 = chooseAllDeviceFragment.gvSensorDevice;
                            if (sensorView5 == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("gvSensorDevice");
                                throw null;
                            }
                            sensorView5.setVisibility(0);
                            View othersView5 = chooseAllDeviceFragment.gvOthersDevice;
                            if (othersView5 != null) {
                                othersView5.setVisibility(8);
                                return;
                            } else {
                                Intrinsics.throwUninitializedPropertyAccessException("gvOthersDevice");
                                throw null;
                            }
                        default:
                            return;
                    }
                } else {
                    return;
                }
            // Every kind other than 0 arrives here, so the fragment must be a
            // ChooseRealDeviceFragment.
            default:
                ChooseRealDeviceFragment chooseRealDeviceFragment = (ChooseRealDeviceFragment) this.fragment;
                int i2 = ChooseRealDeviceFragment.ZERO;
                Intrinsics.checkNotNullParameter(chooseRealDeviceFragment, "this$0");
                // tabAll restores the complete productModels list. Any other id, including null,
                // goes through the column filter below.
                if (Intrinsics.areEqual(str, "tabAll")) {
                    ProductListAdapter productListAdapter = chooseRealDeviceFragment.productAdapter;
                    if (productListAdapter == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("productAdapter");
                        throw null;
                    } else {
                        // The adapter is first given a new empty list, so it passes through an
                        // empty state on every tab switch before receiving its new contents.
                        productListAdapter.setProducts(new ArrayList<>());
                        ProductListAdapter productListAdapter2 = chooseRealDeviceFragment.productAdapter;
                        if (productListAdapter2 != null) {
                            productListAdapter2.setProducts(chooseRealDeviceFragment.productModels);
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("productAdapter");
                            throw null;
                        }
                    }
                } else {
                    ProductListAdapter productListAdapter3 = chooseRealDeviceFragment.productAdapter;
                    if (productListAdapter3 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("productAdapter");
                        throw null;
                    } else {
                        productListAdapter3.setProducts(new ArrayList<>());
                        Iterable iterable = chooseRealDeviceFragment.productModels;
                        ArrayList destination = new ArrayList<>();
                        // Each element is cast to ProductModel.DeviceModel, so productModels must
                        // hold only that type. Each model's column code is resolved to a
                        // ProductColumn through GlobalModelUtils.
                        for (Object next : iterable) {
                            Object obj = next;
                            ProductModel.DeviceModel deviceModel = (ProductModel.DeviceModel) obj;
                            GlobalModelUtils.Companion companion = GlobalModelUtils.Companion;
                            Integer productColumn = deviceModel.getProductColumn();
                            companion.getClass();
                            // When no column is found, both comparisons are made against null.
                            // Such a model is dropped for an ordinary tab id but kept when the tab
                            // id itself is null. For tab id "x", a model whose column has id "y"
                            // and parent id "x" is kept, so a parent tab also lists the products
                            // of its child columns.
                            ProductColumn column = GlobalModelUtils.Companion.findProductColumnByCode(productColumn);
                            // keep models whose column or parent column matches the selected tab
                            if (Intrinsics.areEqual(column != null ? column.getId() : null, str) || Intrinsics.areEqual(column != null ? column.getParentId() : null, str)) {
                                destination.add(next);
                            }
                        }
                        // Matches are copied into a typed ArrayList for setProducts, keeping the
                        // order of productModels.
                        ArrayList<ProductModel.DeviceModel> filtered = new ArrayList<>();
                        CollectionsKt.toCollection(destination, filtered);
                        ProductListAdapter productListAdapter4 = chooseRealDeviceFragment.productAdapter;
                        if (productListAdapter4 != null) {
                            // An empty result still replaces the list, so a tab with no matching
                            // models shows nothing.
                            productListAdapter4.setProducts(filtered);
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("productAdapter");
                            throw null;
                        }
                    }
                }
                // After either branch, the manual-add scroll view jumps to the top; 33 is
                // View.FOCUS_UP. This runs on every tab change for this kind, including tabAll.
                NestedScrollView nestedScrollView = chooseRealDeviceFragment.svAddManually;
                if (nestedScrollView != null) {
                    nestedScrollView.fullScroll(33);
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("svAddManually");
                    throw null;
                }
        }
    }

    public TabChangeListener(BaseMvpFragment fragment, int i) {
        this.kind = i;
        this.fragment = fragment;
    }
}
