package contract;

import app.base.BaseView;

/**
 * The panel style screen of a BLE controller.
 */
public interface BleTiStyleView extends BaseView {
    /** The style was stored: the panel redraws with it. */
    void onBleStateChanged();

    /** A picked background picture was kept at this path. */
    void onImageSelected(String filePath);
}
