package com.lorrotor.homgar.bean

/**
 * The "paramHTWS" object of a sub device (SubDevice.paramHTWS); SubDevice only holds it.
 */
class ParamHTWS
