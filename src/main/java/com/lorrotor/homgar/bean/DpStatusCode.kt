package com.lorrotor.homgar.bean

/**
 * The status data points a device reports (type code of a status entry, dpCode of the catalogue's
 * status dp). The state, duration and event time codes (30, 19, 21) are the ones DpCodec reads;
 * the others follow this build's own numbering, which the served catalogue must use too.
 */
enum class DpStatusCode(val code: Int) {
    RSSI(1),
    BAT(2),
    CHG(3),
    TEM(4),
    RH(5),
    ATMOS(6),
    CO2(7),
    PH(8),
    ILLUMINANCE(9),
    TREND(10),
    ALARM(11),
    MAX_TEM(12),
    MAX_RH(13),
    MAX_CO2(14),
    MAX_STATE_MOS(15),
    TS_DET(16),
    STA_RSSI2(17),
    V_FLOW(18),
    DURATION(19),
    STA_CUR_FLOW(20),
    EVENT_TIME(21),
    LAST_USAGE(22),
    STA_LAST_DURATION(23),
    TOTAL_TODAY(24),
    WATER_TOTAL(25),
    WATER_ZONES(26),
    HOUR_RAIN(27),
    DAY_RAIN(28),
    WEEK_RAIN(29),
    WK_STATE(30),
    TOTAL_RAIN(31)
}
