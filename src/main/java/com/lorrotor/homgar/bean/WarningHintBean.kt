/*
 * Holds six on/off warning flags and offers three ways to use them: getWarningNum counts the set
 * flags, reset clears them all, and getNextWarning steps through the active warnings one at a
 * time. The active flags are gathered in the same order as the WarningType constants, so the step
 * order follows the enum's declaration order and wraps past the end.
 */
package com.lorrotor.homgar.bean

data class WarningHintBean(
    var isHighTempWarning : Boolean = false,
    var isLowTempWarning  : Boolean = false,
    var isFreezeWarning   : Boolean = false,
    var isHighHumidityWarning : Boolean = false,
    var isLowHumidityWarning  : Boolean = false,
    var isHighCo2Warning   : Boolean = false
) {

    /**
     * Returns null when no flag is set, and the first active type when warningType is null. If the
     * given type is the only active one, it is returned again. Example: with HIGH_TEMP and FREEZE
     * active, FREEZE gives HIGH_TEMP after wrapping, and LOW_TEMP (inactive) gives FREEZE.
     */
    fun getNextWarning(warningType: WarningType?): WarningType? {
        val list = ArrayList<WarningType>()
        if (isHighTempWarning) {
            list.add(WarningType.HIGH_TEMP)
        }
        if (isLowTempWarning) {
            list.add(WarningType.LOW_TEMP)
        }
        if (isFreezeWarning) {
            list.add(WarningType.FREEZE)
        }
        if (isHighHumidityWarning) {
            list.add(WarningType.HIGH_HUMIDITY)
        }
        if (isLowHumidityWarning) {
            list.add(WarningType.LOW_HUMIDITY)
        }
        if (isHighCo2Warning) {
            list.add(WarningType.HIGH_CO2)
        }
        if (list.isEmpty()) {
            return null
        }
        if (warningType == null) {
            return list[0]
        }
        if (list.contains(warningType)) {
            if (list.size == 1) {
                return warningType
            }
            list.remove(warningType)
        }
        // First active warning declared after the current one, otherwise wrap around to the first
        val values = WarningType.values()
        // At this point warningType is non-null, so toInt is its position in the enum; because
        // list is in enum order, the first entry with a larger position is the nearest later one.
        val toInt = values.indexOf(warningType)
        for (warningType2 in list) {
            if (values.indexOf(warningType2) > toInt) {
                return warningType2
            }
        }
        return list[0]
    }

    /**
     * Counts the set flags, giving 0 to 6; for example, HIGH_TEMP and HIGH_CO2 set gives 2.
     */
    fun getWarningNum(): Int {
        var num = if (isHighTempWarning) 1 else 0
        if (isLowTempWarning) {
            num += 1
        }
        if (isFreezeWarning) {
            num += 1
        }
        if (isHighHumidityWarning) {
            num += 1
        }
        if (isLowHumidityWarning) {
            num += 1
        }
        if (isHighCo2Warning) {
            return num + 1
        }
        return num
    }

    fun reset() {
        isHighTempWarning = false
        isLowTempWarning = false
        isFreezeWarning = false
        isHighHumidityWarning = false
        isLowHumidityWarning = false
        isHighCo2Warning = false
    }

    /**
     * The declaration order of these constants sets the cycling order in getNextWarning, so
     * reordering them changes which warning comes next.
     */
    enum class WarningType {
        HIGH_TEMP,
        LOW_TEMP,
        FREEZE,
        HIGH_HUMIDITY,
        LOW_HUMIDITY,
        HIGH_CO2;

    }


}
