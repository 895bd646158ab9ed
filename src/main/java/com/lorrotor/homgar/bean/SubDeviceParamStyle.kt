package com.lorrotor.homgar.bean

/*子设备模块参数列表样式*/
data class SubDeviceParamStyle(
    val sid: String, /*设备ID*/
    val mid: String, /*模组ID*/
    val style: String,/*参数样式*/
    val param: String /*参数列表的id,涉及到的参数点*/
)
