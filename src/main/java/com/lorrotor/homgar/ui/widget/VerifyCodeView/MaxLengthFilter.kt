/*
 * A plain LengthFilter; VerifyCodeView installs it to cap the input at codeLength characters.
 */
package com.lorrotor.homgar.ui.widget.VerifyCodeView

import android.text.InputFilter

class MaxLengthFilter(max: Int) :
    InputFilter.LengthFilter(max)
