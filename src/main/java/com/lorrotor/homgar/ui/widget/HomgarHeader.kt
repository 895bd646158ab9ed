/*
 * A refresh header whose state labels come from TextManager and which can hide its last-update
 * line.
 */
package com.lorrotor.homgar.ui.widget

import android.content.Context
import com.scwang.smart.refresh.header.ClassicsHeader
import text.StringKey
import app.text.TextManager

class HomgarHeader : ClassicsHeader {
    constructor(context: Context):super(context)

    /**
     * Hides the last-update time line under the state text; the header is measured again.
     */
    fun init() {
        setEnableLastTime(false)
    }

    /**
     * Overwrites the inherited state labels, including the secondary text, but does not update the
     * label currently shown. The header has no "nothing more" label to set.
     */
    fun loadStateTexts(){
        mTextPulling = TextManager.getText(StringKey.REFRESH_HEADER_PULLING)
        mTextRefreshing = TextManager.getText(StringKey.REFRESH_HEADER_REFRESHING)
        mTextLoading = TextManager.getText(StringKey.ANDROID_REFRESH_HEADER_LOADING)
        mTextRelease = TextManager.getText(StringKey.REFRESH_HEADER_RELEASE)
        mTextFinish = TextManager.getText(StringKey.ANDROID_REFRESH_HEADER_FINISH)
        mTextFailed = TextManager.getText(StringKey.ANDROID_REFRESH_HEADER_FAILED)
        mTextSecondary = TextManager.getText(StringKey.ANDROID_REFRESH_HEADER_SECONDARY)
    }
}
