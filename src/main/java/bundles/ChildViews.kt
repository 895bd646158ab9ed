package bundles

import com.lorrotor.homgar.api.Business

/**
 * The React Native bundles that come by hot update (CodePush) in place of the bundle packaged in
 * the assets. A bundle or device model name has a deployment key under the setting
 * `homgar.rn.key.<name>`; the update server is the setting `homgar.rn.server` (by default the
 * cloud API's address). The keys are in no file of the app, so without these settings every
 * screen loads its packaged bundle.
 */
object ChildViews {

    @JvmStatic
    fun isAlphaVersion(name: String): Boolean = System.getProperty("homgar.rn.key.$name") != null

    /** The deployment key of [name]'s bundle, empty when it has none. */
    @JvmStatic
    fun getPackageInput(name: String): String = System.getProperty("homgar.rn.key.$name", "")!!

    /** The address of the update server. */
    @JvmStatic
    fun getPackageOutput(): String = System.getProperty("homgar.rn.server", Business.baseUrl)!!
}
