package com.lorrotor.homgar.bean

/*子设备模块样式*/
data class SubDeviceStyle(
    val sid: String,   /*设备ID*/
    val mid: String,   /*模组ID*/
    val style: String  /*样式类型*/
)
