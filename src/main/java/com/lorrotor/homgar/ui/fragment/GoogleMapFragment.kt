/*
 * Lets the user view and set a home location in one of two modes. In map mode the user pans a
 * Google map, and its center becomes the chosen point. In sync mode the screen fetches the device
 * position and offers to save it. initView picks the mode from the login region and Play services
 * availability, and reads edit rights from Business.mSettingHome. requestLocation starts GPS and
 * network updates plus a 10-second LocationWaitThread; a GPS fix or the timeout, whichever comes
 * first, ends in showLocation. Saving goes through presenter.setHomeLocation, and onPause and
 * onDestroy drop the pending request.
 */
package com.lorrotor.homgar.ui.fragment

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import app.text.LocationProviderWrapper
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.lorrotor.homgar.HomgarApp
import com.lorrotor.homgar.R
import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.base.BaseMvpFragment
import com.lorrotor.homgar.ui.widget.dialog.HintDialog
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import common.ActivityUtils
import com.lorrotor.homgar.utils.ToastUtils
import contract.GoogleMapView
import listener.click
import app.util.ColorUtils
import app.device.HomeLocationPresenter
import app.text.TextManager
import util.I18nKey
import app.text.Logger
import util.Preference

/**
 * Serves as the presenter's view, the map-ready callback and the camera-move listener. The camera
 * callback keeps latitude and longitude in step with the map center, so the save button stores
 * wherever the user panned to.
 */
