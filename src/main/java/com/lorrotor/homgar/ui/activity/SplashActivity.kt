/*
 * Runs the launch screen: it plays a one-shot launcher GIF while a chain of network checks decides
 * where the app goes next, then opens the login screen, the main screen or the create-home screen.
 * The chain starts with a maintenance check in initView. It moves through language setup, the
 * upgrade prompt, zones, plan type and the dictionary, then either refreshes the token or loads
 * homes, device models, the current home and its devices. Each step's result calls the next view
 * method through presenter.view. Two flags meet in goToLogin and goToMain under one lock:
 * navigationReady, set when the chain reaches an end, and initComplete, set when the animation
 * ends, so whichever finishes last navigates. A pending agreement update is shown as a dialog
 * before leaving.
 */
package com.lorrotor.homgar.ui.activity

import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.LocaleList
import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import com.lorrotor.homgar.HomgarApp
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.api.http.RxScheduler
import com.lorrotor.homgar.api.http.ServiceGenerator
import com.lorrotor.homgar.api.http.configuration
import com.lorrotor.homgar.api.http.response.MaintenanceResponse
import com.lorrotor.homgar.api.http.response.UpgradeResponse
import com.lorrotor.homgar.base.BaseMvpActivity
import com.lorrotor.homgar.bean.AgreementUpdate
import com.lorrotor.homgar.bean.Home
import com.lorrotor.homgar.bean.LanguageBean
import com.lorrotor.homgar.msg.Action
import com.lorrotor.homgar.msg.EventMsg
import com.lorrotor.homgar.ui.fragment.MainFragment
import com.lorrotor.homgar.ui.fragment.PrivacyAndAgreementFragment
import com.lorrotor.homgar.ui.fragment.home.CreateHomeFragment
import com.lorrotor.homgar.ui.widget.dialog.AgreementDialog
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.lorrotor.homgar.ui.widget.dialog.VersionUpdateCallback
import com.lorrotor.homgar.ui.widget.dialog.VersionUpdateConfirm
import com.lorrotor.homgar.ui.widget.dialog.VersionUpdateDialog
import com.lorrotor.homgar.ui.widget.dialog.VersionUpdateDismiss
import com.lorrotor.homgar.ui.widget.dialog.VersionUpdateLayoutListener
import com.lorrotor.homgar.utils.GlobalModelUtils
import com.lorrotor.homgar.utils.network.NetWorkMonitor
import com.lorrotor.homgar.utils.network.NetWorkMonitorManager
import com.lorrotor.homgar.utils.network.NetWorkState
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.qmuiteam.qmui.arch.QMUIFragmentActivity
import common.DictParser
import app.text.Logger
import app.text.PreferenceDelegate
import app.text.RequestCounter
import text.StringKey
import app.text.StringResources
import app.ui.UiView
import app.data.store.LocalDataStore
import app.ui.ClickBinder
import listener.SplashLayoutChangeListener
import app.device.LanguageUpdatePresenter
import org.greenrobot.eventbus.EventBus
import org.json.JSONException
import org.json.JSONObject
import com.lorrotor.homgar.api.http.response.RecDeviceModelResponse
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.system.exitProcess

/**
 * Acts as the UiView for LanguageUpdatePresenter; every network result comes back through
 * presenter.view, and each callback is skipped when that view is null.
 */
class SplashActivity : BaseMvpActivity<LanguageUpdatePresenter>(), UiView {
    private lateinit var ivLauncher: ImageView
    private lateinit var llContent: ConstraintLayout

