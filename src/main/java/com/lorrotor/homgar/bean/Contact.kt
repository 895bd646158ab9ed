package com.lorrotor.homgar.bean

/**
 * The "keyContact" object of a device panel (DevicePanel.keyContact); the panel only holds it.
 */
class Contact
