package contracts

import app.base.BaseView

/**
 * The style screen of one module of a VD201 display.
 */
interface VD201ModuleStyleView : BaseView {
    /** The module's style was stored at path (its background picture). */
    fun onSaveResult(path: String)

    /** A custom background picture was uploaded. */
    fun onBackgroundUploaded(fileId: String, filePath: String)

    fun navigateBack()

    /** A request failed: the screen goes back. */
    fun navigateBackAfterError()
}