    /**
     * Session token, read and written through PreferenceDelegate under key "token"; empty means no
     * session, which sends test straight to login.
     */
    var mToken: String by PreferenceDelegate("token", "")
    /**
     * Token expiry in seconds, compared in test with the device's second count plus
     * Business.apiTimeDiff; 0 or less counts as unknown and forces a refresh.
     */
    var mExpires: Long by PreferenceDelegate("expires", 0L)
    /**
     * Set once the network chain has chosen a destination; goToLogin and goToMain do nothing until
     * this and initComplete are both true.
     */
    var navigationReady: Boolean = false
    /**
     * True when the destination is the main activity rather than login; read at the animation's
     * end to pick goToMain or goToLogin.
     */
    var proceed: Boolean = false
    /**
     * Passed to goToMain at the animation's end: true opens MainFragment because a home was
     * reached, false opens CreateHomeFragment.
     */
    var navigationDone: Boolean = false
    var initComplete: Boolean = false
    /**
     * Filled by onLoadZoneSuccess; when both show a pending update, the agreement dialog runs
     * before any navigation.
     */
    var hasAgreementUpdate: Boolean = false
    var agreementUpdate: AgreementUpdate? = null
    /**
     * Guards goToLogin and goToMain so the flag check and the start of the next screen happen as
     * one step.
     */
    private val lock = Any()

    override fun initData() {
        Logger.logError(tag, "initValue")
    }

    override fun initView() {
        ivLauncher = findViewById(R.id.ivLauncher)
        llContent = findViewById(R.id.llContent)
        llContent.setBackgroundResource(R.color.bg_app)
        // The listener only hooks the animation and returns false, so Glide still puts the
        // drawable into ivLauncher.
        Glide.with(this).asGif().addListener(object : RequestListener<GifDrawable> {
            override fun onLoadFailed(
                e: GlideException?,
                model: Any?,
                target: Target<GifDrawable>,
                isFirstResource: Boolean
            ): Boolean {
                return false
            }

            override fun onResourceReady(
                resource: GifDrawable,
                model: Any,
                target: Target<GifDrawable>?,
                dataSource: DataSource,
                isFirstResource: Boolean
            ): Boolean {
                // One play only, so the end callback marks the splash as shown.
                resource.setLoopCount(1)
                resource.registerAnimationCallback(object :
                    Animatable2Compat.AnimationCallback() {
                    override fun onAnimationEnd(drawable: Drawable?) {
                        // The drawable plays again when the screen shows again (back from the
                        // agreement's page); the start navigates once.
                        if (initComplete) return
                        // 动画播放结束后，按已加载的状态跳转
                        initComplete = true
                        // If the chain is still running, proceed is false and goToLogin returns at
                        // its flag check; the chain's own later call then navigates.
                        if (proceed) {
                            goToMain(navigationDone)
                        } else {
                            goToLogin()
                        }
                    }
                })
                return false
            }
        }).load(R.mipmap.launcher_logo).into(ivLauncher)

        // The maintenance check is the first network step; a failed request passes null, which is
        // treated as no maintenance.
        ServiceGenerator.createHomgarService().getMaintenance().configuration()
            .`as`(presenter.view!!.bindAutoDispose())
            .subscribe({
                presenter.view?.onMaintenanceCheckSuccess(it.includeNull)
            }, {
                presenter.view?.onMaintenanceCheckSuccess(null)
            })
    }

    /**
     * Opens LoginActivity and finishes the splash once both the chain and the animation are done.
     * With a pending agreement update the dialog comes first, and login opens only from its
     * confirm; no agreement is submitted on this path.
     */
    private fun goToLogin() {
        synchronized(lock) {
            if (navigationReady && initComplete) {
                // onCreate sets this counter to 0; both navigation methods and onDestroy set it to
                // 1.
                RequestCounter.getInstance().count = 1
                if (hasAgreementUpdate && agreementUpdate != null) {
                    showAgreement {
                        HomgarApp.getInstance().registerPush()
                        startActivity(Intent(hostContext, LoginActivity::class.java))
                        finish()
                    }
                } else {
                    HomgarApp.getInstance().registerPush()
                    startActivity(Intent(hostContext, LoginActivity::class.java))
                    finish()
                }
            }
        }
    }

