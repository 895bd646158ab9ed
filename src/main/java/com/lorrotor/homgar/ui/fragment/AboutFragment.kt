/*
 * Shows the About screen: the app version, an environment label, rows that open the license,
 * product description, privacy policy and user agreement pages, and a manual upgrade check.
 * initView creates a PlanPresenter, attaches this fragment as its view and looks up the widgets;
 * initData then binds click handlers that use those widgets, so it must run after initView. The
 * update row sends the trimmed version name to the upgrade service and hands the result to the
 * presenter, and this fragment, as an UpgradeView, receives it in onUpgrade. onUpgrade stores the
 * outcome in Business.hasUpgrade, and onResume reads that flag back while it refreshes every
 * localized label.
 */
package com.lorrotor.homgar.ui.fragment

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import app.device.PlanPresenter
import app.device.mvp.UpgradeView
import app.dialog.MiscUtils
import app.dispatch2.PresenterRequestConsumer
import app.dispatch2.PresenterConsumer
import text.StringKey
import app.text.StringResources
import app.ui.adapter.ViewUtilsKt
import com.lorrotor.homgar.HomgarApp
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.ServiceGenerator
import com.lorrotor.homgar.api.http.configuration
import com.lorrotor.homgar.api.http.response.UpgradeResponse
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.ui.widget.TipView
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import app.ui.ClickBinder

/**
 * About page.
 */
class AboutFragment : BaseMvpFragment<PlanPresenter>(), UpgradeView {

