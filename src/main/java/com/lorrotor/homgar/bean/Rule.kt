/*
 * Holds one key/value pair tagged with a type code. The companion's string constants "1" to "16"
 * name the categories that type is compared against. Each code is a numeric string, not an Int, so
 * comparisons must use the string form.
 */
package com.lorrotor.homgar.bean

/**
 * All three fields default to "", so a Rule built with no arguments has a type that matches none
 * of the constants.
 */
data class Rule(var key: String = "", var value: String = "", var type:String = "") {
    companion object {
        /**
         * 设备的模式
         */
        const val TYPE_WORK_MODE = "1"

        /**
         * 设备的状态
         */
        const val TYPE_CTRL_MODE = "2"

        /**
         * 出水量
         */
        const val TYPE_WATER_QUANTITY = "3"

        /**
         * 秒计时
         */
        const val TYPE_TIME_SECOND = "4"

        /**
         * 小时计时
         */
        const val TYPE_TIME_HOUR = "5"

        /**
         * 功率
         */
        const val TYPE_POWER_USAGE = "6"

        /**
         * 温度
         */
        const val TYPE_TEMPERATURE = "7"
        
        /**
         * 在线离线状态
         */
        const val TYPE_OnOffLine_STATUS = "8"

        /**
         * 设备操作状态
         */
        const val TYPE_OPERATOR = "9"
        const val TYPE_HUMIDITY = "10"
        const val TYPE_EXCEPTION = "11"

        /**
         * CO2
         */
        const val TYPE_CO2 = "12"
        const val TYPE_POWER_COST = "13"
        const val TYPE_POWER = "14"

        /**
         * 故障状态
         */
        const val TYPE_VALVE_FAILURE = "15"
        /**
         * 阀门状态
         */
        const val TYPE_VALVE_STATUS = "16"
    }
}