    /**
     * Opens MainActivity with MainFragment when isMain is true, else with CreateHomeFragment, and
     * finishes the splash; push registration always comes first. There are three routes: a pending
     * update is shown and then submitted; otherwise a stored agreed version that differs from the
     * user's agreementVer is submitted first; otherwise navigation is immediate.
     */
    private fun goToMain(isMain: Boolean) {
        synchronized(lock) {
            if (navigationReady && initComplete) {
                RequestCounter.getInstance().count = 1
                if (hasAgreementUpdate && agreementUpdate != null) {
                    showAgreement {
                        // submitAgreement's callback carries the navigation, so the screen changes
                        // only when the presenter runs it.
                        presenter.submitAgreement {
                            HomgarApp.getInstance().registerPush()
                            if (isMain) {
                                startActivity(
                                    QMUIFragmentActivity.intentOf(
                                        hostContext,
                                        MainActivity::class.java, MainFragment::class.java, null
                                    )
                                )
                            } else {
                                startActivity(
                                    QMUIFragmentActivity.intentOf(
                                        hostContext,
                                        MainActivity::class.java, CreateHomeFragment::class.java, null
                                    )
                                )
                            }
                            finish()
                        }
                    }
                } else {
                    // 本地已同意的协议版本与用户协议版本不一致时，先提交协议
                    val agreever: String by PreferenceDelegate(
                        Business.SHARE_AREA + "_" + Business.SHARE_TARGET + "agree_ver", ""
                    )
                    // An empty stored version means nothing was agreed locally, so nothing is
                    // submitted. Example: stored "3" with user "2" submits, then navigates; stored
                    // "3" with user "3" falls through.
                    if (agreever.isNotEmpty() && agreever != Business.mUser?.agreementVer) {
                        presenter.submitAgreement {
                            HomgarApp.getInstance().registerPush()
                            if (isMain) {
                                startActivity(
                                    QMUIFragmentActivity.intentOf(
                                        hostContext,
                                        MainActivity::class.java, MainFragment::class.java, null
                                    )
                                )
                            } else {
                                startActivity(
                                    QMUIFragmentActivity.intentOf(
                                        hostContext,
                                        MainActivity::class.java, CreateHomeFragment::class.java, null
                                    )
                                )
                            }
                            finish()
                        }
                        // Without this return the direct navigation below would run as well.
                        return
                    }
                    HomgarApp.getInstance().registerPush()
                    if (isMain) {
                        startActivity(
                            QMUIFragmentActivity.intentOf(
                                hostContext,
                                MainActivity::class.java, MainFragment::class.java, null
                            )
                        )
                    } else {
                        startActivity(
                            QMUIFragmentActivity.intentOf(
                                hostContext,
                                MainActivity::class.java, CreateHomeFragment::class.java, null
                            )
                        )
                    }
                    finish()
                }
            }
        }
    }

    /**
     * Stores the home as Business.mHome, then loads its devices with the session token. Success
     * and failure both end in goToMain(true), so a device error never blocks the main screen; a
     * null hid is sent as an empty string.
     */
    override fun showHome(home: Home) {
        Business.mHome = home
        val client = ServiceGenerator.createHomgarService(Business.mToken)
        client.getDevicesByHid(Business.mHome?.hid ?: "").configuration()
            .`as`(presenter.view!!.bindAutoDispose())
            .subscribe({
                presenter.view?.onDevicesLoaded()
            }, {
                presenter.view?.onDevicesLoadFailed()
            })
    }

