package com.lorrotor.homgar.bean

/**
 * The hub settings a sub device carries as its "paramV2" object (SubDevice.paramV2), with the
 * members SubDevice reads.
 */
data class ParamV2(
    var lan: Int = 0,
    var remoteAddress: String? = null,
    var debugLevel: Int = 0,
    var isScreenWhiteList: Boolean = false,
    var isOverHeat: Boolean = false,
    var isSafeTip: Boolean = false,
    var isPushPlusOpenPage: Boolean = false,
    var isLeadExit: Boolean = false,
    var isNormalAdmit: Boolean = false,
    var isSensorAdmit: Boolean = false
)
