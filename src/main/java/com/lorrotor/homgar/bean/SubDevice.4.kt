package com.lorrotor.homgar.bean

import app.dialog.MiscUtils
import android.os.Parcelable

import com.lorrotor.homgar.api.Business
import com.lorrotor.homgar.constant.ProductModel

import java.util.ArrayList
import java.util.Calendar
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

class SubDevice : Parcelable {

    var pcode = 0

    /**
     * Returns the largest season multiple, in percent, that the plans on this port allow. 500 is
     * the ceiling, and any pair of plans whose runs come too close can lower it. The result is
     * floored, so it never rounds up into a conflict.
     */
    fun getPortMaxSeasonMultiple(portId: Int, tempPlan: PlanBeanNew?): Int {
        // The plan in progress is added to the port's plans so that its conflicts count too. A
        // list is created when the port has no plans.
        var plans: ArrayList<PlanBeanNew>? = PlanBeanNew.getPlansByParam(getPlanParamByPort(portId), portId, Business.isBleDevice(pcode, modelCode))
        if (tempPlan != null) {
            if (plans == null) {
                plans = ArrayList()
            }
            plans.add(tempPlan)
        }
        // Working value as a plain factor; 5.0 stands for no limit. Pair ratios and duration caps
        // can only lower it, and it carries across all pairs, so the result is the minimum over
        // every pair.
        var multiple = 5.0
        // With no plans, or for the H product code, the pair checks are skipped and the ceiling of
        // 500 is returned.
        if (plans == null || plans.isEmpty()) {
            multiple = floor(100 * 5.0)
        } else if (pcode == ProductModel.H.pCode) {
            multiple = floor(100 * 5.0)
        } else {
            // Each unordered pair is checked once, because j starts after i.
            for (i in plans.indices) {
                val src = plans[i]
                for (j in i + 1 until plans.size) {
                    val dest = plans[j]
                    val ratio = when (src.repeatMode) {
                        1 -> {
                            checkDailyConflict(src, dest)
                        }
                        2 -> {
                            if (dest.repeatMode != 2) {
                                checkDailyConflict(src, dest)
                            } else {
                                // Start second within the day. For example, 06:00 gives 21600 and
                                // 08:00 gives 28800; with src.duration 3600, srcRatio = (28800 +
                                // 86400 - 21600) / 3600 = 26.
                                val startSrcTime =
                                    MiscUtils.computeMinuteOffset(src, 60, src.hour * 3600).toDouble()
                                val startDestTime =
                                    MiscUtils.computeMinuteOffset(dest, 60, dest.hour * 3600).toDouble()
                                var srcRatio = (startDestTime + 86400.0 - startSrcTime) / src.duration
                                var destRatio = (startSrcTime + 86400.0 - startDestTime) / dest.duration
                                // For water-usage plans the ratio collapses to 0.0 when the gap is
                                // under one run, or to 5.0, which sets no limit.
                                if (src.planControlMode == PlanBeanNew.PlanControlMode.MODE_WATER_USAGE) {
                                    srcRatio = if (srcRatio < 1.0) 0.0 else 5.0
                                }
                                if (dest.planControlMode == PlanBeanNew.PlanControlMode.MODE_WATER_USAGE) {
                                    destRatio = if (destRatio < 1.0) 0.0 else 5.0
                                }
                                // The tighter of the two directions wins.
                                if (srcRatio > destRatio) destRatio else srcRatio
                            }
                        }
                        3 -> {
                            if (dest.repeatMode != 3) {
                                checkDailyConflict(src, dest)
                            } else {
                                val startSrcTime =
                                    MiscUtils.computeMinuteOffset(src, 60, src.hour * 3600).toDouble()
                                val startDestTime =
                                    MiscUtils.computeMinuteOffset(dest, 60, dest.hour * 3600).toDouble()
                                var srcRatio = (startDestTime + 86400.0 - startSrcTime) / src.duration
                                var destRatio = (startSrcTime + 86400.0 - startDestTime) / dest.duration
                                if (src.planControlMode == PlanBeanNew.PlanControlMode.MODE_WATER_USAGE) {
                                    srcRatio = if (srcRatio < 1.0) 0.0 else 5.0
                                }
                                if (dest.planControlMode == PlanBeanNew.PlanControlMode.MODE_WATER_USAGE) {
                                    destRatio = if (destRatio < 1.0) 0.0 else 5.0
                                }
                                if (srcRatio > destRatio) destRatio else srcRatio
                            }
                        }
                        4 -> {
                            when (dest.repeatMode) {
                                1, 2, 3 -> {
                                    checkDailyConflict(src, dest)
                                }
                                4 -> {
                                    // start second within the week of every selected day; day 0 is repeated one week later
                                    val srcDays = ArrayList<Int>()
                                    val destDays = ArrayList<Int>()
                                    var weekMinRatio = 5.0
                                    for (k in src.repeatDay.indices) {
                                        if (src.repeatDay[k]) {
                                            val timeSecond =
                                                k * 86400 + MiscUtils.computeMinuteOffset(src, 60, src.hour * 3600)
                                            srcDays.add(timeSecond)
                                            // A Sunday start is also copied one week later, so the
                                            // gap from a Saturday start to the next Sunday is
                                            // measured. For example, Saturday 22:00 is 597600 and
                                            // Sunday 06:00 is 21600 + 604800 = 626400, a gap of
                                            // 28800.
                                            if (k == 0) {
                                                srcDays.add(timeSecond + 604800)
                                            }
                                        }
                                    }
                                    for (k in dest.repeatDay.indices) {
                                        if (dest.repeatDay[k]) {
                                            val timeSecond =
                                                k * 86400 + MiscUtils.computeMinuteOffset(dest, 60, dest.hour * 3600)
                                            destDays.add(timeSecond)
                                            if (k == 0) {
                                                destDays.add(timeSecond + 604800)
                                            }
                                        }
                                    }
                                    // Neither loop takes the last entry of its list as a start
                                    // point.
                                    for (ss in srcDays.indices) { // ss index of srcDays
                                        if (ss + 1 < srcDays.size) {
                                            val srcst = srcDays[ss]
                                            for (dd in destDays.indices) { // dd index of destDays
                                                if (dd + 1 < destDays.size) {
                                                    val destSt = destDays[dd]
                                                    // Equal starts fall to the else branch with a gap of
                                                    // 0, which gives a ratio of 0.
                                                    if (srcst > destSt) {
                                                        val ratioOfseasonMultiple =
                                                            (srcst - destSt) / src.tempDuration.toDouble()
                                                        val weekdayRatioOfseasonMultiple =
                                                            if (src.planControlMode == PlanBeanNew.PlanControlMode.MODE_WATER_USAGE) {
                                                                if (ratioOfseasonMultiple < 1) {
                                                                    0.0
                                                                } else {
                                                                    5.0
                                                                }
                                                            } else {
                                                                ratioOfseasonMultiple
                                                            }
                                                        if (weekdayRatioOfseasonMultiple < weekMinRatio) weekMinRatio =
                                                            weekdayRatioOfseasonMultiple
                                                    } else {
                                                        val ratioOfseasonMultiple =
                                                            (destSt - srcst) / dest.tempDuration.toDouble()
                                                        val weekdayRatioOfseasonMultiple =
                                                            if (dest.planControlMode == PlanBeanNew.PlanControlMode.MODE_WATER_USAGE) {
                                                                if (ratioOfseasonMultiple < 1) {
                                                                    0.0
                                                                } else {
                                                                    5.0
                                                                }
                                                            } else {
                                                                ratioOfseasonMultiple
                                                            }
                                                        if (weekdayRatioOfseasonMultiple < weekMinRatio) weekMinRatio =
                                                            weekdayRatioOfseasonMultiple
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    weekMinRatio
                                }
                                5 -> {
                                    // An interval that is a multiple of 7 days always lands on the
                                    // weekday of effectiveDate. Any other interval falls back to
                                    // the daily check.
                                    if (dest.intervalNum % 7 == 0) {
                                        val cal = Calendar.getInstance()
                                        // Throws NullPointerException when effectiveDate is null.
                                        cal.timeInMillis = dest.effectiveDate!!.dayTimeStamp
                                        // DAY_OF_WEEK runs from 1 (Sunday) to 7 in the default
                                        // time zone. It is shifted to 0..6 to match repeatDay
                                        // indexes.
                                        val week = cal.get(Calendar.DAY_OF_WEEK) - 1
                                        var weekMinRatio = 5.0
                                        for ((i, value) in src.repeatDay.withIndex()) {
                                            if (value) {
                                                val startSrcTime =
                                                    MiscUtils.computeMinuteOffset(src, 60, src.hour * 3600)
                                                val startDestTime =
                                                    MiscUtils.computeMinuteOffset(dest, 60, dest.hour * 3600)
                                                // The same day is checked like a daily pair. The day
                                                // before or the day after compares starts across
                                                // midnight.
                                                val ratioOfseasonMultiple = if (i == week) {
                                                    checkDailyConflict(src, dest, false)
                                                } else if ((i + 1) % 7 == week) {
                                                    val dayRatio = (startSrcTime + 86400.0 - startDestTime) / dest.tempDuration
                                                    if (dest.planControlMode == PlanBeanNew.PlanControlMode.MODE_WATER_USAGE) {
                                                        if (dayRatio < 1.0) {
                                                            0.0
                                                        } else {
                                                            5.0
                                                        }
                                                    } else {
                                                        dayRatio
                                                    }
                                                } else if (i != (week + 1) % 7) {
                                                    5.0
                                                } else {
                                                    val dayRatio = (startDestTime + 86400.0 - startSrcTime) / src.tempDuration
                                                    if (src.planControlMode == PlanBeanNew.PlanControlMode.MODE_WATER_USAGE) {
                                                        if (dayRatio < 1.0) {
                                                            0.0
                                                        } else {
                                                            5.0
                                                        }
                                                    } else {
                                                        dayRatio
                                                    }
                                                }
                                                if (ratioOfseasonMultiple < weekMinRatio) {
                                                    weekMinRatio = ratioOfseasonMultiple
                                                }
                                            }
                                        }
                                        weekMinRatio
                                    } else {
                                        checkDailyConflict(src, dest)
                                    }
                                }
                                else -> 5.0
                            }
                        }
                        5 -> {
                            when (dest.repeatMode) {
                                1, 2, 3 -> {
                                    checkDailyConflict(src, dest)
                                }
                                4 -> {
                                    // Mirror of the weekly-versus-interval case, with the roles of
                                    // src and dest swapped.
                                    if (src.intervalNum % 7 == 0) {
                                        val cal = Calendar.getInstance()
                                        cal.timeInMillis = src.effectiveDate!!.dayTimeStamp
                                        val week = cal.get(Calendar.DAY_OF_WEEK) - 1
                                        var weekMinRatio = 5.0
                                        for ((i, value) in dest.repeatDay.withIndex()) {
                                            if (value) {
                                                val startSrcTime =
                                                    MiscUtils.computeMinuteOffset(src, 60, src.hour * 3600)
                                                val startDestTime =
                                                    MiscUtils.computeMinuteOffset(dest, 60, dest.hour * 3600)
                                                val ratioOfseasonMultiple = if (i == week) {
                                                    checkDailyConflict(dest, src, false)
                                                } else if ((i + 1) % 7 == week) {
                                                    val dayRatio = (startDestTime + 86400.0 - startSrcTime) / src.tempDuration
                                                    if (src.planControlMode == PlanBeanNew.PlanControlMode.MODE_WATER_USAGE) {
                                                        if (dayRatio < 1.0) {
                                                            0.0
                                                        } else {
                                                            5.0
                                                        }
                                                    } else {
                                                        dayRatio
                                                    }
                                                } else if (i != (week + 1) % 7) {
                                                    5.0
                                                } else {
                                                    val dayRatio = (startSrcTime + 86400.0 - startDestTime) / dest.tempDuration
                                                    if (dest.planControlMode == PlanBeanNew.PlanControlMode.MODE_WATER_USAGE) {
                                                        if (dayRatio < 1.0) {
                                                            0.0
                                                        } else {
                                                            5.0
                                                        }
                                                    } else {
                                                        dayRatio
                                                    }
                                                }
                                                if (ratioOfseasonMultiple < weekMinRatio) {
                                                    weekMinRatio = ratioOfseasonMultiple
                                                }
                                            }
                                        }
                                        weekMinRatio
                                    } else {
                                        checkDailyConflict(src, dest)
                                    }
                                }
                                5 -> {
                                    val intervalMax = max(dest.intervalNum, src.intervalNum)
                                    val intervalMin = min(dest.intervalNum, src.intervalNum)
                                    // Only when one interval divides the other does the day offset
                                    // between the plans repeat with period intervalMin. Otherwise
                                    // the daily check is used. An intervalNum of 0 makes % throw
                                    // ArithmeticException.
                                    if (intervalMax % intervalMin == 0) {
                                        // whole days since the epoch of both effective dates
                                        val destDay = dest.effectiveDate!!.dayTimeStamp / 86400000L
                                        val srcDay = src.effectiveDate!!.dayTimeStamp / 86400000L
                                        val daysub: Int
                                        val destIsLater: Boolean
                                        if (destDay > srcDay) {
                                            daysub = (destDay - srcDay).toInt() % intervalMin
                                            destIsLater = true
                                        } else {
                                            daysub = (srcDay - destDay).toInt() % intervalMin
                                            destIsLater = false
                                        }
                                        // The branches are tested in order. With intervalMin 2,
                                        // the value 1 also equals intervalMin - 1, so only the
                                        // first branch runs. With intervalMin 1, daysub is always
                                        // 0. For example, with intervals 2 and 4, src on day 100
                                        // and dest on day 103, daysub = 3 % 2 = 1 and destIsLater
                                        // is true.
                                        when (daysub) {
                                            0 -> {
                                                checkDailyConflict(src, dest, false)
                                            }
                                            // With destIsLater, dest runs the day after src, so
                                            // the gap is measured from src's start to dest's start
                                            // on the next day.
                                            1 -> {
                                                val startSrcTime =
                                                    MiscUtils.computeMinuteOffset(src, 60, src.hour * 3600)
                                                val startDestTime =
                                                    MiscUtils.computeMinuteOffset(dest, 60, dest.hour * 3600)
                                                val ratioOfseasonMultiple = if (destIsLater) {
                                                    (startDestTime + 86400.0 - startSrcTime) / src.tempDuration
                                                } else {
                                                    (startSrcTime + 86400.0 - startDestTime) / dest.tempDuration
                                                }
                                                if (destIsLater && src.planControlMode == PlanBeanNew.PlanControlMode.MODE_WATER_USAGE) {
                                                    if (ratioOfseasonMultiple < 1.0) {
                                                        0.0
                                                    } else {
                                                        5.0
                                                    }
                                                } else if (dest.planControlMode == PlanBeanNew.PlanControlMode.MODE_WATER_USAGE) {
                                                    if (ratioOfseasonMultiple < 1.0) {
                                                        0.0
                                                    } else {
                                                        5.0
                                                    }
                                                } else {
                                                    ratioOfseasonMultiple
                                                }
                                            }
                                            // A lag of intervalMin - 1 days is the same as one day
                                            // the other way, so the plan that started later runs
                                            // the day before the other one.
                                            intervalMin - 1 -> {
                                                val startSrcTime =
                                                    MiscUtils.computeMinuteOffset(src, 60, src.hour * 3600)
                                                val startDestTime =
                                                    MiscUtils.computeMinuteOffset(dest, 60, dest.hour * 3600)
                                                val ratioOfseasonMultiple = if (destIsLater) {
                                                    (startSrcTime + 86400.0 - startDestTime) / dest.tempDuration
                                                } else {
                                                    (startDestTime + 86400.0 - startSrcTime) / src.tempDuration
                                                }
                                                if (destIsLater && dest.planControlMode == PlanBeanNew.PlanControlMode.MODE_WATER_USAGE) {
                                                    if (ratioOfseasonMultiple < 1.0) {
                                                        0.0
                                                    } else {
                                                        5.0
                                                    }
                                                } else if (src.planControlMode == PlanBeanNew.PlanControlMode.MODE_WATER_USAGE) {
                                                    if (ratioOfseasonMultiple < 1.0) {
                                                        0.0
                                                    } else {
                                                        5.0
                                                    }
                                                } else {
                                                    ratioOfseasonMultiple
                                                }
                                            }
                                            else -> {
                                                5.0
                                            }
                                        }
                                    } else {
                                        checkDailyConflict(src, dest)
                                    }
                                }
                                else -> 5.0
                            }
                        }
                        else -> 5.0
                    }
                    // Keep the smallest ratio seen so far.
                    if (ratio < multiple) multiple = ratio
                }

                // For a non-water-usage src, the scaled run is capped. It is held to 43200 s, or
                // to 86400 s when mode is 3 and the scaled run is over a day. For example, with
                // tempDuration 18000 and multiple 5.0, 90000 > 43200, so multiple becomes 43200 /
                // 18000 = 2.4.
                if (src.planControlMode != PlanBeanNew.PlanControlMode.MODE_WATER_USAGE) {
                    val maxTime = src.tempDuration * multiple
                    if (src.mode == 3 && maxTime > 86400.0) {
                        multiple = 86400.0 / src.tempDuration
                    } else if (maxTime > 43200.0) {
                        multiple = 43200.0 / src.tempDuration
                    }
                }
            }
            // Converts to percent and floors, so 2.357 becomes 235.
            multiple = floor(multiple * 100)
        }
        return multiple.toInt()
    }

    fun getPortNextPlanTime(pPort: Int): String {
        // The current time is passed in seconds.
        val nowTimeIsInSeconds = T4Date.getT4DateCurrentTime().timeStamp
        return getPortNextPlanTimeNew(pPort, nowTimeIsInSeconds)
    }

}