class GoogleMapFragment : BaseMvpFragment<HomeLocationPresenter>(), GoogleMapView, OnMapReadyCallback,
    GoogleMap.OnCameraMoveListener {

    private lateinit var btnBack: ImageButton
    private lateinit var clMap: ConstraintLayout
    private lateinit var clSync: ConstraintLayout
    private lateinit var btnSync: Button
    private lateinit var tvHint: TextView
    private lateinit var tvLocationTitle: TextView
    private lateinit var tvLat: TextView
    private lateinit var tvLon: TextView
    private lateinit var btnSave: ImageButton
    private lateinit var btnLocation: ImageButton
    /**
     * Non-null only between requestLocation and the first GPS fix, onPause or onDestroy. first is
     * used as the LocationManager and second as the list of listeners registered on it.
     */
    @JvmField var locationHolder: LocationProviderWrapper? = null
    /**
     * Timeout for the current request only; requestLocation replaces it on every call.
     */
    private var locationWaitThread: LocationWaitThread? = null
    private lateinit var tvTitle: TextView
    private lateinit var btnZoomIn: ImageButton
    private lateinit var btnZoomOut: ImageButton
    private lateinit var ivLocation: ImageView
    /**
     * Stays null until onMapReady, and stays null in sync mode because getMapAsync runs only when
     * useGoogleMap is true, so every use is null-checked.
     */
    @JvmField var googleMap: GoogleMap? = null
    /**
     * Point that is shown and saved. It is seeded from the arguments, then overwritten by camera
     * moves and by found locations. The pair 0.0, 0.0 is treated as no location set throughout.
     */
    private var latitude = 0.0
    private var longitude = 0.0
    /**
     * Raw device fix, taken before the ColorUtils.transform conversion. requestLocation resets it
     * to 0.0 so that a nonzero value means a fix arrived for the current request.
     */
    private var deviceLat = 0.0
    private var deviceLng = 0.0
    private var useGoogleMap = false
    /**
     * True when the home's owner or rightCode equals 1. Without it, map gestures are disabled and
     * the edit controls are hidden.
     */
    private var hasEditRight = false
    lateinit var requestPermissionLaunch: ActivityResultLauncher<Array<String>>
    /**
     * Used for every programmatic camera move; the zoom buttons step relative to the current zoom
     * instead.
     */
    private val zoomLevel = 15f
    /**
     * Both must be granted before requestLocation asks for updates.
     */
    val permissions = arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    )

    /** Falls back to the location result after 10 seconds unless interrupted. */
    inner class LocationWaitThread : Thread() {

        // Set by interrupt() and checked both before and after the sleep, so a cancel that lands
        // outside the sleep still stops showLocation from running.
        private var interrupted = false

        override fun interrupt() {
            super.interrupt()
            interrupted = true
        }

        // An interrupt during the sleep throws into the catch, which skips showLocation. A fix or
        // timeout is posted to the UI thread because showLocation touches views and the map. If no
        // activity is found, the timeout does nothing.
        override fun run() {
            super.run()
            try {
                if (!interrupted) {
                    Thread.sleep(10000L)
                    if (!interrupted) {
                        ActivityUtils.getActivity(this@GoogleMapFragment)?.runOnUiThread {
                            showLocation()
                        }
                    }
                }
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * A GPS fix is treated as final: it stores the raw position, stops all updates, cancels the
     * timeout and shows the result at once.
     */
    private val gpsListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            Logger.logError(logTag, "gpsListener onLocationChanged:lat:${location.latitude},lon:${location.longitude}")
            synchronized(deviceLat as Any) {
                deviceLat = location.latitude
                deviceLng = location.longitude
                locationHolder?.removeUpdates()
                locationHolder = null
                locationWaitThread?.interrupt()
                locationWaitThread = null
                showLocation()
            }
        }

        override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {
            Logger.logError(logTag, "onStatusChanged:provider:$provider,status:$status")
        }

        override fun onProviderEnabled(provider: String) {
            Logger.logError(logTag, "onProviderEnabled:provider:$provider")
        }

        override fun onProviderDisabled(provider: String) {
            Logger.logError(logTag, "onProviderDisabled:provider:$provider")
        }
    }

    /**
     * A network fix is only provisional. GPS keeps running, and the fix becomes the result only if
     * the timeout fires before GPS answers.
     */
    private val networkListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            Logger.logError(logTag, "netWorkListener onLocationChanged:lat:${location.latitude},lon:${location.longitude}")
            synchronized(deviceLat as Any) {
                // Only the first network fix is used, and only if GPS has not answered yet.
                // updateLocation sets deviceLat, so later network fixes fail this check. If no GPS
                // fix comes, the timeout's showLocation then finds a nonzero deviceLat and uses
                // this position.
                if (deviceLat == 0.0 && deviceLng == 0.0) updateLocation(location.latitude, location.longitude)
            }
        }

        override fun onStatusChanged(provider: String, status: Int, extras: Bundle?) {}
        override fun onProviderEnabled(provider: String) {}
        override fun onProviderDisabled(provider: String) {}
    }

    @Suppress("UNCHECKED_CAST")
    private fun updateLocation(lat: Double, lon: Double) {
        deviceLat = lat
        deviceLng = lon
        locationHolder?.let { holder ->
            try {
                (holder.first as LocationManager).removeUpdates(networkListener)
                if ((holder.second as ArrayList<LocationListener>).contains(networkListener)) {
                    (holder.second as ArrayList<LocationListener>).remove(networkListener)
                }
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            }
        }
        val deviceLatlng = ColorUtils.transform(LatLng(deviceLat, deviceLng))
        val latcn = deviceLatlng.latitude
        val longcn = deviceLatlng.longitude
        if (googleMap == null) {
            synchronized(latitude as Any) {
                latitude = latcn
                longitude = longcn
                Logger.logError(logTag, "NetworkLocation latitude:$latitude,longitude:$longitude")
            }
        } else {
            googleMap!!.moveCamera(
                ActivityUtils.cameraUpdate(
                    LatLng(latcn, longcn), zoomLevel
                )
            )
        }
    }

    /**
     * Called by the timeout thread on the UI thread, or directly by the GPS listener. The loading
     * indicator hides in every case. A nonzero device fix is converted and shown; without one, a
     * failure toast appears in sync mode only, and map mode stays silent.
     */
    fun showLocation() {
        hideLoading()
        if (deviceLat != 0.0 && deviceLng != 0.0) {
            val mapLatLng = ColorUtils.transform(LatLng(deviceLat, deviceLng))
            latitude = mapLatLng.latitude
            longitude = mapLatLng.longitude
            Logger.logError(logTag, "showMapLocation latitude:$latitude,longitude:$longitude")
            if (googleMap != null)
                googleMap!!.moveCamera(
                    ActivityUtils.cameraUpdate(
                        LatLng(latitude, longitude), zoomLevel
                    )
                )
            // In sync mode a found location is not saved directly. The user confirms it in a
            // dialog that calls setHomeLocation.
            if (!useGoogleMap) {
                HintDialog.DialogBuilder(mContext).apply {
                    setContent(TextManager.TextLookup.getText(I18nKey.ANDROID_SYNC_LOCATION_HINT))
                    setPositiveButton(TextManager.TextLookup.getText(I18nKey.BUTTON_SAVE_TEXT)) {
                        disposable = presenter.setHomeLocation(latitude, longitude)
                    }
                    create().show()
                }
            }
            return
        }
        if (!useGoogleMap) {
            TextManager.TextLookup.getText(I18nKey.ANDROID_GET_LOCATION_FAIL).let {
                // The toast is shown only while the app has at least one activity counted and the
                // text is not empty.
                if (HomgarApp.getInstance().activityCount > 0 && it.isNotEmpty()) {
                    // The shared toast is cancelled first, so repeated failures replace the
                    // message instead of queueing.
                    ToastUtils.toast?.cancel()
                    ToastUtils.toast = Toast.makeText(HomgarApp.getContext(), it, Toast.LENGTH_SHORT)
                    ToastUtils.toast?.setGravity(Gravity.CENTER, 0, 0)
                    ToastUtils.toast?.show()
                }
            }
        }
    }

    /**
     * Every pan or zoom updates the chosen point, so the fixed center icon (ivLocation) marks what
     * the save button stores.
     */
    override fun onCameraMove() {
        googleMap?.cameraPosition?.target?.let {
            latitude = it.latitude
            longitude = it.longitude
        }
    }

    /**
     * Centers on latitude and longitude, which may be 0.0, 0.0 when nothing is stored. Users
     * without edit rights get a frozen map that stays on the stored home. The camera listener is
     * attached last.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        this.googleMap = googleMap
        googleMap.moveCamera(
            ActivityUtils.cameraUpdate(
                LatLng(latitude, longitude), zoomLevel
            )
        )
        if (!hasEditRight) {
            googleMap.uiSettings.setAllGesturesEnabled(false)
        }
        this.googleMap?.setOnCameraMoveListener(this)
    }

    /**
     * GoogleMapView callback. In map mode it closes the screen. In sync mode it shows six decimals
     * by truncation toward zero, for example 12.3456789 becomes 12345678 and then 12.345678, and
     * -1.2345678 becomes -1.234567.
     */
    override fun updateLocationText() {
        if (useGoogleMap) popBackStack()
        else {
            if (latitude == 0.0 && longitude == 0.0) {
                tvLat.text = TextManager.TextLookup.getText(I18nKey.ANDROID_HOME_LATITUDE) + TextManager.TextLookup.getText(I18nKey.DEVICE_BAT_NONE)
                tvLon.text = TextManager.TextLookup.getText(I18nKey.ANDROID_HOME_LONGITUDE) + TextManager.TextLookup.getText(I18nKey.DEVICE_BAT_NONE)
            } else {
                val tLatitude = (latitude * 1000000).toInt() / 1000000.0
                val tLongitude = (longitude * 1000000).toInt() / 1000000.0
                tvLat.text = TextManager.TextLookup.getText(I18nKey.ANDROID_HOME_LATITUDE) + tLatitude
                tvLon.text = TextManager.TextLookup.getText(I18nKey.ANDROID_HOME_LONGITUDE) + tLongitude
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_google_map
    }

    override fun initListener() {
        btnBack.click {
            popBackStack()
        }
        // The stored home keeps lat and lon as integers of degrees times 1,000,000, so the current
        // point is scaled the same way, for example 51.5074 becomes 51507400. If mSettingHome is
        // null, both comparisons are false, so the point counts as changed and is saved.
        btnSave.click {
            val isLocationChanged = !(Business.mSettingHome?.lat == (latitude * 1000000).toInt()
                    && Business.mSettingHome?.lon == (longitude * 1000000).toInt())
            if (isLocationChanged) disposable = presenter.setHomeLocation(latitude, longitude)
            else popBackStack()
        }
        // The locate button and the sync button both start a fresh request.
        btnLocation.click {
            requestLocation()
        }
        btnSync.click {
            requestLocation()
        }
        btnZoomIn.setOnClickListener {
            googleMap?.animateCamera(CameraUpdateFactory.zoomIn())
        }
        btnZoomOut.setOnClickListener {
            googleMap?.animateCamera(CameraUpdateFactory.zoomOut())
        }
    }

    /**
     * A missing latitude or longitude argument reads as 0.0, which means no location. The launcher
     * is registered here because the Activity Result API requires registration before the fragment
     * starts.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        latitude = requireArguments().getDouble("latitude")
        longitude = requireArguments().getDouble("longitude")
        requestPermissionLaunch = registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { result ->
            if (result.values.all { it }) {
                requestLocation()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The view is bound again on each resume as well as at creation in initView.
        presenter.view = this
    }

    override fun initView() {
        // The presenter is created here, so it must not be used before initView runs.
        presenter = HomeLocationPresenter().apply {
            this.view = this@GoogleMapFragment
        }
        btnBack = requireView().findViewById(R.id.btnBack)
        btnSave = requireView().findViewById(R.id.btnSave)
        btnLocation = requireView().findViewById(R.id.btnLocation)
        btnZoomIn = requireView().findViewById(R.id.btnZoomIn)
        btnZoomOut = requireView().findViewById(R.id.btnZoomOut)
        ivLocation = requireView().findViewById(R.id.ivLocation)
        tvTitle = requireView().findViewById(R.id.tvTitle)
        clMap = requireView().findViewById(R.id.clMap)
        clSync = requireView().findViewById(R.id.clSync)
        btnSync = requireView().findViewById(R.id.btnSync)
        tvHint = requireView().findViewById(R.id.tvHint)
        tvLocationTitle = requireView().findViewById(R.id.tvLocationTitle)
        tvLat = requireView().findViewById(R.id.tvLat)
        tvLon = requireView().findViewById(R.id.tvLon)
        // theme_flag picks one of four icon sets for the map controls. Any other value leaves the
        // layout's default images.
        val themeFlag by Preference("theme_flag", 0)
        when (themeFlag) {
            0 -> {
                ivLocation.setImageResource(R.mipmap.img_location_center)
                btnLocation.setImageResource(R.mipmap.btn_location)
                btnZoomIn.setImageResource(R.mipmap.btn_zoom_in)
                btnZoomOut.setImageResource(R.mipmap.btn_zoom_out)
            }
            1 -> {
                ivLocation.setImageResource(R.mipmap.img_location_center_95a6ad)
                btnLocation.setImageResource(R.mipmap.btn_location_95a6ad)
                btnZoomIn.setImageResource(R.mipmap.btn_zoom_in_95a6ad)
                btnZoomOut.setImageResource(R.mipmap.btn_zoom_out_95a6ad)
            }
            2 -> {
                ivLocation.setImageResource(R.mipmap.img_location_center_83b089)
                btnLocation.setImageResource(R.mipmap.btn_location_83b089)
                btnZoomIn.setImageResource(R.mipmap.btn_zoom_in_83b089)
                btnZoomOut.setImageResource(R.mipmap.btn_zoom_out_83b089)
            }
            3 -> {
                ivLocation.setImageResource(R.mipmap.img_location_center_536b78)
                btnLocation.setImageResource(R.mipmap.btn_location_536b78)
                btnZoomIn.setImageResource(R.mipmap.btn_zoom_in_536b78)
                btnZoomOut.setImageResource(R.mipmap.btn_zoom_out_536b78)
            }
        }
        tvTitle.text = TextManager.TextLookup.getText(I18nKey.HOME_SETTINGS_LOCATION)
        tvLocationTitle.text = TextManager.TextLookup.getText(I18nKey.ANDROID_HOME_CUR_LOCATION)
        if (latitude == 0.0 && longitude == 0.0) {
            tvLat.text = TextManager.TextLookup.getText(I18nKey.ANDROID_HOME_LATITUDE) + TextManager.TextLookup.getText(I18nKey.DEVICE_BAT_NONE)
            tvLon.text = TextManager.TextLookup.getText(I18nKey.ANDROID_HOME_LONGITUDE) + TextManager.TextLookup.getText(I18nKey.DEVICE_BAT_NONE)
        } else {
            tvLat.text = TextManager.TextLookup.getText(I18nKey.ANDROID_HOME_LATITUDE) + latitude
            tvLon.text = TextManager.TextLookup.getText(I18nKey.ANDROID_HOME_LONGITUDE) + longitude
        }
        val btnName = TextManager.TextLookup.getText(I18nKey.ANDROID_BUTTON_GET_LOCATION)
        btnSync.text = btnName
        // The [btn_name] placeholder is replaced with the button label, so the hint names the
        // button it refers to.
        tvHint.text = TextManager.TextLookup.getText(I18nKey.ANDROID_GET_LOCATION_HINT).replace("[btn_name]", btnName)
        val playServicesState = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mContext)
        // Map mode needs a login region other than CN and available Play services; otherwise sync
        // mode is used.
        useGoogleMap = Business.loginIso != "CN" && playServicesState == ConnectionResult.SUCCESS
        hasEditRight = Business.mSettingHome?.owner == 1 || Business.mSettingHome?.rightCode == 1
        // The map lives in a child fragment. onMapReady arrives later and centers the camera on
        // latitude and longitude.
        if (useGoogleMap) {
            val transaction = childFragmentManager.beginTransaction()
            val mapFragment = SupportMapFragment()
            transaction.replace(R.id.flMap, mapFragment).commit()
            mapFragment.getMapAsync(this)
            clMap.visibility = View.VISIBLE
            clSync.visibility = View.GONE
            btnSave.visibility = View.VISIBLE
            // With no stored location, editors start locating at once. Other users have the
            // controls hidden and get a notice they cannot cancel.
            if (latitude == 0.0 && longitude == 0.0) {
                if (hasEditRight) requestLocation()
                else {
                    btnSave.visibility = View.INVISIBLE
                    btnLocation.visibility = View.INVISIBLE
                    btnZoomIn.visibility = View.INVISIBLE
                    btnZoomOut.visibility = View.INVISIBLE
                    ivLocation.visibility = View.INVISIBLE
                    if (latitude == 0.0 && longitude == 0.0) {
                        HintDialog.DialogBuilder(mContext).apply {
                            setContent(TextManager.TextLookup.getText(I18nKey.MEMBER_NO_HOME_LOCATION_HINT))
                            setSingleButtonText(TextManager.TextLookup.getText(I18nKey.BUTTON_OK_TEXT))
                            dialog.setCancelable(false)
                            create().show()
                        }
                    }
                }
            } else googleMap?.moveCamera(
                ActivityUtils.cameraUpdate(
                    LatLng(latitude, longitude),
                    zoomLevel
                )
            )
        } else {
            // In sync mode the hint and the sync button are shown only to users with edit rights.
            clMap.visibility = View.GONE
            clSync.visibility = View.VISIBLE
            btnSave.visibility = View.GONE
            if (latitude == 0.0 && longitude == 0.0 && useGoogleMap) requestLocation()
            else {
                if (!hasEditRight) {
                    tvHint.visibility = View.GONE
                    btnSync.visibility = View.INVISIBLE
                } else {
                    tvHint.visibility = View.VISIBLE
                    btnSync.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Stops updates and cancels the timeout, so no fix or timeout result reaches a paused
     * fragment. The user must tap again to retry.
     */
    override fun onPause() {
        super.onPause()
        locationHolder?.removeUpdates()
        locationHolder = null
        locationWaitThread?.interrupt()
        locationWaitThread = null
    }

    @Suppress("UNCHECKED_CAST")
    fun requestLocation() {
        val context = mContext
        val granted = permissions.all {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }
        if (granted) {
            showLoading(true)
            // The holder is reused if one already exists, and created otherwise.
            if (locationHolder == null) locationHolder = LocationProviderWrapper()
            // The old fix is cleared so that neither listener nor the timeout treats a previous
            // request's position as new.
            synchronized(deviceLat as Any) {
                deviceLat = 0.0
                deviceLng = 0.0
            }
            // Both providers ask for updates every 1000 ms or 1 m of movement. Each registration
            // has its own try, so a failing provider does not block the other.
            locationHolder?.let { holder ->
                try {
                    (holder.first as LocationManager).requestLocationUpdates("gps", 1000L, 1.0f, gpsListener)
                    // Listeners are recorded in holder.second without duplicates, so repeated taps add
                    // each one only once.
                    if (!(holder.second as ArrayList<LocationListener>).contains(gpsListener)) {
                        (holder.second as ArrayList<LocationListener>).add(gpsListener)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // The network registration repeats the GPS step for networkListener, again
                // recording it only once.
                try {
                    (holder.first as LocationManager).requestLocationUpdates("network", 1000L, 1.0f, networkListener)
                    if (!(holder.second as ArrayList<LocationListener>).contains(networkListener)) {
                        (holder.second as ArrayList<LocationListener>).add(networkListener)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // Any earlier timeout is interrupted, so only the newest one can call showLocation and
            // the 10 seconds count from the latest request.
            if ((locationWaitThread?.isAlive == true) || locationWaitThread != null) {
                locationWaitThread?.interrupt()
                locationWaitThread = null
            }
            locationWaitThread = LocationWaitThread()
            locationWaitThread!!.start()
        } else HintDialog.DialogBuilder(mContext).apply {
            dialog.setCancelable(false)
            setContent(TextManager.TextLookup.getText(I18nKey.GET_LOCATION_PERM_HINT))
            setPositiveButton(TextManager.TextLookup.getText(I18nKey.BUTTON_SETTINGS_TEXT)) {
                requestPermissionLaunch.launch(permissions)
            }
            create().show()
        }
    }

    /**
     * Releases the holder here too, covering a destroy that follows a request with no pause in
     * between.
     */
    override fun onDestroy() {
        super.onDestroy()
        locationHolder?.removeUpdates()
        locationHolder = null
    }
}