    /**
     * The check runs inside refreshLanguage's callback, so the dialog texts use the refreshed
     * language.
     */
    override fun upgradeCheck() {
        StringResources.refreshLanguage {
            Logger.logError(presenter.tag, "upgradeCheck")
            val context = HomgarApp.getContext()
            val packageManager = context.packageManager
            val packageInfo = packageManager.getPackageInfo(context.packageName, 0)
            var versionName: String = packageInfo.versionName
            // Keeps only the part before the first underscore: "2.4.0_debug" becomes "2.4.0".
            if (versionName.contains("_")) {
                versionName = versionName.substring(0, versionName.indexOf("_"))
            }
            // A failed request passes null, which skips the prompt and goes on to checkAgreement.
            ServiceGenerator.createHomgarService().upgradeCheck(1, versionName).configuration()
                .`as`(presenter.view!!.bindAutoDispose())
                .subscribe({
                    presenter.view?.onUpgradeCheckSuccess(it.includeNull)
                }, {
                    presenter.view?.onUpgradeCheckSuccess(null)
                })
        }
    }

    /**
     * updateMode 0 or a null response means no upgrade. Mode 2 is forced: the dialog always shows,
     * the ignore option is hidden and the cancel button closes the splash. Any other nonzero mode
     * is optional: it shows only when versionName differs from the stored ignored version, ignore
     * saves that version, and cancel goes on.
     */
    override fun onUpgradeCheckSuccess(response: UpgradeResponse?) {
        if (response != null && response.updateMode != 0) {
            val hintText = if (response.updateMode == 2) {
                StringResources.getString(StringKey.APP_MUST_UPGRADE)
            } else {
                StringResources.getString(StringKey.APP_UPGRADE)
            }
            val options = if (response.updateMode == 2) {
                StringResources.getString(StringKey.BUTTON_EXIT_UPGRADE)
            } else {
                StringResources.getString(StringKey.BUTTON_CANCEL_UPGRADE)
            }
            // Read here and written by the ignore button, so an ignored version stays silent on
            // later launches until the server reports another.
            var ignoreVersion: String by PreferenceDelegate("ignore_version", "")
            if (response.updateMode == 2 || response.versionName != ignoreVersion) {
                val builder = VersionUpdateDialog.DialogBuilder(hostContext)

                builder.dialog.hintText.text = hintText
                if (response.updateMode == 2) {
                    builder.dialog.ignoreLayout.visibility = View.GONE
                } else {
                    builder.dialog.ignoreLayout.visibility = View.VISIBLE
                }
                // Back and outside touches can't dismiss the dialog, so one of its buttons always
                // decides the next step.
                builder.dialog.setCanceledOnTouchOutside(false)
                builder.dialog.setCancelable(false)
                val ignoreString = StringResources.getString(StringKey.BUTTON_IGNORE_UPGRADE)
                builder.dialog.ignoreButton.text = ignoreString
                ClickBinder.bind(builder.dialog.ignoreButton, VersionUpdateCallback(builder) {
                    it.dismiss()
                    ignoreVersion = response.versionName
                    presenter.checkAgreement()
                })
                builder.dialog.cancelButton.text = options
                ClickBinder.bind(builder.dialog.cancelButton, VersionUpdateDismiss(builder) {
                    if (response.updateMode == 2) {
                        finish()
                    } else {
                        presenter.checkAgreement()
                    }
                })
                val nowString = StringResources.getString(StringKey.BUTTON_CONFIRM_UPGRADE)
                builder.dialog.confirmButton.text = nowString
                // Opens fileUrl with any activity that can view it. The splash then closes whether
                // or not one was found, and also when an exception is raised.
                ClickBinder.bind(builder.dialog.confirmButton, VersionUpdateConfirm(builder) {
                    try {
                        val uri = Uri.parse(response.fileUrl)
                        val intent = Intent(Intent.ACTION_VIEW, uri)
                        val componentName = intent.resolveActivity(this@SplashActivity.packageManager)
                        if (componentName != null) {
                            startActivity(intent)
                        }
                        finish()
                    } catch (ignore: Exception) {
                        ignore.printStackTrace()
                        finish()
                    }
                })
                // The builder is handed to VersionUpdateLayoutListener, which is registered for
                // global layout passes of the hint text.
                builder.dialog.hintText.viewTreeObserver
                    .addOnGlobalLayoutListener(VersionUpdateLayoutListener(builder))
                builder.dialog.show()
            } else {
                presenter.checkAgreement()
            }
        } else {
            presenter.checkAgreement()
        }
    }