    /**
     * Widget references are assigned only in initView, so reading any of them before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var btnBack: ImageButton
    lateinit var rlCheckUpdate: RelativeLayout
    lateinit var rlOpenSource: RelativeLayout
    lateinit var rlProductDesc: RelativeLayout
    lateinit var rlPrivacyPolicy: RelativeLayout
    lateinit var rlServiceAgreement: RelativeLayout
    lateinit var tvTitle: TextView
    lateinit var tvVersion: TextView
    lateinit var tvTarget: TextView
    lateinit var tvProductDesc: TextView
    lateinit var tvOpenSource: TextView
    lateinit var tvCheckUpdate: TextView
    lateinit var tvServiceAgreement: TextView
    lateinit var tvNewVersion: TextView
    lateinit var tvPrivacyPolicy: TextView
    lateinit var tipNewVersion: TipView
    lateinit var tvName: TextView

    override fun getLayoutId2() = R.layout.fragment_about

    override fun initView() {
        // A new presenter is created each time the view is built, and the fragment registers
        // itself as its view so the upgrade result can come back here.
        mPresenter = PlanPresenter()
        mPresenter.view = this
        btnBack = requireView().findViewById(R.id.btnBack)
        rlCheckUpdate = requireView().findViewById(R.id.rlCheckUpdate)
        rlOpenSource = requireView().findViewById(R.id.rlOpenSource)
        rlProductDesc = requireView().findViewById(R.id.rlProductDesc)
        rlPrivacyPolicy = requireView().findViewById(R.id.rlPrivacyPolicy)
        rlServiceAgreement = requireView().findViewById(R.id.rlServiceAgreement)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        tvVersion = requireView().findViewById(R.id.tvVersion)
        tvTarget = requireView().findViewById(R.id.tvTarget)
        tvProductDesc = requireView().findViewById(R.id.tvProductDesc)
        tvOpenSource = requireView().findViewById(R.id.tvOpenSource)
        tvCheckUpdate = requireView().findViewById(R.id.tvCheckUpdate)
        tvServiceAgreement = requireView().findViewById(R.id.tvServiceAgreement)
        tvNewVersion = requireView().findViewById(R.id.tvNewVersion)
        tvPrivacyPolicy = requireView().findViewById(R.id.tvPrivacyPolicy)
        tipNewVersion = requireView().findViewById(R.id.tipNewVersion)
        val log = requireView().findViewById<ImageView>(R.id.ivLog)
        tvName = requireView().findViewById(R.id.tvName)
    }

    override fun initData() {
        ClickBinder.bind(btnBack) { popBackStack() }
        ClickBinder.bind(rlCheckUpdate) {
            val presenter = mPresenter
            // The loading indicator is shown before the request starts, and the presenter's
            // consumers receive both the success and the error paths.
            presenter.view?.showLoading()
            val context = HomgarApp.context
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            // The version name is read again on every click rather than cached, so the value
            // always matches the installed package.
            var versionName: String = packageInfo.versionName
            // The server only knows the version name without its "_" suffix
            if (versionName.contains("_")) {
                // Everything from the first underscore onward is cut off, so "2.5.0_test" becomes
                // "2.5.0" and "1.0_a_b" becomes "1.0".
                versionName = versionName.substring(0, versionName.indexOf("_"))
            }
            // The as(bindLifecycle()) call ties the subscription to the fragment's lifecycle, so a
            // response that arrives after the view is gone is not delivered; results go to
            // PresenterRequestConsumer and errors to PresenterConsumer.
            ServiceGenerator.createHomgarService()
                .upgradeCheck(1, versionName)
                .configuration()
                .`as`(presenter.view!!.bindLifecycle())
                .subscribe(PresenterRequestConsumer(presenter, 6), PresenterConsumer(presenter, 4))
        }
        ClickBinder.bind(rlOpenSource) {
            startFragment(OpenSourceLicenseFragment())
        }
        ClickBinder.bind(rlProductDesc) {
            startFragment(ProductDescFragment())
        }
        // The privacy policy row passes type 0 and the service agreement row passes type 1 under
        // the same "type" key, so one PrivacyAndAgreementFragment can serve both pages.
        ClickBinder.bind(rlPrivacyPolicy) {
            val bundle = Bundle()
            bundle.putInt("type", 0)
            startFragment(PrivacyAndAgreementFragment().apply { arguments = bundle })
        }
        ClickBinder.bind(rlServiceAgreement) {
            val bundle = Bundle()
            bundle.putInt("type", 1)
            startFragment(PrivacyAndAgreementFragment().apply { arguments = bundle })
        }
    }


    override fun onUpgrade(upgradeResponse: UpgradeResponse?) {
        // A null response or updateMode 0 means no upgrade (as the start reads it). The result is kept in Business.hasUpgrade so onResume
        // can restore the tip and label without checking again.
        Business.hasUpgrade = upgradeResponse != null && upgradeResponse.updateMode != 0
        // The red-dot tip and the "new version" label are updated from the same flag that onResume
        // reads later.
        tipNewVersion.setTipOn(Business.hasUpgrade)

        if (Business.hasUpgrade) {
            tvNewVersion.visibility = View.VISIBLE
        } else {
            // INVISIBLE rather than GONE keeps the label's space, so the row layout does not shift
            // when the label toggles.
            tvNewVersion.visibility = View.INVISIBLE
        }

        if (Business.hasUpgrade) {
            // The dialog can be dismissed by the back key or a touch outside, and either button
            // closes it before anything else happens.
            val builder = HintDialog.DialogBuilder(appContext)
            MiscUtils.showHintDialog(StringResources.Companion, StringKey.APP_UPGRADE, builder)
            builder.dialog.setCanceledOnTouchOutside(true)
            builder.dialog.setCancelable(true)
            builder.setNegativeButton(StringResources.getText(StringKey.BUTTON_CANCEL_TEXT)) { it.dismiss() }
            builder.setPositiveButton(StringResources.getText(StringKey.BUTTON_CONFIRM_TEXT)) {
                it.dismiss()

                val context = appContext
                val url = upgradeResponse?.fileUrl ?: ""
                if (Business.areaUrlCode == "3") {
                    val packageName = context.packageName
                    val uri = Uri.parse("market://details?id=$packageName")
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    // All activities that can handle the market URI are listed, and only the one
                    // whose package is com.android.vending is pinned as the intent's component and
                    // started.
                    val listActivity = context.packageManager.queryIntentActivities(intent, 0)
                    for (resolveInfo in listActivity) {
                        if (resolveInfo.activityInfo.applicationInfo.packageName == "com.android.vending") {
                            val activityInfo = resolveInfo.activityInfo
                            val componentName = ComponentName(
                                activityInfo.applicationInfo.packageName, activityInfo.name
                            )
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

                            intent.setComponent(componentName)

                            startActivity(intent)
                            break
                        }
                    }
                    // After the loop, if any activity still resolves the market intent it is
                    // started; if none does, the server's file URL is opened with a plain view
                    // intent instead.
                    if (intent.resolveActivity(requireActivity().packageManager) != null) {
                        startActivity(intent)
                    } else {
                        val intent2 = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        intent2.action = Intent.ACTION_VIEW
                        intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(intent2)
                    }
                } else {
                    // Outside area "3", the file URL is opened in a new task, so whatever app
                    // handles the link, such as a browser, takes over from the app.
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    intent.action = Intent.ACTION_VIEW
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                }
            }
            builder.create(false).show()
        } else {
            // If no upgrade is found, a toast is shown and no dialog opens.
            MiscUtils.showToast(StringResources.Companion, StringKey.APP_NO_UPGRADE)
        }
    }

    override fun onResume() {
        super.onResume()

        // The fragment attaches itself to the presenter again on every resume, so results from a
        // check started on this screen still reach this fragment.
        mPresenter.view = this

        ViewUtilsKt.setTextFromResult(StringResources.Companion, StringKey.ABOUT_TITLE, tvTitle)
        val versionString = StringResources.getText(StringKey.ABOUT_VERSION)
        val context = HomgarApp.context
        // The localized template is filled with the full version name, which is not trimmed here:
        // if ABOUT_VERSION were "Version %s" and the name "1.4.2_x", the label would read "Version
        // 1.4.2_x".
        val version = String.format(
            versionString,
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        )
        tvVersion.text = version

        tvName.text = appContext.getString(R.string.full_name)

        tvProductDesc.text = StringResources.getText(StringKey.ABOUT_PRODUCT_DESC)
        tvOpenSource.text = StringResources.getText(StringKey.ABOUT_OPEN_SOURCE)
        tvCheckUpdate.text = StringResources.getText(StringKey.ABOUT_CHECK_UPDATES)
        tvServiceAgreement.text = StringResources.getText(StringKey.PRIVACY_POLICY_TITLE)
        tvNewVersion.text = StringResources.getText(StringKey.ANDROID_ABOUT_NEW_VERSION)
        tvPrivacyPolicy.text = StringResources.getText(StringKey.PRIVACY_POLICY_TITLE)
        tvServiceAgreement.text = StringResources.getText(StringKey.USER_AGREEMENT_TITLE)

        // Platform 0 hides the environment label, 1 shows "Test" and 2 shows "Development"; any
        // other value shows the label with its layout text unchanged.
        if (Business.platform == 0) {
            tvTarget.visibility = View.GONE
        } else {
            tvTarget.visibility = View.VISIBLE
            if (Business.platform == 1) {
                tvTarget.text = "Test"
            } else if (Business.platform == 2) {
                tvTarget.text = "Development"
            }
        }

        // The upgrade state comes from the last onUpgrade result, so returning to this screen
        // restores the label and tip without making a new request.
        if (Business.hasUpgrade) {
            tvNewVersion.visibility = View.VISIBLE
        } else {
            tvNewVersion.visibility = View.INVISIBLE
        }
        tipNewVersion.setTipOn(Business.hasUpgrade)
    }
}
