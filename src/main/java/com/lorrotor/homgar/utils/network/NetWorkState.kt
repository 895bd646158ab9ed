package com.lorrotor.homgar.utils.network

/** The kind of network the phone is on. */
enum class NetWorkState {
    WIFI,
    GPRS,
    ETHERNET,
    NONE
}
