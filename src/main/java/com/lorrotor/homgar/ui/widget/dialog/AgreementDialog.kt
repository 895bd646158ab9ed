/*
 * A non-cancellable agreement dialog whose body text carries two localized titles as spans.
 * DialogBuilder owns the dialog. bind fills the body from an AgreementUpdate, replacing the _A_
 * and _P_ placeholders with the agreement and privacy titles and putting a span on each. The two
 * setters attach the agree and disagree click handlers. init sets the layout, the full-width
 * window and the fixed title and button texts.
 */
package com.lorrotor.homgar.ui.widget.dialog

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lorrotor.homgar.R
import com.lorrotor.homgar.bean.AgreementUpdate
import text.StringKey
import app.text.TextManager
import app.ui.adapter.ViewUtilsKt.setTextFromResult
import listener.bindClick

class AgreementDialog(context: Context) : BaseDialog(context) {

    val agreementText: TextView
    val exitText: TextView
    val divider: View
    val confirmText: TextView
    val titleText: TextView

    class DialogBuilder(val context: Context) {
        @JvmField val dialog: AgreementDialog = AgreementDialog(context)

        fun setConfirmListener(listener: (String) -> Unit) {
            dialog.confirmText.bindClick(AgreementConfirmClick(this, listener))
        }

        fun setExitListener(listener: () -> Unit) {
            dialog.exitText.bindClick(ActionClickListener(listener))
        }

        var agreementUpdate: AgreementUpdate? = null
        /**
         * This rewrites describe, descAname and descPname on the passed object itself. replace
         * swaps every occurrence of a placeholder, but only the first occurrence of each title
         * gets a span.
         */
        fun bind(agreementUpdate: AgreementUpdate, listener: (Int) -> Unit) {
            this.agreementUpdate = agreementUpdate
            agreementUpdate.descAname = (TextManager.getText(StringKey.USER_AGREEMENT_TITLE))
            agreementUpdate.descPname = (TextManager.getText(StringKey.PRIVACY_POLICY_TITLE))
            val builder = SpannableStringBuilder()
            var mAgreementIndex: Int
            var mPolicyIndex: Int
            // The earlier placeholder is replaced first so that its index stays valid, and then
            // the later one's index is looked up again. For "See _A_ and _P_" with a five-letter
            // agreement title, _A_ is at 4 and _P_ moves from 12 to 14.
            if (agreementUpdate.describe.indexOf("_A_").also {
                    mAgreementIndex = it
                } < agreementUpdate.describe.indexOf("_P_").also {
                    mPolicyIndex = it
                }){
                agreementUpdate.describe = (agreementUpdate.describe.replace("_A_",
                    agreementUpdate.descAname))
                mPolicyIndex = (agreementUpdate.describe.indexOf("_P_"))
                agreementUpdate.describe = (agreementUpdate.describe.replace("_P_",
                    agreementUpdate.descPname))
            }else{
                agreementUpdate.describe = (agreementUpdate.describe.replace("_P_",
                    agreementUpdate.descPname))
                mAgreementIndex = (agreementUpdate.describe.indexOf("_A_"))
                agreementUpdate.describe = (agreementUpdate.describe.replace("_A_",
                    agreementUpdate.descAname))
            }
            builder.append(agreementUpdate.describe)
            if (mAgreementIndex > -1){
                builder.setSpan(
                    UserAgreementLinkSpan(this, listener), mAgreementIndex, mAgreementIndex+agreementUpdate.descAname.length,
                    0
                )
            }
            if (mPolicyIndex > -1){
                builder.setSpan(
                    PrivacyPolicyLinkSpan( this,listener), mPolicyIndex,
                    mPolicyIndex+agreementUpdate.descPname.length,
                    0
                )
            }
            // The movement method lets taps on the text reach the clickable spans it holds.
            dialog.agreementText.movementMethod = LinkMovementMethod.getInstance()
            dialog.agreementText.setText(builder, TextView.BufferType.SPANNABLE)
        }

    }

    init {
        setContentView(R.layout.dialog_agreement)
        window?.setWindowAnimations(R.style.dialog_animation)

        val params = window?.attributes
        params?.width = ViewGroup.LayoutParams.MATCH_PARENT
        params?.height = ViewGroup.LayoutParams.WRAP_CONTENT
        window?.attributes = params

        agreementText = findViewById(R.id.tvAgreement)
        exitText = findViewById(R.id.btnExit)
        divider = findViewById(R.id.vLine)
        confirmText = findViewById(R.id.btnConfirm)
        titleText = findViewById(R.id.tvTitle)

        setTextFromResult(TextManager, StringKey.AGREEMENT_AND_POLICY_TITLE, titleText)
        exitText.text = TextManager.getText(StringKey.BUTTON_DISAGREE_TEXT)
        confirmText.text = TextManager.getText(StringKey.BUTTON_AGREE_TEXT)

        // Neither outside taps nor the back key dismiss it, so the dialog closes only through a
        // dismiss call.
        setCanceledOnTouchOutside(false)
        setCancelable(false)
    }

}
