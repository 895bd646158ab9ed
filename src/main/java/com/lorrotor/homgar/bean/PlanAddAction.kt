package com.lorrotor.homgar.bean

import kotlin.jvm.internal.Ref

// Result 0 appends the plan; result 1 replaces the list with it and records the plan date.
class PlanAddAction(
    private val list: ArrayList<PlanBeanNew>,
    private val planBean: PlanBeanNew,
    private val dateRef: Ref.ObjectRef<T4Date?>,
) : Function2<Int, T4Date, Unit> {
    override fun invoke(intValue: Int, planDate: T4Date) {
        // Any other value leaves both list and dateRef unchanged.
        when (intValue) {
            0 -> {
                list.add(planBean)
            }
            1 -> {
                list.clear()
                list.add(planBean)
                // Only the replace branch sets the date; appending keeps the earlier date.
                dateRef.element = planDate
            }
        }
    }
}
