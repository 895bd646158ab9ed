/*
 * A refresh footer whose state labels can be replaced with strings looked up through TextManager.
 */
package com.lorrotor.homgar.ui.widget

import android.content.Context
import com.scwang.smart.refresh.footer.ClassicsFooter
import text.StringKey
import app.text.TextManager

class HomgarFooter : ClassicsFooter {
    constructor(context: Context):super(context)
    /**
     * Only assigns the inherited label fields and does not refresh the label already on screen.
     * Unlike the header, it sets the "nothing more" text.
     */
    fun loadStateTexts(){
        mTextPulling = TextManager.getText(StringKey.REFRESH_FOOTER_PULLING)
        mTextRelease = TextManager.getText(StringKey.REFRESH_FOOTER_RELEASE)
        mTextLoading = TextManager.getText(StringKey.REFRESH_FOOTER_LOADING)
        mTextRefreshing = TextManager.getText(StringKey.ANDROID_REFRESH_FOOTER_REFRESHING)
        mTextFinish = TextManager.getText(StringKey.ANDROID_REFRESH_FOOTER_FINISH)
        mTextFailed = TextManager.getText(StringKey.ANDROID_REFRESH_FOOTER_FAILED)
        mTextNothing = TextManager.getText(StringKey.REFRESH_FOOTER_NOTHING)
    }
}
