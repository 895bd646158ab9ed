package com.lorrotor.homgar.ui.fragment.device.HTP115FRF

import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import java.util.Locale

/** Discard button of the unsaved-style hint: closes the hint and leaves without saving. */
class HTP115FRFDiscardListener(private val fragment: HTP115FRFStyleFragment) : (HintDialog) -> Unit {
    override fun invoke(dialog: HintDialog) {
        dialog.dismiss()
        fragment.popBackStack()
    }
}

/** Save button of the unsaved-style hint. */
class HTP115FRFSaveListener(private val fragment: HTP115FRFStyleFragment) : (HintDialog) -> Unit {
    override fun invoke(dialog: HintDialog) {
        fragment.saveStyle(fragment)
    }
}

/** The picked text colour (hex, without '#') is shown in the preview at once. */
class HTP115FRFTextColorListener(private val fragment: HTP115FRFStyleFragment) : (String) -> Unit {
    override fun invoke(color: String) {
        fragment.textColor = color.uppercase(Locale.getDefault())
        fragment.applyStyle()
    }
}

/** The picked background transparency is shown in the preview at once. */
class HTP115FRFTransparencyListener(private val fragment: HTP115FRFStyleFragment) : (Int) -> Unit {
    override fun invoke(transparency: Int) {
        fragment.transparency = transparency
        fragment.applyStyle()
    }
}