    /**
     * Times are in seconds. The app goes on when no window is set (both 0), when ts is 0, or when
     * ts is at or past endTime. Otherwise a notice shows: if beginTime <= ts the window is under
     * way and OK exits the process, and if the window is still ahead OK goes on. Example: begin
     * 100, end 200, ts 150 exits; ts 50 shows the notice, then starts.
     */
    override fun onMaintenanceCheckSuccess(response: MaintenanceResponse?) {
        if (response != null) {
            if (response.beginTime == 0L && response.endTime == 0L || response.ts == 0L || response.ts >= response.endTime) {
                //未设置时间，或者维护已结束
                checkLanguageAndStart()
            } else {
                val inTime = response.beginTime <= response.ts && response.ts <= response.endTime
                val sf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                // Seconds are multiplied by 1000 for Date's milliseconds, then formatted in the
                // device's default locale.
                val startTime = sf.format(Date(response.beginTime * 1000))
                val endTime = sf.format(Date(response.endTime * 1000))
                var hint = ""
                // Without a chosen language, the system locale picks the text by prefix, so
                // "en_US" matches "en"; with one, the match must be exact. When several entries
                // match, the last one wins.
                if (Business.language == "") {
                    val language: String
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        val locales: LocaleList = resources.configuration.locales
                        language = if (locales.size() > 0) {
                            locales[0].toString()
                        } else {
                            Business.languageBean = LanguageBean("en", "English", 1, 1, 3)
                            ""
                        }
                    } else {
                        language = resources.configuration.locale.toString()
                    }

                    response.langs.filter {
                        language.startsWith(it.lang)
                    }.forEach {
                        hint = it.text.replace("[start-time]", startTime)
                            .replace("[end-time]", endTime)
                    }
                } else {
                    response.langs.filter {
                        it.lang == Business.language
                    }.forEach {
                        hint = it.text.replace("[start-time]", startTime)
                            .replace("[end-time]", endTime)
                    }
                }
                // Falls back to the "en" entry; if there is none, the dialog shows an empty hint.
                if (hint.isEmpty()) {
                    response.langs.filter {
                        it.lang == "en"
                    }.forEach {
                        hint = it.text.replace("[start-time]", startTime)
                            .replace("[end-time]", endTime)
                    }
                }
                val builder = HintDialog.DialogBuilder(hostContext)
                builder.setHintText(hint)
                builder.dialog.setCancelable(false)
                builder.dialog.setCanceledOnTouchOutside(false)
                builder.setOkButton(StringResources.getString(StringKey.BUTTON_OK_TEXT)) {
                    // 维护中直接退出应用
                    if (inTime) {
                        exitProcess(0)
                    }
                    checkLanguageAndStart()
                }
                builder.setDimBehind(false).show()
            }
        } else {
            checkLanguageAndStart()
        }
    }

    /**
     * With no chosen language, fetches the language list and lets onLanguageConfigSuccess pick
     * one; an error passes an empty list. Otherwise the local login lambda loads the language
     * strings, asks the presenter for the language config and creates the GlobalModelUtils
     * instance once. The lambda's name shadows the login method, but the lambda doesn't call it.
     */
    fun checkLanguageAndStart() {
        val login = {
            StringResources.loadLanguage {
                presenter.loadLanguageConfig()
            }
            synchronized(GlobalModelUtils.mLock) {
                if (GlobalModelUtils.mInstance == null) {
                    GlobalModelUtils.mInstance = GlobalModelUtils()
                }
            }
        }
        if (Business.language.isEmpty()) {
            ServiceGenerator.createHomgarService().getLanguageList().configuration()
                .`as`(presenter.view!!.bindAutoDispose())
                .subscribe({
                    presenter.view?.onLanguageConfigSuccess(it.get().lang)
                }, {
                    presenter.view?.onLanguageConfigSuccess(ArrayList())
                })
        } else {
            login()
        }
    }

    /**
     * Matches the system locale against each bean's code after turning underscores into hyphens.
     * "zh_CN" becomes "zh-CN", which matches both "zh" and "zh-CN", and the last match in list
     * order becomes Business.languageBean. No match, or an empty list, keeps any earlier choice,
     * and English is set if Business.language is still empty. From there it continues as the login
     * lambda in checkLanguageAndStart does.
     */
    override fun onLanguageConfigSuccess(languageBeans: ArrayList<LanguageBean>) {
        //匹配系统语言
        val language: String
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val locales = resources.configuration.locales
            language = if (locales.size() > 0) {
                locales[0].toString()
            } else {
                Business.languageBean = LanguageBean("en", "English", 1, 1, 3)
                ""
            }
        } else {
            language = resources.configuration.locale.toString()
        }
        if (languageBeans.isNotEmpty()) {
            val beanList = ArrayList<LanguageBean>()
            for (languageBean in languageBeans) {
                if (language.replace("_", "-").startsWith(languageBean.code)) {
                    beanList.add(languageBean)
                }
            }
            for (languageBean in beanList) {
                Business.languageBean = languageBean
            }
        }
        if (Business.language.isEmpty()) {
            Business.languageBean = LanguageBean("en", "English", 1, 1, 3)
        }
        StringResources.loadLanguage {
            presenter.loadLanguageConfig()
        }
        synchronized(GlobalModelUtils.mLock) {
            if (GlobalModelUtils.mInstance == null) {
                GlobalModelUtils.mInstance = GlobalModelUtils()
            }
        }
    }

    /**
     * Fetches the dictionary and hands it to test as JSON; on error test gets null and still runs
     * the token check.
     */
    override fun login() {
        Logger.logError(presenter.tag, "getCurrency")
        ServiceGenerator.createHomgarService().getDict().configuration()
            .`as`(presenter.view!!.bindAutoDispose())
            .subscribe({
                presenter.view?.test(Gson().toJson(it.get()))
            }, {
                presenter.view?.test(null)
            })
    }

    /**
     * Parses the dictionary if present, then picks the session path. No token goes to login. A
     * positive expiry still ahead of now, where now is the device's seconds plus
     * Business.apiTimeDiff, loads the home list; an expired or unknown one is refreshed. Example:
     * now 1000 and diff 5 give 1005, so expires 1010 loads and expires 1004 refreshes.
     */
    @Throws(JSONException::class)
    override fun test(dict: String?) {
        if (dict != null) {
            DictParser.parse(dict)
        }
        if (mToken.isNotEmpty()) {
            if (mExpires > 0) {
                val currentTs = System.currentTimeMillis() / 1000
                val timeDiff = Business.apiTimeDiff + currentTs
                if (timeDiff < mExpires) {
                    presenter.loadHomeList()
                } else {
                    presenter.refreshToken(mToken)
                }
            } else {
                presenter.refreshToken(mToken)
            }
        } else {
            navigationReady = true
            goToLogin()
        }
    }

    /**
     * Marked for NetWorkMonitorManager, which this activity registers with in onStart and leaves
     * in onDestroy; it only stores the state's name in Business.networkState.
     */
    @NetWorkMonitor
    fun onNetWorkChange(netWorkState: NetWorkState) {
        Logger.logError(tag, netWorkState.name)
        Business.networkState = netWorkState.name
    }

    /**
     * Sets a default region only when Business.isoCode is empty. The system locale's three-letter
     * country (de_DE gives "DEU") is looked up in LocalDataStore, and a found country fills
     * isoCode, loginIso and lastAreaCode. An unknown country, or no locale at all, falls back to
     * USA, US and area code 1. The presenter is created and bound after super.onCreate.
     */
    override fun onCreate(savedBundle: Bundle?) {
        RequestCounter.getInstance().count = 0
        super.onCreate(savedBundle)
        if (Business.isoCode.isEmpty()) {
            var defaultChecked = false

            // 匹配系统地区
            val locale: Locale? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val locales = hostContext.resources.configuration.locales
                if (locales.isEmpty) null else locales[0]
            } else {
                hostContext.resources.configuration.locale
            }

            if (locale != null) {
                val isoCode = locale.isO3Country
                LocalDataStore.getCountryByIsoCode(isoCode)?.let {
                    Business.isoCode = it.isoCode
                    Business.loginIso = it.domainAbbreviation
                    Business.lastAreaCode = it.code
                    defaultChecked = true
                }

                if (!defaultChecked) {
                    Business.isoCode = "USA"
                    Business.loginIso = "US"
                    Business.lastAreaCode = "1"
                }
                // Marks the locale case as handled, so the check below doesn't write the USA
                // values a second time.
                defaultChecked = true
            }

            if (!defaultChecked) {
                Business.isoCode = "USA"
                Business.loginIso = "US"
                Business.lastAreaCode = "1"
            }
        }
        presenter = LanguageUpdatePresenter()
        presenter.view = this
    }

    override fun onDestroy() {
        RequestCounter.getInstance().count = 1
        super.onDestroy()
        NetWorkMonitorManager.getInstance().unregister(this)
    }

    override fun onStart() {
        super.onStart()
        NetWorkMonitorManager.getInstance().register(this)
    }

    /**
     * The key is built once, when the activity is constructed, from Business.SHARE_TARGET and
     * Business.UID at that moment; an empty value means no current home, which leads to
     * CreateHomeFragment.
     */
    private var currentHomeId: String by PreferenceDelegate(
        Business.SHARE_TARGET + "-current_home_" + Business.UID, ""
    )

    override fun loadHomeList() {
        presenter.loadHomeList()
    }

    /**
     * Keeps the stored current home when it is in the list, else takes the first; an empty list
     * clears it. Example: stored "h2" with list [h1, h3] becomes "h1". It then fetches device
     * models, sending the stored model version (null when there is none) and saving the version
     * from the response.
     */
    override fun showHomeList(homeList: ArrayList<Home>) {
        if (homeList.size != 0) {
            val home = homeList.find {
                it.hid == currentHomeId
            }
            if (home == null) {
                currentHomeId = homeList[0].hid
            }
        } else {
            currentHomeId = ""
        }

        var deviceModelVer: String by PreferenceDelegate(Business.SHARE_TARGET + "_device_model_ver_2_1", "")
        val client = ServiceGenerator.createHomgarService()
        client.getDeviceModelJson(if (deviceModelVer.isEmpty()) null else deviceModelVer)
            .compose(RxScheduler.Obs_local_io_main())
            .`as`(presenter.view!!.bindAutoDispose())
            .subscribe({
                // The body is the {code, data} envelope; data is the model JSON with its version.
                Gson().fromJson(JSONObject(it.string()).optString("data"), RecDeviceModelResponse::class.java)?.let { models -> deviceModelVer = models.version }
                presenter.view?.getDeviceModelJsonSuccess()
            }, {
                presenter.view?.getDeviceModelJsonFail(it.message ?: "")
            })
    }

    /**
     * A device-model or home failure ends the chain at login; navigationReady is set, so the
     * animation's end, with proceed still false, also leads there.
     */
    override fun getDeviceModelJsonFail(errorMsg: String) {
        super.getDeviceModelJsonFail(errorMsg)
        navigationReady = true
        goToLogin()
    }

    override fun onRefreshTokenError(code: Int) {
        // Only these codes drop the stored token. navigationReady is set for any code, and login
        // is reached here or, while the animation still plays, at its end.
        if (code == 1001 || code == 1004 || code == 1005) {
            mToken = ""
            mExpires = 0L
        }
        navigationReady = true
        goToLogin()
    }

    /**
     * The plan type result isn't used; both outcomes move on to login, which loads the dictionary.
     */
    override fun getPlanType() {
        ServiceGenerator.createHomgarService().getPlanType().configuration()
            .`as`(presenter.view!!.bindAutoDispose())
            .subscribe({
                presenter.view?.login()
            }, {
                presenter.view?.login()
            })
    }

    /**
     * Devices loaded or not, the destination is MainFragment; navigationDone true makes the
     * animation's end choose it as well.
     */
    override fun onDevicesLoaded() {
        navigationReady = true
        proceed = true
        navigationDone = true
        goToMain(true)
    }

    override fun onDevicesLoadFailed() {
        navigationReady = true
        proceed = true
        navigationDone = true
        goToMain(true)
    }

    /**
     * With a current home, loads it and continues in showHome, and a load error goes to login
     * through getDeviceModelJsonFail. Without one, proceed is set but navigationDone stays false,
     * so both this call and the animation's end open CreateHomeFragment.
     */
    override fun getDeviceModelJsonSuccess() {
        if (currentHomeId.isNotEmpty()) {
            val hid = currentHomeId
            ServiceGenerator.createHomgarService(Business.mToken).getHome(hid).configuration()
                .`as`(presenter.view!!.bindAutoDispose())
                .subscribe({
                    presenter.view?.showHome(it.get())
                }, {
                    presenter.view?.getDeviceModelJsonFail(it.message ?: "")
                })
        } else {
            navigationReady = true
            proceed = true
            goToMain(false)
        }
    }

    /**
     * Does nothing when agreementUpdate is null, and callback then never runs. The dialog's links
     * open the agreement page in WebActivity by type, exit kills the process, and confirm saves
     * the agreed version before calling back.
     */
    fun showAgreement(callback: () -> Unit) {
        agreementUpdate?.let { data ->
            val builder = AgreementDialog.DialogBuilder(hostContext)
            builder.bind(data) { type: Int ->
                val bundle = Bundle()
                bundle.putInt("type", type)
                startActivity(
                    QMUIFragmentActivity.intentOf(
                        hostContext,
                        WebActivity::class.java, PrivacyAndAgreementFragment::class.java, bundle
                    )
                )
            }
            builder.setExitListener {
                exitProcess(0)
            }
            builder.setConfirmListener { version ->
                // The agreed version, where the start's check and submitAgreement read it.
                var agreeVer: String by PreferenceDelegate(
                    Business.SHARE_AREA + "_" + Business.SHARE_TARGET + "agree_ver", ""
                )
                agreeVer = version
                callback()
            }
            builder.dialog.show()
        }
    }

    /**
     * Records any pending agreement, then fetches zones with the stored zone version (null when
     * there is none) and saves the returned version; either outcome continues to getPlanType.
     */
    override fun onLoadZoneSuccess(agreement: AgreementUpdate?) {
        hasAgreementUpdate = agreement != null
        this.agreementUpdate = agreement
        val client = ServiceGenerator.createHomgarService()
        var zoneVersion: String by PreferenceDelegate("zone_version", "")
        client.getZoneByCondition(if (zoneVersion.isEmpty()) null else zoneVersion).configuration()
            .`as`(presenter.view!!.bindAutoDispose())
            .subscribe({
                zoneVersion = it.get().version
                presenter.view?.getPlanType()
            }, {
                presenter.view?.getPlanType()
            })
    }

    /**
     * Posts a LOG_NOTICE message in "multi" mode on the default EventBus for its subscribers.
     */
    override fun onMultiLogin() {
        val msg = EventMsg()
        msg.mode = "multi"
        msg.action = Action.LOG_NOTICE
        EventBus.getDefault().post(msg)
    }

    /**
     * A SplashLayoutChangeListener built with this activity is attached to llContent's layout
     * changes.
     */
    override fun initListener() {
        llContent.addOnLayoutChangeListener(SplashLayoutChangeListener(this))
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_splash
    }
}
