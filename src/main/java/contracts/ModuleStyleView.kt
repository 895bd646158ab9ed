/*
 * Declares the callbacks HWS388WRFModuleStyleFragment takes when a module's style, its name or a
 * background upload changes.
 */
package contracts

import android.view.KeyEvent
import app.base.BaseView

/**
 * The callbacks of HWS388WRFModuleStyleFragment for its presenter.
 */
interface ModuleStyleView : BaseView {
    fun onStyleSaved()

    fun onStyleUpdated()

    fun onNameUpdated(result: String?, name: String?, style: String?)

    fun onUploadDone(textColor: String?, backgroundFileName: String?)

    fun onUploadFinished(fileId: String, filePath: String)

    /**
     * Returns whether the key press was handled.
     */
    fun handleBackKey(keyCode: Int, event: KeyEvent?): Boolean
}
