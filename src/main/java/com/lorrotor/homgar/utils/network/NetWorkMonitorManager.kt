/*
 * Keeps a single shared instance whose init must run first with the Application; until then
 * onChanged returns early and nothing is delivered. A default-network callback feeds onChanged,
 * which posts to the main thread, and post calls each observer's cached annotated methods.
 * register builds that cache once per object. onDestroy removes the callback and clears all
 * observers.
 */
package com.lorrotor.homgar.utils.network

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler
import android.os.Looper
import app.text.Logger
import java.lang.reflect.Method

/**
 * Watches connectivity and tells every registered object of each change, on the main thread,
 * through its methods annotated with @NetWorkMonitor.
 */
class NetWorkMonitorManager private constructor() {

    private val tag = NetWorkMonitorManager::class.java.simpleName
    /**
     * Insertion order is registration order, so observers are called in the order they registered.
     * The map is shared with other threads and is only touched while synchronized on itself.
     */
    private val observers = LinkedHashMap<Any, List<Method>>()
    private val mainHandler = Handler(Looper.getMainLooper())
    private var application: Application? = null
    private var callback: ConnectivityManager.NetworkCallback? = null
    /**
     * Read and written only inside runnables on the main thread. It starts as null, so the first
     * state always reaches observers; after that, a repeated state is skipped.
     */
    private var lastState: NetWorkState? = null

    fun init(application: Application) {
        this.application = application
        val manager = application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = onChanged()
            override fun onLost(network: Network) = onChanged()
        }
        manager.registerDefaultNetworkCallback(networkCallback)
        callback = networkCallback
    }

    /**
     * The state is read on the callback's thread and compared on the main thread. For example,
     * onLost then onAvailable reporting the same type delivers only once.
     */
    private fun onChanged() {
        val context = application ?: return
        val state = NetStateUtils.getAPNType(context)
        mainHandler.post {
            if (state != lastState) {
                lastState = state
                post(state)
            }
        }
    }

    fun register(observer: Any) {
        synchronized(observers) {
            // A second register call for the same object keeps its first method list.
            if (observers.containsKey(observer)) return
            val methods = ArrayList<Method>()
            var type: Class<*>? = observer.javaClass
            // Superclasses are walked too, because declaredMethods sees one class only. Private
            // annotated methods are made accessible below.
            while (type != null && type != Any::class.java) {
                for (method in type.declaredMethods) {
                    if (method.isAnnotationPresent(NetWorkMonitor::class.java)) {
                        val parameters = method.parameterTypes
                        if (parameters.size == 1 && parameters[0] == NetWorkState::class.java) {
                            method.isAccessible = true
                            methods.add(method)
                        } else {
                            Logger.logError(tag, "${method.name} must take one NetWorkState")
                        }
                    }
                }
                type = type.superclass
            }
            observers[observer] = methods
        }
    }

    fun unregister(observer: Any) {
        synchronized(observers) { observers.remove(observer) }
    }

    private fun post(state: NetWorkState) {
        // Copying under the lock lets observers register or unregister while being called.
        val snapshot = synchronized(observers) { observers.entries.map { it.key to it.value } }
        for ((observer, methods) in snapshot) {
            for (method in methods) method.invoke(observer, state)
        }
    }

    fun onDestroy() {
        val context = application
        val networkCallback = callback
        if (context != null && networkCallback != null) {
            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            manager.unregisterNetworkCallback(networkCallback)
        }
        // Cleared so a second onDestroy does not unregister the same callback again.
        callback = null
        synchronized(observers) { observers.clear() }
    }

    companion object {
        @JvmField
        val instance = NetWorkMonitorManager()

        @JvmStatic
        fun getInstance(): NetWorkMonitorManager = instance
    }
}
