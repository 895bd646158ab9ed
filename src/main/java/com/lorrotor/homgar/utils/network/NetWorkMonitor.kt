package com.lorrotor.homgar.utils.network

/**
 * Marks a method, taking one NetWorkState, that NetWorkMonitorManager calls on each object
 * registered with it when the network changes.
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class NetWorkMonitor
